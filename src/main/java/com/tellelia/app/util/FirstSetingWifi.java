/*
 * Provisions a device onto Wi-Fi with one of three link methods picked by settingType, then
 * registers it and polls until it reports online. The constructor prepares the chosen linker, and
 * start() launches it and arms a 90 s watchdog. A link callback writes the module's IP and MAC
 * into the shared Control, then sendAC01() sends AC01 over UDP, and each reply leads to AS01
 * status polls 2 s apart. Every outcome reaches the caller as a message code on handler, either a
 * WIFI_SET_* constant read from con or a literal (8000, 3, 4, 5, 17).
 */
package com.tellelia.app.util;

import android.os.Handler;
import android.os.Message;

import com.example.smartlinklib.ModuleInfo;
import com.example.smartlinklib.SmartLinkManipulator;
import com.zentaria.uhome.easylink.EasyLinkWifiManager;
import com.zentaria.uhome.easylink.FirstTimeConfig2;
import com.zentaria.uhome.easylink.FirstTimeConfigListener;
import com.zentaria.uhome.easylink.ICallBack;
import com.zentaria.uhome.easylink.IFirstTimeCallBack;
import com.hiflying.smartlink.OnSmartLinkListener;
import com.hiflying.smartlink.SmartLinkedModule;
import com.hiflying.smartlink.v7.MulticastSmartLinker;
import com.tellelia.app.entity.Control;
import com.tellelia.app.net.CalUDPBack;
import com.tellelia.app.net.CallBack0;
import com.tellelia.app.net.RS;
import com.tellelia.app.net.SocketCommand;
import com.tellelia.app.net.UDP;
import com.galvatro.app.A4WIFISeting;

import java.net.SocketException;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * settingType 1:sk码 2:HF 3:HF组播
 */
public class FirstSetingWifi implements OnSmartLinkListener{

	/**
	 * Activity used as the Context handed to each linker and as the holder of the WIFI_SET_*
	 * message codes.
	 */
	private A4WIFISeting con;
	//输入参数
	private int settingType;
	private String ssId;
	private String pwd;
	/**
	 * Device record shared with the caller: link callbacks fill udpId and macAddress, and
	 * AC01/AS01 read them.
	 */
	private Control control;
	/**
	 * Receives every status code and also runs the delayed AS01 polls through postDelayed.
	 */
	private Handler handler;
	/**
	 * Watchdog timer, created only when a start succeeds; cancelled by stopConnect() and by
	 * sendAC01().
	 */
	private Timer tmConfig;

	private FirstTimeConfigListener skApiListener;
	private  FirstTimeConfig2 skFirstConfig2;
	private EasyLinkWifiManager mWifiManager;
	private SmartLinkManipulator hfSm;
	private SmartLinkManipulator.ConnectCallBack hfCallback;
	private MulticastSmartLinker hfMs;
	private boolean isStarted = false;
	private boolean mIsConnecting = false; 
	/**
	 * AS01 attempts made since the last start(); it is incremented before each request, so once
	 * the tenth attempt fails, its count of 10 is above 9 and the failure code is sent instead of
	 * another poll.
	 */
	int sendAs01Count = 0;
	/**
	 * The no-argument Handler binds to the Looper of the constructing thread, so the multicast
	 * callbacks below run their work there.
	 */
	protected Handler mViewHandler = new Handler();
	/**
	 * Only the linker for settingType 1, 2 or 3 is prepared; any other value prepares nothing, and
	 * start() then leaves isStartOK false.
	 */
	public FirstSetingWifi(A4WIFISeting con,int settingType,String ssId,String pwd,Control control,Handler handler){
		this.con = con;
		this.settingType = settingType;
		this.ssId = ssId;
		this.pwd = pwd;
		this.control = control;
		this.handler = handler;
		//初始化
		if(settingType == 1){
			initSK();
		}else if(settingType == 2){
			initHF();
		}else if(settingType == 3){
			initHFMulticast();
		}
	}
	
	/**
	 * 初始化SK监听
	 */
	private void initSK(){
		skApiListener = new FirstTimeConfigListener() {

			@Override
			public void onFirstTimeConfigEvent(
					FirstTimeConfigListener.FtcEvent event, Exception exception) {
				// The try absorbs the NullPointerException raised when an event arrives with no
				// exception.
				try {
					exception.printStackTrace();
				} catch (Exception e) {}
				switch (event) {
					// Only a timeout is reported; every other event is ignored here.
					case FTC_TIMEOUT:
						handler.sendEmptyMessage(con.WIFI_SET_SK_GET_IP_FAIL);
						break;
					default:
						break;
					
				}
			}

			@Override
			public void error8000() {
				// 8000 is the same literal code that HF and multicast send on a SocketException.
				handler.sendEmptyMessage(8000);
			}
		};
	}
	//初始化HF
	private void initHF(){
		hfSm = SmartLinkManipulator.getInstence();
		
	}
	//初始化HF组播
	private void initHFMulticast(){
		hfMs = MulticastSmartLinker.getInstance(); 
	}
	
	
	/**
	 * sk码开始连接
	 */
	private boolean startSK(){
		boolean isStartOK = false;
		try {
			// The gateway address and the phone's own IP, both taken from this manager, are fed
			// into the SK transmission.
			mWifiManager = new EasyLinkWifiManager(con);
			skFirstConfig2 = new FirstTimeConfig2(skApiListener, pwd,
					null, mWifiManager.getGatewayIpAddress(), ssId, "EMW3161");
			skFirstConfig2.setICallBack(new ICallBack() {

				@Override
				public void onIpAndMacCallBack(String ipString, String macString) {
					try {
						// Once the module answers, the watchdog and the transmission stop before
						// AC01 is sent; the 2 s sleep blocks this callback thread.
						tmConfig.cancel();
						stopConnect();
						handler.sendEmptyMessage(con.WIFI_SET_SK_GET_IP_SUCCESS);
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					control.udpId = ipString;
					// Colons are stripped, so "AA:BB:CC" becomes "AABBCC" before it goes into
					// AC01.
					control.macAddress = macString.replace(":", "");
					sendAC01();
				}
			});
			skFirstConfig2.setIFirstTimeCallBack(new IFirstTimeCallBack() {

				@Override
				public void onStopTransmit() {
					handler.sendEmptyMessage(con.WIFI_SET_SK_GET_IP_FAIL);
				}
			});
			skFirstConfig2.setMobileIp(mWifiManager
					.getCurrentIpAddressConnectedInt());
			skFirstConfig2.transmitSettings();
			isStartOK = true;
		} catch (Exception e) {
			handler.sendEmptyMessage(con.WIFI_SET_SK_START_FAIL);
		}
		// A setup exception is reported to the handler, as for HF, and returns false, so start()
		// arms no watchdog.
		return isStartOK;
	}
	/**
	 * HF开始连接
	 */
	private boolean startHF(){
		 boolean isStartOK = false;
		// onConnect stores the module's IP and MAC, and onConnectOk sends AC01, which reads
		// control.macAddress.
		hfCallback = new SmartLinkManipulator.ConnectCallBack() {
			
			@Override
			public void onConnectTimeOut() {
				handler.sendEmptyMessage(con.WIFI_SET_SK_GET_IP_FAIL);
			}
			
			@Override
			public void onConnect(ModuleInfo mi) {
				handler.sendEmptyMessage(con.WIFI_SET_SK_GET_IP_SUCCESS);
				control.udpId = mi.getModuleIP();
				control.macAddress = mi.getMac();
			}
			
			@Override
			public void onConnectOk() {
				sendAC01();
			}
		};
		try{
		hfSm.setConnection(ssId, pwd, con);
		}catch(SocketException e){
			// On either failure, Startconnection is never called and false is returned, so no
			// watchdog is armed.
			handler.sendEmptyMessage(8000);
			return isStartOK;
		}catch(Exception e){
			handler.sendEmptyMessage(con.WIFI_SET_SK_START_FAIL);
			return isStartOK;
		}
		hfSm.Startconnection(hfCallback);
		return true;
	}
	
	private boolean startHFMulticast(){
		boolean isStartOK = false;
		if (!mIsConnecting) {
			try{
				// Registers this object so that onLinked, onCompleted and onTimeOut below receive
				// the multicast events.
				hfMs.setOnSmartLinkListener(this);
				hfMs.start(con, pwd ,ssId);// 启动一键配置
			}catch(SocketException e){
				handler.sendEmptyMessage(8000);
				return isStartOK;
			}catch(Exception e){
				handler.sendEmptyMessage(con.WIFI_SET_SK_START_FAIL);
				return isStartOK;
			}
		}
		isStartOK = true;
		return isStartOK;
	}
	/**
	 * 开始
	 */
	public void start()throws Exception{
		// start() toggles. The first call starts the chosen mode and arms the watchdog. A call
		// while running stops instead, and stopConnect() clears isStarted so the next call starts
		// again.
		if (!isStarted) {
			
			isStarted = true;
			sendAs01Count = 0;
			boolean isStartOK = false;
			if(settingType == 1){
				isStartOK = startSK();
			}else if(settingType == 2){
				isStartOK = startHF();
			}else if(settingType == 3){
				isStartOK = startHFMulticast();
			}
			if(isStartOK){
				// On expiry it reports GET_IP_FAIL and stops the linker, running on the Timer's
				// own thread.
				tmConfig = new Timer();
				tmConfig.schedule(new TimerTask() {

							@Override
							public void run() {
								handler.sendEmptyMessage(con.WIFI_SET_SK_GET_IP_FAIL);
								try {
									stopConnect();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}, 90 * 1000);
			}
		} else {
			stopConnect();
		}
	}
	
	
	/**
	 * 发送AC01
	 */
	private void sendAC01(){
		// AC01 carries the controlId and the MAC set by whichever link callback ran. It goes to
		// port 18899 on its own thread, and any reply schedules the first AS01 poll 2 s later. The
		// module has been found by every setting type here, so the watchdog stops, as for type 1.
		tmConfig.cancel();
		byte[] data = SocketCommand.getAC01(control.controlId,control.macAddress);
		new Thread(new UDP(60, true, false, data, 
				18899, control,0,SocketCommand.CMD_AC01, 0, new CalUDPBack() {
					@Override
					public void sendUdpError() {
						handler.sendEmptyMessage(con.WIFI_SET_SK_START_FAIL);
					}
					@Override
					public void getCallBack(byte[] callBackStr) {
						sendAs01(2000);
					}

				})).start();
	}
	//发送AS01查看控制器是否在线
	private void sendAs01(int time){
		// Each poll is scheduled on handler, so AS01 requests are started from that handler's
		// thread.
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				startSendAs01();
			}
		}, time);
	}
	
	private void startSendAs01(){
		sendAs01Count++;
		CallBack0<JSONArray> csb = new CallBack0<JSONArray>() {
			@Override
			public void callBack(JSONArray body,Message me)throws Exception {
				// Online only when the array is non-empty and the first object's Status equals the
				// ordinal of Control.Status.在线; any other reply is retried through count().
				if(body!=null&&body.length()!=0){
					JSONObject child = body.getJSONObject(0);
					if(child!= null){
						int status = child.optInt("Status");
						if (status == Control.Status.在线.ordinal()) {
							handler.sendEmptyMessage(con.WIFI_SET_SK_ON_LINE);
						}else{
							count(con.WIFI_SET_SK_NOT_ON_LINE);
						}
					}else{
						count(con.WIFI_SET_SK_NOT_ON_LINE);
					}
				}else{
					// An empty or null body is reported with code 4, the same code as netError().
					count(4);
				}
			}
			@Override
			public void callFinish(Message me) {
			}
			@Override
			public void callResultCode(int code) {
				// After the retries run out, message 3 carries the result code in obj.
				if(sendAs01Count>9){
					Message me = handler.obtainMessage(3);
					me.obj = code;
					handler.sendMessage(me);
				}else{
					sendAs01(2000);
				}
			}
			
			@Override
			public void serverError() {
				count(5);
			}
			
			@Override
			public void netError() {
				count(4);
			}
			@Override
			public void timeOut() {
				count(17);
			}
			// Retries in 2 s while sendAs01Count is 9 or less; after that, the given code is sent
			// and polling ends.
			private void count(int what){
				if(sendAs01Count>9){
					handler.sendEmptyMessage(what);
				}else{
					sendAs01(2000);
				}
			}
		};
		// AS01 is built for a one-element set holding just this device.
		Set<Control> ids = new HashSet<Control>(1);
		ids.add(control);
		new Thread(new RS(handler, 1, 10, SocketCommand.getAS01(ids), csb)).start();
	}
	
	
	/**
	 * 停止
	 */
	public void stopConnect(){
		// The isStarted guard makes repeated stops harmless. Only the linker matching settingType
		// is stopped, and the watchdog with it.
		if (isStarted) {
			isStarted = false;
			if (tmConfig != null) {
				tmConfig.cancel();
			}
			try{
				if(settingType == 1){
					if (skFirstConfig2 != null) {
						skFirstConfig2.stopTransmitting();
					}
				}if(settingType == 2){
					if(hfSm!=null){
						hfSm.StopConnection();
					}
				}if(settingType == 3){
					if(hfMs!=null){
						hfMs.stop();
					}
				}
			}catch(Exception e){e.printStackTrace();}
		}
	}
	
	
	
	
	@Override
	public void onCompleted() {
		// AC01 uses the IP and MAC that onLinked stored on the same handler thread.
		mViewHandler.post(new Runnable() {
			@Override
			public void run() {
				sendAC01();
				mIsConnecting = false;
			}
		});
	}
	@Override
	public void onLinked(final SmartLinkedModule module) {
		mViewHandler.post(new Runnable() {
			@Override
			public void run() {
				// Stores the linked module's IP and MAC on the Control that AC01 and AS01 read.
				handler.sendEmptyMessage(con.WIFI_SET_SK_GET_IP_SUCCESS);
				System.out.println("发现设备ID："+module.getId());
				System.out.println("发现设备MAC："+module.getMac());
				System.out.println("发现设备IP："+module.getIp());
				control.udpId = module.getIp();
				control.macAddress = module.getMac();
			}
		});
	}
	@Override
	public void onTimeOut() {
		mViewHandler.post(new Runnable() {
			@Override
			public void run() {
				handler.sendEmptyMessage(con.WIFI_SET_SK_GET_IP_FAIL);
				mIsConnecting = false;
			}
		});
	}
	
	
	
	
	
}
