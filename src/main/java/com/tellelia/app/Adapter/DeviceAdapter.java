/*
 * Shows D.listDevice2 as a grid of icons and names, and handles deleting a device from it. An
 * AdapterUtil passed to the constructor enables edit mode: while its isEdit is true, every cell
 * shows a delete icon and wiggles. showDelDialog asks for confirmation, and then sendDelete calls
 * D2.deleteServiceDevice. Devices of type 13 or 15 first get a second dialog that may send an AC14
 * UDP command before the delete.
 */
package com.tellelia.app.Adapter;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentaria.uhome.dialog.DialogUtils;
import com.tellelia.app.entity.AdapterUtil;
import com.tellelia.app.entity.Control;
import com.tellelia.app.entity.Device2;
import com.tellelia.app.net.CalUDPBack;
import com.tellelia.app.net.SocketCommand;
import com.tellelia.app.net.UDP;
import com.tellelia.app.util.D;
import com.tellelia.app.util.D2;
import com.tellelia.app.util.Img;
import com.galvatro.app.A;
import com.galvatro.app.BaseActivity;
import com.galvatro.app.R;

public class DeviceAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private AdapterUtil adapterUtil;
	private BaseActivity con;
	private RotateAnimation rotateAnim;

	public DeviceAdapter(BaseActivity con, AdapterUtil adapterUtil) {
		super();
		this.con = con;
		inflater = LayoutInflater.from(con);
		// The wiggle animation and the delete icon exist only with an AdapterUtil. The animation
		// rocks between -3° and 3° about the centre, 100 ms each way, reversing forever.
		if (adapterUtil != null) {
			this.adapterUtil = adapterUtil;
			rotateAnim = new RotateAnimation(-3, 3, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			rotateAnim.setDuration(100);
			rotateAnim.setRepeatCount(Animation.INFINITE);
			rotateAnim.setRepeatMode(Animation.REVERSE);
		}
	}

	@Override
	public int getCount() {
		return D.listDevice2.size();
	}

	@Override
	public Object getItem(int position) {
		return D.listDevice2.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_adevice_gv, null);
			holder = new ViewHolder();
			if (adapterUtil != null) {
				holder.del = (ImageView) convertView.findViewById(R.id.delete);
			}
			holder.image = (ImageView) convertView.findViewById(R.id.trendsview_iv);
			holder.name = (TextView) convertView.findViewById(R.id.trendsview_tv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The id is the position, which showDelDialog uses to look up the device.
		convertView.setId(position);
		Device2 dev = D.listDevice2.get(position);
		holder.name.setText(dev.DeviceName);
		// Types of 1000 or more and type 10 always get the coloured icon. Other devices are
		// coloured only while their controller is reachable locally or has status
		// Control.Status.在线, and grey otherwise.
		if (dev.DeviceTypeId >= 1000) {
			holder.image.setImageBitmap(Img.getDeviceBack(dev.DeviceTypeId));
		} else if (dev.DeviceTypeId == 10 || dev.con.isLocalOnline || dev.con.status == Control.Status.在线.ordinal()) {
			holder.image.setImageBitmap(Img.getDeviceBack(dev.DeviceTypeId));
		} else {
			holder.image.setImageBitmap(Img.getDeviceBackGray(dev.DeviceTypeId));
		}

		// Without an AdapterUtil, del is null and both branches are skipped, so no animation is
		// touched.
		if (adapterUtil != null && adapterUtil.isEdit) {
			holder.del.setVisibility(View.VISIBLE);
			convertView.startAnimation(rotateAnim);
		} else if (holder.del != null) {
			convertView.clearAnimation();
			holder.del.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}

	public void showDelDialog(final View v) {
		// v must be a cell from getView, since its id is the device's position in D.listDevice2
		// when it was bound.
		final Device2 dev = D.listDevice2.get(v.getId());
		final DialogUtils dialog = DialogUtils.createDialog(con, -861274106);
		dialog.setMessage(con.getResources().getString(R.string.to_delete_device) + dev.DeviceName + "?");
		dialog.setClickListener(new DialogUtils.BtnOnClickListener() {

			@Override
			public void onConfirm() {
				dialog.dismiss();
				// Types 13 and 15 go through showDeleteLightDialog; every other type is deleted at
				// once.
				if (dev.DeviceTypeId == 13 || dev.DeviceTypeId == 15) {
					showDeleteLightDialog(dev, v);
				} else {
					sendDelete(dev, v);
				}
			}
		});
		dialog.show();
	}

	private void showDeleteLightDialog(final Device2 dev, final View v) {
		final DialogUtils dialog = DialogUtils.createDialog(con, -861274106);
		dialog.setTitle(R.string.delete_tellelia_device_hint);
		dialog.setMessage(R.string.delete_tellelia_device_content);
		dialog.setConfirmBtnText(R.string.delete_tellelia_is_set);
		dialog.setCancelBtnText(R.string.delete_tellelia_no_set);
		dialog.setClickListener(new DialogUtils.BtnOnClickListener() {

			@Override
			public void onConfirm() {
				dialog.dismiss();
				con.sDialog();
				byte[] bt = SocketCommand.getAC14AddDevice(dev);
				// On a send error, the progress dialog is dismissed and a toast is shown without
				// deleting. Any reply at all, whatever its bytes, goes on to sendDelete. Both
				// paths are posted through D.h because they run from the UDP callback.
				UDP.Call(5, true, false, bt, 18899, dev, SocketCommand.CMD_AC14, 0, new CalUDPBack() {

					@Override
					public void sendUdpError() {
						D.h.post(new Runnable() {

							@Override
							public void run() {
								con.dDialog();
								A.toast(R.string.delete_tellelia_send_ff_falt);
							}
						});
					}

					@Override
					public void getCallBack(byte[] callBackStr) {
						D.h.post(new Runnable() {
							@Override
							public void run() {
								sendDelete(dev, v);
							}
						});
					}
				});
			}

			@Override
			public void onCancel() {
				// Declining still deletes the device, only without sending the command first.
				dialog.dismiss();
				sendDelete(dev, v);
			}
		});
		dialog.show();
	}

	private void sendDelete(Device2 dev, View v) {
		// Stops the edit-mode wiggle on the cell first. The progress dialog is shown only for
		// types other than 10 and below 1000, the same types whose icon depends on controller
		// state.
		v.clearAnimation();
		if (dev.DeviceTypeId != 10 && dev.DeviceTypeId < 1000) {
			con.sDialog();
		}
		new D2().deleteServiceDevice(dev);
	}

	/**
	 * Caches a cell's views in its tag. del stays null when the adapter has no AdapterUtil.
	 */
	private class ViewHolder {
		ImageView image, del;
		TextView name;
	}
}
