/*
 * Air-conditioner variant of the device control screen. initView adds a header that shows mode,
 * temperature, fan speed and direction, which changeAcStatus reads from sendControl.acUtil.ac. A
 * device with IRCodeIndex -1 relies on IR codes learned for it; with fewer than three codes,
 * commands are refused with a prompt to learn. When ExtId is positive, room temperature and
 * humidity are fetched, by UDP on the local network or through the server when the controller is
 * online. Both paths show the result through setTemHumidity.
 */
package com.galvatro.app;

import android.annotation.SuppressLint;
import android.os.Message;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public final class A2_UserDeviceControl_AC extends A2_UserDeviceControl {
	private TextView ac_mode_tx;// 模式
	private TextView ac_tem_tx;// 温度
	private TextView ac_speed_tx;// 风速
	private TextView ac_directions_tx;// 风向
	private TextView ac_room_tem_tx;// 房间温度
	private TextView ac_humidity_tx;// 房间湿度
	private LinearLayout ac_header;
	private SparseArray<IRCode> irlist;

	@SuppressLint("InflateParams")
	@Override
	protected void initView() {
		super.initView();
		LinearLayout newContentView = new LinearLayout(this);
		newContentView.setOrientation(LinearLayout.VERTICAL);
		newContentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// inflate with a non-null root attaches the header and returns the root, so ac_header is
		// newContentView itself and lookups search the whole container.
		ac_header = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.header_device_ac, newContentView);

		contentView.addView(newContentView);
		// From here on, contentView refers to the new inner container, not the original one.
		contentView = newContentView;

		ac_mode_tx = (TextView) ac_header.findViewById(R.id.ac_mode_tx);
		ac_tem_tx = (TextView) ac_header.findViewById(R.id.ac_tem_tx);
		ac_speed_tx = (TextView) ac_header.findViewById(R.id.ac_speed_tx);
		ac_directions_tx = (TextView) ac_header.findViewById(R.id.ac_directions_tx);
		// Must run after the four text views are bound, since it writes into them.
		changeAcStatus();
		// irlist is created only for devices with IRCodeIndex -1; onClick reads it only in that
		// same case.
		if (dev.IRCodeIndex == -1) {
			irlist = new SparseArray<IRCode>();
			new IRCodeDB().searchIRCodes(irlist, dev.DeviceId);
			if (irlist.size() < 3) {
				A.toast(R.string.dialog_study_ac);
			}
		}
		if (dev.ExtId > 0) {
			// 环境值
			ac_room_tem_tx = (TextView) findViewById(R.id.ac_room_tem_tx);
			ac_humidity_tx = (TextView) findViewById(R.id.ac_humidity_tx);
			((View) ac_room_tem_tx.getParent()).setVisibility(View.VISIBLE);
			((View) ac_humidity_tx.getParent()).setVisibility(View.VISIBLE);
			getSensorInfo();
		}
	}

	@Override
	public void onClick(View v) {
		// Short-circuit evaluation keeps irlist from being read when IRCodeIndex is not -1, where
		// it was never created.
		if (dev.IRCodeIndex == -1 && irlist.size() < 3) {
			A.toast(R.string.dialog_study_ac);
		} else {
			// isSending lets only one command be sent at a time.
			if (!isSending) {
				loadView.setVisibility(View.VISIBLE);
				isSending = true;
				// Commands are looked up in cddlist by the clicked view's ID.
				sendCdd = cddlist.get(v.getId());
				sendControl.send(dev, sendCdd, cddlist,irlist, -1, 0, ba);
			}
		}
	}

	@Override
	protected void getSensorInfo() {
		// Old readings are cleared first, so nothing stale stays on screen if no reply comes.
		ac_room_tem_tx.setText("");
		ac_humidity_tx.setText("");

		if (dev.con.isLocalOnline) {
			byte[] forCS15 = SocketCommand.getCS15(dev);
			UDP.Call(5, true, true, forCS15, 18899, dev, SocketCommand.CMD_CS15, 0, new CalUDPBack() {
				@Override
				public void sendUdpError() {
				}

				@Override
				public void getCallBack(byte[] callBackStr) {
					// A sensor reply needs at least 15 bytes with byte 11 equal to 0x0D; bytes 13
					// and 14 carry temperature and humidity as signed bytes, for example 0x1A
					// shows 26.
					if (callBackStr != null && callBackStr.length >= 15 && callBackStr[11] == 0x0D) {
						setTemHumidity(callBackStr[13], callBackStr[14]);
					}
				}
			});
		} else if (dev.con.status == Control.Status.在线.ordinal()) {
			CallBack0<JSONObject> cb = new CallBack0<JSONObject>() {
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
					// optInt yields 0 when a field is missing, so an incomplete body shows zeros.
					setTemHumidity(body.optInt("Temperature"), body.optInt("Humidity"));
				}

				@Override
				public void serverError() {
				}

			};
			com.tellelia.app.util.T.net(new RS(handler, 2, 8, SocketCommand.getAS15(dev.controlId, dev.ExtId), cb));
		}
	}

	private void setTemHumidity(final int tem, final int humidity) {
		// Both reply paths post through handler, so the views are updated on its thread whichever
		// thread the reply arrives on.
		handler.post(new Runnable() {
			public void run() {
				ac_room_tem_tx.setText(tem + cur.getResources().getString(R.string.device_ac_tem));
				ac_humidity_tx.setText(String.valueOf(humidity) + "%");
			}
		});
	}

	@Override
	protected void changeAcStatus() {
		ac_mode_tx.setText(sendControl.acUtil.ac.mode);
		ac_tem_tx.setText(sendControl.acUtil.ac.tem);
		ac_speed_tx.setText(sendControl.acUtil.ac.speed);
		ac_directions_tx.setText(sendControl.acUtil.ac.directions);
	}
}
