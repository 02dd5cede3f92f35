/*
 * Builds themed dialogs of one kind chosen by an int type code. The static layoutMap maps each
 * code to a layout, and one layout can serve several codes that differ only in what initViews
 * shows or hides. Callers create a dialog through the static factories, set title, message, button
 * texts, adapter and listeners, then call show(). The setters only store fields, which onCreate
 * reads once through initViews, so values set after the first show do not reach the views. Button
 * clicks go to a BtnOnClickListener, and wheel types take their view and value from a WheelMain.
 */
package com.zentaria.uhome.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galvatro.app.R;

public class DialogUtils extends Dialog {

	/** Notify dialog. */
	public static final int NOTIFY = -861274109;
	/** Error dialog. */
	public static final int ERROR = -861274108;
	/** Loading dialog. */
	public static final int REFRESH = -861274107;
	/** Input dialog. */
	public static final int EDIT = -861274110;
	/** Notify dialog with two button. */
	public static final int NOTIFY_2BUTTON = -861274106;
	/** Notify dialog with three button. */
	public static final int NOTIFY_3BUTTON = -861274105;
	/** Choose dialog with list and close button. */
	public static final int CHOOSE_NOTBUTTON = -861274104;
	/** Choose dialog with list and two button. */
	public static final int CHOOSE_2BUTTON = -861274101;
	/** Wifi change dialog. */
	public static final int TWO_EDIT_2BUTTON = -861274100;
	/** Datepicker dialog. */
	private static final int WHEEL_DATEPICKER = -861274103;
	/** Single selection wheel dialog. */
	private static final int WHEEL_SELECTED_ONE = -861274102;
	/** Fix id. */
	private static final int ID = -861274111;

	/**
	 * SparseIntArray.get returns 0 for a missing key, so every code used for dlgType needs an
	 * entry here. NOTIFY, NOTIFY_2BUTTON and NOTIFY_3BUTTON share dialog_notify.
	 */
	private static SparseIntArray layoutMap = new SparseIntArray();
	static {
		layoutMap.put(NOTIFY, R.layout.dialog_notify);
		layoutMap.put(ERROR, R.layout.dialog_error);
		layoutMap.put(EDIT, R.layout.dialog_edit);
		layoutMap.put(REFRESH, R.layout.dialog_refresh);
		layoutMap.put(NOTIFY_2BUTTON, R.layout.dialog_notify);
		layoutMap.put(NOTIFY_3BUTTON, R.layout.dialog_notify);
		layoutMap.put(CHOOSE_NOTBUTTON, R.layout.dialog_choose);
		layoutMap.put(CHOOSE_2BUTTON, R.layout.dialog_choose_btn);
		layoutMap.put(WHEEL_DATEPICKER, R.layout.dialog_datepicker);
		layoutMap.put(WHEEL_SELECTED_ONE, R.layout.dialog_selected);
		layoutMap.put(TWO_EDIT_2BUTTON, R.layout.wifi_change_dialog);
	}
	/**
	 * May be null; cancel still dismisses, and confirm dismisses except for EDIT.
	 */
	private BtnOnClickListener clickListener;
	private AdapterView.OnItemClickListener itemClickListener;
	private WheelMain wheelMain;

	private String titleStr;
	private String msgStr;
	private String confirmBtnTextStr;
	private String cancelBtnTextStr;
	private String thirdBtnTextStr;
	/**
	 * False leaves the third-button row as the layout defines it; true makes it visible in
	 * initButtonToViews.
	 */
	private boolean thirdBtnVisibility = false;
	/**
	 * In CHOOSE_NOTBUTTON, true makes the close image dismiss the dialog and false hides the
	 * image.
	 */
	private boolean chooseCloseVisibility = true;
	private BaseAdapter adapter;
	private String et_hintMsg;
	private String wifiName;
	private TextView wifiName_tv;
	private ImageButton wifiImageBtn;
	/**
	 * Fixed at construction. It is the layoutMap key and picks the branches in initViews, the
	 * confirm handler, getEditTextValue and setInputType.
	 */
	private int dlgType;
	/**
	 * Supplies resources and the layout inflater, and its isFinishing() gates show and dismiss.
	 */
	private Activity mContext;

	/**
	 * Private; instances come only from the static factories.
	 */
	private DialogUtils(Activity context, int dlgType) {
		super(context, R.style.dialog_style_theme);
		this.dlgType = dlgType;
		this.mContext = context;
	}

	private DialogUtils(Activity context, WheelMain wheel, int dlgType) {
		super(context, R.style.dialog_style_theme);
		this.mContext = context;
		this.wheelMain = wheel;
		this.dlgType = dlgType;
	}

	public static DialogUtils createDialog(Activity context, int dlgType) {
		return new DialogUtils(context, dlgType);
	}

	/**
	 * WHEEL_DATEPICKER is private, so this factory is the only way to get that type; the same
	 * holds for WHEEL_SELECTED_ONE below.
	 */
	public static DialogUtils createDatepickerDialog(Activity context, WheelDatepickerMain wheel) {
		return new DialogUtils(context, wheel, WHEEL_DATEPICKER);
	}

	public static DialogUtils createSelectedDialog(Activity context, WheelSelectedMain wheel) {
		return new DialogUtils(context, wheel, WHEEL_SELECTED_ONE);
	}

	public void setClickListener(BtnOnClickListener clickListener) {
		this.clickListener = clickListener;
	}

	public void setWifiClickListener(WifiOnClickListener clickListener) {
	}

	public void setItemClickListener(AdapterView.OnItemClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// For wheel types this content is replaced a few steps later.
		setContentView(layoutMap.get(dlgType));
		// Touching outside the dialog does not dismiss it
		this.setCanceledOnTouchOutside(false);
		
		// Wheel types inflate their layout again so the WheelMain can bind to that view and return
		// the view to display. When wheelMain is null, the plain inflated layout becomes the
		// content.
		if (dlgType == WHEEL_DATEPICKER || dlgType == WHEEL_SELECTED_ONE) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(layoutMap.get(dlgType), null);
			if (wheelMain != null) {
				wheelMain.setView(view);
				view = wheelMain.initWheelView();
			}
			setContentView(view);
		}
		// Must run after the final setContentView, because findViewById searches the current
		// content.
		initViews();
	}

	@SuppressLint("CutPasteId")
	private void initViews() {
		// Runs before the switch, and NOTIFY_3BUTTON below shows the third row even when
		// thirdBtnVisibility is false.
		initButtonToViews();

		switch (dlgType) {
		case ERROR:
			findViewById(R.id.dialog_btn_cancel_rl).setVisibility(View.GONE);
			if (titleStr == null) {
				titleStr = mContext.getResources().getString(R.string.dialog_error);
			}
			break;
		// NOTIFY hides the cancel row and then falls through, with no break, to share
		// NOTIFY_2BUTTON's default title.
		case NOTIFY:
			findViewById(R.id.dialog_btn_cancel_rl).setVisibility(View.GONE);
		case NOTIFY_2BUTTON:
			if (titleStr == null) {
				titleStr = mContext.getResources().getString(R.string.dialog_notify);
			}
			break;
		case NOTIFY_3BUTTON:
			findViewById(R.id.dialog_btn_third_rl).setVisibility(View.VISIBLE);
			if (titleStr == null) {
				titleStr = mContext.getResources().getString(R.string.dialog_notify);
			}
			break;
		case REFRESH:
			if (msgStr == null) {
				msgStr = mContext.getResources().getString(R.string.dialog_refesh);
			}
			break;
		case EDIT:
			if (titleStr == null) {
				titleStr = mContext.getResources().getString(R.string.dialog_notify);
			}
			// Without a hint, the layout's own hint stays.
			if (et_hintMsg != null) {
				EditText et = (EditText) this.findViewById(R.id.dialog_edit_et_message);
				et.setHint(et_hintMsg);
			}
			break;
		case TWO_EDIT_2BUTTON:
			if (titleStr == null) {
				titleStr = mContext.getResources().getString(R.string.setting_wifi_btn);
			}
			wifiName_tv = (TextView) findViewById(R.id.dialog_wifi_control_tv);
			if (wifiName != null) {
				wifiName_tv.setText(wifiName);
			}

			if (et_hintMsg != null) {
				EditText et = (EditText) this.findViewById(R.id.dialog_edit_et_message);
				et.setHint(et_hintMsg);
			}

			// imagebtn listener
			wifiImageBtn = (ImageButton) findViewById(R.id.dialog_wifi_change_imagebtn);
			wifiImageBtn.setOnClickListener((View.OnClickListener) clickListener);

			break;
		case CHOOSE_NOTBUTTON:
			if (titleStr == null) {
				titleStr = mContext.getResources().getString(R.string.list_dialog_title);
			}
			ListView lv = (ListView) findViewById(R.id.dialog_choose_lv);
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(itemClickListener);
			ImageView closeImg = (ImageView) findViewById(R.id.dialog_img_close);
			// The close image dismisses the dialog without calling any listener.
			if (chooseCloseVisibility == true) {
				closeImg.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						DialogUtils.this.dismiss();
					}
				});
			} else {
				closeImg.setVisibility(View.GONE);
			}
			break;
		case CHOOSE_2BUTTON:
			if (titleStr == null) {
				titleStr = mContext.getResources().getString(R.string.dialog_choose);
			}
			ListView lv_2Btn = (ListView) findViewById(R.id.dialog_choose_lv);
			lv_2Btn.setAdapter(adapter);
			lv_2Btn.setOnItemClickListener(itemClickListener);
			break;
		case WHEEL_DATEPICKER:
			if (titleStr == null) {
				titleStr = mContext.getResources().getString(R.string.dialog_datepicker);
			}
			break;
		case WHEEL_SELECTED_ONE:
			findViewById(R.id.dialog_btn_cancel_rl).setVisibility(View.GONE);
			if (titleStr == null) {
				titleStr = mContext.getResources().getString(R.string.dialog_selected);
			}
			break;
		}

		// findViewById returns null when the current layout has no such view, so each lookup is
		// checked before use.
		if (titleStr != null) {
			TextView tv_title = (TextView) this.findViewById(R.id.dialog_tv_title);
			if (tv_title != null) {
				tv_title.setText(titleStr);
			}
		}
		if (msgStr != null) {
			// For EDIT the message pre-fills the editable field instead of a label. For example,
			// setMessage("abc") leaves "abc" in the field, and getEditTextValue returns it unless
			// the user edits it.
			if (EDIT == dlgType) {
				((EditText) findViewById(R.id.dialog_edit_et_message)).setText(msgStr);
			} else {
				TextView tv_msg = (TextView) this.findViewById(R.id.dialog_tv_message);
				if (tv_msg != null) {
					tv_msg.setText(msgStr);
				}
			}
		}
	}

	/**
	 * Any of the three buttons can be absent (null) in a given layout. A text is applied only when
	 * both the text and its button exist.
	 */
	private void initButtonToViews() {
		final Button confirmBtn = (Button) findViewById(R.id.dialog_btn_confirm);
		Button cancelBtn = (Button) findViewById(R.id.dialog_btn_cancel);
		Button thirdBtn = (Button) findViewById(R.id.dialog_btn_third);

		if (confirmBtnTextStr != null && confirmBtn != null) {
			confirmBtn.setText(confirmBtnTextStr);
		}

		if (cancelBtnTextStr != null && cancelBtn != null) {
			cancelBtn.setText(cancelBtnTextStr);
		}

		if (thirdBtnTextStr != null && thirdBtn != null) {
			thirdBtn.setText(thirdBtnTextStr);
		}

		if (thirdBtn != null) {
			if (thirdBtnVisibility) {
				findViewById(R.id.dialog_btn_third_rl).setVisibility(View.VISIBLE);
			}
		}

		addBtnListenerToViews(confirmBtn, cancelBtn, thirdBtn);
	}

	/**
	 * Confirm calls onConfirm and then dismisses, except for EDIT, which stays open after confirm
	 * so closing it is left to the caller. Cancel calls onCancel and always dismisses. The third
	 * button only calls onThird and never dismisses.
	 */
	private void addBtnListenerToViews(Button confirmBtn, Button cancelBtn, Button thirdBtn) {
		if (confirmBtn != null) {
			confirmBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (clickListener != null) {
						clickListener.onConfirm();
					}
					if (dlgType != EDIT) {
						dismiss();
					}
				}
			});
		}

		if (cancelBtn != null) {
			cancelBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (clickListener != null) {
						clickListener.onCancel();
					}
					dismiss();
				}
			});
		}

		if (thirdBtn != null) {
			thirdBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (clickListener != null) {
						clickListener.onThird();
					}
				}
			});
		}

	}

	/**
	 * Only stores the text for onCreate; a null title throws NullPointerException at toString().
	 */
	@Override
	public void setTitle(CharSequence title) {
		titleStr = title.toString();
	}

	@Override
	public void setTitle(int titleId) {
		titleStr = mContext.getResources().getString(titleId);
	}

	/**
	 * The resource is resolved right away, so the int setters store the same kind of value as
	 * their String versions.
	 */
	public void setMessage(int messageId) {
		msgStr = mContext.getResources().getString(messageId);
	}

	public void setMessage(String message) {
		msgStr = message;
	}

	public void setWifiName(int wifiNameId) {
		wifiName = mContext.getResources().getString(wifiNameId);
	}

	public void setWifiName(String wifiName) {
		this.wifiName = wifiName;
	}

	public String getWifiName() {
		return wifiName;
	}

	public void setEditHintText(int textId) {
		et_hintMsg = mContext.getResources().getString(textId);
	}

	public void setEditHintText(String text) {
		et_hintMsg = text;
	}

	public void setConfirmBtnText(int textId) {
		confirmBtnTextStr = mContext.getResources().getString(textId);
	}

	public void setConfirmBtnText(String text) {
		confirmBtnTextStr = text;
	}

	public void setCancelBtnText(int textId) {
		cancelBtnTextStr = mContext.getResources().getString(textId);
	}

	public void setCancelBtnText(String text) {
		cancelBtnTextStr = text;
	}

	public void setThirdBtnText(int textId) {
		thirdBtnTextStr = mContext.getResources().getString(textId);
	}

	public void setThirdBtnText(String text) {
		thirdBtnTextStr = text;
	}

	public void setThirdBtnVisibility(boolean visibility) {
		thirdBtnVisibility = visibility;
	}

	public void setListViewAdapter(BaseAdapter adapter) {
		this.adapter = adapter;
	}

	public void setChooseCloseVisibility(boolean visibility) {
		chooseCloseVisibility = visibility;
	}

	/**
	 * Returns "" for every type other than EDIT and when the field is not found.
	 */
	public String getEditTextValue() {
		String text = "";
		if (dlgType == EDIT) {
			EditText editText = (EditText) this.findViewById(R.id.dialog_edit_et_message);
			if (editText != null) {
				text = editText.getText().toString();
			}
		}
		return text;
	}

	/**
	 * Only affects EDIT dialogs; call it after show(), once onCreate has set the content that
	 * holds the field.
	 */
	public void setInputType(int inputType) {
		if (dlgType == EDIT) {
			EditText editText = (EditText) this.findViewById(R.id.dialog_edit_et_message);
			editText.setInputType(inputType);
		}
	}

	/**
	 * Returns "" when the dialog was built without a wheel.
	 */
	public String getWheelValue() {
		String result = "";
		if (wheelMain != null) {
			result = wheelMain.getWheelValue();
		}
		return result;
	}

	@Override
	public void show() {
		// Skips showing while the owning activity is finishing, since a dialog window cannot
		// attach to a closing activity.
		if (!mContext.isFinishing()) {
			super.show();
		}
	}

	@Override
	public void dismiss() {
		// Also skipped while the activity is finishing.
		if (!mContext.isFinishing()) {
			super.dismiss();
		}
	}

	/**
	 * Only onConfirm must be implemented; onCancel and onThird default to doing nothing.
	 */
	public static abstract class BtnOnClickListener {
		public abstract void onConfirm();

		public void onCancel() {
		}

		public void onThird() {
		}
	}

	public static abstract class WifiOnClickListener {
		public abstract void onConfirm();
	}
	
}
