/*
 * Shows one grid cell per entry in D.listSensor, with a temperature bar and a humidity needle
 * animated from readings fetched for each device. getView builds each cell and either applies a
 * reading cached in infoMap or calls load. load sends a local UDP request when the device's
 * controller is reachable on the local network, a server request when its status is
 * Control.Status.在线, and shows the error icon otherwise. Replies are cached, and setInfo or
 * setError post the result to the cell through D.h. curLoad holds the DeviceIds with requests in
 * flight, so loadList can skip cells that are already being fetched.
 */
package com.tellelia.app.Adapter;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tellelia.app.bean.SensorInfo;
import com.tellelia.app.entity.Control;
import com.tellelia.app.entity.Device2;
import com.tellelia.app.net.CalUDPBack;
import com.tellelia.app.net.SocketCommand;
import com.tellelia.app.net.UDP;
import com.tellelia.app.util.D;
import com.tellelia.app.util.T;
import com.tellelia.net.CallBack;
import com.galvatro.app.BaseActivity;
import com.galvatro.app.R;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class ASensorAdapter extends BaseAdapter {
	/**
	 * Pixel height of tem_img_top in the first cell, measured once after layout. setInfo scales
	 * the temperature bar by it, so until it is measured the scale works out to 0.
	 */
	private int height;
	public boolean isload = true;
	/**
	 * Only getView reads this flag. loadList and clicks fetch regardless of it.
	 */
	public boolean isTouch = true;
	/**
	 * Readings keyed by DeviceId. An entry outlives re-created views, so scrolling does not
	 * refetch, and a click removes it to force a reload.
	 */
	private Map<String, SensorInfo> infoMap = new HashMap<>();
	/**
	 * DeviceIds with a request in flight. Each load path removes the id in both its success and
	 * its error callback.
	 */
	private Set<String> curLoad = new HashSet<>();

	private BaseActivity con;

	public ASensorAdapter(BaseActivity con) {
		super();
		this.con = con;
	}

	@SuppressLint("ViewHolder")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh cell is inflated on every call, so each view's id and tag always match its
		// current position and device.
		View view = LayoutInflater.from(con).inflate(R.layout.item_a_sensor_gv, null);
		view.setId(position);
		// Only the first cell is measured, and only while height is still 0. The listener removes
		// itself after the first layout pass, so it runs once.
		if (position == 0 && height == 0) {
			final View v = view.findViewById(R.id.tem_img_top);
			v.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					height = v.getHeight();
					v.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
			});

		}

		final Device2 device = D.listSensor.get(position);
		view.setTag(device);
		view.setOnClickListener(click);
		// A cached reading is applied with duration 0, so it appears without replaying the
		// animation. A missing reading is fetched only while isTouch is true.
		SensorInfo sensorInfo = infoMap.get(device.DeviceId);
		if (sensorInfo != null) {
			setInfo(view, sensorInfo, 0);
		} else if (isTouch) {
			load(view);
		}
		((TextView) view.findViewById(R.id.ext_name)).setText(D.listSensor.get(position).DeviceName);
		return view;
	}

	private View.OnClickListener click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Dropping the cached reading first makes the cell reload even if a value was already
			// shown. The placeholder texts and cleared animations mark it as pending.
			infoMap.remove(((Device2) v.getTag()).DeviceId);
			((TextView) v.findViewById(R.id.ext_tem_text)).setText("℃");
			((ImageView) v.findViewById(R.id.tem_img)).clearAnimation();

			((TextView) v.findViewById(R.id.ext_humidity_text)).setText("__%");
			((ImageView) v.findViewById(R.id.humidity_img)).clearAnimation();

			load(v);
		}
	};

	private void load(View v) {
		// The tag set in getView supplies the device. The error icon is hidden and the spinner
		// shown before either request starts.
		final Device2 device = (Device2) v.getTag();
		((ImageView) v.findViewById(R.id.load_error)).setVisibility(View.GONE);
		((ProgressBar) v.findViewById(R.id.load)).setVisibility(View.VISIBLE);
		if (device.con.isLocalOnline) {
			curLoad.add(device.DeviceId);
			byte[] data = SocketCommand.getCS15(device);
			UDP.Call(5, true, true, data, 18899, device, SocketCommand.CMD_CS15, 0, new CalUDPBack() {

				@Override
				public void sendUdpError() {
					curLoad.remove(device.DeviceId);
					setError(v);
				}

				@Override
				public void getCallBack(byte[] callBackStr) {
					curLoad.remove(device.DeviceId);
					// A reply is used only if it has at least 15 bytes and byte 11 is 0x0d. Bytes
					// 13 and 14 go into SensorInfo in the same argument order as Temperature and
					// Humidity on the server path. Any other reply only clears curLoad.
					if (callBackStr != null && callBackStr.length >= 15 && callBackStr[11] == (byte) 0x0d) {
						SensorInfo sensorInfo = new SensorInfo(callBackStr[13], callBackStr[14]);
						infoMap.put(device.DeviceId, sensorInfo);
						// The animation lasts humidity × 10 ms, so a humidity of 45 gives 450 ms.
						setInfo(v, sensorInfo, sensorInfo.humidity * 10);
					}
				}
			});
		} else if (device.con.status == Control.Status.在线.ordinal()) {
			curLoad.add(device.DeviceId);
			T.net(SocketCommand.getAS15(device.controlId, device.ExtId), 10, new CallBack(con) {

				@Override
				public void callFinishSuccess(Object obj) {
					curLoad.remove(device.DeviceId);
					SensorInfo sensorInfo = (SensorInfo) obj;
					infoMap.put(device.DeviceId, sensorInfo);
					setInfo(v, sensorInfo, sensorInfo.humidity * 10);
				}

				@Override
				public void callFinishError() {
					curLoad.remove(device.DeviceId);
					setError(v);
				}

				@Override
				public Object callBackData(JSONObject json) throws Exception {
					JSONObject body = json.getJSONObject("Body");
					// optInt returns 0 for a missing field, so an absent value is shown as 0.
					return new SensorInfo(body.optInt("Temperature"), body.optInt("Humidity"));
				}
			});
		} else {
			setError(v);
		}

	}

	/**
	 * Walks only the child views currently attached to the list and fetches each one that has
	 * neither a cached reading nor a request in flight.
	 */
	public void loadList(ListView listView) {
		for (int i = 0; i < listView.getChildCount(); i++) {
			View v = listView.getChildAt(i);
			Device2 device = (Device2) v.getTag();
			if (!curLoad.contains(device.DeviceId) && infoMap.get(device.DeviceId) == null) {
				load(v);
			}
		}
	}

	private void setError(final View v) {
		// Posted through D.h because it runs from network callbacks as well as directly from load.
		D.h.post(new Runnable() {

			@Override
			public void run() {
				((ProgressBar) v.findViewById(R.id.load)).setVisibility(View.GONE);
				((ImageView) v.findViewById(R.id.load_error)).setVisibility(View.VISIBLE);
			}
		});
	}

	private void setInfo(final View v, final SensorInfo si, final int dur) {
		D.h.post(new Runnable() {

			@Override
			public void run() {
				((ProgressBar) v.findViewById(R.id.load)).setVisibility(View.INVISIBLE);
				((TextView) v.findViewById(R.id.ext_tem_text)).setText(si.tem + "℃");
				// Maps -30℃ to 0 and 40℃ to the full measured height. For example, tem 20 with
				// height 140 gives (20 + 30) × 140 / 70 = 100.
				float toYScale = (si.tem + 30) * height / 70f;

				// The Y factor goes from 0 to -toYScale around the default top-left pivot, so a
				// reading above -30℃ grows the image upward from its top edge. fillAfter keeps the
				// end state.
				ScaleAnimation topY = new ScaleAnimation(1f, 1f, 0, -toYScale);
				topY.setDuration(dur);
				topY.setFillAfter(true);
				((ImageView) v.findViewById(R.id.tem_img)).startAnimation(topY);

				// The needle turns 1.8° per percent around its right edge at mid-height, so 50%
				// gives 90° and 100% gives 180°.
				RotateAnimation topR = new RotateAnimation(0, (float) (si.humidity * 1.8), Animation.RELATIVE_TO_SELF, 1f,
						Animation.RELATIVE_TO_SELF, 0.5f);
				topR.setDuration(dur);
				topR.setFillAfter(true);
				((TextView) v.findViewById(R.id.ext_humidity_text)).setText(si.humidity + "%");
				((ImageView) v.findViewById(R.id.humidity_img)).startAnimation(topR);
			}
		});
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public Object getItem(int position) {
		// Always null; loadList and the click listener read the device from each view's tag
		// instead.
		return null;
	}

	@Override
	public int getCount() {
		return D.listSensor.size();
	}
}
