/*
 * Screen for adding or editing an infrared-controlled device: the user picks a controller,
 * extension, device type and brand, then steps through candidate IR code indices, sending each one
 * as a test, and finally saves the device with the chosen index. Launched with a "Device2" extra,
 * it edits that device, prefilling the fields and disabling the controller, extension and type
 * pickers; without one it fills a fresh Device2. Each test goes through getCodeDown, whose
 * callbacks update nextCodeIndex and the up, next and OK buttons, or undo the index step on
 * failure. Changing controller, brand or type calls resetButtonStatus, so code browsing restarts
 * at index 0. Saving runs downloadIRCode, which closes the screen on success.
 */
package com.galvatro.app;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zentaria.uhome.dialog.DialogUtils;
import com.tellelia.app.bean.Brand;
import com.tellelia.app.bean.DeviceType;
import com.tellelia.app.db.TelleLiaExtDB;
import com.tellelia.app.entity.Control;
import com.tellelia.app.entity.Device2;
import com.tellelia.app.entity.TelleLiaExt;
import com.tellelia.app.net.CallBack0;
import com.tellelia.app.net.RS;
import com.tellelia.app.net.SocketCommand;
import com.tellelia.app.util.C;
import com.tellelia.app.util.D;
import com.tellelia.app.util.D2;
import com.tellelia.app.util.T;
import com.tellelia.app.util.WindowUtil;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class A2CodeDown extends CountActivity {
	/**
	 * Read-only labels for the chosen controller, extension, type and brand; device_name is the
	 * one editable field and becomes DeviceName when OK is pressed.
	 */
	private TextView controller_name;
	private TextView ext_name;
	private TextView device_type;
	private TextView brand_name;
	private EditText device_name;
	private Button up_btn;
	private Button next_btn;
	private Button ok_btn;
	private TextView CodeNum;

	/**
	 * Device being built or edited; every picker writes into it, and both network commands are
	 * built from it.
	 */
	private Device2 dev;

	/**
	 * Held weakly so the type list can be dismissed from inside its own item listener.
	 */
	private WeakReference<Dialog> diaDeviceType;
	/**
	 * Passed into every request this screen sends.
	 */
	private Handler handler = new Handler();

	/**
	 * Key index sent with each test code: 27 when DeviceTypeId is 1, otherwise 1, and recomputed
	 * whenever the type changes.
	 */
	private int sendKeyIndex;

	/**
	 * Blocks overlapping test sends; set before a send and cleared by callBack and by each failure
	 * callback.
	 */
	private boolean isSend;
	/**
	 * Blocks a second save request; cleared only by failure callbacks, since success finishes the
	 * activity.
	 */
	private boolean isDownloading;

	/**
	 * Zero-based index of the code under test, displayed as curCodeIndex + 1; oldCodeIndex holds
	 * the value from before the last step, and nextCodeIndex comes from the last reply's
	 * NextIRCodeIndex, with -1 disabling next.
	 */
	private int curCodeIndex;
	private int oldCodeIndex;
	private int nextCodeIndex;

	/**
	 * True only when a device was passed in; a successful save then sets result 1 for the caller.
	 */
	private boolean isUpdate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.a2_codedown);
		dev = (Device2) getIntent().getSerializableExtra("Device2");
		initView();
		if (dev == null) {
			dev = new Device2();
		} else {
			isUpdate = true;
			// Browsing resumes at the saved index, so a stored IRCodeIndex of 2 shows as 3.
			curCodeIndex = dev.IRCodeIndex;
			controller_name.setText(dev.con.controlname);
			String extName = "";
			// ExtId 0 shows the controller's own name as the extension; an empty extension name
			// falls back to the numeric ExtId.
			if (dev.ExtId == 0) {
				extName = dev.con.controlname;
			} else {
				extName = new TelleLiaExtDB().getExtName(dev);
			}
			ext_name.setText(extName.equals("") ? String.valueOf(dev.ExtId)
					: extName);
			device_type.setText(dev.DeviceTypeName);
			brand_name.setText(dev.BrandName);
			device_name.setText(dev.DeviceName);
			CodeNum.setText(String.valueOf(curCodeIndex + 1));
			// These three pickers are dimmed and disabled so an edited device keeps its
			// controller, extension and type.
			View but1 = findViewById(R.id.code_down_controller_imagebtn);
			but1.setAlpha(.6f);
			but1.setEnabled(false);
			View but2 = findViewById(R.id.code_down_extension_imagebtn);
			but2.setAlpha(.6f);
			but2.setEnabled(false);
			View but3 = findViewById(R.id.code_down_device_type_imagebtn);
			but3.setAlpha(.6f);
			but3.setEnabled(false);
		}
		// Set after the branch so both new and edited devices get it.
		sendKeyIndex = dev.DeviceTypeId == 1 ? 27 : 1;
	}

	/**
	 * Restores the index held before the failed step and disables OK until a later test completes.
	 */
	private void sendFailed() {
		curCodeIndex = oldCodeIndex;
		isSend = false;
		dDialog();
		if (ok_btn.isEnabled())
			ok_btn.setEnabled(false);
	}

	private void initView() {
		controller_name = (TextView) findViewById(R.id.code_down_controller_tv);
		ext_name = (TextView) findViewById(R.id.code_down_extension_tv);
		device_type = (TextView) findViewById(R.id.code_down_device_type_tv);
		brand_name = (TextView) findViewById(R.id.code_down_device_brand_tv);
		device_name = (EditText) findViewById(R.id.code_down_device_name_edit);
		up_btn = (Button) findViewById(R.id.code_down_up_btn);
		next_btn = (Button) findViewById(R.id.code_down_next_btn);
		ok_btn = (Button) findViewById(R.id.code_down_ok_btn);
		CodeNum = (TextView) findViewById(R.id.code_down_num_tv);
	}

	/**
	 * Browsing restarts at index 0, shown as 1, with up, next and OK all disabled until a test
	 * completes.
	 */
	private void resetButtonStatus() {
		oldCodeIndex = 0;
		curCodeIndex = 0;
		up_btn.setEnabled(false);
		next_btn.setEnabled(false);
		ok_btn.setEnabled(false);
		CodeNum.setText(String.valueOf(curCodeIndex + 1));
	}

	/**
	 * E.g. at index 0 with nextCodeIndex 1, up is off, next is on and the counter shows 1.
	 */
	private void setButtonStatus() {
		if (curCodeIndex == 0) {
			up_btn.setEnabled(false);
		} else {
			up_btn.setEnabled(true);
		}

		if (nextCodeIndex == -1) {
			next_btn.setEnabled(false);
		} else {
			next_btn.setEnabled(true);
		}
		CodeNum.setText(String.valueOf(curCodeIndex + 1));
	}

	/**
	 * Checks controller, then type, then brand, showing a notice for the first gap; a brand is
	 * required only for types below 5 and type 16, so type 3 with empty BrandCode fails while type
	 * 8 passes without one.
	 */
	private boolean checkInfo() {
		boolean isok = false;
		DialogUtils dialog = DialogUtils.createDialog(this,
				DialogUtils.NOTIFY);
		if (dev.con == null) {
			dialog.setMessage(R.string.device_change_controller_hint);
			dialog.show();
		} else if (dev.DeviceTypeId == -1) {
			dialog.setMessage(R.string.device_type_hint);
			dialog.show();
		} else if ((dev.DeviceTypeId < 5 || dev.DeviceTypeId == 16)
				&& dev.BrandCode.length() == 0) {
			dialog.setMessage(R.string.device_brand_hint);
			dialog.show();
		} else {
			isok = true;
		}
		return isok;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only resultCode 1 is handled; request codes 1, 2 and 3 come from the controller,
		// extension and brand pickers started in click.
		if (resultCode == 1) {
			switch (requestCode) {
			case 1:
				Control reControl = D.listCon.get(data
						.getStringExtra("controlId"));
				// Reselecting the same controller keeps everything; a different one clears the
				// extension to ExtId 0 and restarts browsing, since the extension list is opened
				// per controlId.
				if (!reControl.equals(dev.con)) {
					dev.con = reControl;
					dev.controlId = dev.con.controlId;
					controller_name.setText(dev.con.controlname);
					dev.ExtId = 0;
					ext_name.setText("");
					resetButtonStatus();
				}
				break;
			case 2:
				TelleLiaExt ext = (TelleLiaExt) data
						.getSerializableExtra("extension");
				// Changing the extension leaves the code index as it is.
				dev.ExtId = ext.ExtId;
				ext_name.setText(ext.extName);
				break;
			case 3:
				Brand brand = (Brand) data.getSerializableExtra("Brand");
				// A new brand restarts browsing at index 0.
				dev.BrandCode = brand.BrandCode;
				dev.BrandName = brand.name;
				brand_name.setText(brand.name);
				resetButtonStatus();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Sends command AS09 for codeIndex; while isSend is set it sends nothing. Callers move
	 * curCodeIndex before calling, so every failure callback runs sendFailed to step back.
	 */
	private void getCodeDown(int codeIndex) {
		if (isSend) {
			sDialog();
			A.toast(R.string.is_send);
		} else {
			sDialog();
			isSend = true;
			byte[] msg = SocketCommand.getAS09(dev, codeIndex, sendKeyIndex);
			CallBack0<JSONObject> cb = new CallBack0<JSONObject>() {

				@Override
				public void serverError() {
					isSend = false;
					A.toast(R.string.device_test_fait);
					sendFailed();
				}

				@Override
				public void netError() {
					isSend = false;
					showNetError(A2CodeDown.this);
					sendFailed();
				}

				@Override
				public void timeOut() {
					isSend = false;
					showTimeout(A2CodeDown.this);
					sendFailed();
				}

				@Override
				public void callResultCode(int resultCode) {
					isSend = false;
					sendFailed();
					showApiError(A2CodeDown.this, resultCode);
				}

				@Override
				public void callBack(JSONObject json, Message msg) throws Exception {
					isSend = false;
					// optInt yields 0 when the field is absent, which setButtonStatus treats as a
					// valid next index; only -1 disables next.
					nextCodeIndex = json.optInt("NextIRCodeIndex");
				}

				@Override
				public void callFinish(Message msg) {
					// Enables OK so the tested code can be saved, and refreshes up, next and the
					// counter for the new index.
					A.toast(R.string.device_change_success);
					setButtonStatus();
					dDialog();
					if (!ok_btn.isEnabled()) {
						ok_btn.setEnabled(true);
					}
				}
			};
			T.net(new RS(handler, 2, 10, msg, cb));
		}

	}

	/**
	 * Sends AS11 with curCodeIndex, the last tested code, after click has stored the device name;
	 * while isDownloading is set it sends nothing.
	 */
	private void downloadIRCode() {
		if (isDownloading) {
			sDialog();
			A.toast(R.string.is_send);
		} else {
			sDialog();
			isDownloading = true;

			CallBack0<JSONObject> cb = new CallBack0<JSONObject>() {

				@Override
				public void serverError() {
					A.toast(R.string.device_change_failed);
					isDownloading = false;
					dDialog();
				}

				@Override
				public void netError() {
					isDownloading = false;
					showNetError(A2CodeDown.this);
				}

				@Override
				public void timeOut() {
					isDownloading = false;
					showTimeout(A2CodeDown.this);
				}

				@Override
				public void callResultCode(int resultCode) {
					isDownloading = false;
					showApiError(A2CodeDown.this, resultCode);
				}

				@Override
				public void callBack(JSONObject json, Message msg) throws Exception {
				}

				@Override
				public void callFinish(Message msg) {
					// Reloads device data for the controller before closing, setting result 1 only
					// when editing.
					new D2().loadDataDevice(dev.con);
					dDialog();
					if (isUpdate) {
						setResult(1);
					}
					finish();
				}
			};
			T.net(new RS(handler, 2, 10, SocketCommand.getAS11(dev, curCodeIndex), cb));

		}
	}

	private void openDeviceTypeList() {
		final List<DeviceType> data = new DeviceType().getData(cur);
		diaDeviceType = new WindowUtil().getDialogDeviceTypeList(this, data,
				new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						DeviceType type = data.get(position);
						// Picking the current type again changes nothing; a new type clears the
						// brand, restarts browsing and recomputes sendKeyIndex.
						if (dev.DeviceTypeId != type.id) {
							dev.DeviceTypeId = type.id;
							dev.DeviceTypeName = type.name;
							device_type.setText(type.name);
							dev.BrandCode = "";
							dev.BrandName = "";
							brand_name.setText("");
							resetButtonStatus();
							sendKeyIndex = dev.DeviceTypeId == 1 ? 27 : 1;
							// The brand picker is hidden for types 5 through 14: type 8 hides it,
							// while types 4, 15 and 16 show it.
							if (type.id > 4 && type.id < 15) {
								findViewById(R.id.code_down_device_brand_imagebtn)
										.setVisibility(View.GONE);
							} else {
								findViewById(R.id.code_down_device_brand_imagebtn)
										.setVisibility(View.VISIBLE);
							}
						}
						// get() can return null once the dialog is collected; the catch absorbs
						// the resulting exception.
						try {
							diaDeviceType.get().dismiss();
						} catch (Exception e) {
						}
					}
				});
	}

	@Override
	public void click(View v) {
		int id = v.getId();
		if (id == R.id.headbar_left_btn) {
			this.finish();
		} else if (id == R.id.code_down_controller_imagebtn) {
			Intent aIntent = new Intent(this, A2ControllerList.class);
			aIntent.putExtra("OpenType", C.OpenType.Select.ordinal());
			startActivityForResult(aIntent, 1);
		} else if (id == R.id.code_down_extension_imagebtn) {
			// The extension list is opened with the controller's controlId, so a controller must
			// be chosen first.
			if (dev.con == null) {
				A.toast(R.string.device_change_controller_hint);
			} else {
				Intent aIntent = new Intent(this, A3ExtList.class);
				aIntent.putExtra("controlId", dev.controlId);
				aIntent.putExtra("OpenType", C.OpenType.Select.ordinal());
				startActivityForResult(aIntent, 2);
			}
		} else if (id == R.id.code_down_device_type_imagebtn) {
			openDeviceTypeList();
		} else if (id == R.id.code_down_device_brand_imagebtn) {
			// The brand list is opened with DeviceTypeId, so a type must be chosen first.
			if (dev.DeviceTypeId == -1) {
				A.toast(R.string.device_type_hint);
			} else {
				Intent aIntent = new Intent(this, A3BrandChange.class);
				aIntent.putExtra("DeviceTypeId", dev.DeviceTypeId);
				startActivityForResult(aIntent, 3);
			}
		} else if (id == R.id.code_down_ok_btn) {
			// The name is trimmed, so input of only spaces is rejected.
			String deviceName = device_name.getText().toString().trim();
			if (deviceName.length() == 0) {
				A.toast(R.string.device_hint);
			} else {
				dev.DeviceName = deviceName;
				downloadIRCode();
			}
		} else if (id == R.id.code_down_up_btn) {
			oldCodeIndex = curCodeIndex;
			// The index moves before the request goes out. oldCodeIndex keeps the prior value so
			// sendFailed can undo the step if the send fails.
			getCodeDown(--curCodeIndex);
		} else if (id == R.id.code_down_next_btn) {
			// Next steps to curCodeIndex + 1, not to nextCodeIndex.
			oldCodeIndex = curCodeIndex;
			getCodeDown(++curCodeIndex);
		} else if (id == R.id.code_down_repeat_btn) {
			// Repeat resends the current code after checkInfo passes; oldCodeIndex equals
			// curCodeIndex here, so a failure leaves the index unchanged.
			oldCodeIndex = curCodeIndex;
			if (checkInfo())
				getCodeDown(curCodeIndex);
		}
	}

}
