/*
 * Upgrades device firmware over UDP port 18899 with the image in raw resource version3. The order
 * is a CS09 version query, a CS0A carrying curVer, a CS0A carrying the packet count, and then CS0A
 * data packets of 768 bytes. A run started with isGetVersion true upgrades only a device reporting
 * an older version and shows an error hint when a step fails. A run with false goes on to the next
 * step after errors or unexpected replies. UDP callbacks post their dialog and hint work to ha.
 */
package com.tellelia.app.util;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zentaria.uhome.dialog.DialogUtils;
import com.tellelia.app.entity.Control;
import com.tellelia.app.net.CalUDPBack;
import com.tellelia.app.net.SocketCommand;
import com.tellelia.app.net.UDP;
import com.galvatro.app.BaseActivity;
import com.galvatro.app.R;

import java.io.IOException;
import java.io.InputStream;

public class Fw {
	private BaseActivity con;
	private Control co;
	private Handler ha;
	/**
	 * Version of the bundled image: sent in CS0A and compared with the version the device reports.
	 */
	private int curVer = 3;
	/**
	 * Set when a non-final data packet fails, ending the send loop; nothing here clears it.
	 */
	private boolean isStop = false;
	private Dialog dialog;
	private ProgressBar sendPar;
	private TextView sendText;
	/**
	 * Whole firmware image, filled by sendCount() and split into packets by sendData().
	 */
	private byte[] fileData;
	/**
	 * Number of 768-byte packets, the last one possibly shorter.
	 */
	private int sendCount;
	public Fw(BaseActivity con,Control co,Handler ha){
		this.con = con;
		this.co = co;
		this.ha = ha;
	}
	
	public void start(){
		// Confirm runs checkVer(true) and cancel runs checkVer(false); the two paths differ in how
		// failures are handled.
		final DialogUtils d = DialogUtils.createDialog(con,DialogUtils.NOTIFY_2BUTTON);
		d.setMessage(R.string.setting_hw_con_is_ok);
		d.setConfirmBtnText(R.string.setting_hw_con_ok);
		d.setCancelBtnText(R.string.setting_hw_con_no);
		d.setClickListener(new DialogUtils.BtnOnClickListener() {
			
			@Override
			public void onConfirm() {
				d.dismiss();
				checkVer(true);
			}
			
			@Override
			public void onCancel() {
				d.dismiss();
				checkVer(false);
			}
		});
		d.show();
	}
	
	public void checkVer(final boolean isGetVersion){
		con.sDialog();
		byte[] forCS09 = SocketCommand.getCS09(co);
		// Both the send-error and reply callbacks move their work onto ha.
		UDP.Call(5, true, false, forCS09, 18899, co, SocketCommand.CMD_CS09, 0, new CalUDPBack() {
			@Override
			public void sendUdpError() {
				ha.post(new Runnable() {
					public void run() {
						if(isGetVersion){
							con.dDialog();
							showHint(R.string.setting_hw_find_version_falt);
						}else{
							startSend(false);
						}
					}
				});
			}
			
			@Override
			public void getCallBack(final byte[] callBackStr) {
				// A valid version reply is exactly 15 bytes with command byte 0x09 at index 11;
				// the version is read from index 13.
				if(callBackStr!=null&&callBackStr.length==15&&callBackStr[11]==0x09){
					ha.post(new Runnable() {
						public void run() {
							int ver = callBackStr[13];
							// Sends only when the device's version is positive and below curVer,
							// e.g. device 2 with curVer 3; a reply of 0 or 3 does not qualify.
							if(curVer>ver&&ver>0){
								startSend(isGetVersion);
							}else{
								con.dDialog();
								if(isGetVersion){
									showHint(con.getResources().getString(R.string.setting_hw_latest_version)+":"+ver);
								}else{
									startSend(false);
								}
								
							}
						}
					});
				}else{
					ha.post(new Runnable() {
						public void run() {
							con.dDialog();
							if(isGetVersion){
								showHint(R.string.setting_hw_find_updata_falt);
							}else{
								startSend(false);
							}
						}
					});
				}
			}
		});
	}
	
	private void startSend(final boolean isGetVersion){
		byte[] forCS0A = SocketCommand.getCS0A(co, curVer);
		UDP.Call(5, true, false, forCS0A, 18899, co, SocketCommand.CMD_CS0A, 0, new CalUDPBack() {
			@Override
			public void sendUdpError() {
				ha.post(new Runnable() {
					public void run() {
						con.dDialog();
						if(isGetVersion){
							showHint(R.string.setting_hw_updata_falt);
						}else{
							sendCount(false);
						}
					}
				});
			}
			
			@Override
			public void getCallBack(byte[] callBackStr) {
				// A valid CS0A reply is 16 bytes with 0x0A at index 11.
				if(callBackStr!=null&&callBackStr.length==16&&callBackStr[11]==0x0A){
					ha.post(new Runnable() {
						public void run() {
							con.dDialog();
							sendCount(isGetVersion);
						}
					});
				}else{
					ha.post(new Runnable() {
						public void run() {
							con.dDialog();
							if(isGetVersion){
								showHint(R.string.setting_hw_updata_falt);
							}else{
								sendCount(false);
							}
						}
					});
				}
			}
		});
	}
	
	@SuppressLint("InflateParams")
	private void sendCount(final boolean isGetVersion){
		View v = LayoutInflater.from(con).inflate(R.layout.dialog_fw, null);
		ImageView iv = (ImageView)v.findViewById(R.id.iv);
		AnimationDrawable ad = (AnimationDrawable)iv.getBackground();
		ad.setOneShot(false);
		ad.start();
		sendPar=(ProgressBar) v.findViewById(R.id.progressBar1);
		sendText=(TextView) v.findViewById(R.id.fw_updata_tv);
		dialog = new Dialog(con, R.style.MyDialog);
		dialog.setContentView(v);
		// The back key is consumed, so the progress dialog cannot be closed that way.
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if(keyCode==KeyEvent.KEYCODE_BACK){
					return true;
				}else{
					return false;
				}
			}
		});
		dialog.show();
		
		// available() is taken as the full length of the raw resource and the image is read in one
		// call.
		InputStream is = con.getResources().openRawResource(R.raw.version3);
		int len = 0;
        try {
            len = is.available();
            fileData = new byte[len];
            is.read(fileData);
        } catch (IOException e) {
            e.printStackTrace();
            showHint(R.string.setting_hw_updata_falt);
        }
		// Ceiling division: a 2000-byte image gives 2 full packets plus a 464-byte remainder, so 3
		// packets.
		sendCount = len/768;
		if(len%768!=0){
			 sendCount+=1;
		}
		sendPar.setMax(sendCount);
		byte[] forCS0A = SocketCommand.getCS0AFileLength(co, sendCount);
		UDP.Call(5, true, false, forCS0A, 18899, co, SocketCommand.CMD_CS0A, 0, new CalUDPBack() {
			@Override
			public void sendUdpError() {
				ha.post(new Runnable() {
					public void run() {
						if(isGetVersion){
							showHint(R.string.setting_hw_updata_falt);
						}else{
							showHint(R.string.setting_hw_find_updata_falt);
						}
						dialog.dismiss();
					}
				});
			}
			
			@Override
			public void getCallBack(byte[] callBackStr) {
				// Any reply to the packet-count message starts the data transfer; its contents are
				// not checked.
				sendData(sendCount,768);
			}
		});
	}
	private void sendData(final int sendCount,int packageSize){
		int len = fileData.length;
		// Packet index counts down from sendCount to 1, and index 1 is the last packet.
		for (int i = sendCount; i > 0; i--) {
			if(isStop){
				break;
			}
			final int curindex = i;
			// With 2000 bytes and 3 packets: index 3 covers bytes 0–768, index 2 covers 768–1536,
			// and index 1 covers 1536–2000 after end is clamped to len.
			int start = (sendCount-curindex)*packageSize;
			int end = (sendCount-curindex+1)*packageSize;
			if(end>len){
				end=len;
			}
			byte[] data = new byte[end-start];
			System.arraycopy(fileData, start, data, 0, data.length);
			byte[] forCS0A = SocketCommand.getCS0AData(co, curindex, data);
			UDP.Call(5, true, false, forCS0A, 18899, co, SocketCommand.CMD_CS0A, 0, new CalUDPBack() {
				@Override
				public void sendUdpError() {
					// A failure on any packet but the last stops the loop and reports failure; a
					// failure on the last packet is still reported as finished.
					if(curindex>1){
						isStop=true;
						T.closeUdp();
						ha.post(new Runnable() {
							public void run() {
								dialog.dismiss();
								showHint(R.string.setting_hw_updata_falt);
							}
						});
					}else{
						ha.post(new Runnable() {
							public void run() {
								dialog.dismiss();
								showHint(R.string.hw_upgrade_finish);
							}
						});
					}
						
				}
				
				@Override
				public void getCallBack(byte[] callBackStr) {
					ha.post(new Runnable() {
						public void run() {
							// Percent is packets sent divided by one percent of sendCount: with 3
							// packets, index 1 gives 2/0.03, about 66.67%.
							sendText.setText(((sendCount-curindex)/(sendCount/100.0))+"%");
						}
					});
					sendPar.setProgress(sendCount-curindex);
					// The reply to packet 1, the last one, closes the dialog and reports
					// completion.
					if(curindex==1){
						ha.post(new Runnable() {
							public void run() {
								dialog.dismiss();
								showHint(R.string.hw_upgrade_finish);
							}
						});
					}
				}
			});
		}
	}
	
	/**
	 * Shows a one-button notice from a string resource; the overload below takes ready text.
	 */
	private void showHint(int rid){
		DialogUtils commErrorDialog = DialogUtils.createDialog(con,DialogUtils.NOTIFY);
        commErrorDialog.setMessage(rid);
        commErrorDialog.show();
	}
	
	private void showHint(String info){
		DialogUtils commErrorDialog = DialogUtils.createDialog(con,DialogUtils.NOTIFY);
        commErrorDialog.setMessage(info);
        commErrorDialog.show();
	}
}
