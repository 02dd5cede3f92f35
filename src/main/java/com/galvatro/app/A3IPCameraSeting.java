/*
 * Finds IP cameras on the local network and adds a chosen one as a device. search() initializes
 * the IOTC library until that succeeds, runs a LAN search on a background thread and posts the
 * results into list, flagging cameras the device database already holds as isExt. Tapping an
 * unflagged camera asks for a device name and password, and a background connect and login decide
 * whether the camera is copied into dev and saved. onDestroy deinitializes the library only if its
 * initialization succeeded.
 */
package com.galvatro.app;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.tellelia.app.Adapter.IPCameraAdapter;
import com.tellelia.app.bean.SearchCamera;
import com.tellelia.app.entity.Device2;
import com.tellelia.app.util.CameraUtil;
import com.tellelia.app.util.D;
import com.tellelia.app.util.D2;
import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.st_LanSearchInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索IP摄像头
 * 
 */
public class A3IPCameraSeting extends CountActivity {

	private ListView lv;
	private IPCameraAdapter adapter;
	private List<SearchCamera> list = new ArrayList<SearchCamera>();
	/**
	 * Device built for the chosen camera: its type is fixed in onCreate and its name comes from
	 * the dialog before the camera's data are copied in.
	 */
	private Device2 dev;
	// 返回成功表明 可使用其他相关接口函数
	private boolean isInitSuccess;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a3_ip_camera_seting);
		lv = (ListView) findViewById(R.id.list);
		adapter = new IPCameraAdapter(this, list);
		dev = new Device2();
		dev.DeviceTypeId = 10;
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SearchCamera ca = list.get(position);
				// A camera already in the device database only gets a toast; the password dialog
				// opens for the others.
				if (ca.isExt) {
					A.toast(R.string.camera_isext_nint);
				} else {
					showInputUserAndPwd(ca);
				}
			}
		});
		search();
	}

	@SuppressLint("InflateParams")
	private void showInputUserAndPwd(final SearchCamera ca) {
		final View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_camera_seting, null);
		final Dialog d = new Dialog(this, R.style.MyDialog4);
		Button cancel = (Button) contentView.findViewById(R.id.dialog_btn_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				d.dismiss();
			}
		});
		Button ok = (Button) contentView.findViewById(R.id.dialog_btn_confirm);
		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dev.DeviceName = ((EditText) contentView.findViewById(R.id.device_name)).getText().toString().trim();
				// The user name is always admin. The device name and the password come from the
				// dialog, are trimmed and must be non-empty, and the name is checked first.
				ca.userName = "admin";
				ca.pwd = ((EditText) contentView.findViewById(R.id.ed_pwd)).getText().toString().trim();
				if (dev.DeviceName.length() == 0) {
					A.toast(R.string.device_hint);
				} else if (ca.pwd.length() == 0) {
					A.toast(R.string.pwd_hint);
				} else {
					// Connect and login block, so they run on a thread behind the waiting dialog;
					// the result is handled on the UI thread.
					sDialog();
					new Thread() {

						public void run() {
							AVAPIs.avInitialize(3); // initialize av api library
							final int sid = IOTCAPIs.IOTC_Connect_ByUID(ca.UID);
							long[] ret = new long[1];
							final int avIndex = AVAPIs.avClientStart(sid, ca.userName, ca.pwd, 20000L, ret, 0);
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									dDialog();
									// A user who left while it logged in gets no device.
									if (avIndex == 0 && !isFinishing()) {
										// On success the AV client is stopped before the camera
										// becomes a device, is saved and the activity ends. The
										// session is closed and AV deinitialized below on every
										// outcome.
										AVAPIs.avClientStop(avIndex);
										d.dismiss();
										ca.cameraType = 1;
										new CameraUtil().SearchCameraToDevice(ca, dev);
										new D2().saveDevice(dev, true);
										cur.finish();
									} else if (avIndex == -20009) {
										A.toast(R.string.user_name_or_pwd_error);
									}

									IOTCAPIs.IOTC_Session_Close(sid);
									AVAPIs.avDeInitialize();
								}
							});
						}
					}.start();
				}

			}
		});
		d.setContentView(contentView);
		d.show();
	}

	private void search() {
		sDialog();
		new Thread() {

			public void run() {
				if (!isInitSuccess) {
					// This runs only until one call succeeds, so a re-search reuses the library.
					// The first argument is the clock in milliseconds mod 10000 plus 10000, which
					// falls from 10000 to 19999; a clock ending in 4321 gives 14321.
					int ret = IOTCAPIs.IOTC_Initialize((int) (System.currentTimeMillis() % 10000L + 10000L),
							"m1.iotcplatform.com", "m2.iotcplatform.com", "m4.iotcplatform.com",
							"m5.iotcplatform.com");
					isInitSuccess = (ret == 0);
				}
				int[] nPortArray = new int[1];
				st_LanSearchInfo[] resultArray = IOTCAPIs.IOTC_Lan_Search(nPortArray, 2000);
				// Results are gathered locally so the shared list changes only on the UI thread. A
				// null or empty search result adds nothing.
				final List<SearchCamera> found = new ArrayList<SearchCamera>();
				if (resultArray != null && resultArray.length > 0) {
					for (st_LanSearchInfo s : resultArray) {
						SearchCamera camera = new SearchCamera(s);
						camera.isExt = D.devDb.deviceExists(camera.UID); // 判断是否存在
						found.add(camera);
					}
				}

				// The waiting dialog is closed, the cameras found are added to the list and the
				// adapter refreshed on the UI thread, after the background search has finished.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						dDialog();
						list.addAll(found);
						adapter.notifyDataSetChanged();
					}
				});
			}
		}.start();
	}

	@Override
	public void click(View v) {
		switch (v.getId()) {
		case R.id.headbar_left_btn:
			finish();
			break;
		case R.id.re_search:
			// Old results are cleared and shown as empty first, because the new search only
			// appends.
			list.clear();
			adapter.notifyDataSetChanged();
			search();
			break;
		}
	}

	@Override
	protected void onDestroy() {
		if (isInitSuccess) {
			IOTCAPIs.IOTC_DeInitialize();
		}
		super.onDestroy();
	}
}
