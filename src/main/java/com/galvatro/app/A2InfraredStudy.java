/*
 * Collects the setup for a new infrared-learned device and hands it to a learning screen. The user
 * picks a controller, an extension, a device type, then either a brand or a learn type, and
 * finally a name. Each pick writes into the one shared `device` record: `click` starts child
 * screens whose results arrive in `onActivityResult`, and the type and learn-type lists open as
 * dialogs. The controller must be chosen before the extension, and the type before the brand.
 * `checkInfo` gates the confirm button, which then starts `A3StudyAc` or `A3Study` with `device`
 * and `studyType` and closes this screen.
 */
package com.galvatro.app;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zentaria.uhome.dialog.DialogUtils;
import com.tellelia.app.Adapter.StudyTypeListAdapter;
import com.tellelia.app.bean.Brand;
import com.tellelia.app.bean.DeviceType;
import com.tellelia.app.bean.StudyType;
import com.tellelia.app.entity.Control;
import com.tellelia.app.entity.Device2;
import com.tellelia.app.entity.TelleLiaExt;
import com.tellelia.app.util.C;
import com.tellelia.app.util.D;
import com.tellelia.app.util.WindowUtil;

import java.lang.ref.WeakReference;
import java.util.List;

public class A2InfraredStudy extends CountActivity {
	/**
	 * The single record that every picker writes into and that is passed on at confirm;
	 * `checkInfo` reads a null `con` and a `DeviceTypeId` of -1 as not yet chosen.
	 */
	private Device2 device = new Device2();
	private TextView controller_name;
	private TextView ext_name;
	private TextView device_type;
	private TextView brand_name;
	private TextView study_type;
	private EditText device_name;

	private List<StudyType> studyTypeList;
	private Dialog studyTypeListDialog;
	private WeakReference<Dialog> diaDeviceType;
	/**
	 * Null until picked from the learn-type dialog, and reset to null whenever a different device
	 * type is picked.
	 */
	StudyType studyType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a2_infraredstudy);
		initView();
	}

	private void initView() {
		controller_name = (TextView) findViewById(R.id.controller_tv);
		ext_name = (TextView) findViewById(R.id.extension_tv);
		device_type = (TextView) findViewById(R.id.device_type_tv);
		brand_name = (TextView) findViewById(R.id.device_brand_tv);
		study_type = (TextView) findViewById(R.id.study_type_tv);
		device_name = (EditText) findViewById(R.id.device_name_edit);
		// The learn-type picker starts hidden; `openDeviceTypeList` shows it only after a type id
		// above 4 is picked.
		findViewById(R.id.device_studytype_imagebtn).setVisibility(View.GONE);
	}

	/**
	 * Checks the fields in a fixed order and shows the hint for the first gap only, returning true
	 * only when all pass. The checks `< 5` and `> 4` split every type id in two: type 3 with an
	 * empty `BrandCode` gives the brand hint, and type 6 with no `studyType` gives the learn-type
	 * hint.
	 */
	private boolean checkInfo() {
		boolean valid = false;
		DialogUtils dialog = DialogUtils.createDialog(this, DialogUtils.NOTIFY);
		if (device.con == null) {
			dialog.setMessage(R.string.device_change_controller_hint);
			dialog.show();
		} else if (device.DeviceTypeId == -1) {
			dialog.setMessage(R.string.device_type_hint);
			dialog.show();
		} else if (device.DeviceTypeId < 5 && device.BrandCode.equals("")) {
			dialog.setMessage(R.string.device_brand_hint);
			dialog.show();
		} else if (device.DeviceTypeId > 4 && studyType == null) {
			dialog.setMessage(R.string.device_studytype_hint);
			dialog.show();
		} else if (device_name.getText().toString().trim().equals("")) {
			dialog.setMessage(R.string.device_hint);
			dialog.show();
		} else {
			valid = true;
		}
		return valid;
	}

	@SuppressLint("InflateParams")
	private void showStudyTypeList() {

		// The dialog and its list are built on the first call only; later calls just show it
		// again.
		if (studyTypeListDialog == null) {
			studyTypeListDialog = new Dialog(this, R.style.MyDialog);
			View view = LayoutInflater.from(this).inflate(
					R.layout.dialog_a3_study_type_list, null);
			studyTypeList = StudyType.getStudyType(cur);
			ListView listView = (ListView) view
					.findViewById(R.id.study_type_list_lv);
			StudyTypeListAdapter studytypelistadapter = new StudyTypeListAdapter(
					this, studyTypeList);
			listView.setAdapter(studytypelistadapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					studyTypeListDialog.dismiss();
					studyType = studyTypeList.get(position);
					study_type.setText(studyType.name);
				}
			});
			studyTypeListDialog.setContentView(view);
		}
		studyTypeListDialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 1 counts as a pick, so a cancelled child screen leaves `device`
		// unchanged; the request codes match those sent from `click`.
		if (resultCode == 1) {
			switch (requestCode) {
			case 1:
				Control reControl = D.listCon.get(data
						.getStringExtra("controlId"));
				// The extension is cleared only when a different controller comes back, because
				// the extension list is opened for a specific `controlId`.
				if (!reControl.equals(device.con)) {
					device.con = reControl;
					device.controlId = device.con.controlId;
					controller_name.setText(device.con.controlname);
					device.ExtId = 0;
					ext_name.setText("");
				}
				break;
			case 2:
				TelleLiaExt e = (TelleLiaExt) data
						.getSerializableExtra("extension");
				device.ExtId = e.ExtId;
				ext_name.setText(e.extName);
				break;
			case 3:
				Brand b = (Brand) data.getSerializableExtra("Brand");
				device.BrandCode = b.BrandCode;
				device.BrandName = b.name;
				brand_name.setText(b.name);
				break;
			}
		}
	}

	private void openDeviceTypeList()
	{
		// A new dialog is built on each call, and only a weak reference to it is kept.
		DeviceType deviceType = new DeviceType();
		final List<DeviceType> data = deviceType.getDataAll(cur);
		diaDeviceType = new WindowUtil().getDialogDeviceTypeList(this, data, new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				DeviceType r = data.get(position);
				// Picking the same type again keeps the brand and learn type already chosen.
				if(device.DeviceTypeId!= r.id)
				{
				    device.DeviceTypeId =  r.id;
					device.DeviceTypeName = r.name;
					device_type.setText(r.name);
					device.BrandCode = "";
					device.BrandName = "";
					brand_name.setText("");
					study_type.setText("");
					studyType = null;
					// Type ids above 4 are set up through a learn type and the rest through a
					// brand, the same split that `checkInfo` enforces.
					if( r.id>4) 
					{
						findViewById(R.id.device_studytype_imagebtn).setVisibility(View.VISIBLE);
						findViewById(R.id.device_brand_imagebtn).setVisibility(View.GONE);
					}
					else 
					{
						findViewById(R.id.device_studytype_imagebtn).setVisibility(View.GONE);
						findViewById(R.id.device_brand_imagebtn).setVisibility(View.VISIBLE);
					}
				}
				// If the weak reference was cleared, `get()` returns null, and the empty catch
				// swallows the resulting exception.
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
			finish();
		} else if (id == R.id.controller_imagebtn) {
			Intent intent = new Intent(this, A2ControllerList.class);
			intent.putExtra("OpenType",
					C.OpenType.Select.ordinal());
			startActivityForResult(intent, 1);
		} else if (id == R.id.extension_imagebtn) {
			// The extension list needs the chosen controller's `controlId`, so it is refused until
			// a controller is set.
			if (device.con == null)
				A.toast(R.string.device_change_controller_hint);
			else {
				Intent intent = new Intent(this, A3ExtList.class);
				intent.putExtra("controlId", device.controlId);
				intent.putExtra("OpenType",
						C.OpenType.Select.ordinal());
				startActivityForResult(intent, 2);
			}
		} else if (id == R.id.device_type_imagebtn) {
			openDeviceTypeList();
		} else if (id == R.id.device_brand_imagebtn) {
			if (device.DeviceTypeId == -1)
				A.toast(R.string.device_type_hint);
			else {
				Intent intent = new Intent(this, A3BrandChange.class);
				intent.putExtra("isLearnedOrMatched", "matched");
				intent.putExtra("DeviceTypeId", device.DeviceTypeId);
				startActivityForResult(intent, 3);
			}
		} else if (id == R.id.device_studytype_imagebtn) {
			showStudyTypeList();
		} else if (id == R.id.sure_btn) {
			if (checkInfo()) {
				// Brand-based types (id 4 or below) pass `checkInfo` with no learn type, so the
				// first entry of the learn-type list is sent as a default.
				if (studyType == null) {
					studyType = StudyType.getStudyType(cur).get(0);
				}
				Intent intent;
				// Type id 1 goes to `A3StudyAc` and every other type to `A3Study`.
				if(device.DeviceTypeId==1)
				{
					intent = new Intent(this, A3StudyAc.class);
				}else
				{
					intent = new Intent(this, A3Study.class);
				}
				device.DeviceName = device_name.getText().toString().trim();
				intent.putExtra("Device2", device);
				intent.putExtra("studyType", studyType);
				startActivity(intent);
				finish();
			}
		}
	}
}
