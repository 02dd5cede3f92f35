package com.galvatro.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.zentaria.uhome.dialog.DialogUtils;
import com.zentaria.uhome.dialog.DialogUtils.BtnOnClickListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.tellelia.app.bean.UpdateButton;
import com.tellelia.app.db.ButtonDetailDB;
import com.tellelia.app.entity.ButtonDetail;
import com.tellelia.app.entity.Control;
import com.tellelia.app.entity.Device2;
import com.tellelia.app.net.CalUDPBack;
import com.tellelia.app.net.SocketCommand;
import com.tellelia.app.net.UDP;
import com.tellelia.app.util.CheckLocalOnline;
import com.tellelia.app.util.D;
import com.tellelia.app.util.D2;
import com.tellelia.app.util.Img;
import com.tellelia.app.util.Key;
import com.tellelia.app.util.LastKeyidList;
import com.tellelia.app.util.ResIds;
import com.tellelia.app.util.SendControl;
import com.tellelia.app.util.StartLoadCon;
import com.tellelia.app.util.T;
import com.tellelia.net.CallBack;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * User device control screen
 */
public class A2_UserDeviceControl extends CountActivity implements
		OnClickListener, StartLoadCon,D2.ButtonListener {
	protected ViewGroup contentView;
	protected PullToRefreshScrollView mPullRefreshScrollView;//Pull-to-refresh scrolling view
	protected TextView titleTv;// Title text
	protected Device2 dev;// Device
	protected SparseArray<ButtonDetail> cddlist = new SparseArray<ButtonDetail>();// Button list
	protected Map<String, LastKeyidList> devList = new HashMap<String, LastKeyidList>();//Device list
	protected SparseArray<UpdateButton> updateButton = new SparseArray<UpdateButton>();// Button update list
	protected SparseArray<SeekBar> updateSeekBar = new SparseArray<SeekBar>();// Progress bar update list
	protected ButtonDetailDB cddDb;// Key database
	protected View loadView;// Load View
	protected ImageView intent_img;// WIFI/Network identification
	protected boolean isLoadInfo;// Load information
	protected RelativeLayout button_layout;// Button layout
	protected ButtonDetail sendCdd;// Buttons sent
	protected PopupWindow topPop;// Right pop-up box
	private View headbarViews;// Anchor of the pop-up box
	private int index;// Device index
	protected Context context = this;
	protected boolean isSending = false;//Send in progress
	protected SendControl sendControl;//Send instructions

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The device is taken by index from the static D.listDevice2, so a restored instance
		// closes instead of using a possibly different list.
		if (savedInstanceState != null) {
			// Protect queue operation when the app is recycled
			finish();
		} else {
			setContentView(R.layout.a2_user_device_control);
			index = getIntent().getIntExtra("index", 0);
			dev = D.listDevice2.get(index);
			// Establish a processor for controllers sending instructions
			sendControl = new SendControl(handler,dev);
			initView();
			initButtons();
			// Key Sign
			D2.setButtonListener(this);
			getContentResolver().registerContentObserver(
					D.controlChange, false, controlObs);
			getContentResolver().registerContentObserver(D.udpStatusChange, false, udpStatusObs);
			// If the controller is not locally online and connected to WIFI, to confirm whether the controller is online
			if (!dev.con.isLocalOnline && D.isWifi()) {
				Set<Control> macs = new HashSet<Control>(1);
				macs.add(dev.con);
				CheckLocalOnline.check(macs, null);
			}
		}
	}
	
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Message 14 from SendControl shows the loading box.
			if (msg.what == 14) {
				showLoad();
			}
		}
	};

	protected ContentObserver controlObs = new ContentObserver(new Handler()) {
		public void onChange(boolean selfChange) {
			closeLoad();
			intentStatusChange();
			// Ends the pull-to-refresh animation once the controller data has changed.
			mPullRefreshScrollView.onRefreshComplete();
			super.onChange(selfChange);
		};
	};

	/**
	 * Displays the loading box
	 */
	private void showLoad() {
		if (!isFinishing()) {
			loadView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Close the load box
	 */
	private void closeLoad() {
		if (!isFinishing()) {
			loadView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * WIFI/Net status
	 */
	private void intentStatusChange() {
		if (!dev.con.isLocalOnline && dev.con.status != Control.Status.在线.ordinal()) {
			intent_img.setVisibility(View.INVISIBLE);
		} else {
			if (dev.con.isLocalOnline) {
				intent_img.setImageBitmap(Img.wifi_img);
				intent_img.setVisibility(View.VISIBLE);
			} else if (dev.con.status == Control.Status.在线.ordinal()) {
				intent_img.setImageBitmap(Img.internet_img);
				intent_img.setVisibility(View.VISIBLE);
			}
			// With WIFI/Net indicates that the information is displayed
			if (!isLoadInfo) {
				isLoadInfo = true;
				// Waits 1000 ms before querying sensor and last-key state.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// If it is an air conditioner with a sensor, load the sensor information
						if (dev.DeviceTypeId == 1 && dev.ExtId > 0) {
							getSensorInfo();
						}
						// Each button gets the last key pressed
						for (LastKeyidList ck : devList.values()) {
							Device2 de = ck.dev;
							// Resetting lastSendTime lets the reply to this query update the
							// buttons.
							de.lastSendTime = 0;
							getDeviceLastKeyIndex(de, ck.keyid);
						}
					}
				}, 1000);
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering and clearing the listener stops D and D2 from calling into a finished
		// screen.
		getContentResolver().unregisterContentObserver(controlObs);
		getContentResolver().unregisterContentObserver(udpStatusObs);
		D2.clearButtonListener();
	}

	protected void initView() {
		((TextView) findViewById(R.id.headbar_title_tx)).setText(dev.DeviceName);
		loadView = findViewById(R.id.headba_left_load);
		intent_img = (ImageView) findViewById(R.id.internet_img);
		mPullRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.pull_refresh_scrollview);
		mPullRefreshScrollView.setOnRefreshListener(new OnRefreshListener<ScrollView>() {
							
							@Override
							public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
								showLoad();
								intent_img.setVisibility(View.INVISIBLE);
								isLoadInfo = false;
								new D().loadDataController(dev.con, A2_UserDeviceControl.this);
							}
						});
		mPullRefreshScrollView.setReleaseLabel(getResources().getString(R.string.to_refresh_reloaddown_control));
		contentView = mPullRefreshScrollView;
		button_layout = new RelativeLayout(this);
	}
	
	private OnTouchListener closePop = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (topPop != null && topPop.isShowing()) {
				topPop.dismiss();
			}
			// Returning false lets the touch go on to the view below after closing the pop-up.
			return false;
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 1 from a started screen closes this one as well.
		if (resultCode == 1) {
			finish();
		}
	}
	
	private ContentObserver udpStatusObs = new ContentObserver(new Handler()) {
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			intentStatusChange();
		};
	};

	/**
	 * Initialize the button
	 */
	protected void initButtons() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// Search for buttons
				cddDb = new ButtonDetailDB();
				button_layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				button_layout.setPadding(0, 0, 0, A.dip2px(10));
				cddDb.searchButtonDetailArray(cddlist, dev.DeviceId,dev.controlId);
				for (int i = 0; i < cddlist.size(); i++) {
					ButtonDetail cdd = cddlist.valueAt(i);
					// If the button is not displayed
					if (cdd.subKeyId == 0) {
						continue;
					}
					LayoutParams param = new LayoutParams(cdd.w, cdd.h);
					param.topMargin = cdd.y;
					param.leftMargin = cdd.x;
					Button bt = new Button(context);
					bt.setId(cdd.keyId);
					int rid;
					// Display a button
					if (cdd.subKeyId > 0) {
						// External control
						Device2 de;
						if (cdd.outKeyId == -1) {
							de = dev;
						} else {
							de = D.getDevice(cdd.outDeviceId,cdd.outControlId);
						}
						// Add a button queue update
						updateButton.put(cdd.keyId, new UpdateButton(bt, cdd));
						// Get in the key time queue
						devList.put(de.DeviceId + de.controlId, new LastKeyidList(de,cdd.keyId));
						if (cdd.outKeyId > 0) {
							// External control gets the icon
							cdd.icon2 = cddDb.searchIcon(cdd.outDeviceId,cdd.subKeyId, cdd.outControlId);
						} else {
							// The sub key is another button of the same list, and its icon serves
							// as the alternate icon.
							cdd.icon2 = cddlist.get(cdd.subKeyId).icon;
						}
						// Buttons display status by type
						if (cdd.bType > 7 && cdd.bType < 10) {
							// TelleLia device information press button
							int status = Key.getButtonStatus(cdd, de);
							rid = ResIds.getXml(status == 0 ? cdd.icon2: cdd.icon);
							// Progress Bar
							if (cdd.bType == 9) {
								SeekBar sb = (SeekBar) LayoutInflater.from(cur).inflate(R.layout.seek_bar, null);
								// The bar is one third of the button width high and sits directly
								// below it, e.g. w 90, h 60, y 100 gives a 90 x 30 bar at top 160.
								LayoutParams par = new LayoutParams(cdd.w,(cdd.w / 3));
								par.topMargin = cdd.y + cdd.h;
								par.leftMargin = cdd.x;
								sb.setProgress(status);
								sb.setTag(cdd.keyId);
								button_layout.addView(sb, par);
								updateSeekBar.put(cdd.keyId, sb);
								sb.setOnSeekBarChangeListener(seek);
							}
						} else {
							// Not for TelleLia classes
							rid = ResIds.getXml(cdd.subKeyId == de.lastIndex % 1000 ? cdd.icon2: cdd.icon);
						}
					} else {
						rid = ResIds.getXml(cdd.icon);
					}
					bt.setBackgroundResource(rid);
					if (cdd.bName.length() > 0) {
						bt.setTextColor(Color.BLACK);
						// A name starting with a space is shown as is; any other name is looked up
						// as a text resource.
						if(cdd.bName.indexOf(" ")==0){
							bt.setText(cdd.bName);
						}else {							
							bt.setText(ResIds.getText(cdd.bName));
						}
					}
					// Dim buttons that do not have infrared codes
					if (cdd.bType > 2 && cdd.bType < 7 && cdd.irCode.length() == 0) {
						bt.setAlpha(0.35f);
					}
					bt.setOnClickListener(A2_UserDeviceControl.this);
					button_layout.addView(bt, param);
				}
				return null;
			}

			protected void onPostExecute(Void result) {
				// The buttons are created in doInBackground but attached to the window only here.
				contentView.addView(button_layout);
				intentStatusChange();
			}
		}.execute();
	}

	/**
	 * Sends the progress of a seek bar while it is dragged and when it is released
	 */
	private OnSeekBarChangeListener seek = new OnSeekBarChangeListener() {
		int curPro;
		private Timer t;
		@Override
		public void onStopTrackingTouch(final SeekBar se) {
			// Stops the periodic sends started in onStartTrackingTouch.
			t.cancel();
			// Wait 500 milliseconds if a send is still in progress
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Set unconditionally: the final position is always sent on release, even if a
					// timer send was still busy, only delayed by 500 ms in that case.
					isSending = true;
					sendControl.send(dev, sendCdd, cddlist, null,se.getProgress(), 0,ba);
				}
			}, isSending ? 500 : 0);
		}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// -1 is never a SeekBar progress, so the first timer tick always sends.
			curPro = -1;
			// The seek bar's tag holds the keyId of its button.
			sendCdd = cddlist.get((int) seekBar.getTag());
			showLoad();
			// Check the progress every 300 milliseconds while dragging
			t = new Timer();
			t.schedule(new TimerTask() {
				@Override
				public void run() {
					final int cc = seekBar.getProgress();
					// Send something if it has changed
					if (!isSending && curPro != cc) {
						isSending = true;
						curPro = cc;
						// Sends from the Timer thread with dragSendBack, which only clears the busy flag
						// and reports errors; icons and the loading box are left for the final
						// send on release.
						sendControl.send(dev, sendCdd, cddlist, null,curPro, 0,dragSendBack);
					}
				}
			}, 0, 300);
		}
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
			
		}
	};

	protected void changeAcStatus() {
		// air conditioner
	}

	@Override
	public void onClick(View v) {
		// Clicks are ignored while another send is pending.
		if (!isSending) {
			showLoad();
			isSending = true;
			sendCdd = cddlist.get(v.getId());
			sendControl.send(dev, sendCdd, cddlist, null,-1, 0,ba);
		}
	}

	@Override
	public void click(View v) {
		int id = v.getId();
		if (id == R.id.headbar_left_btn) {// Return
			finish();
		} else if (id == R.id.headbar_right_btn) {// pop-up
			if (topPop != null && topPop.isShowing()) {
				topPop.dismiss();
			} else {
				openTopPopMenu();
			}
		}
	}
	
	protected SendControl.SendBack ba = new SendControl.SendBack() {

		@Override
		public void success() {
			isSending = false;
			closeLoad();
			if (dev.DeviceTypeId == 1) {
				changeAcStatus();
			}
			// TelleLia device updates
			if (sendCdd.subKeyId> -1) {
				sendFinish();
			}
		}
		@Override
		public void offLine() {
			isSending = false;
			closeLoad();
			A.toast(R.string.device_off_line,
					Toast.LENGTH_SHORT);
			if (sendCdd.bType == 9) {
				// Reset progress bar
				resetProgress();
			}
		}
		@Override
		public void noCode() {
			isSending = false;
			closeLoad();
			A.toast(R.string.no_ircode);
		}
		@Override
		public void code(int code) {
			isSending = false;
			closeLoad();
			if (code == 4) {// No network
				BaseActivity.showNetError(cur);
			} else if (code == 5) {// Data error
				BaseActivity.showDataError(cur);
			} else if (code == 17) {// Timeout
				BaseActivity.showTimeout(cur);
			} else if (code == 12) {// No connection to the controller
				A.toast(R.string.controller_link_failed);
			} else if (code == 16) {// Device off line
				A.toast(R.string.device_off_line);
			}else { 
				A.toast(R.string.ac_no_open);
			}
			// Reset progress bar
			if (sendCdd.bType == 9) {
				resetProgress();
			}
		}
	};
	protected SendControl.SendBack dragSendBack = new SendControl.SendBack() {

		@Override
		public void success() {
			isSending = false;
		}
		@Override
		public void offLine() {
			isSending = false;
			A.toast(R.string.device_off_line,
					Toast.LENGTH_SHORT);
		}
		@Override
		public void noCode() {
			isSending = false;
		}
		@Override
		public void code(int code) {
			isSending = false;
			if (code == 4) {// No network
				BaseActivity.showNetError(cur);
			} else if (code == 5) {// Data error
				BaseActivity.showDataError(cur);
			} else if (code == 17) {// Timeout
				BaseActivity.showTimeout(cur);
			} else if (code == 12) { 
				// No connection to the controller
				A.toast(R.string.controller_link_failed);
			} else if (code == 16) {// Device off line
				A.toast(R.string.device_off_line);
			} 
		}
	};

	/**
	 * Pop Box event
	 */
	private OnClickListener popclick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			topPop.dismiss();
			int id = v.getId();
			if (id == R.id.pop_btn1) {// Name
				final DialogUtils editDialog = DialogUtils.createDialog(A2_UserDeviceControl.this, DialogUtils.EDIT);
				editDialog.setTitle(getResources().getString(R.string.edit_dialog_title));
				editDialog.setEditHintText(getResources().getString(R.string.edit_dialog_hint));
				editDialog.setClickListener(new BtnOnClickListener() {

					@Override
					public void onConfirm() {
						// A name that is empty after trimming is rejected and the dialog stays
						// open.
						if ("".equals(editDialog.getEditTextValue().trim())) {
							A.toast(R.string.name_none);
						} else {
							dev.DeviceName = editDialog.getEditTextValue().trim();
							new D2().updateDevice2Name(dev);
							editDialog.dismiss();
							((TextView) findViewById(R.id.headbar_title_tx)).setText(dev.DeviceName);
						}
					}
				});
				editDialog.show();
			} else if (id == R.id.pop_btn2) {// Learn
				Intent intent;
				if (dev.DeviceTypeId == 1) {
					// Air conditioner learning
					intent = new Intent(A2_UserDeviceControl.this,A3StudyAc.class);
				} else {
					intent = new Intent(A2_UserDeviceControl.this, A3Study.class);
				}
				intent.putExtra("index", index);
				startActivityForResult(intent, 2);
			} else if (id == R.id.pop_btn3) {// Download key
				Intent intent = new Intent(A2_UserDeviceControl.this,A2CodeDown.class);
				intent.putExtra("Device2", dev);
				startActivityForResult(intent, 3);
			} else if (id == R.id.pop_btn4) {// Edit
				Intent intent = new Intent();
				intent.setClass(context, A3CustomerDeviceEdit.class);
				intent.putExtra("Device2", dev);
				startActivityForResult(intent, 4);
			}
		}
	};
	
	@SuppressLint("InflateParams")
	private void openTopPopMenu() {
		// The pop-up is built once and reused; its width is the header bar's width when first
		// opened.
		if (topPop == null) {
			headbarViews = findViewById(R.id.headbar_lt);
			headbarViews.setOnTouchListener(closePop);
			View views = LayoutInflater.from(this).inflate(R.layout.pop_a2_user_device_control, null);
			topPop = new PopupWindow(views, headbarViews.getWidth(),LayoutParams.MATCH_PARENT);
			views.findViewById(R.id.pop_null).setOnTouchListener(closePop);
			views.findViewById(R.id.pop_btn1).setOnClickListener(popclick);
			// With IRCodeIndex -1 the download entry is hidden and learning is offered only
			// outside types 11 to 15; otherwise only download gets a listener here.
			if (dev.IRCodeIndex == -1) {
				if (dev.DeviceTypeId > 10 && dev.DeviceTypeId < 16) {// TelleLia
					views.findViewById(R.id.pop_btn2).setVisibility(View.GONE);
					views.findViewById(R.id.pop_btn3).setVisibility(View.GONE);
				} else {
					views.findViewById(R.id.pop_btn2).setVisibility(View.VISIBLE);
					views.findViewById(R.id.pop_btn3).setVisibility(View.GONE);
					views.findViewById(R.id.pop_btn2).setOnClickListener(popclick);
				}
			} else {
				views.findViewById(R.id.pop_btn3).setOnClickListener(popclick);
			}
			views.findViewById(R.id.pop_btn4).setOnClickListener(popclick);
		}
		topPop.showAsDropDown(headbarViews);
	}
	
	/**
	 * Gets the last pressed key of the device
	 * 
	 * @param de
	 */
	private void getDeviceLastKeyIndex(final Device2 de,final int keyIndex) {
		// Only device type 12 is queried locally over UDP; all others go through the server, and
		// only while the controller is online.
		if (de.con.isLocalOnline && de.DeviceTypeId == 12) {// TelleLia device on the local network
			byte[] msg = SocketCommand.getAC15(de, 0xf1, 0);
			UDP.Call(3, false,false, msg, 18899, de,SocketCommand.CMD_AC15, 0, new CalUDPBack() {
						long last;
						@Override
						public void sendUdpError() {
						}
						@Override
						public void getCallBack(byte[] callBackStr) {
							// Only handled while lastSendTime is still 0, as reset before the
							// query; sendFinish sets it to 1, so a late reply never overwrites the
							// state of a key just sent.
							if (callBackStr[20] == (byte) 0xf1&& de.lastSendTime == 0) {
								// The byte is sign-extended, so bit 7 shows up as the long's sign
								// bit, read by b8 below.
								long b = callBackStr[21];
								// Bits 0 to 6 each become 0 or 100 and go into their own 7-bit
								// field; bit 7 becomes 0 or 1 at shift 49. Example: byte 0x05
								// gives 100 + (100 << 14) = 1638500.
								long b1 = ((b << 63) >>> 63) * 100L;
								long b2 = ((b << 62) >>> 63) * 100L;
								long b3 = ((b << 61) >>> 63) * 100L;
								long b4 = ((b << 60) >>> 63) * 100L;
								long b5 = ((b << 59) >>> 63) * 100L;
								long b6 = ((b << 58) >>> 63) * 100L;
								long b7 = ((b << 57) >>> 63) * 100L;
								long b8 = b >>> 63;
								last += b8 << 49;
								last += b7 << 42;
								last += b6 << 35;
								last += b5 << 28;
								last += b4 << 21;
								last += b3 << 14;
								last += b2 << 7;
								last += b1;
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										// Update the information
										updateTelleLiaStatus(de, last);
									}
								});
							}
						}
					});
		} else {
			if (de.con.status == Control.Status.在线.ordinal()) {
				byte[] data = SocketCommand.getAS04(de.controlId, de.ExtId,de.DeviceTypeId, de.DeviceIndex);
				T.net(data, 10,
						new CallBack(A2_UserDeviceControl.this) {
							long lastKeyIndex;
							@Override
							public void callFinishSuccess(Object obj) {
								if (de.lastSendTime == 0) {
									// TelleLia command key
									if (de.DeviceTypeId > 10&& de.DeviceTypeId < 16) {
										// TelleLia buttons are redrawn only when the reported index
										// differs from the stored one.
										if (de.lastIndex != lastKeyIndex) {
											updateTelleLiaStatus(de,lastKeyIndex);
										}
									} else {
										if (lastKeyIndex != 0) {
											// A key was pressed before
											getLastKeyIndexSuccess(de,lastKeyIndex, keyIndex);
										}
									}
								}
							}
							@Override
							public void callFinishError() {
							}
							@Override
							public Object callBackData(JSONObject json)throws Exception {
								// optLong gives 0 when the field is missing, which
								// callFinishSuccess treats as no key pressed.
								lastKeyIndex = json.getJSONObject("Body")
										.optLong("LastPressedKeyIndex");
								return null;
							}
						});
			}
		}
	}

	/**
	 * 
	 * Update the status of all buttons after receiving the
	 * device lastKeyId
	 * 
	 * @param de
	 * @param lastindex
	 */
	private void updateTelleLiaStatus(Device2 de, long lastindex) {
		de.lastIndex = lastindex;
		for (int i = 0; i < updateButton.size(); i++) {
			UpdateButton ub = updateButton.valueAt(i);
			// Device control code or external control code
			if ((ub.cdd.deviceId.equals(de.DeviceId) && ub.cdd.controlId.equals(de.controlId))
					|| (ub.cdd.outDeviceId.equals(de.DeviceId) && ub.cdd.outControlId.equals(de.controlId))) {
				// Key highlighted
				int status = Key.getButtonStatus(ub.cdd, de);
				ub.bt.setBackgroundResource(ResIds.getXml(status == 0 ? ub.cdd.icon2: ub.cdd.icon));
				if (ub.cdd.bType == 9&& ub.cdd.subKeyId > 0) {
					// A seek bar exists only for bType 9 buttons with subKeyId > 0, as created in
					// initButtons.
					updateSeekBar.get(ub.cdd.keyId).setProgress(status);
				}
			}
		}
		// Save to the database
		D.devDb.updateStatus(de);
	}

	/**
	 * Updates the status and the button after the last pressed key was received
	 */
	private void getLastKeyIndexSuccess(Device2 de, long lastindex, int keyIndex) {
		boolean isUpdate=false;
		// The air conditioner of this screen
		if (de.DeviceId.equals(dev.DeviceId)&&de.DeviceTypeId == 1&&lastindex < 1000) {
			sendControl.acUtil.saveAcStatus(lastindex);
			changeAcStatus();
			isUpdate=true;
		} else if (dev.DeviceTypeId == 1&&lastindex < 1000) {// With external air conditioning
			// For an air conditioner, lastIndex keeps the thousands part and replaces the low
			// three digits, e.g. stored 5003 with lastindex 7 gives 5007; hence the lastindex <
			// 1000 guards.
			int openKeyIndex = (int) (de.lastIndex / 1000);
			de.lastIndex = openKeyIndex * 1000 + lastindex;
			// Save to the database
			D.devDb.updateStatus(de);
			isUpdate=true;
		} else if (dev.DeviceTypeId > 5&&dev.DeviceTypeId < 9&&lastindex <21) {
			de.lastIndex = lastindex;
			// Save to the database
			D.devDb.updateStatus(de);
			isUpdate=true;
		}
		if (isUpdate) {
			// Update the icon of the button
			UpdateButton ub = updateButton.get(keyIndex);
			if (de.DeviceTypeId == 1) {
				// Index 1 in the low three digits selects icon2.
				ub.bt.setBackgroundResource(ResIds.getXml(de.lastIndex % 1000 == 1 ? ub.cdd.icon2: ub.cdd.icon));
			} else {
				// There are external key
				if (ub.cdd.outKeyId > -1) {
					ub.bt.setBackgroundResource(ResIds.getXml(de.lastIndex == ub.cdd.outKeyId ? ub.cdd.icon: ub.cdd.icon2));
				} else {
					ub.bt.setBackgroundResource(ResIds.getXml(de.lastIndex == ub.cdd.keyId ? ub.cdd.icon: ub.cdd.icon2));
				}
			}
		}
	}

	protected void getSensorInfo() {
		// air conditioner times and temperature, humidity (external infrared sensor)
	}

	/**
	 * Send instructions to update the icon
	 */
	private void sendFinish() {
		Device2 d;
		if (sendCdd.outKeyId == -1) {
			d = dev;
		} else {
			// Relies on initButtons having stored the external device under the same DeviceId +
			// controlId string key.
			d = devList.get(sendCdd.outDeviceId+ sendCdd.outControlId).dev;
		}
		d.lastSendTime = 1;
		// Update the button message sent, etc.
		UpdateButton ub = updateButton.get(sendCdd.keyId);
		if (d.DeviceTypeId == 1) {
			ub.bt.setBackgroundResource(ResIds.getXml(d.lastIndex % 1000 == 1 ? sendCdd.icon2: sendCdd.icon));
		} else if (d.DeviceTypeId > 5&& d.DeviceTypeId < 10) {// Infrared devices
			if (sendCdd.outKeyId > -1) {// External key
				ub.bt.setBackgroundResource(ResIds.getXml(sendCdd.outKeyId == d.lastIndex ? sendCdd.icon: sendCdd.icon2));
			} else {// Local key
				ub.bt.setBackgroundResource(ResIds.getXml(sendCdd.keyId == d.lastIndex ? sendCdd.icon: sendCdd.icon2));
			}
		} else if (d.DeviceTypeId > 10 && d.DeviceTypeId < 16) {// tellelia
			int status = Key.getButtonStatus(cddlist.get(sendCdd.keyId), d);
			ub.bt.setBackgroundResource(ResIds.getXml(status == 0 ? sendCdd.icon2: sendCdd.icon));
			// If it is a progress bar, update the progress bar status
			if (ub.cdd.bType == 9&& ub.cdd.subKeyId > 0) {
				updateSeekBar.get(sendCdd.keyId).setProgress(status);
			}
		}
	}
	
	private void resetProgress() {
		Device2 d;
		if (sendCdd.outKeyId == -1) {
			d = dev;
		} else {
			d = devList.get(sendCdd.outDeviceId+ sendCdd.outControlId).dev;
		}
		// Puts the bar back to the state stored for the device after a failed send.
		int status = Key.getButtonStatus(cddlist.get(sendCdd.keyId), d);
		// Reset the progress bar to the stored status
		updateSeekBar.get(sendCdd.keyId).setProgress(status);
	}
	
	@Override
	public void startLoadCon() {
			intentStatusChange();
	}
	@Override
	public void loadConOK() {
	}
	
	@Override
	public void newButton(final ButtonDetail cdd,String controlId) {
		if (cdd.deviceId.equals(dev.DeviceId) && dev.controlId.equals(controlId)) {
			// A button already in the list is ignored, so a repeated notification adds no
			// duplicate view.
			if (cddlist.get(cdd.keyId) == null) {
				// Add button
				cddlist.append(cdd.keyId, cdd);
				// Show the button on the UI thread
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						LayoutParams param = new LayoutParams(cdd.w, cdd.h);
						param.topMargin = cdd.y;
						param.leftMargin = cdd.x;
						Button bt = new Button(context);
						bt.setId(cdd.keyId);
						bt.setBackgroundResource(ResIds.getXml(cdd.icon));
						bt.setText(cdd.bName);
						bt.setOnClickListener(A2_UserDeviceControl.this);
						button_layout.addView(bt, param);
					}
				});
			}
		}
	}
	
}
