/*
 * Controls a two-channel light from a brightness slider, a colour-temperature slider, and on and
 * off buttons. Slider drags are converted by countLC into two channel values. sendCon sends them
 * over UDP when the controller is on the local network, otherwise through the server when the
 * controller is online, and otherwise reports the device as offline. The isSend flag lets only one
 * command be in flight: input arriving meanwhile only shows the spinner and is dropped. After a
 * button command succeeds, the sliders are reset from the values that were sent.
 */
package com.galvatro.app;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tellelia.app.entity.Control;
import com.tellelia.app.entity.Device2;
import com.tellelia.app.net.CalUDPBack;
import com.tellelia.app.net.SocketCommand;
import com.tellelia.app.net.UDP;
import com.tellelia.app.util.D;
import com.tellelia.app.util.T;
import com.tellelia.net.CallBack;

import org.json.JSONObject;

public class A2_UserDeviceBluetoothLight extends CountActivity {
	private Device2 dev;
	private int index;
	private ProgressBar pbLoad;
	private TextView tv_ld;//亮度
	private TextView tv_cw;//色温
	private SeekBar sb_ld;// 亮度
	private SeekBar sb_cw;// 色温 
	/**
	 * Set while a command is in flight; each reply or error path that ends the request clears it.
	 */
	private boolean isSend;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.a2_user_device_bluetooth_light);
    	index=getIntent().getIntExtra("index", 0);
        // The device is read from the shared D.listDevice2 at the "index" extra (0 if absent).
        dev=D.listDevice2.get(index);
        ((TextView)findViewById(R.id.headbar_title_tx)).setText(dev.DeviceName);
        pbLoad=(ProgressBar) findViewById(R.id.headba_left_load);
        sb_ld=  (SeekBar) findViewById(R.id.sb_brightness);//亮度
        sb_cw=  (SeekBar) findViewById(R.id.sb_color_temperature);//色温
        tv_ld=(TextView) findViewById(R.id.tv_brightness);
        tv_cw=(TextView) findViewById(R.id.tv_color_temperature);
        sb_ld.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				tv_ld.setText(progress+"%");
				if(fromUser){
					// Only user drags send; progress set by reply handling has fromUser false, so
					// it does not send again.
					countLC(progress, sb_cw.getProgress());
				}
			}
		});
        sb_cw.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
 			@Override
 			public void onStopTrackingTouch(SeekBar seekBar) {
 			}
 			@Override
 			public void onStartTrackingTouch(SeekBar seekBar) {
 			}
 			@Override
 			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
 				tv_cw.setText(progress+"%");
 				if(fromUser){
					countLC( sb_ld.getProgress(),progress);
				}
 			}
 		});
    }
    //由亮度和色温计算发送的两路值
    private void countLC(float l,float c){
    	// Brightness is split between two channels by colour temperature. For l = 80 and c = 25,
    	// line = 20 and value = 60; they sum to 80, and 20 is 25% of that sum.
    	int line=(int) ((l/100)*c);
        int value=(int)(((100-c)*l)/100);
        sendCon(false, line, value);
    }
   //发送控制
   private  void sendCon(final boolean isButton,final  int l,final int c){
	   // A second command while one is pending is dropped, not queued; only the spinner is shown.
	   if(isSend){
		 pbLoad.setVisibility(View.VISIBLE);
	   }else{
	     isSend=true;
	     pbLoad.setVisibility(View.VISIBLE);
	     // UDP is used only when the controller is on the local network and has a non-empty udpId.
	     if(dev.con.isLocalOnline && !"".equals(dev.con.udpId)){
			   byte [] msg=SocketCommand.getAC15(dev, l, c);
			   UDP.Call(3,  false, false, msg, 18899, dev, SocketCommand.CMD_AC15, 0, new CalUDPBack() {
					@Override
					public void sendUdpError() {
						// isSend is cleared before switching to the UI thread, so a new command
						// can start at once.
						isSend=false;
						runOnUiThread(new Runnable() {
							public void run() {
								if(isButton){
								       A.toast(R.string.controller_link_failed);
								}
								pbLoad.setVisibility(View.INVISIBLE);
							}
						});
						
					}
					@Override
					public void getCallBack(byte[] callBackStr) {
						isSend=false;
						runOnUiThread(new Runnable(){
							@Override
							public void run() {
								pbLoad.setVisibility(View.INVISIBLE);
								if(isButton){
								       // After a button reply, the bars show the brightness and
								       // colour temperature the two channel values mean (countLC
								       // reversed), so open (50,50) sets them to 100 and 50. Off
								       // (0,0) carries no colour temperature, so that bar stays.
								       sb_ld.setProgress(l+c);
								       if(l+c>0)
								       sb_cw.setProgress(l*100/(l+c));
								}
							}
						});
					}
			    });
		  }else if(dev.con.status==Control.Status.在线.ordinal()){
				// Server fallback: its error, timeout and result-code handlers pass errors on only
				// for button presses, so failed slider drags stay silent.
				T.net(SocketCommand.getAS32(dev, l, c), 10, new CallBack(cur) {
					@Override
					public void netError(BaseActivity b) {
						if(isButton)
						super.netError(b);
					}
					@Override
					public void netTimeout(BaseActivity b) {
						if(isButton)
						super.netTimeout(b);
					}
					@Override
					public void netDataError(BaseActivity b) {
						if(isButton)
						super.netDataError(b);
					}
					@Override
					public void callResultCode(BaseActivity b, int resultCode) {
						if(isButton)
						super.callResultCode(b, resultCode);
					}
					@Override
					public void callFinishSuccess(Object obj) {
						isSend=false;
						pbLoad.setVisibility(View.INVISIBLE);
						if(isButton){
						      sb_ld.setProgress(l+c);
						      if(l+c>0)
						      sb_cw.setProgress(l*100/(l+c));
						}
					}

					@Override
					public void callFinishError() {
						isSend=false;
						pbLoad.setVisibility(View.INVISIBLE);
					}
					@Override
					public Object callBackData(JSONObject json) throws Exception {
						return null;
					}
				});
		  }else{
			    // With neither path available, the flag is cleared here because no callback will
			    // do it.
			    isSend=false;
			    pbLoad.setVisibility(View.INVISIBLE);
			    A.toast(R.string.device_off_line);
		  }
	   }
   }
    @Override
	public void click(View v) {
		// Open sends (50, 50), which means full brightness at 50% colour temperature; close sends
		// (0, 0).
		int id = v.getId();
		if (id == R.id.headbar_left_btn) {
			finish();
		} else if (id == R.id.bt_open) {
			sendCon(true, 50, 50);
		} else if (id == R.id.bt_close) {
			sendCon(true, 0, 0);
		} 
	}
}
