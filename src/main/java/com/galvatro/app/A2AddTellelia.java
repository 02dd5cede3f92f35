/*
 * Adds a device to a controller. The user picks a type, then a controller or a brand, and a name,
 * which checkInfo validates. A UDP AC14 search asks the controller for the device id and circuit
 * count. After a duplicate check, type 18 saves at once and other types open a test dialog whose
 * keys send AC15. Saving sends AC14 to the controller, then AS31 to the server, then stores the
 * device and its template buttons locally. isSend lets only one request run at a time, and
 * conIsSave records that the controller step is done so a retry goes straight to the server.
 */
package com.galvatro.app;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zentaria.uhome.dialog.DialogUtils;
import com.tellelia.app.bean.Brand;
import com.tellelia.app.bean.DeviceType;
import com.tellelia.app.entity.ButtonDetail;
import com.tellelia.app.entity.Control;
import com.tellelia.app.entity.Device2;
import com.tellelia.app.net.CalUDPBack;
import com.tellelia.app.net.CallBack0;
import com.tellelia.app.net.RS;
import com.tellelia.app.net.SocketCommand;
import com.tellelia.app.net.UDP;
import com.tellelia.app.templet.TelleLiaTemplet;
import com.tellelia.app.util.C;
import com.tellelia.app.util.D;
import com.tellelia.app.util.D2;
import com.tellelia.app.util.T;
import com.tellelia.app.util.WindowUtil;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONObject;

public class A2AddTellelia extends CountActivity {
	private TextView brand_name, controller_name, device_type;
	private EditText device_name;
	/**
	 * Taken from the "Device2" intent extra, or new when there is none; every picker and network
	 * step fills or reads this one object.
	 */
	private Device2 dev;
	private WeakReference<Dialog> diaDeviceType;// 添加我的配件页面时，配件类型选择框
	/**
	 * Built in showTestDialog, or lazily on save; template 9 is used for type 15 and 8 for every
	 * other type.
	 */
	private TelleLiaTemplet templet;
	private Button setButton;
	/** 是否在发送中 */
	private boolean isSend = false, conIsSave = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a2_add_tellelia);
		dev = (Device2) getIntent().getSerializableExtra("Device2");
		if (dev == null) {
			dev = new Device2();
		}
		initView();
	}

	private void initView() {
		brand_name = (TextView) findViewById(R.id.code_down_device_brand_tv);
		controller_name = (TextView) findViewById(R.id.code_down_controller_tv);
		device_type = (TextView) findViewById(R.id.code_down_device_type_tv);
		device_name = (EditText) findViewById(R.id.code_down_device_name_edit);
		setButton = (Button) findViewById(R.id.search_setting);
	}

	/**
	 * The controller must be reachable on the local network; type 10 picks no controller, so it has
	 * none to search through. While isSend is set, a second request only re-shows the progress
	 * dialog.
	 */
	private void sendSearchDevice() {
		if (dev.con == null || !dev.con.isLocalOnline) {
			A.toast(R.string.controller_not_in_WIFI);
			return;
		}
		if (isSend) {
			sDialog();
			A.toast(R.string.is_send);
			return;
		}
		isSend = true;
		sDialog();
		// The 21 passed to UDP.Call matches the reply length that getCallBack checks below.
		byte[] msg = SocketCommand.getAC14(dev);
		UDP.Call(30, true, false, msg, 18899, dev, SocketCommand.CMD_AC14, 21, new CalUDPBack() {
			@Override
			public void sendUdpError() {
				isSend = false;
				D.h.post(new Runnable() {
					@Override
					public void run() {
						dDialog();
						A.toast(R.string.device_change_failed);
					}
				});
			}

			@SuppressLint("DefaultLocale")
			@Override
			public void getCallBack(byte[] reply) {
				// Cleared before any check so that a malformed reply still lets the user search
				// again.
				isSend = false;
				// A reply is accepted only when it has 21 bytes, byte 11 is 14 and byte 20 lies in
				// 1..9; bytes 14..19 become the id and byte 20 the circuit count.
				if (reply != null && reply.length == 21 && reply[11] == 14 && reply[20] >= 1 && reply[20] <= 9) {
					StringBuffer sb = new StringBuffer();
					String hex = "";
					for (int i = 14; i < 20; i++) {
						// Masking with 0xff stops negative bytes from sign-extending: byte -1
						// gives "ff", and byte 5 gives "5", which is padded to "05", so the id is
						// always 12 uppercase hex digits.
						hex = Integer.toHexString(reply[i] & 0xff);
						if (hex.length() == 1) {
							sb.append("0");
						}
						sb.append(hex);
					}
					dev.DeviceId = sb.toString().toUpperCase();
					dev.CircuitCount = reply[20];
					D.h.post(new Runnable() {
						@Override
						public void run() {
							dDialog();
							// A device with the same controller id and device id already exists,
							// so a dialog names its controller and nothing is saved.
							if (D.devDb.deviceExists(dev.controlId, dev.DeviceId)) {
								StringBuffer sb = new StringBuffer(getResources().getString(R.string.device_exit));
								sb.append(dev.con.controlname);
								DialogUtils dialog = DialogUtils.createDialog(cur, DialogUtils.NOTIFY);
								dialog.setMessage(sb.toString());
								dialog.show();
							} else {
								// Type 18 skips the test dialog and goes straight to saving.
								if (dev.DeviceTypeId == 18) {
									sendSaveDevice();
								} else {
									showTestDialog();
								}
							}
						}
					});
				} else {
					D.h.post(new Runnable() {
						@Override
						public void run() {
							dDialog();
							A.toast(R.string.device_change_failed);
						}
					});
				}
			}
		});
	}

	private void showTestDialog() {
		templet = new TelleLiaTemplet(dev.DeviceTypeId == 15 ? 9 : 8, dev.controlId);
		SparseArray<ButtonDetail> cdds = templet.getTestButton(dev, true);
		new WindowUtil().getDialogTestTelleLia(cur, cdds, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int keyIndex = v.getId();
				if (dev.DeviceTypeId == 14) {
					sendCon(1, keyIndex);
				} else {
					int line = (int) Math.ceil(keyIndex / 2.0);
					int value = keyIndex % 2 == 0 ? 0 : 100;
					sendCon(line, value);
				}
			}
		});
	}

	private void sendCon(int line, int sendkeyid) {
		if (isSend) {
			sDialog();
			A.toast(R.string.is_send);
			return;
		}
		isSend = true;
		sDialog();
		byte[] msg = SocketCommand.getAC15(dev, line, sendkeyid);
		UDP.Call(3, false, false, msg, 18899, dev, SocketCommand.CMD_AC15, 0, new CalUDPBack() {
			@Override
			public void sendUdpError() {
				isSend = false;
				D.h.post(new Runnable() {
					@Override
					public void run() {
						dDialog();
						A.toast(R.string.device_test_fait);
					}
				});
			}

			@Override
			public void getCallBack(byte[] callBackStr) {
				isSend = false;
				D.h.post(new Runnable() {
					@Override
					public void run() {
						dDialog();
					}
				});
			}
		});
	}

	private void sendSaveDevice() {
		// An index of 0 means none is assigned yet, so one is taken from the database; above 255
		// the save stops before isSend is set.
		if (dev.DeviceIndex == 0) {
			dev.DeviceIndex = D.devDb.getDeviceIndex(dev);
			if (dev.DeviceIndex > 255) {
				A.toast(R.string.count_out);
				return;
			}
		}
		if (isSend) {
			sDialog();
			A.toast(R.string.is_send);
			return;
		}
		isSend = true;
		sDialog();
		// The controller has already accepted the device, so only the server step is repeated.
		if (conIsSave) {
			sendToServer();
		} else {
			byte[] msg = SocketCommand.getAC14AddDevice(dev);
			UDP.Call(5, true, false, msg, 18899, dev, SocketCommand.CMD_AC14, 0, new CalUDPBack() {
				@Override
				public void sendUdpError() {
					isSend = false;
					D.h.post(new Runnable() {
						@Override
						public void run() {
							dDialog();
							A.toast(R.string.add_device_error);
						}
					});
				}

				@Override
				public void getCallBack(byte[] callBackStr) {
					// isSend stays set here because sendToServer continues the same request.
					conIsSave = true;
					D.h.post(new Runnable() {
						@Override
						public void run() {
							sendToServer();
						}
					});
				}
			});
		}
	}

	private void sendToServer() {
		byte[] data = SocketCommand.getAS31(dev);

		CallBack0<JSONObject> cb = new CallBack0<JSONObject>() {
			@Override
			public void timeOut() {
				isSend = false;
				A2AddTellelia.showTimeout(cur);
			}

			@Override
			public void callFinish(Message me) {
			}

			@Override
			public void callBack(JSONObject body, Message me) throws Exception {
			}

			@Override
			public void serverError() {
				isSend = false;
				A2AddTellelia.showDataError(cur);
			}

			@Override
			public void netError() {
				isSend = false;
				A2AddTellelia.showNetError(cur);
			}

			@Override
			public void callResultCode(int resultCode) {
				isSend = false;
				// On success the device is stored locally, template buttons are saved for every
				// type except 17, and the screen closes; any other code goes to showApiError.
				if (resultCode == 0) {
					isSend = false;
					dDialog();
					A.toast(R.string.device_success);
					new D2().saveDevice(dev, true);
					if (dev.DeviceTypeId != 17) {
						if (templet == null) {
							templet = new TelleLiaTemplet(dev.DeviceTypeId == 15 ? 9 : 8, dev.controlId);
						}
						templet.saveButton(dev);
					}
					cur.finish();
				} else {
					A2AddTellelia.showApiError(cur, resultCode);
				}
			}
		};
		// Sent through D.h with the AS31 bytes; the callbacks above report the result.
		T.net(new RS(D.h, 0, 30, data, cb));
	}

	/**
	 * Returns true only when the fields are complete, and then stores the trimmed name in dev.
	 * Type 10 needs a brand and other types need a controller; type -1 means no type was chosen.
	 * Each failing check shows one notify dialog.
	 */
	private boolean checkInfo() {
		boolean flag = false;
		DialogUtils dialog = DialogUtils.createDialog(A2AddTellelia.this, DialogUtils.NOTIFY);
		if (dev.DeviceTypeId == 10) {
			if (dev.BrandName.length() == 0) {
				dialog.setMessage(R.string.device_brand_hint);
				dialog.show();
				return flag;
			}
		} else {
			if (dev.con == null) {
				dialog.setMessage(R.string.device_change_controller_hint);
				dialog.show();
				return flag;
			}
		}
		if (dev.DeviceTypeId == -1) {
			dialog.setMessage(R.string.device_type_hint);
			dialog.show();
		} else {
			String deviceName = device_name.getText().toString().trim();
			if (deviceName.length() == 0) {
				dialog.setMessage(R.string.device_hint);
				dialog.show();
			} else {
				flag = true;
				dev.DeviceName = deviceName;
			}
		}
		return flag;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 1 is handled: request 1 returns a controller id, 3 returns a Brand, and
		// 10 closes this screen.
		if (resultCode == 1) {
			Control reControl;
			switch (requestCode) {
			case 1:
				// The controller is looked up by its id in D.listCon, and dev and the label change
				// only when it differs from the current one.
				reControl = D.listCon.get(data.getStringExtra("controlId"));
				if (!reControl.equals(dev.con)) {
					dev.con = reControl;
					dev.controlId = dev.con.controlId;
					controller_name.setText(dev.con.controlname);
				}
				break;
			case 3:
				Brand b = (Brand) data.getSerializableExtra("Brand");
				dev.BrandCode = b.BrandCode;
				dev.BrandName = b.name;
				brand_name.setText(b.name);
				break;
			case 10:
				finish();
				break;
			default:
				break;
			}
		}
	}

	private void openDeviceTypeList() {
		final List<DeviceType> data = new DeviceType().getTelleLiaData(cur);
		diaDeviceType = new WindowUtil().getDialogDeviceTypeList(this, data, new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				DeviceType r = data.get(position);
				// Picking the type already set changes nothing, but the dialog is still dismissed.
				if (dev.DeviceTypeId != r.id) {
					dev.DeviceTypeId = r.id;
					dev.DeviceTypeName = r.name;
					device_type.setText(r.name);
					// Type 10 clears controller and brand and offers the brand picker. Other types
					// get the fixed brand "TelleLia" and the controller picker.
					if (r.id == 10) {
						dev.controlId = "";
						dev.con = null;
						dev.BrandCode = "";
						dev.BrandName = "";
						brand_name.setText("");
						findViewById(R.id.code_down_device_brand_imagebtn).setVisibility(View.VISIBLE);
						findViewById(R.id.code_down_controller_imagebtn).setVisibility(View.GONE);
					} else {
						brand_name.setText("");
						findViewById(R.id.code_down_device_brand_imagebtn).setVisibility(View.GONE);
						findViewById(R.id.code_down_controller_imagebtn).setVisibility(View.VISIBLE);
						dev.BrandCode = "TelleLia";
						dev.BrandName = dev.BrandCode;
					}
					// Type 17 adds directly, so the button reads "add"; other types must search
					// first.
					setButton.setText(dev.DeviceTypeId == 17 ? R.string.device_add : R.string.search_setting);
				}
				diaDeviceType.get().dismiss();
			}
		});
	}

	@Override
	public void click(View v) {
		int id = v.getId();
		if (id == R.id.headbar_left_btn) {
			finish();
		} else if (id == R.id.code_down_controller_imagebtn) {
			Intent intent = new Intent(this, A2ControllerList.class);
			intent.putExtra("OpenType", C.OpenType.Select.ordinal());
			startActivityForResult(intent, 1);
		} else if (id == R.id.code_down_device_type_imagebtn) {
			openDeviceTypeList();
		} else if (id == R.id.code_down_device_brand_imagebtn) {
			Intent intent = new Intent(this, A3BrandChange.class);
			intent.putExtra("DeviceTypeId", dev.DeviceTypeId);
			startActivityForResult(intent, 3);
		} else if (id == R.id.search_setting) {
			if (checkInfo()) {
				// A light has no search step: it gets a fixed id, is refused if that id already
				// exists on the controller, and otherwise sets conIsSave to skip the controller
				// and go straight to the server.
				if (dev.DeviceTypeId == 17) {// 灯
					dev.DeviceId = "DE0707070707";
					Device2 de = D.getDevice(dev.DeviceId, dev.controlId);
					if (de == null) {
						conIsSave = true;
						sendToServer();
					} else {
						A.toast(R.string.no_add_light);
					}
				} else {
					sendSearchDevice();
				}
			}
		} else if (id == R.id.ok_btn) {
			sendSaveDevice();
		}
	}
}
