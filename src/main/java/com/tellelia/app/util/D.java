/*
 * Holds the app-wide controller, device and scene state in static fields and keeps it in sync with
 * the database, the server and the LAN. init loads everything from the database in the background,
 * then registers a connectivity receiver that reloads controllers whenever the network identity
 * changes. onStart and onStop count visible screens; while any are visible, a timer posts LoadCon
 * every 8 s, and h runs a reload unless one is already in progress. loadDataController asks the
 * server for controller status, probes the LAN on Wi-Fi, and reloads devices whose IR codes
 * changed. Changes are published through notifyChange on the content URIs declared here.
 */
package com.tellelia.app.util;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.decoder.util.DecH264;
import com.tellelia.app.db.ControlDB;
import com.tellelia.app.db.Device2DB;
import com.tellelia.app.db.SceneDB;
import com.tellelia.app.entity.Control;
import com.tellelia.app.entity.Device2;
import com.tellelia.app.entity.Scene;
import com.tellelia.app.net.SocketCommand;
import com.tellelia.net.BaseNet;
import com.tellelia.net.CallBack;
import com.galvatro.app.A;
import com.galvatro.app.ADevice;
import com.galvatro.app.AMain;
import com.galvatro.app.ASetting;
import com.galvatro.app.BaseActivity;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public final class D {

	public static AMain mcon;
	public static VoiceUtil voiceUtil;
	public static final String EMPTY = "";
	/**
	 * The no-argument Handler is bound to the Looper of the thread that first loads D, so timer
	 * ticks run their reloads on that thread. Message 101 saves the Control in msg.obj and loads
	 * its devices.
	 */
	public static final Handler h = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case LoadCon:
				// A timer tick is dropped when no screen is started or a load is still running.
				if (count > 0 && !isLoadDataController) {
					new D().loadDataController(null);
				}
				break;
			case 101:
				new D().saveControl((Control) msg.obj, true);
				break;
			}
		};
	};
	// / <summary>
	// / H264显示单元是否初始化了
	// / </summary>
	public static boolean isInitH264 = false;
	public static Device2DB devDb = new Device2DB();

	/** onStart 与 onStop 的计数 */
	public static int count = 0;
	/**
	 * When this is true, the next onStart restarts polling; it is set when onStop stops a running
	 * timer or when a network change arrives with no screen started.
	 */
	private static boolean isStartTimer=false;

	public static boolean isLoadFinish;
	public static final Uri controlChange = Uri
			.parse("content://tellelia/controlChage");
	public static final Uri sensorChange = Uri
			.parse("content://tellelia/sensorChage");
	public static final Uri device2Change = Uri
			.parse("content://tellelia/device2Chage");
	public static final Uri udpStatusChange = Uri
			.parse("content://tellelia/udpStatusChage");

	/**
	 * Controllers are keyed by controlId; server replies and device records are resolved against
	 * this map.
	 */
	public static final Map<String, Control> listCon = new HashMap<String, Control>();
	public static final List<Device2> listDevice2 = new Vector<Device2>();
	public static final List<Device2> listSecurity = new Vector<Device2>();
	public static final List<Device2> listSensor = new ArrayList<Device2>();
	public static List<Scene> sceneList = new Vector<Scene>();

	/** 是否正在加载控制器数据 */
	public static boolean isLoadDataController = false;

	/** 推送ID是否更新成功 */
	public static boolean isUpdataPushOK;
	/** 推送ID */
	public static String pushId = EMPTY;
	/** 推送状态，1--开，其他--关 */
	public static int pushStatus;
	public static int isInitVoice = 1;
	public static boolean isInitP2PCamera;

	public static final int LoadCon = 7890;

	@SuppressLint("DefaultLocale")
	public static String byte2HexStr(byte[] b) {
		String r = EMPTY;
		for (int n = 0; n < b.length; n++) {
			String stmp = Integer.toHexString(b[n] & 0xFF);
			if (stmp.length() == 1) {
				r += "0" + stmp;
			} else {
				r += stmp;
			}
		}
		return r.toUpperCase();
	}

	public static void deviceChange() {
		if (D.voiceUtil != null)
			D.voiceUtil.deviceChange();
	}

	// / <summary>
	// / H264显示单元初始化
	// / </summary>
	public void initH264() {
		DecH264.InitDecoder();
	}

	/**
	 * The timer restarts here only if onStop or a network change flagged it with isStartTimer.
	 */
	public static void onStart() {
		count += 1;
		if (count > 0 && isStartTimer) {
			isStartTimer = false;
			// Any reload already in progress is left alone; the timer is still restarted.
			if (!isLoadDataController) {
				new D().loadDataController(null);
			}
			startTimer();
		}
	}

	// / <summary>
	// / H264显示单元反初始化
	// / </summary>
	public static void extH264() {
		if (isInitH264) {
			DecH264.UninitDecoder();
			isInitH264 = false;
		}
	}

	/**
	 * 释放全部资源
	 */
	public static void destroy() {
		if (D.voiceUtil != null) {
			D.voiceUtil.destroy();
		}
		if (isInitH264)
			DecH264.UninitDecoder();
		if (netStatusReceiver != null)
			try {
				mcon.unregisterReceiver(netStatusReceiver);
			} catch (Exception e) {
			}
	}

	public static void onStop() {
		count -= 1;
		// Only the last onStop stops polling, and it marks the timer for restart only if a timer
		// was actually running.
		if (count == 0) {
			if (loadTimer != null) {
				isStartTimer = true;
				clearTimer();
			}
		}
	}

	private static Timer loadTimer;

	public static void startTimer() {
		// If a timer already exists nothing happens, so repeated calls never stack timers. The
		// first tick comes after 5 s and later ticks every 8 s.
		if (loadTimer == null) {
			loadTimer = new Timer();
			loadTimer.schedule(new TimerTask() {

				@Override
				public void run() {
					h.sendEmptyMessage(LoadCon);
				}
			}, 5000, 8000);
		}
	}

	public static void clearTimer() {
		if (loadTimer != null) {
			loadTimer.cancel();
			// A cancelled Timer can't be scheduled again, so it is dropped and startTimer builds a
			// new one.
			loadTimer = null;
		}
	}

	/**
	 * 删除场景
	 * 
	 * @param position
	 */
	public static void deleteScene(int position) {
		// get throws for a bad position before the database is touched. The row is deleted first,
		// then the cached entry.
		new SceneDB().deleteScene(sceneList.get(position).sceneId);
		sceneList.remove(position);
		if (D.voiceUtil != null) {
			D.voiceUtil.sceneChange();
		}
	}

	public static void loadScene() {
		sceneList.clear();
		new SceneDB().searchScene(sceneList);
		if (D.voiceUtil != null) {
			D.voiceUtil.sceneChange();
		}
	}

	public static Device2 getDevice(String id, String conId) {
		Device2 d = null;
		for (int i = 0; i < listDevice2.size(); i++) {
			d = listDevice2.get(i);
			// The id alone is not unique here; the pair of device id and controller id picks one
			// device, and the first match wins.
			if (d.DeviceId.equals(id) && d.controlId.equals(conId)) {
				return d;
			}
		}
		return null;
	}
	
	public static Device2 getSecurity(String id, String conId) {
		Device2 d = null;
		for (int i = 0; i < listSecurity.size(); i++) {
			d = listSecurity.get(i);
			if (d.DeviceId.equals(id) && d.controlId.equals(conId)) {
				return d;
			}
		}
		return null;
	}

	public static Device2 getSensor(String id) {
		Device2 d = null;
		for (int i = 0; i < listSensor.size(); i++) {
			d = listSensor.get(i);
			// Sensors are matched by device id alone.
			if (d.DeviceId.equals(id)) {
				return d;
			}
		}
		return null;
	}

	public void updateControlName(Control con) {
		new ControlDB().updateControl(con);
		mcon.getContentResolver().notifyChange(controlChange, null);
	}

	/**
	 * 保存控制器
	 * 
	 * @param control
	 *            控制器
	 * @param isLoadDevice
	 *            是否加载设备
	 */
	public void saveControl(Control control, boolean isLoadDevice) {
		new ControlDB().insertControl(control);
		listCon.put(control.controlId, control);
		mcon.getContentResolver().notifyChange(controlChange, null);
		// Only the new controller is probed, with a null callback, so a LAN hit is reported
		// through udpStatusChange. The probe replaces any probe already running.
		Set<Control> controls = new HashSet<Control>(listCon.size());
		controls.add(control);
		CheckLocalOnline.check(controls, null);
		if (isLoadDevice) {
			new D2().loadDataDevice(control);
		}
		// The push registration is resent because getAS36 sends the whole listCon, which now
		// includes this controller.
		if (pushStatus == 1 && pushId.length() > 0)
			D.setPushStatus(mcon, pushStatus);
	}

	/**
	 * 删除控制器
	 * 
	 * @param c
	 */
	public void deleteControl(Control c) {
		new ControlDB().deleteControl(c.controlId);
		listCon.remove(c.controlId);

		Device2DB device2db = new Device2DB();
		// The device lists are rebuilt from the database only when rows were deleted.
		if (device2db.deleteDevice2AndOuter(c.controlId) > 0) {
			listDevice2.clear();
			listSecurity.clear();
			listSensor.clear();

			loadDeviceForDB();
			mcon.getContentResolver().notifyChange(device2Change, null);
			mcon.getContentResolver().notifyChange(sensorChange, null);
		}
		mcon.getContentResolver().notifyChange(controlChange, null);

		if (pushStatus == 1 && pushId.length() > 0)
			D.setPushStatus(mcon, pushStatus);
	}

	/**
	 * 加载控制器信息
	 * 
	 * @return true 当前已经在加载控制器
	 */
	public boolean loadDataController(StartLoadCon startListener) {
		// A null control means every cached controller is loaded.
		return loadDataController(null,startListener);
	}

	/**
	 * 加载控制器信息
	 * 
	 * @param control
	 *            控制器，该参数不为空时加载该控制器
	 * @return true 当前已经在加载控制器
	 */
	public boolean loadDataController(Control control,final StartLoadCon startListener) {		

		// Returns true only when a load is already running; the flag is cleared again in both
		// network callbacks below.
		if (isLoadDataController)
			return true;
		final Set<Control> cons = new HashSet<Control>();
		if (control==null){
			if (listCon.size() == 0) {
				mcon.getContentResolver().notifyChange(
						controlChange, null);
				// With no controllers the call makes no request and only notifies listeners.
				return false;
			}
			cons.addAll(listCon.values());
		}else{
			cons.add(control);
		}
		
		// A push registration that has not yet succeeded is retried with every controller load.
		if (isUpdataPushOK == false && pushId.length() > 0)
			D.setPushStatus(mcon, pushStatus);

		final Set<Control> updateSet = new HashSet<Control>(cons.size());

		isLoadDataController = true;
		for (Control c : cons) {
			// Every queried controller is marked offline first, so one the server does not report
			// stays offline.
			c.status = Control.Status.离线.ordinal();
			c.isLocalOnline = false;
		}
		if (startListener!=null){
			startListener.startLoadCon();
		}
		// 获取外网控制器状态
		T.net(SocketCommand.getAS01(cons), 20,new CallBack() {
			
			@Override
			public void callFinishSuccess(Object obj) {
				isLoadDataController = false;
				// A successful load stops the periodic timer; it restarts only through the paths
				// that set isStartTimer or through a network change.
				clearTimer();
				// 通知数据改变
				mcon.getContentResolver().notifyChange(controlChange, null);

				if (updateSet.size() > 0) {
					// When devices must reload, loadConOK is not called here.
					new D2().loadDataDevice(updateSet);
				}else{
					if(startListener!=null)
						startListener.loadConOK();
				}
			}
			
			@Override
			public void callFinishError() {
				isLoadDataController = false;
				// 通知数据改变
				mcon.getContentResolver().notifyChange(controlChange, null);
				if(startListener!=null){
					startListener.loadConOK();
				}
			}
			
			@Override
			public Object callBackData(JSONObject json) throws Exception {

				JSONArray body = json.getJSONArray("Body");
				for (int j = 0; j < body.length(); j++) {
					JSONObject jsonItem = body.getJSONObject(j);
					Control c = listCon.get(jsonItem
							.optString("ControllerId"));
					// Ids not in listCon are ignored. When one control is passed, replies still
					// update any cached controller by id.
					if (c != null) {
						c.status = jsonItem.optInt("Status");
						// 红外码有更新，需要重新加载设备
						if (c.updateTime < jsonItem.optLong("IRCodeUpdateDT")) {
							updateSet.add(c);
						}
					}
				}
				return null;
			}
		});

		// isWifi only tests that the Wi-Fi radio is enabled, not that it is connected.
		if (D.isWifi() == true) {
			CheckLocalOnline.check(cons,null);
		}
		return false;
	}

	/**
	 * 从db加载设备的信息
	 */
	protected void loadDeviceForDB() {
		devDb.searchDevice(listDevice2, listSensor, listSecurity);
		for (int i = 0; i < listDevice2.size(); i++) {
			Device2 device = listDevice2.get(i);
			device.con = D.listCon.get(device.controlId);

			// Outside listDevice2, a device whose controller is not cached is dropped from the
			// list and the database; in listDevice2, type 10 and types of 1000 or more are kept
			// anyway. The i-- keeps the index on the element that shifted into place.
			if (device.DeviceTypeId!=10 && device.con==null && device.DeviceTypeId<1000) {
				listDevice2.remove(i--);
				devDb.deleteDevice2AndOuter(device.DeviceId, device.controlId);
			}
		}
		for (int i = 0; i < listSensor.size(); i++) {
			Device2 device = listSensor.get(i);
			device.con = D.listCon.get(device.controlId);
			if (device.con == null) {
				listSensor.remove(i--);
				devDb.deleteDevice2AndOuter(device.DeviceId, device.controlId);
			}
		}
		for (int i = 0; i < listSecurity.size(); i++) {
			Device2 device = listSecurity.get(i);
			device.con = D.listCon.get(device.controlId);
			if (device.con == null) {
				listSecurity.remove(i--);
				devDb.deleteDevice2AndOuter(device.DeviceId, device.controlId);
			}
		}
		deviceChange();
	}

	/**
	 * Strips the surrounding quotes. Gives EMPTY for a null SSID or a quoted value of two characters
	 * or fewer. Unquoted names are returned as they are.
	 */
	public String getSSid() {
		WifiManager wm = (WifiManager) D.mcon
				.getSystemService(Context.WIFI_SERVICE);
		if (wm == null)
			return EMPTY;
		WifiInfo wi = wm.getConnectionInfo();
		if (wi == null)
			return EMPTY;

		String ssid = wi.getSSID();
		if (ssid == null)
			return EMPTY;
		else if (!ssid.startsWith("\""))
			return ssid;
		else {
			if (ssid.length() > 2 && ssid.charAt(0) == '"'
					&& ssid.charAt(ssid.length() - 1) == '"') {
				return ssid.substring(1, ssid.length() - 1);
			}
			return EMPTY;
		}
	}

	/**
	 * 判断wifi是否可用
	 * 
	 * @return
	 */
	public static boolean isWifi() {
		WifiManager wm = (WifiManager) D.mcon
				.getSystemService(Context.WIFI_SERVICE);
		if (wm.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
			return true;
		} else {
			return false;
		}
	}

	private static MyBroadcastReceiver netStatusReceiver;

	public void init(final AMain aMain) {
		// Only the first call does anything, because mcon is set at once.
		if (mcon == null) {
			mcon = aMain;
			new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {
					// Controllers load before devices, since loadDeviceForDB resolves each
					// device's controller through listCon.
					new ControlDB().searchControl(listCon);
					new D().loadDeviceForDB();
					new SceneDB().searchScene(sceneList);

					ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
							D.mcon)
							.threadPriority(Thread.MAX_PRIORITY)
							.denyCacheImageMultipleSizesInMemory()
							.diskCacheFileNameGenerator(
									new Md5FileNameGenerator())
							.tasksProcessingOrder(QueueProcessingType.LIFO)
							.writeDebugLogs().build();
					ImageLoader.getInstance().init(config);

					SharedPreferences pre = aMain.getSharedPreferences(
							A.xmlName, Context.MODE_PRIVATE);
					isUpdataPushOK = pre.getBoolean("isUpdataPushOK", false);
					pushId = pre.getString("pushId", EMPTY);
					// Push defaults to on (1) when nothing is saved; voice defaults to
					// A.isShowVoice.
					pushStatus = pre.getInt("pushStatus", 1);
					isInitVoice = pre.getInt("isInitVoice",
							A.isShowVoice ? 1 : 0);
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					// onPostExecute runs on the UI thread, so listeners and the receiver are set
					// up only after loading.
					isLoadFinish = true;
					if(ADevice.mCur!=null){
						ADevice.mCur.loadFinish();
					}					
					
					IntentFilter mFilter = new IntentFilter();
					mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
					netStatusReceiver = new MyBroadcastReceiver();
					D.mcon.registerReceiver(
							netStatusReceiver, mFilter);
					if (isInitVoice == 1) {
						D.voiceUtil = new VoiceUtil(aMain);
					}
				};

			}.execute();
		}
	}

	public static void setPushStatus(final Context context, final int status) {

		// listCon, pushId and the requested status are sent together.
		T.net(SocketCommand.getAS36(listCon, pushId, status, A.appType),20,
				new CallBack() {
					SharedPreferences	pre=context.getSharedPreferences(A.xmlName,
								Context.MODE_PRIVATE);
					
					@Override
					public Object callBackData(JSONObject json) throws Exception {
						return null;
					}

					@Override
					public void netError(BaseActivity b) {
					}

					@Override
					public void netTimeout(BaseActivity b) {
					}

					@Override
					public void netDataError(BaseActivity b) {
					}

					@Override
					public void callResultCode(BaseActivity b, int resultCode) {
					}

					@Override
					public void callFinishError() {
						saveInfo(false);
					}

					@Override
					public void callFinishSuccess(Object obj) {
						saveInfo(true);
					}

					private void saveInfo(boolean ok) {
						// On failure pushStatus still takes the requested value, while
						// isUpdataPushOK false makes loadDataController retry it later.
						isUpdataPushOK = ok;
						pushStatus = status;
						SharedPreferences.Editor edit = pre.edit();
						edit.putBoolean("isUpdataPushOK", isUpdataPushOK);
						edit.putInt("pushStatus", pushStatus);
						edit.commit();
						
						if (ASetting.cbPush != null)
							ASetting.cbPush.setChecked(pushStatus == 1);
					}
				});
	}

	public static void stop() {
		if (D.voiceUtil != null)
			D.voiceUtil.cancel();
	}

	private class MyBroadcastReceiver extends BroadcastReceiver {
		private ConnectivityManager connectivityManager;
		private NetworkInfo info;
		/**
		 * Keeps the last network identity, the SSID on Wi-Fi or the type name otherwise, so
		 * repeated broadcasts for the same network are ignored.
		 */
		private String oldInfo = D.EMPTY;
		private boolean isFirst = true;

		private MyBroadcastReceiver() {
			connectivityManager = (ConnectivityManager) D.mcon
					.getSystemService(Context.CONNECTIVITY_SERVICE);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// 如果相等的话就说明网络状态发生了变化
			if (intent.getAction().equals(
					ConnectivityManager.CONNECTIVITY_ACTION)) {
				info = connectivityManager.getActiveNetworkInfo();
				if (info == null || !info.isAvailable() || !info.isConnected()
						|| listCon.size() <= 0) {
					// oldInfo is reset so reconnecting to the same network counts as a change and
					// reloads controllers.
					oldInfo = EMPTY;
					D.clearTimer();
					for (Control c : listCon.values()) {
						c.status = Control.Status.离线.ordinal();
						c.isLocalOnline = false;
					}

					// 通知数据改变
					D.mcon.getContentResolver().notifyChange(controlChange, null);
					D.mcon.getContentResolver().notifyChange(device2Change,null);
					return;
				}

				String newInfo=null;
				if (info.getType() == ConnectivityManager.TYPE_WIFI) {
					newInfo=new D().getSSid();
				} else {
					newInfo=info.getTypeName();
				}
				if (newInfo != null) {
					if (!newInfo.equals(oldInfo)) {
						oldInfo=newInfo;
						//清理所有的控制器在线地址
						BaseNet.clearSerIp();
						if (D.count > 0) {
							if (!D.isLoadDataController) {
								new D().loadDataController(null);
								if(isFirst){
									isFirst = false;
								}
							}
							D.startTimer();
						}else{
							// With no screen started, the reload waits for the next onStart.
							isStartTimer=true;
						}

					}
				}
			}
		}
	}
}
