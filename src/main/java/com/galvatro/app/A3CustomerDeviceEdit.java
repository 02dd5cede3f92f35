/*
 * Edits a device's custom button panel. It loads the panel's ButtonDetail records from
 * ButtonDetailDB into lstDetail, keyed by key id, and draws each as a draggable TouchView
 * positioned by its stored margins and size. Touching a button selects it as curKeyIndex and opens
 * a bottom menu to rename, change picture, delete, add, study or test-send; drags come back
 * through the TouchCallback and update the record. Added buttons are inserted into the database at
 * once and tracked in newlist, while deletions are only collected in dellist until saveInfo writes
 * everything on a worker thread. Study, test sends and server key requests report through the
 * shared handler and callbacks, guarded by the isStudy and isSending flags.
 */
package com.galvatro.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.zentaria.uhome.dialog.DialogUtils;
import com.tellelia.app.Adapter.CustomerPicAdapter;
import com.tellelia.app.Adapter.StudyTypeListAdapter;
import com.tellelia.app.bean.StudyType;
import com.tellelia.app.db.ButtonDetailDB;
import com.tellelia.app.entity.ButtonDetail;
import com.tellelia.app.entity.Device2;
import com.tellelia.app.net.CallBack0;
import com.tellelia.app.net.RS;
import com.tellelia.app.net.SocketCommand;
import com.tellelia.app.templet.custormerButtonList;
import com.tellelia.app.util.D;
import com.tellelia.app.util.D2;
import com.tellelia.app.util.Img;
import com.tellelia.app.util.ResIds;
import com.tellelia.app.util.SendControl;
import com.tellelia.app.util.StudyUtil;
import com.tellelia.app.util.WindowUtil;
import com.tellelia.app.view.TouchView;
import com.tellelia.app.view.TouchView.TouchCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 自定义面板编辑
 */
@SuppressLint("ClickableViewAccessibility")
public class A3CustomerDeviceEdit extends CountActivity {
	private Activity context = this;
	/**
	 * 自定义面板按扭类型
	 */
	public enum Clicktype {
		/**
		 * changepic is set from the picture menu item and addbutton from the add flows, each right
		 * before showPicList, to record which action the shared picture list was opened for.
		 */
		changepic, addbutton
	}
	public Clicktype clicktype = Clicktype.changepic;

	/**
	 * Read from the intent in onCreate before initView, which reads DeviceTypeId at once, so a
	 * missing extra fails there.
	 */
	private Device2 dev;
	public RelativeLayout button_content;

	/**
	 * Keyed by keyId. Each TouchView gets its record's keyId as its view id, so view lookups
	 * compare getId() with curKeyIndex or a key id.
	 */
	public SparseArray<ButtonDetail> lstDetail = new SparseArray<>();
	/**
	 * Records removed in the editor; their database rows are deleted only when saveInfo runs.
	 */
	private ArrayList<ButtonDetail> dellist = new ArrayList<>();
	/**
	 * Records inserted into the database during this session, deleted again by close when the user
	 * exits without saving.
	 */
	private ArrayList<ButtonDetail> newlist = new ArrayList<>();
	/**
	 * Key id of the selected button; 0 means none is chosen yet, which initButton relies on to
	 * pick the first one.
	 */
	public int curKeyIndex;
	private ButtonDetailDB customerDeviceDetailDB;

	private PopupWindow popBottomMenu;
	private PopupWindow popPic;

	private ScrollView scrollView;

	/**
	 * Order matters: dev must be set before initView and initButton read it, and studyUtil reports
	 * back through handler.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a3_customer_device_edit);
		dev = (Device2) getIntent().getSerializableExtra("Device2");
		customerDeviceDetailDB = new ButtonDetailDB();
		initView();
		initButton();

		studyUtil = new StudyUtil(handler);
	}

	View headbarViews;

	@SuppressLint("InflateParams")
	private void initView() {
		headbarViews = findViewById(R.id.headbar_lt);
		View view = LayoutInflater.from(context).inflate(R.layout.pop_a3_customer_popwindow, null);
		popBottomMenu = new PopupWindow(view, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, false);
		view.findViewById(R.id.customer_rename).setOnClickListener(popBottomMenuClick);
		view.findViewById(R.id.customer_pic).setOnClickListener(popBottomMenuClick);
		view.findViewById(R.id.customer_delete).setOnClickListener(popBottomMenuClick);
		view.findViewById(R.id.customer_add).setOnClickListener(popBottomMenuClick);
		// 这些设备类型不显示学习和测试
		if (dev.DeviceTypeId > 10 && dev.DeviceTypeId < 16) {
			view.findViewById(R.id.customer_study).setVisibility(View.GONE);
			view.findViewById(R.id.send_test).setVisibility(View.GONE);
		} else {
			view.findViewById(R.id.customer_study).setOnClickListener(popBottomMenuClick);
			view.findViewById(R.id.send_test).setOnClickListener(popBottomMenuClick);
		}
		ColorDrawable c = new ColorDrawable(Color.TRANSPARENT);
		c.setAlpha(35);
		popBottomMenu.setBackgroundDrawable(c);
		LinearLayout parentView = (LinearLayout) findViewById(R.id.button_content_parent);
		// The button area's parent is cast to ScrollView; it is handed to every TouchView, and its
		// scroll offset sets where added buttons appear.
		scrollView = (ScrollView) parentView.getParent();
		if (dev.DeviceTypeId == 1) {
			// 空调添加头部布局
			parentView.addView(LayoutInflater.from(this).inflate(R.layout.header_device_ac, null), 0);
		}

		button_content = (RelativeLayout) findViewById(R.id.button_content);
		// Both the outer layout and the button area close the popups when empty space is touched.
		parentView.setOnTouchListener(dismissPopups);
		button_content.setOnTouchListener(dismissPopups);

		// 布局完成后显示编辑菜单
		button_content.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						popBottomMenu.showAtLocation(headbarViews, Gravity.BOTTOM, 0, 0);
						button_content.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}
				}
		);
	}

	/**
	 * 初始化按扭列表
	 */
	private void initButton() {
		customerDeviceDetailDB.searchButtonDetailArray(lstDetail, dev.DeviceId, dev.controlId);
		TouchView lastTv = null;
		for (int i = 0; i < lstDetail.size(); i++) {
			ButtonDetail cdd = lstDetail.valueAt(i);
			//subKeyId等于0的数据不能添加到UI上
			if (cdd.subKeyId != 0) {
				TouchView tv = createButton(cdd);
				// 第一个按扭作为当前选中按扭，放在最后添加，防止被其它按扭遮挡
				if (curKeyIndex == 0) {
					tv.setMain(true);
					curKeyIndex = tv.getId();
					studyType = StudyType.getStudyType(cur).get(cdd.dataTypeID);
					lastTv = tv;
				} else {
					button_content.addView(tv);
				}
			}
		}
		if (lastTv != null)
			button_content.addView(lastTv);
	}

	Img img = new Img();

	/**
	 * Margins and size come straight from the record's x, y, w and h in pixels. bType 3 to 6 marks
	 * a learnable button, which counts as studied when irCode is not empty.
	 */
	private TouchView createButton(ButtonDetail cdd) {
		RelativeLayout.LayoutParams param;
		param = new RelativeLayout.LayoutParams(cdd.w, cdd.h);
		param.topMargin = cdd.y;
		param.leftMargin = cdd.x;

		TouchView tv = new TouchView(this, img, cdd.keyId, cdd.bName, scrollView);
		if (cdd.bType > 2 && cdd.bType < 7) {
			tv.learnedOrNot = true;
			tv.isStudy = cdd.irCode != null && cdd.irCode.length() > 0;
		}
		tv.setBackgroundResource(ResIds.getXml(cdd.icon));
		tv.setLayoutParams(param);
		tv.setCallback(callback);
		tv.setOnTouchListener(listener);
		return tv;
	}

	/**
	 * 弹出添加类型列表：从其它设备导入按扭或添加系统按扭
	 */
	protected void showAddTypeList() {
		if (diaTypeList == null) {
			String[] str = context.getResources().getStringArray(R.array.device_button_edit);
			diaTypeList = DialogUtils.createDialog(this, DialogUtils.CHOOSE_NOTBUTTON);
			diaTypeList.setTitle(getResources().getString(R.string.list_dialog_title));
			ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_expandable_list_item_1, str);
			diaTypeList.setListViewAdapter(adapter);
			diaTypeList.setItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					diaTypeList.dismiss();
					if (position == 0) {
						//从其它设备导出
						showDeviceList();
					} else if (position == 1) {
						//导出系统按扭
						clicktype = Clicktype.addbutton;
						showPicList();
					}
				}
			});
			//主要是判断学习功能提示信息
			DialogUtils commErrorDialog = null;
			if (dev.DeviceTypeId == 1) {
				commErrorDialog = DialogUtils.createDialog(cur, DialogUtils.NOTIFY);
				commErrorDialog.setMessage(R.string.study_hint1);
			} else if (dev.DeviceTypeId < 6) {
				commErrorDialog = DialogUtils.createDialog(cur, DialogUtils.NOTIFY);
				commErrorDialog.setMessage(R.string.study_hint2);
			}
			if (commErrorDialog != null) {
				commErrorDialog.setClickListener(new DialogUtils.BtnOnClickListener() {
					@Override
					public void onConfirm() {
						diaTypeList.show();
					}
				});
				commErrorDialog.show();
			} else {
				diaTypeList.show();
			}
		} else {
			diaTypeList.show();
		}
	}

	private Dialog deviceListDialog;

	/**
	 * 显示设备列表
	 */
	private void showDeviceList() {
		final List<Device2> list = new ArrayList<>();
		for (int i = 0; i < D.listDevice2.size(); i++) {
			Device2 dev2 = D.listDevice2.get(i);
			if (!dev2.DeviceId.equals(dev.DeviceId)) {
				list.add(dev2);
			}
		}
		WindowUtil wu;
		if (deviceListDialog == null) {
			wu = new WindowUtil();
			deviceListDialog = wu.getDialogDeviceList(this, list, new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					showOtherDeviceButton(list.get(position));
					deviceListDialog.dismiss();
				}
			});
		} else {
			deviceListDialog.show();
		}
	}
	/**
	 * The other device's records go into a fresh map. The click handler looks the record up by the
	 * clicked view's id, so the dialog's views carry key ids.
	 */
	private void showOtherDeviceButton(Device2 d2) {
		final SparseArray<ButtonDetail> sMap = new SparseArray<>();
		customerDeviceDetailDB.searchButtonDetailArray(sMap, d2.DeviceId, d2.controlId);
		buttonListDialog = new WindowUtil().getDialogOtherDeviceButton(this, d2, sMap, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addButton(sMap.get(v.getId()));
				buttonListDialog.dismiss();
				buttonListDialog=null;
			}
		}, false);
	}

	/**
	 * 添加按扭到面板
	 *
	 * @param cdd 要添加的按扭
	 */
	public void addButton(ButtonDetail cdd) {
		if (!dev.DeviceId.equals(cdd.deviceId)) {
			//不是同一个设置，就做一些控制
			if (cdd.bType > 2 && cdd.bType < 7 && cdd.irCode.length() == 0) {
				//自学习按扭只有学习过才可以进去
				A.toast(R.string.select_ac_study_key_no);
				return;
			}
			for (int i = 0; i < lstDetail.size(); i++) {
				ButtonDetail bt = lstDetail.valueAt(i);
				// A button whose source device, key and control already appear in the out fields of
				// a panel button is refused as a duplicate.
				if (bt.outDeviceId.equals(cdd.deviceId) && bt.outKeyId == cdd.keyId && bt.outControlId.equals(cdd.controlId)) {
					A.toast(R.string.button_isext);
					return;
				}
			}
			cdd.outDeviceId = cdd.deviceId;
			cdd.outKeyId = cdd.keyId;
			cdd.outControlId = cdd.controlId;
		} else {
			popPic.dismiss();
		}
		int keyIndex = customerDeviceDetailDB.getMaxKeyId(dev.DeviceId, dev.controlId);
		if (keyIndex < 20000) {
			keyIndex = 20001;
		} else {
			keyIndex++;
		}
		// The record is retargeted to this device and control under the new key before it is drawn
		// and stored.
		cdd.deviceId = dev.DeviceId;
		cdd.controlId = dev.controlId;
		cdd.keyId = keyIndex;
		if (cdd.irCode.length() > 0) {
			/*
			 * 添加自学习时,如果学习码有数据,清除数据
			 */
			cdd.irCode = " ";
		}

		cdd.x = 0;
		// Placing the button at the current scroll offset puts it at the top of the visible area.
		cdd.y = scrollView.getScrollY();
		TouchView button = createButton(cdd);
		//添加过后的按扭成为当前选中按扭
		button.setMain(true);
		button_content.addView(button);
		// The new button is already added with its new key, so this finds the previously selected
		// view by the old curKeyIndex and clears its highlight before curKeyIndex moves on.
		for (int i = button_content.getChildCount() - 1; i >= 0; i--) {
			//把之前的焦点取消
			TouchView child = (TouchView) button_content.getChildAt(i);
			if (child.getId() == curKeyIndex) {
				child.setMain(false);
				break;
			}
		}
		curKeyIndex = keyIndex;
		// New buttons are written to the database at once, and mark the panel as changed: if the
		// user leaves without saving, close() deletes them through newlist.
		newlist.add(cdd);
		isModify = true;
		//添加数据
		customerDeviceDetailDB.insertButtonDetail(cdd, dev.controlId);
		lstDetail.put(cdd.keyId, cdd);
	}

	/******************************************************************************************************************
	 * <b>点击事件从这里开始</b>
	 ***************************************************************************************************/
	@SuppressLint("ClickableViewAccessibility")
	private OnTouchListener dismissPopups = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (popBottomMenu.isShowing()) {
				popBottomMenu.dismiss();
			}
			// 添加按扭图片菜单
			if (popPic != null) {
				popPic.dismiss();
			}
			//做空白处让事件往下传
			return false;
		}
	};

	/**
	 * On down, the touched button is selected and re-added as the last child so it draws on top,
	 * and the ScrollView is told not to intercept so the drag reaches the button. On up, the menu
	 * reappears and scrolling is allowed again. Returning false lets the TouchView's own touch
	 * handling run.
	 */
	private OnTouchListener listener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				// 出现按扭编辑按扭菜单
				popBottomMenu.showAtLocation(headbarViews, Gravity.BOTTOM, 0, 0);
				scrollView.requestDisallowInterceptTouchEvent(false);
			} else {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					//关掉编辑菜单
					if (popBottomMenu.isShowing()) {
						popBottomMenu.dismiss();
						if (popPic != null) {
							popPic.dismiss();
						}
					}
					TouchView tv = (TouchView) v;
					// The old button is found by curKeyIndex before it is overwritten, so the
					// previous selection's highlight can be cleared.
					if (tv.getId() != curKeyIndex) {
						tv.setMain(true);
						button_content.removeView(tv);
						button_content.addView(tv);
						for (int i = 0; i < button_content.getChildCount(); i++) {
							TouchView child = (TouchView) button_content.getChildAt(i);
							if (child.getId() == curKeyIndex) {
								child.setMain(false);
								break;
							}
						}
						curKeyIndex = v.getId();

					}
				}
				scrollView.requestDisallowInterceptTouchEvent(true);
			}
			return false;
		}
	};

	/**
	 * Called when a drag or resize ends. It copies the final geometry into the record and the
	 * view's layout params, so saveInfo stores what the user sees.
	 */
	TouchCallback callback = new TouchCallback() {

		@Override
		public void callMovefinish(int keyIndex, int x, int y, int width, int height) {
			ButtonDetail cd = lstDetail.get(keyIndex);
			cd.x = x;
			cd.y = y;
			cd.w = width;
			cd.h = height;
			//按扭位置发生了变化，标记为已修改
			isModify = true;
			for (int i = 0; i < button_content.getChildCount(); i++) {
				View vv = button_content.getChildAt(i);
				if (vv.getId() != keyIndex) {
					continue;
				}
				RelativeLayout.LayoutParams pa = (RelativeLayout.LayoutParams) vv.getLayoutParams();
				pa.width = width;
				pa.height = height;
				pa.topMargin = y;
				pa.leftMargin = x;
				break;
			}
		}
	};
	private View.OnClickListener popBottomMenuClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.customer_rename) {
				final DialogUtils da = DialogUtils.createDialog(context, DialogUtils.EDIT);
				da.setTitle(getResources().getString(R.string.rename_tx));
				da.setConfirmBtnText(getResources().getString(R.string.dialog_confirm));
				da.setCancelBtnText(getResources().getString(R.string.dialog_cancel));
				da.show();
				da.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						da.dismiss();
						popBottomMenu.dismiss();
					}
				});
				da.setClickListener(new DialogUtils.BtnOnClickListener() {
					@Override
					public void onConfirm() {
						// 重新设置bName
						String rename = da.getEditTextValue().trim();
						ButtonDetail cu = lstDetail.get(curKeyIndex);
						// The record stores the name padded with one space on each side, while the
						// view shows the trimmed text.
						cu.bName = " " + rename + " ";
						isModify = true;
						for (int i = 0; i < button_content.getChildCount(); i++) {
							View vv = button_content.getChildAt(i);
							if (vv.getId() == curKeyIndex) {
								((TouchView) vv).setName(rename);
								break;
							}
						}
						da.dismiss();
						popBottomMenu.dismiss();
					}
				});
			} else if (id == R.id.customer_pic) {
				// 更换图片
				clicktype = Clicktype.changepic;
				showPicList();
			} else if (id == R.id.customer_delete) {
				// 删除按扭
				if ((dev.DeviceTypeId >= 2 && dev.DeviceTypeId <= 5) || (dev.DeviceTypeId > 5 && curKeyIndex > 20) || curKeyIndex > 1000) {
					if (button_content.getChildCount() < 2) {
						A.toast(R.string.not_all_delete);
					} else {
						popBottomMenu.dismiss();
						DialogUtils dialog = DialogUtils.createDialog(cur, DialogUtils.NOTIFY_2BUTTON);
						dialog.setMessage(cur.getResources().getString(R.string.to_delete_button));
						dialog.setClickListener(new DialogUtils.BtnOnClickListener() {
							@Override
							public void onConfirm() {
								deleteView(curKeyIndex);
							}
						});
						dialog.show();
					}
				} else {
					A.toast(R.string.device_delete_btn_txt);
				}
			} else if (id == R.id.customer_add) {
				// 添加按钮
				if (dev.DeviceTypeId > 10 && dev.DeviceTypeId < 15) {
					// 不能添加系统按扭,只能添加其它设备按扭
					showDeviceList();
				} else {
					if (D.listDevice2.size() > 1) {
						//如果有其它设置显示一个对话框选择系统按扭和其它设置按扭
						showAddTypeList();
					} else {
						//否则直接做系统按扭
						clicktype = Clicktype.addbutton;
						showPicList();
					}
				}
			} else if (id == R.id.customer_study) {
				// 学习
				ButtonDetail detail = lstDetail.get(curKeyIndex);
				// An outKeyId other than -1 marks an imported button, set in addButton. Learnable
				// buttons with keys below 10000 study directly; higher keys, such as the 20001
				// range from addButton, first get a new key from the server.
				if (detail.outKeyId != -1) {
					A.toast(R.string.device_outer_btn);
				} else if (detail.bType > 2 && detail.bType < 7) {
					if (curKeyIndex < 10000) {
						doStudy();
					} else {
						//重新获取一个KEYINDEX
						getMaxKeyIndex(detail);
					}
				} else {
					A.toast(R.string.device_study_btn_txt);
				}
			} else if (id == R.id.send_test) {
				if (!isSending) {
					TouchView touchView = null;
					for (int i = 0; i < button_content.getChildCount(); i++) {
						if (button_content.getChildAt(i).getId() == curKeyIndex) {
							touchView = (TouchView) button_content.getChildAt(i);
							break;
						}
					}
					// The selected view must be learnable, not imported and already studied.
					// studyType id 0 sends infrared and any other id sends by frequency.
					if (!touchView.learnedOrNot) {
						//没有学习过不能入内
						A.toast(R.string.dialog_de_bu_not_test);
						return;
					} else if (lstDetail.get(curKeyIndex).outKeyId != -1) {
						A.toast(R.string.dialog_out_bu_not_test);
						return;
					} else if (!touchView.isStudy) {
						A.toast(R.string.dialog_study_key_no_);
						return;
					} else {
						// isSending marks a test send in progress. It is set before sending
						// and cleared by the callbacks, which blocks a second send.
						isSending = true;
						sDialog();
						if (studyType.id == 0) {
							SendControl.sendInfrared(dev, studyType.id, curKeyIndex, handler, sendBackListener);
						} else {
							SendControl.sendFrequency(dev, studyType.id, curKeyIndex, handler, sendBackListener);
						}
					}
				} else {
					A.toast(R.string.is_send);
				}
			}
		}
	};

	/**
	 * Every outcome clears isSending so another test send can start. code() shows an error dialog
	 * for 4, 5 and 17; other codes only clear the flag.
	 */
	private SendControl.SendBack sendBackListener = new SendControl.SendBack() {

		@Override
		public void success() {
			dDialog();
			isStudySuccess = true;
			isSending = false;
		}

		@Override
		public void offLine() {
			isSending = false;
			dDialog();
			A.toast(R.string.device_off_line);
		}

		@Override
		public void noCode() {
			isSending = false;
			dDialog();
			A.toast(R.string.no_ircode);
		}

		@Override
		public void code(int code) {
			isSending = false;
			if (code == 4) {
				showNetError(cur);
			} else if (code == 5) {
				showDataError(A3CustomerDeviceEdit.this);
			} else if (code == 17) {
				showTimeout(A3CustomerDeviceEdit.this);
			}
		}
	};

	/**
	 * 更换图片列表
	 */
	@SuppressLint("InflateParams")
	private void showPicList() {
		if (popPic == null) {
			View view = LayoutInflater.from(context).inflate(R.layout.pop_a3_customer_pic_popwindow, null);
			popPic = new PopupWindow(view, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
					false);
			custormerButtonList custom = new custormerButtonList();
			List<ButtonDetail> al = custom.getList(this, dev.DeviceId, 0);

			GridView gridView = (GridView) view.findViewById(R.id.custormer_gridview);
			CustomerPicAdapter adapter = new CustomerPicAdapter(this, al);
			gridView.setAdapter(adapter);

			int size = al.size() + 2;
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			float density = dm.density;
			int allWidth = (int) (size * 100 * density) + 30;
			int itemWidth = (int) (100 * density);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(allWidth,
					LinearLayout.LayoutParams.MATCH_PARENT);
			gridView.setLayoutParams(params); // 设置GirdView布局参数,横向布局的关键

			gridView.setColumnWidth(itemWidth); // 设置列表项宽
			gridView.setHorizontalSpacing(10); // 设置列表项水平间距
			gridView.setStretchMode(GridView.NO_STRETCH);
			gridView.setNumColumns(size); // 设置列数量=列表集合数
			ColorDrawable c = new ColorDrawable(Color.TRANSPARENT);
			c.setAlpha(35);
			popPic.setBackgroundDrawable(c);

		}
		// 弹出系统图片选择框
		popPic.showAtLocation(headbarViews, Gravity.BOTTOM, 0, 0);
	}

	/**
	 * Acts on curKeyIndex. The database row stays until saveInfo deletes everything in dellist, so
	 * exiting without saving keeps a removed button unless it was added in this session.
	 */
	private void deleteView(int keyIndex) {
		ButtonDetail cu = lstDetail.get(curKeyIndex);
		for (int i = 0; i < button_content.getChildCount(); i++) {
			View vv = button_content.getChildAt(i);
			if (vv.getId() == curKeyIndex) {
				button_content.removeViewAt(i);
				isModify = true;
				break;
			}
		}
		lstDetail.remove(curKeyIndex);
		dellist.add(cu);
	}
	@Override
	public void click(View v) {
		int id = v.getId();
		if (id == R.id.headbar_left_btn) {
			close();
		} else if (id == R.id.headbar_right_btn) {
			saveInfo();
		}
	}

	/**
	 * Runs on a worker thread. It rewrites every remaining record (skipped when none are left),
	 * then deletes the removed ones with their outer links. Message 7 then finishes the activity
	 * on the handler's thread with result 1.
	 */
	private void saveInfo() {
		sDialog();
		// 保存修改按钮
		Thread thread = new Thread() {
			@Override
			public void run() {
				if (lstDetail.size() != 0) {
					customerDeviceDetailDB.updateButtonDetailEx(lstDetail, dev.controlId);
				}
				for (ButtonDetail c : dellist) {
					customerDeviceDetailDB.deleteButtonDetailAndOuter(dev.DeviceId, c.keyId, dev.controlId);
				}
				handler.sendEmptyMessage(7);
			}
		};
		thread.start();
	}
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 3:
					isStudy = false;
					showApiError(cur, (Integer) msg.obj);
					break;
				case 4:
					isStudy = false;
					showNetError(cur);
					break;
				case 5:
					isStudy = false;
					showDataError(A3CustomerDeviceEdit.this);
					break;
				case 7:
					setResult(1);
					finish();
					break;
				case 8:
					isStudy = false;
					A.toast(R.string.study_failed);
					dDialog();
					break;
				case 9:
					A.toast(R.string.dialog_study_key_ok_);
					isModify = true;
					dDialog();
					for (int i = 0; i < button_content.getChildCount(); i++) {
						if (button_content.getChildAt(i).getId() == curKeyIndex) {
							TouchView su = (TouchView) button_content.getChildAt(i);
							// 设置学习完成
							su.setStudy(true);
							break;
						}
					}
					isStudy = false;
					//返回刷新状态
					isStudySuccess = true;
					setResult(1);
					break;
				case 10:
					A.toast(R.string.customer_study_toast);
					break;
				case 17:
					isStudy = false;
					showTimeout(A3CustomerDeviceEdit.this);
					break;
			}
		}
	};

	/**
	 * Set by add, move, rename, delete and a successful study; close reads it to decide whether to
	 * ask before leaving.
	 */
	public boolean isModify = false;
	private DialogUtils closeDialog = null;
	private DialogUtils diaTypeList = null;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (isStudySuccess) {
			// 修改后返回,刷新状态
			new D2().loadDataDevice(dev.con);
		}
	}
	private Dialog buttonListDialog = null;

	/**
	 * With changes, asks once-built save or exit. Save runs saveInfo. Exit deletes the rows
	 * inserted this session and finishes, so moves, renames and deletions that were only in memory
	 * are dropped.
	 */
	private void close() {
		if (isModify) {
			if (closeDialog == null) {
				closeDialog = DialogUtils.createDialog(this, DialogUtils.NOTIFY_2BUTTON);
				closeDialog.setMessage(R.string.edit_chage);
				closeDialog.setConfirmBtnText(R.string.edit_save);
				closeDialog.setCancelBtnText(R.string.edit_exit);
				closeDialog.setClickListener(new DialogUtils.BtnOnClickListener() {
					@Override
					public void onConfirm() {
						closeDialog.dismiss();
						saveInfo();
					}

					@Override
					public void onCancel() {
						// 删除新增项目数据
						for (ButtonDetail c : newlist) {
							customerDeviceDetailDB.deleteButtonDetailAndOuter(dev.DeviceId, c.keyId, dev.controlId);
						}
						finish();
						super.onCancel();
					}
				});
				closeDialog.show();
			} else {
				if (!closeDialog.isShowing()) {
					closeDialog.show();
				}
			}
		} else {
			finish();
		}
	}

	@SuppressLint("InflateParams")
	private void showStudyTypeList() {
		if (studyTypeListDialog == null) {
			studyTypeListDialog = new Dialog(this, R.style.MyDialog);
			View view = LayoutInflater.from(this).inflate(R.layout.dialog_a3_study_type_list, null);
			studyTypeList = StudyType.getStudyType(cur);
			ListView listView = (ListView) view.findViewById(R.id.study_type_list_lv);
			StudyTypeListAdapter studytypelistadapter = new StudyTypeListAdapter(this, studyTypeList);
			listView.setAdapter(studytypelistadapter);
			listView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					studyTypeListDialog.dismiss();
					A3CustomerDeviceEdit.this.studyType = studyTypeList.get(position);
					sDialog();
					studyUtil.doStudy(dev, curKeyIndex, A3CustomerDeviceEdit.this.studyType, false, lstDetail.get(curKeyIndex));
				}
			});
			studyTypeListDialog.setContentView(view);
			// Closing the list without a pick ends the study that doStudy started.
			studyTypeListDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					isStudy = false;
				}
			});
		}
		studyTypeListDialog.show();

	}

	/**
	 * A second request while a study runs only shows progress and a hint. Types below 6 study at
	 * once with the current studyType; other types pick a type first.
	 */
	private void doStudy() {
		if (isStudy) {
			sDialog();
			A.toast(R.string.to_study_hint);
		} else {
			isStudy = true;
			if (dev.DeviceTypeId < 6) {
				sDialog();
				studyUtil.doStudy(dev, curKeyIndex, studyType, false, lstDetail.get(curKeyIndex));
			} else {
				showStudyTypeList();
			}
		}
	}

	/**
	 * 重新向服务器获取key
	 *
	 * @param cdd 需要更换key的按扭
	 */
	private void getMaxKeyIndex(final ButtonDetail cdd) {
		sDialog();
		CallBack0<JSONObject> cb = new CallBack0<JSONObject>() {

			public void serverError() {
				isSending = false;
				A.toast(R.string.add_button_error);
				dDialog();
			}

			public void netError() {
				isSending = false;
				showNetError(A3CustomerDeviceEdit.this);
			}

			public void timeOut() {
				isSending = false;
				showTimeout(cur);
			}

			public void callResultCode(int resultCode) {
				isSending = false;
				showApiError(cur, resultCode);
			}

			public void callBack(JSONObject body, Message me) throws Exception {
				me.arg1 = body.optInt("MaxKeyIndex");
			}

			public void callFinish(Message me) {
				int maxKeyIndex = me.arg1;
				// Types below 6 use keys from 1001: 1005 gives 1006, and 0 or -1 gives 1001. Other
				// types use 21 up to 255: 254 gives 255, and 255 or more is refused.
				if (dev.DeviceTypeId < 6) {
					if (maxKeyIndex == -1 || maxKeyIndex < 1000) {
						maxKeyIndex = 1001;
					} else {
						maxKeyIndex++;
					}
				} else {
					if (maxKeyIndex == -1 || maxKeyIndex < 20) {
						maxKeyIndex = 21;
					} else if (maxKeyIndex >= 255) {
						isSending = false;
						dDialog();
						A.toast(R.string.add_button_count_out);
						return;
					} else {
						maxKeyIndex++;
					}
				}
				// 删除原来数据
				lstDetail.remove(curKeyIndex);
				newlist.remove(cdd);
				customerDeviceDetailDB.deleteButtonDetailAndOuter(cdd.deviceId, cdd.keyId, dev.controlId);
				cdd.keyId = maxKeyIndex;
				customerDeviceDetailDB.insertButtonDetail(cdd, dev.controlId);
				for (int i = 0; i < button_content.getChildCount(); i++) {
					View vv = button_content.getChildAt(i);
					if (vv.getId() == curKeyIndex) {
						((TouchView) vv).setKeyIndex(maxKeyIndex);
						break;
					}
				}
				curKeyIndex = maxKeyIndex;
				// 添加按扭
				lstDetail.put(cdd.keyId, cdd);
				newlist.add(cdd);
				dDialog();
				doStudy();
			}
		};
		RS request = new RS(handler, 2, 10, SocketCommand.getAS29(dev), cb);
		com.tellelia.app.util.T.net(request);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if (popPic != null && popPic.isShowing()) {
					popPic.dismiss();
				} else {
					close();
				}
			}
			return true;
		} else {
			return super.dispatchKeyEvent(event);
		}
	}

	/**
	 * Created in onCreate with handler, through which study results arrive.
	 */
	private StudyUtil studyUtil;
	private List<StudyType> studyTypeList;
	/**
	 * Used by study and test send. Set in initButton from the first button's dataTypeID or by a
	 * pick from the study type list.
	 */
	private StudyType studyType;
	private Dialog studyTypeListDialog;

	/**
	 * True while a study runs. Set by doStudy and cleared by handler failure cases, code 9 and
	 * cancelling the type list.
	 */
	private boolean isStudy = false;
	private boolean isStudySuccess = false;

	/**
	 * True while a test send runs. Set before sending and cleared by the send callbacks and by the
	 * key request's error callbacks.
	 */
	public boolean isSending = false;

}
