/*
 * Finds and adds Wi-Fi lights through CmdSender, whose MainDataInflater callbacks report the
 * results. onCreate sets the environment with the stored user id before any other call.
 * setWifiLight sends the phone's SSID and a password, and inflateConfigCallback ends that wait and
 * starts a search. searchWifiLight asks for devices, and inflateGetDevListCallback refills
 * listLight, which the handler then shows. Tapping a row names the light and saves it as a type
 * 1000 device; the row buttons switch it on or off. onDestroy calls ndkExit.
 */
package com.galvatro.app;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.valdeno.smart.CmdSender;
import com.valdeno.smart.MainDataInflater;
import com.zentaria.uhome.dialog.DialogUtils;
import com.tellelia.app.Adapter.SearchWifiLightAdapter;
import com.tellelia.app.bean.WifiLight;
import com.tellelia.app.entity.Device2;
import com.tellelia.app.util.D;
import com.tellelia.app.util.D2;

import java.util.ArrayList;
import java.util.List;

public class A2AddWifiLight extends CountActivity {
	/**
	 * Message code sent by the device-list callback to the handler.
	 */
	private final int searchSuccess = 0;
	private long muserid;
	private CmdSender cmdSender;
	private List<WifiLight> listLight;
	private ListView lv;
	private SearchWifiLightAdapter adapter;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case searchSuccess:
				adapter.notifyDataSetInvalidated();
				dDialog();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a2_add_wifi_light);
		// The user id comes from the "tellelia" preferences, default 0. A register callback updates
		// it in memory only.
		muserid = super.getSharedPreferences("tellelia", 0).getLong("wifi_light_userid", 0);
		cmdSender = new CmdSender(new MainDataInflater() {
			@Override
			public void inflateRegisterCallback(long userid) {
				muserid = userid;
			}

			@Override
			public void inflateLoginCallback() {
			}

			@Override
			public void inflateGetErrorDataCallback(int cmd, long devid, int state) {
			}

			@Override
			public void inflateGetDevVersionCallback(long devid, int deversion) {
			}

			@Override
			public void inflateGetDevListCallback(int devnum, long[] uuidlist, int[] devtype, String[] devname, String[] devip) {
				// Each answer is the whole list found, so it replaces the list (two searches may
				// overlap). With devnum 0 nothing is added, but searchSuccess is still sent so the
				// dialog closes.
				listLight.clear();
				if (devnum > 0) {
					// The loop follows uuidlist.length, not devnum; the other arrays are read at
					// the same index.
					for (int i = 0; i < uuidlist.length; i++) {
						listLight.add(new WifiLight(uuidlist[i], devtype[i], devname[i], devip[i]));
					}
				}
				// The list refresh and dialog close run in handler, not in this callback.
				handler.sendEmptyMessage(searchSuccess);
			}

			@Override
			public void inflateConfigCallback(long devid, int devtype) {
				// A light has joined the Wi-Fi: the wait ends and a new search lists it.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dDialog();
						A.toast(R.string.wifi_light_config_success);
						searchWifiLight();
					}
				});
			}
		});
		// Must run before any search or Wi-Fi request.
		cmdSender.ndkSetEnv(muserid);
	}

	@Override
	public void click(View v) {
		int id = v.getId();
		if (id == R.id.headbar_left_btn) {
			this.finish();
		} else if (id == R.id.set_wifi_light) {
			setWifiLight();
		} else if (id == R.id.search_wifi_light) {
			searchWifiLight();
		}
	}

	/**
	 * Asks the password of the phone's Wi-Fi and hands both to the lights waiting for Wi-Fi. The
	 * wait ends when one answers inflateConfigCallback.
	 */
	private void setWifiLight() {
		// Without a Wi-Fi connection there is no SSID to send, so the dialog is not shown.
		if (!D.isWifi()) {
			A.toast(R.string.Wifi_name_list);
			return;
		}
		DialogUtils wifiDialog = DialogUtils.createDialog(this, DialogUtils.TWO_EDIT_2BUTTON);
		wifiDialog.setTitle(R.string.wifi_light_set);
		wifiDialog.setWifiName(new D().getSSid());
		wifiDialog.setClickListener(new WifiDialogListener(wifiDialog));
		wifiDialog.show();
	}

	/** The Wi-Fi dialog's buttons; DialogUtils also hands it to the dialog's change-network button. */
	private class WifiDialogListener extends DialogUtils.BtnOnClickListener implements View.OnClickListener {
		private final DialogUtils dialog;

		WifiDialogListener(DialogUtils dialog) {
			this.dialog = dialog;
		}

		@Override
		public void onConfirm() {
			String pwd = ((EditText) dialog.findViewById(R.id.dialog_edit_et_message)).getText().toString().trim();
			cmdSender.ndkSetWifi(dialog.getWifiName(), pwd);
			// The progress dialog stays open until inflateConfigCallback closes it.
			sDialog();
		}

		@Override
		public void onClick(View v) {
			// Another network is chosen in the phone's Wi-Fi settings.
			startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
		}
	}

	private void searchWifiLight() {
		cmdSender.ndkDeviceSearch();
		sDialog();
		// On the first search the list, adapter and listeners are built once; later searches only
		// clear the old results.
		if (lv == null) {
			lv = (ListView) findViewById(R.id.list_wifi_light);
			listLight = new ArrayList<WifiLight>();
			adapter = new SearchWifiLightAdapter(this, listLight, openClick, closeClick);
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(itemClick);
		} else {
			listLight.clear();
			adapter.notifyDataSetInvalidated();
		}
	}

	private AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			final WifiLight l = listLight.get(position);
			// The light's uuid, as a decimal string, becomes the device id, and the duplicate
			// check uses an empty controller id.
			final Device2 dev = new Device2(String.valueOf(l.uuid));
			dev.DeviceTypeId = 1000;
			if (D.getDevice(dev.DeviceId, "") != null) {
				A.toast(R.string.device_isext_nint);
			} else {
				final DialogUtils editDialog = DialogUtils.createDialog(cur, DialogUtils.EDIT);
				editDialog.setTitle(getResources().getString(R.string.device_hint));
				editDialog.setEditHintText(getResources().getString(R.string.device_hint));
				editDialog.setClickListener(new DialogUtils.BtnOnClickListener() {
					@Override
					public void onConfirm() {
						// An empty name after trimming is refused with a toast; otherwise the
						// light is saved and the screen closes.
						dev.DeviceName = editDialog.getEditTextValue().trim();
						if (dev.DeviceName.length() == 0) {
							A.toast(R.string.name_none);
						} else {
							new D2().saveDevice(dev, true);
							A2AddWifiLight.this.finish();
						}
					}
				});
				editDialog.show();

			}
		}
	};

	private View.OnClickListener openClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The row position is read from the id of the button's parent view.
			WifiLight l = listLight.get(((View) v.getParent()).getId());
			// Eight slots are sent; open sets the first five to 127 and close sets them to 0.
			int[] g_pulse = new int[8];
			g_pulse[0] = 127;
			g_pulse[1] = 127;
			g_pulse[2] = 127;
			g_pulse[3] = 127;
			g_pulse[4] = 127;
			cmdSender.ndkSetPWM(l.uuid, g_pulse);
		}
	};
	private View.OnClickListener closeClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			WifiLight l = listLight.get(((View) v.getParent()).getId());
			int[] g_pulse = new int[8];
			g_pulse[0] = 0;
			g_pulse[1] = 0;
			g_pulse[2] = 0;
			g_pulse[3] = 0;
			g_pulse[4] = 0;
			cmdSender.ndkSetPWM(l.uuid, g_pulse);
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the CmdSender when the screen is destroyed.
		cmdSender.ndkExit();
	}
}
