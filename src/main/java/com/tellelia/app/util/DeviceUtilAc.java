/*
 * Drives the air conditioner screen of A2_UserDevice. init inflates the header and shows the mode,
 * temperature, speed and direction held by the send controller's AC state. When the device has no
 * built-in code index, init also loads the learned IR codes. A key click hands its button to
 * sendControl unless a send is running or fewer than three codes are learned. When the device has
 * a sensor ExtId, room temperature and humidity are requested over local UDP or through the
 * server, and the values are posted through the screen's handler.
 */
package com.tellelia.app.util;

import android.os.Message;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellelia.app.db.IRCodeDB;
import com.tellelia.app.entity.Control;
import com.tellelia.app.entity.IRCode;
import com.tellelia.app.net.CalUDPBack;
import com.tellelia.app.net.CallBack0;
import com.tellelia.app.net.RS;
import com.tellelia.app.net.SocketCommand;
import com.tellelia.app.net.UDP;
import com.galvatro.app.A;
import com.galvatro.app.A2_UserDevice;
import com.galvatro.app.R;

import org.json.JSONObject;

/**
 * 
 *  空调设备处理.
 */
public class DeviceUtilAc extends DeviceUtil{
	/**
	 * Learned codes by key id; created only when IRCodeIndex is -1.
	 */
	private SparseArray<IRCode> irlist;
	private LinearLayout ac_header; 
	private TextView ac_mode_tx;
	private TextView ac_tem_tx;
	private TextView ac_speed_tx;
	private TextView ac_directions_tx;
	private TextView ac_room_tem_tx;
	private TextView ac_humidity_tx;
	private A2_UserDevice con;
	
	@Override
	public void init(A2_UserDevice a) {
		this.con=a;
		LayoutInflater ll = LayoutInflater.from(a);
		LinearLayout content = new LinearLayout(a);
        content.setOrientation(LinearLayout.VERTICAL);
		// inflate with a parent attaches the layout to content and returns content, so ac_header
		// is that container.
		ac_header = (LinearLayout)ll.inflate(R.layout.header_device_ac, content);
		a.mPullRefreshScrollView.addView(content);
		a.contentView=content;
	    ac_mode_tx = (TextView) ac_header.findViewById(R.id.ac_mode_tx);
	    ac_tem_tx = (TextView) ac_header.findViewById(R.id.ac_tem_tx);
	    ac_speed_tx = (TextView) ac_header.findViewById(R.id.ac_speed_tx);
	    ac_directions_tx = (TextView) ac_header.findViewById(R.id.ac_directions_tx);
	    changeAcStatus();
	    if(a.dev.IRCodeIndex==-1){
	    	irlist=new SparseArray<IRCode>();
		    IRCodeDB iRCodeDB = new IRCodeDB();
		    iRCodeDB.searchIRCodes(irlist,a.dev.DeviceId);
		    // Fewer than three learned codes prompts the user to learn more, and onClick refuses
		    // to send in that case.
		    if (irlist.size()<3) {
		    	A.toast(R.string.dialog_study_ac);
			}
	    }
		if(a.dev.ExtId>0){
		    ac_room_tem_tx = (TextView) ac_header.findViewById(R.id.ac_room_tem_tx);
		    ac_humidity_tx = (TextView) ac_header.findViewById(R.id.ac_humidity_tx);
		    ((View)ac_room_tem_tx.getParent()).setVisibility(View.VISIBLE);
		    ((View)ac_humidity_tx.getParent()).setVisibility(View.VISIBLE);
			getSensorInfo();
		}
	}

	@Override
	public void onClick(View v) {
		// irlist is null for devices with built-in codes, but the first check short-circuits
		// before it is read.
		if(con.dev.IRCodeIndex==-1&&irlist.size()<3){
			A.toast(R.string.dialog_study_ac);
		}else if(!con.isSending){
			con.loadView.setVisibility(View.VISIBLE);
			con.isSending=true;
			con.sendCdd=con.cddlist.get(v.getId());
			con.sendControl.send(con.dev, con.sendCdd, con.cddlist,irlist,-1,0,con.ba);
		}
	}
	@Override
	public void getSensorInfo() {
		// Old readings are cleared first so they are not shown while waiting for new ones.
		ac_room_tem_tx.setText("");
		ac_humidity_tx.setText("");
		// The local link is tried first, with CS15 over UDP port 18899. AS15 goes through the
		// server only if the controller is not local but online; otherwise nothing is requested.
		if(con.dev.con.isLocalOnline){
			byte[] forCS15 = SocketCommand.getCS15(con.dev);
			UDP.Call(5,  true, true, forCS15, 18899, con.dev,SocketCommand.CMD_CS15,  0, new CalUDPBack() {
				@Override
				public void getCallBack(byte[] bytes) {
					// A reply is used only if it has at least 15 bytes and byte 11 is 0x0D; bytes
					// 13 and 14 then give temperature and humidity.
					if(bytes==null||bytes.length<15||bytes[11]!=0x0D){
						return;
					}
					setTemHumidity(bytes[13],bytes[14]);
				}
				@Override
				public void sendUdpError() {
				}
			});
		}else if(con.dev.con.status==Control.Status.在线.ordinal()){
			CallBack0<JSONObject> cb=new CallBack0<JSONObject>(){
				@Override
				public void serverError() {
				}
				@Override
				public void netError() {
				}
				@Override
				public void timeOut() {
				}
				@Override
				public void callResultCode(int resultCode) {
				}
				@Override
				public void callFinish(Message me) {
				}
				@Override
				public void callBack(JSONObject body, Message me) throws Exception {
					setTemHumidity(body.optInt("Temperature"),body.optInt("Humidity"));
				}};
			T.net(new RS(con.handler,2,8,SocketCommand.getAS15(con.dev.controlId, con.dev.ExtId),cb));
		}
	}	
	private void setTemHumidity(final int tem, final int  humidity) {
		// Posts through con.handler so the text views are set on that handler's thread.
		con.handler.post(new Runnable() {
			@Override
			public void run() {
				ac_room_tem_tx.setText(tem+con.getResources().getString(R.string.device_ac_tem));
				ac_humidity_tx.setText(String.valueOf(humidity)+"%");
			}
		});
	}

	@Override
	public void changeAcStatus() {

        // Each text comes from the current AC state kept by sendControl's acUtil.
        ac_mode_tx.setText(con.sendControl.acUtil.ac.mode);
        ac_tem_tx.setText(con.sendControl.acUtil.ac.tem);
        ac_speed_tx.setText(con.sendControl.acUtil.ac.speed);
        ac_directions_tx.setText(con.sendControl.acUtil.ac.directions);
	}
}
