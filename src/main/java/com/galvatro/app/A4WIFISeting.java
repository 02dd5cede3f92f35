/*
 * Runs the first-time Wi-Fi setup of a controller and reports the outcome by broadcast. onCreate
 * passes the ssid, password, setting type and Control from the intent to FirstSetingWifi together
 * with handler, then starts it, and results come back as handler messages. The found-model code
 * only shows a toast; every other code is rebroadcast and closes the screen.
 */
package com.galvatro.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.tellelia.app.entity.Control;
import com.tellelia.app.util.FirstSetingWifi;

public class A4WIFISeting extends Activity  {
	private FirstSetingWifi firstSetingWifi;
    public final int CONFIG_FAILED = 102;
	private Control control;
    public final int QK_FOUND_MODEL = 103;
    public final int DLG_CONNECTION_TIMEOUT = 104;
    public final int ADD_CONTROLLER_FAILED = 105;
    public final int ADD_CONTROLLER_SUCCESS = 101;
    /**
     * These aliases share values with the codes above, so a successful IP fetch (103) takes the
     * toast path in handleMessage and a failed one (104) is broadcast like a connection timeout.
     */
    public final int WIFI_SET_SK_GET_IP_SUCCESS = QK_FOUND_MODEL;
    public final int WIFI_SET_SK_GET_IP_FAIL = DLG_CONNECTION_TIMEOUT;
    public final int WIFI_SET_SK_START_FAIL = CONFIG_FAILED;
    public final int WIFI_SET_SK_ON_LINE = ADD_CONTROLLER_SUCCESS;
    public final int WIFI_SET_SK_NOT_ON_LINE = ADD_CONTROLLER_FAILED;
    private String ssid;
    private String pwd;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a4_wifi_seting);
		control=(Control) getIntent().getSerializableExtra("control");
		// settingType is 0 when the extra is absent.
		int settingType = getIntent().getIntExtra("settingType",0);
        ssid = getIntent().getStringExtra("ssid");
        pwd = getIntent().getStringExtra("pwd");
        try{
        	firstSetingWifi = new FirstSetingWifi(this,settingType,ssid,pwd, control, handler);
        	firstSetingWifi.start();
        }catch(Exception e){
            Toast.makeText(this,R.string.device_change_failed,Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
	}

	public void click(View v) {
		
	}
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			if (msg.what==QK_FOUND_MODEL){
    			Toast.makeText(A4WIFISeting.this, R.string.find_device, Toast.LENGTH_LONG).show();
    		}else{
	   			Intent in = new Intent();
	   			in.setAction("con.tellelia.setingwifi.broadcast");
	   			in.putExtra("what", msg.what);
	   			switch (msg.what){
	   			// Code 3 expects an Integer in msg.obj, forwarded as resultCode.
	   			case 3:
	   				in.putExtra("resultCode", (Integer)msg.obj);
	   				break;
	   			// Only a successful add carries the Control back to the receivers.
	   			case ADD_CONTROLLER_SUCCESS:
	   				in.putExtra("control", control);
	   				break;
	   			}
	   			sendBroadcast(in);
	   			finish();
    		}
		}
	};
	
	@Override
	protected void onDestroy() {
		if (firstSetingWifi!=null)
			firstSetingWifi.stopConnect();
		super.onDestroy();
		// After the setup is stopped, the whole process ends, not just this screen.
		System.exit(0);
	}

}
