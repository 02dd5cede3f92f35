/*
 * Scans for nearby BLE devices whose advertisement carries two expected bytes, lists them, and
 * then hands the first one to a bound MeshService as its bridge. onCreate checks for an adapter
 * and the API level, then either asks the system to enable Bluetooth or calls startSearch, which
 * scans for five seconds. Scan results pass through the handler into listDev, and once the timer
 * ends with at least one device, startSetting binds the service, which then posts its own messages
 * back into the same handler. addressMap and listDev are shared state and are always cleared
 * together.
 */
package com.galvatro.app;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ParcelUuid;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.calterex.mesh.MeshService;
import com.zentaria.uhome.dialog.DialogUtils;
import com.tellelia.app.Adapter.MYBluetoothAdapter;
import com.tellelia.app.bean.MYBluetoothDevice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class A_Bluetooth_Configure extends CountActivity {
	private Button re_search;
	/**
	 * Request code matched in onActivityResult for the enable-Bluetooth prompt.
	 */
	private final int REQUEST_ENABLE_BT=0xe19e;
	private final int NEWDEVICE=0xae01;
	/**
	 * Scan length in milliseconds before the scan is stopped and setup may begin.
	 */
	private final int TIMEOUT=5000;
	/**
	 * Keys are BLE addresses mapped to their device, or UUID strings from the service mapped to
	 * null; it serves as the "already seen" set and as the lookup for connectBridge. It is
	 * synchronized because the scan callback writes to it while the handler reads it.
	 */
	private Map<String, BluetoothDevice> addressMap;
	private MYBluetoothAdapter dadapter;
	private ListView lv;
	private ArrayList<MYBluetoothDevice> listDev=new ArrayList<MYBluetoothDevice>();
	private BluetoothAdapter mBtAdapter = null;
	private BroadcastReceiver mReceiver;
	private MeshService mService = null;
	private BluetoothAdapter.LeScanCallback mLeScanCallback;
	private BluetoothAdapter.LeScanCallback mServiceScanCallBack;
	private ServiceConnection mServiceConnection;
	public A_Bluetooth_Configure() {
		addressMap=Collections.synchronizedMap(new HashMap<String, BluetoothDevice>());
	}

	@SuppressLint("HandlerLeak")
	private Handler handler=new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case 100:
				ParcelUuid uuid = (ParcelUuid) msg.getData().getParcelable("UUID");
				String id = uuid.getUuid().toString();
				int hash = msg.getData().getInt("UUIDHASH31");
				int rssi = msg.getData().getInt("RSSI");
				// A UUID already seen only gets its RSSI refreshed in place; a new one is listed
				// with the UUID as both name and address.
				if(addressMap.keySet().contains(id)){
					for(MYBluetoothDevice mb:listDev){
						if(mb.name.equals(id)){
							mb.rssi=rssi;
							break;
						}
					}
				}else{
					addressMap.put(id, null);
					listDev.add(new MYBluetoothDevice(id, id, rssi));
				}
				
				dadapter.notifyDataSetChanged();
				break;
			case 0:
				// On message 0 the service's discovery filter is turned on and any listed devices
				// are dropped.
				mService.setDeviceDiscoveryFilterEnabled(true);
				if(addressMap.size()>0){
					addressMap.clear();
					listDev.clear();
					dadapter.notifyDataSetChanged();
				}
				break;
			case 217:
				int progressMax = msg.getData().getInt("PROGRESSINFO");
				String progressTitle = msg.getData().getString("PROGRESSMESSAGE");
				break;
			case NEWDEVICE:
				BluetoothDevice ndev=(BluetoothDevice) msg.obj;
				// arg1 carries the RSSI that onLeScan packed into the message.
				listDev.add(new MYBluetoothDevice(ndev.getName(), ndev.getAddress(), msg.arg1));
				
				dadapter.notifyDataSetChanged();
				break;
			default:
				A.toast("__msg.what__"+msg.what);
				break;
			}
		};
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mBtAdapter=BluetoothAdapter.getDefaultAdapter();
		if(mBtAdapter==null){
			showErrorExit(R.string.not_bluetooth, true);
		}else{
			int sdk=0;
			try {
				// A parse failure leaves sdk at 0, so the screen takes the unsupported-version
				// exit.
				sdk=Integer.parseInt(Build.VERSION.SDK);
			} catch (Exception e) {
			}
			if(sdk<18){//小於android 4.3 ble不支援
				showErrorExit(R.string.api_lowering, true);
			}else{
				setContentView(R.layout.a_bluetooth_cofigure);
				initUtil();
				re_search=(Button)findViewById(R.id.re_search);
				lv=(ListView)findViewById(R.id.lv_list);
				dadapter=new MYBluetoothAdapter(this,listDev);
				lv.setAdapter(dadapter);
				// When Bluetooth is off, the scan is not started here; the receiver starts it once
				// the adapter reports STATE_ON.
				if (!mBtAdapter.isEnabled()) {
					Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
				}else{
					startSearch();
				}
			}
		}
	}
	@SuppressLint("NewApi")
	private void initUtil(){
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if(intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)){
					int state=intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);
					if(state==BluetoothAdapter.STATE_OFF){//bluetooth關閉
						if(addressMap.size()>0){
							addressMap.clear();
							listDev.clear();
							dadapter.notifyDataSetChanged();
						}
					}else if(state==BluetoothAdapter.STATE_ON){
						startSearch();
					}
        		}
			}
		};
		registerReceiver(mReceiver,new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
		
		
		
		mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
			@Override
			public void onLeScan(BluetoothDevice bdev, int rssi, byte[] scanRecord) {
				// Devices with no name, or an address already in addressMap, are ignored, so
				// repeated adverts from one device are listed once.
				if(bdev==null||bdev.getName()==null)return;
				if(addressMap.get(bdev.getAddress())!=null)return;
				if(bdev.getType()==BluetoothDevice.DEVICE_TYPE_LE){
					int scanData_5=0x00;
					int scanData_6=0x00;
					
					// The bytes are sign-extended into ints, and the byte constants are widened
					// the same way, so (byte)0xF1 becomes -15 on both sides and the comparison
					// still matches.
					scanData_5 = scanRecord[5];	
					scanData_6 = scanRecord[6];
					if(scanData_5==UUID_1&&scanData_6==UUID_2){
						// The address is recorded before the message is posted, so later adverts
						// for the same device are rejected by the check above.
						addressMap.put(bdev.getAddress(), bdev);
						handler.sendMessage(handler.obtainMessage(NEWDEVICE, rssi, 0,bdev));
					}
				}
			}
			// expected bytes at positions 5 and 6 of the advertisement record
			private final byte UUID_1=(byte)0xF1;
		    private final byte UUID_2=(byte)0xFE;

		};
	}
	private void showErrorExit(int strId,boolean isExit){
		DialogUtils dialog=DialogUtils.createDialog(this, DialogUtils.NOTIFY);
		dialog.setMessage(strId);
		// Only when isExit is true does confirming the dialog finish the activity; otherwise it
		// just informs.
		if(isExit){
			dialog.setClickListener(new DialogUtils.BtnOnClickListener() {
				@Override
				public void onConfirm() {
					finish();
				}
			});
		}
		dialog.show();
	}
	
	@SuppressLint("NewApi")
	private void startSearch(){
		if(addressMap.size()>0){
			addressMap.clear();
			listDev.clear();
			dadapter.notifyDataSetChanged();
		}
		// The loading dialog and the disabled button both last until the timed runnable below.
		sDialog();
		re_search.setEnabled(false);
		mBtAdapter.startLeScan(mLeScanCallback);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				re_search.setEnabled(true);
				mBtAdapter.stopLeScan(mLeScanCallback);
				dDialog();
				// Setup runs only if the scan found something, because startSetting reads the
				// first entry of listDev.
				if(addressMap.size()>0)
					startSetting();
			}
		}, TIMEOUT);
	}
	@SuppressLint("NewApi")
	private void startSetting(){
		// Binding happens once per activity; later searches reuse the existing connection and do
		// not reconnect.
		if (mServiceConnection == null) {
			mServiceScanCallBack = new BluetoothAdapter.LeScanCallback() {
				@Override
				public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
					// While bound, raw adverts are forwarded to the service rather than filtered
					// here.
					mService.processMeshAdvert(scanRecord, rssi);
				}
			};
			mServiceConnection = new ServiceConnection() {
				public void onServiceConnected(ComponentName className, IBinder rawBinder) {
					mService = ((MeshService.LocalBinder) rawBinder).getService();
					if(mService!=null){
						// Set the network pass phrase here
						String np = "123456";
						mService.setNetworkPassPhrase(np);
						mService.setHandler(handler);
						mService.setLeScanCallback(mServiceScanCallBack);
						// The first listed entry's address is used as the key to fetch the
						// BluetoothDevice to connect to.
						mService.connectBridge(addressMap.get(listDev.get(0).address));
					}
				}
				public void onServiceDisconnected(ComponentName classname) {
					mService = null;
				}
			};
			bindService(new Intent(this, MeshService.class), 
					mServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode==REQUEST_ENABLE_BT){//由系统操作开启蓝牙,
			if(resultCode==RESULT_OK){//用户确定打开蓝牙
				// The button stays disabled here; the STATE_ON broadcast starts the search, and
				// the search's timer re-enables it.
				re_search.setEnabled(false);
			}else{
				showErrorExit(R.string.noopen_bluetooth,false);
				re_search.setEnabled(true);
			}
		}
	}
	@Override
	@SuppressLint("NewApi")
	protected void onDestroy() {
		super.onDestroy();
		// A scan still running ends here, without its timeout starting the setup.
		handler.removeCallbacksAndMessages(null);
		// Only unbinds if startSetting actually bound the service; the filter is switched off
		// first while the service reference is still valid.
		if(mServiceConnection!=null){
			if(mService!=null)
				mService.setDeviceDiscoveryFilterEnabled(false);
			unbindService(mServiceConnection);
		}
		if(mReceiver!=null)
			unregisterReceiver(mReceiver);
		// Stops a scan that may still be running when the screen closes before its timer.
		if(mLeScanCallback!=null)
			mBtAdapter.stopLeScan(mLeScanCallback);
	}
	@Override
	public void click(View v) {
		switch (v.getId()) {
		case R.id.headbar_left_btn:
			finish();
			break;
		case R.id.re_search:
			if (!mBtAdapter.isEnabled()) {
				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
			}else{
				startSearch();
			}
			break;
		}
	}
}
