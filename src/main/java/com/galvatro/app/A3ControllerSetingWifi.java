/*
 * Lets the user either send Wi-Fi settings to the controller passed in the "control" extra, or
 * find that controller on the local network. The controller's registration status, read in
 * initView, decides which of the two buttons is shown. The Wi-Fi button takes the SSID that
 * netStatusReceiver keeps current, plus the typed password. It picks a setting type from a date
 * packed into the controller ID and starts A4WIFISeting, whose results arrive through
 * setingWifiReceiver. A successful local find and a success broadcast both save the name with
 * saveData, set result 1 and finish.
 */
package com.galvatro.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zentaria.uhome.dialog.DialogUtils;
import com.tellelia.app.entity.Control;
import com.tellelia.app.util.CheckLocalOnline;
import com.tellelia.app.util.D;

import java.util.HashSet;
import java.util.Set;

/**
 * 仅仅给控制器发送WIFI信息(三代)
 * */
public class A3ControllerSetingWifi extends CountActivity {
	/**
	 * Static, so every instance shares it: onCreate sets it from the intent, the success broadcast
	 * replaces it, and onDestroy clears it.
	 */
	private static Control control;
	private TextView ssidEt;
	private EditText pwdEt,nameEt;
	// 断网状态监听
	private BroadcastReceiver netStatusReceiver = new BroadcastReceiver() {
		private NetworkInfo info;
		private ConnectivityManager connectivityManager = (ConnectivityManager) D.mcon
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Shows the current SSID only while the active network is connected Wi-Fi, and blanks it
		// otherwise, so the Wi-Fi button's empty-SSID check stops setup when Wi-Fi drops.
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(
					ConnectivityManager.CONNECTIVITY_ACTION)) {
				info = connectivityManager.getActiveNetworkInfo();
				if (info != null && info.isAvailable()
						&& info.isConnected()
						&& info.getType() == ConnectivityManager.TYPE_WIFI) {
					// 网络状态
					ssidEt.setText(getSSid());
				} else {
					// 网络状态
					ssidEt.setText("");
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a3_controller_seting_wifi);
		// initView reads control straight away, so the intent must carry a Control under
		// "control".
		control=(Control) getIntent().getSerializableExtra("control");
		initView();
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// Both receivers registered here are unregistered in onDestroy, so each registration needs
		// its pair there.
		registerReceiver(netStatusReceiver, mFilter);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("con.tellelia.setingwifi.broadcast");
		registerReceiver(setingWifiReceiver, intentFilter);
	}
	private TextView controlID;
	private TextView controlStatus;
	private boolean isSearching;
	private void initView(){
		controlID = (TextView) findViewById(R.id.control_setting_id_tv);
		controlStatus = (TextView) findViewById(R.id.control_setting_status_tv);
		ssidEt=(TextView) findViewById(R.id.control_setting_wifi_tv);
		pwdEt=(EditText) findViewById(R.id.control_setting_wifi_pass_edit);
		nameEt=(EditText) findViewById(R.id.control_setting_name_edit);
		controlID.setText(control.controlId);
		// Status is compared with ordinals of Control.Status. 在线 hides the Wi-Fi button, leaving
		// only local find. 离线 hides the local-find button. Any other value also hides local find
		// and relabels the Wi-Fi button with change_btn.
		if(control.status == Control.Status.在线.ordinal()){
			controlStatus.setText(R.string.line_registe);
			findViewById(R.id.control_setting_wifi_btn).setVisibility(View.GONE);
		}else if(control.status == Control.Status.离线.ordinal()){
			controlStatus.setText(R.string.out_registe);
			findViewById(R.id.control_setting_codedown_btn).setVisibility(View.GONE);
		}else{
			controlStatus.setText(R.string.no_registe);
			findViewById(R.id.control_setting_codedown_btn).setVisibility(View.GONE);
			((Button)findViewById(R.id.control_setting_wifi_btn)).setText(R.string.change_btn);
		}
	}
	
	/**
	 * A blank or empty name falls back to the controller ID; for example, a blank field with ID
	 * "AB12" saves controlname "AB12". The Control is then posted to D.h as message 101 with the
	 * Control as obj.
	 */
	private void saveData(Control con){
		String name = nameEt.getText().toString().trim();
		if (name.length() == 0) {
			con.controlname = con.controlId;
		}else{
			con.controlname = name;
		}
		Message me =D.h.obtainMessage(101);
		me.obj=con;
		D.h.sendMessage(me);
	}

	@Override
	public void click(View v) {
		int id=v.getId();
		if(id == R.id.headbar_left_btn){
			finish();
		}else if(id == R.id.control_setting_codedown_btn){
			// isSearching stops a second local search while one is running. A repeat click only shows
			// the dialog again.
			if (isSearching) {
				sDialog();
			} else {
				// Local search runs only on Wi-Fi, and only for an ID not yet in D.listCon; an ID
				// already there gets the control_exist notice instead.
				if (!D.isWifi()) {
					A.toast(R.string.Wifi_name_list);
				} else {
					if (D.listCon.get(control.controlId) != null) {
						DialogUtils dialog=DialogUtils.createDialog(this, DialogUtils.NOTIFY);
						dialog.setMessage(R.string.control_exist);
						dialog.show();
					} else {
						isSearching = true;
						sDialog();
						// The search gets a one-element set holding this controller, and the
						// dialog opened by sDialog is closed by whichever callback fires.
						Set<Control> cs=new HashSet<Control>(1);
						cs.add(control);
						CheckLocalOnline.check(cs, new CheckLocalOnline.FindControlCallback() {
							
							@Override
							public void notfind() {
								// Both callbacks run their UI work through runOnUiThread,
								// whichever thread calls them, and both clear isSearching.
								runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										dDialog();
										isSearching=false;
										A.toast(R.string.controller_not_in_WIFI);
									}
								});
							}
							
							@Override
							public void find() {
								runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										dDialog();
										isSearching=false;
										// Only a find saves the name, returns result 1 and closes
										// the screen; notfind leaves the screen open for another
										// try.
										saveData(control);
										A.toast(R.string.tip_device_config_success);
										setResult(1);
										finish();
									}
								});
							}
						});
					}
				}
			}
			
		}else if(id == R.id.control_setting_wifi_btn){
			if (!D.isWifi()) {
			A.toast(R.string.Wifi_name_list);
		} else {
			String ssid = ssidEt.getText().toString().trim();
			// An empty SSID means netStatusReceiver saw no connected Wi-Fi, so setup stops with a
			// long toast; the trimmed password may be empty.
			if (ssid.length() == 0) {
				A.toast(R.string.tip_wifi_not_connected,Toast.LENGTH_LONG);
				return;
			}
			String pwd = pwdEt.getText().toString().trim();
			// 设置
			String cid=control.controlId;
			// The first eight hex characters of the ID hold a date: a two-byte year with the low
			// byte first, then month and day. For "DF070512" the year is 0xDF + (0x07 << 8) = 223
			// + 1792 = 2015, the month is 5 and the day is 0x12 = 18. IDs shorter than eight
			// characters, or with non-hex digits there, throw here.
			int year=Integer.valueOf(cid.substring(0,2),16)+(Integer.valueOf(cid.substring(2,4),16)<<8);
			int month=Integer.valueOf(cid.substring(4,6),16);
			int day=Integer.valueOf(cid.substring(6,8),16);
			int settingType=0;
			
			// Dates before 2015-05-18 give type 1, dates from 2015-05-18 to 2016-05-18 give 2, and
			// dates from 2016-05-19 to 2017-05-19 give 3. Later dates keep 0 and only show the
			// id_upgrade toast. The example above lands in type 2.
			if (year < 2015 || (year == 2015 && (month < 5 || (month == 5 && day < 18)))) {
				settingType = 1;
			} else if ((year == 2015 && (month > 5 || (month == 5 && day >= 18)))
					|| ((year == 2016 && (month < 5 || (month == 5 && day <= 18))))) {
				settingType = 2;
			} else if ((year == 2016 && (month > 5 || (month == 5 && day >= 19)))
					|| ((year == 2017 && (month < 5 || (month == 5 && day <= 19))))) {
				settingType = 3;
			} 
			if (settingType == 0) {
				A.toast(R.string.id_upgrade);
			} else {
				// The type, SSID and password go to A4WIFISeting, and its outcome comes back
				// through setingWifiReceiver.
				Intent intent=new Intent(this,A4WIFISeting.class);
				intent.putExtra("control", control);
				intent.putExtra("settingType", settingType);
				intent.putExtra("ssid", ssid);
				intent.putExtra("pwd",pwd);
				startActivity(intent);
			}
		}
		}
	}
	
	/**
	 * 获取wifi网络连接的帐号。
	 * */
	public String getSSid() {
		WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		if (wm != null) {
			WifiInfo wi = wm.getConnectionInfo();
			if (wi != null) {
				String ssid = wi.getSSID();
				if (ssid == null) {
					return "";
				}
				// A quoted SSID loses its surrounding quotes, so "\"Home\"" becomes "Home". A
				// quoted value of two characters or fewer, or one without a closing quote, gives
				// "". An unquoted value is returned unchanged, and a missing manager or connection
				// info also gives "".
				if (ssid.startsWith("\"")) {
					if (ssid.length() > 2 && ssid.charAt(0) == '"'
							&& ssid.charAt(ssid.length() - 1) == '"') {
						return ssid.substring(1, ssid.length() - 1);
					}
					return "";
				}
				return ssid;
			}
		}
		return "";
	}
	@Override
	protected void onDestroy() {
		// control is static, so it is cleared here; otherwise it would keep its Control after this
		// screen is gone.
		control=null;
		unregisterReceiver(netStatusReceiver);
		unregisterReceiver(setingWifiReceiver);
		super.onDestroy();
	}
	
	/**
	 * Values of the "what" extra in the setting broadcast; any value with no case below is
	 * ignored.
	 */
	private final int ADD_CONTROLLER_SUCCESS=101;
	private final int CONFIG_FAILED=102;
	private final int DLG_CONNECTION_TIMEOUT=104;
	private final int ADD_CONTROLLER_FAILED=105;
	private BroadcastReceiver setingWifiReceiver=new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast without "what" reads as 0 and falls to default.
			int what=intent.getIntExtra("what", 0);
			switch (what) {
			case ADD_CONTROLLER_SUCCESS:
				// The success broadcast carries the updated Control, which replaces the static
				// field before its name is saved; then cur gets result 1 and is finished.
				control=(Control) intent.getSerializableExtra("control");
				A.toast(R.string.tip_device_config_success);
				saveData(control);
				cur.setResult(1);
				cur.finish();
				break;
			case CONFIG_FAILED:
				A.toast(R.string.device_change_failed);
				break;
			// Codes 4, 3, 5 and 17 go to the shared error displays, and case 3 passes along the
			// "resultCode" extra.
			case 4:
				showNetError(cur);
				break;
			case 3:
				showApiError(cur, intent.getIntExtra("resultCode", 0));
				break;
			case 5:
				showDataError(cur);
				break;
			case 17:
				showTimeout(cur);
				break;
			case DLG_CONNECTION_TIMEOUT:
				A.toast(R.string.tip_timeout);
				break;
			case ADD_CONTROLLER_FAILED:
				DialogUtils error_dialog = DialogUtils.createDialog(cur, DialogUtils.ERROR);
				error_dialog.setMessage(R.string.dialog_error_control_failed);
				error_dialog.show();
				break;
			case 8000://WiFi设置异常
				DialogUtils error_dial = DialogUtils.createDialog(cur, DialogUtils.ERROR);
				error_dial.setMessage(R.string.wifi_set_eorro_8000);
				error_dial.show();
				break;
			default:
				break;
			}
		}
	};
}
