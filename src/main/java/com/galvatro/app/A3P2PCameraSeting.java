/*
 * Lists P2P cameras found on the local network and adds a chosen one as a device. onCreate
 * registers a LAN callback with the shared OnlineService, runs initLan once per process through
 * the D.isInitP2PCamera flag, then starts a search. Each device reported to
 * OnCallbackFunForLanDate becomes a list entry, flagged isExt when the device database already
 * holds it. Picking an unflagged entry asks for a name and saves the device.
 */
package com.galvatro.app;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zentaria.uhome.dialog.DialogUtils;
import com.tellelia.app.Adapter.P2PCameraAdapter;
import com.tellelia.app.bean.P2PCameraInfo;
import com.tellelia.app.entity.Device2;
import com.tellelia.app.util.CameraUtil;
import com.tellelia.app.util.D;
import com.tellelia.app.util.D2;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import x1.Studio.Core.IVideoDataCallCack;
import x1.Studio.Core.OnlineService;

/**
 * 搜索P2P摄像头
 * 
 */
public class A3P2PCameraSeting extends CountActivity {
	private ListView lv;
	private P2PCameraAdapter adapter;
	private List<P2PCameraInfo> list = new ArrayList<P2PCameraInfo>();
	private Device2 dev;
	private OnlineService ons;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a3_p2p_camera_seting);
		dev = new Device2();
		dev.DeviceTypeId = 10;
		lv = (ListView) findViewById(R.id.list);
		adapter = new P2PCameraAdapter(this, list);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final P2PCameraInfo info = list.get(position);
				if (info.isExt) {
					A.toast(R.string.camera_isext_nint);
				} else {
					deviceRename(info);
				}
			}
		});
		ons = OnlineService.getInstance();
		// The callback is set before initLan and refreshLan, so results from the first search
		// reach this activity.
		ons.setCallBackData(ivCallCack);
		// The flag lives in D, so a later visit to this screen skips initLan and only refreshes.
		if (!D.isInitP2PCamera) {
			D.isInitP2PCamera = true;
			ons.initLan();
		}
		ons.refreshLan();
	}

	private void deviceRename(final P2PCameraInfo info) {
		final DialogUtils editDialog = DialogUtils.createDialog(this, DialogUtils.EDIT);
		editDialog.setTitle(getResources().getString(R.string.edit_dialog_title));
		editDialog.setEditHintText(getResources().getString(R.string.device_hint));
		editDialog.setClickListener(new DialogUtils.BtnOnClickListener() {

			@Override
			public void onConfirm() {
				// A name that is blank after trimming, such as three spaces, only gets a toast.
				if ("".equals(editDialog.getEditTextValue().trim())) {
					A.toast(R.string.name_none);
				} else {
					// The trimmed name goes into dev, the camera's data are copied in, and the
					// device is stored through both D.devDb and D2 before cur.finish().
					dev.DeviceName = editDialog.getEditTextValue().trim();
					new CameraUtil().cameraInfo2ToDevice(info, dev);
					D.devDb.insertDevice2(dev);
					new D2().addDevice(dev, true);
					cur.finish();
				}
			}
		});
		editDialog.show();
	}

	/**
	 * Only OnCallbackFunForLanDate does work; the other callbacks are empty.
	 */
	private IVideoDataCallCack ivCallCack = new IVideoDataCallCack() {

		@Override
		public void OnCallbackFunForComData(final int DevID, final int downhand, final int downlength,
				final String DevicePtr) {
		}

		@Override
		public void OnCallbackFunForDataServer(String CallId, ByteBuffer Buf, int mFrameWidth, int mFrameHeight,
				int mEncode, int mTime) {

		}

		@Override
		public void OnCallbackFunForUnDecodeDataServer(String CallId, byte[] Buf, int mFrameWidth, int mFrameHeight,
				int mEncode, int mTime) {

		}

		@Override
		public void OnCallbackFunForLanDate(final String devid, final String videoType, final int hkid,
				final int channal, final int stats, final String audioType) {
			P2PCameraInfo ci = new P2PCameraInfo();
			ci.setDevid(devid);
			ci.setVideoType(videoType);
			ci.setHkid(hkid);
			ci.setChannal(channal);
			ci.setStats(stats);
			ci.setAudioType(audioType);
			// The existence check runs on the delivering thread, before the switch to the UI
			// thread.
			ci.isExt = D.devDb.deviceExists(devid); // 判断是否存在
			// The entry is added and the adapter notified through runOnUiThread, so the list
			// changes on the UI thread, whichever thread delivers the callback.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					list.add(ci);
					adapter.notifyDataSetChanged();
				}
			});
		}

		@Override
		public void OnCallbackFunForGetItem(byte[] Getdata, int rels) {
		}

		@Override
		public void OnCallbackFunForRegionMonServer(int nID) {
		}

	};

	@Override
	public void click(View v) {
		switch (v.getId()) {
		case R.id.headbar_left_btn:
			finish();
			break;
		case R.id.re_search:
			// Clearing first means the refreshed search refills an empty list through the
			// callback.
			list.clear();
			adapter.notifyDataSetChanged();
			ons.refreshLan();
			break;
		}
	}
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
