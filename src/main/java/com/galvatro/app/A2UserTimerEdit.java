/*
 * Activity screen for creating or editing a timer, which holds a name, an hour and minute, a
 * weekday bit mask and an ordered list of commands. onCreate takes the timer from the intent or
 * starts an empty one. For an existing timer, loadCommandList resolves its commands and snapshots
 * it. initView builds the pickers and day boxes as a list header above the commands. Commands come
 * from a scene, from a device's buttons, or from a result of A3selectAcStatus, and each addition
 * sets isUpdate.isChanged. Saving runs checkInfo, then sendToServer, which resolves every command,
 * sends one request and, when it finishes, stores the timer locally and closes with result 1.
 */
package com.galvatro.app;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.zentaria.uhome.dialog.DialogUtils;
import com.tellelia.app.Adapter.SceneAdapter;
import com.tellelia.app.Adapter.SceneEditListAdapter;
import com.tellelia.app.db.ButtonDetailDB;
import com.tellelia.app.db.IRCodeDB;
import com.tellelia.app.db.SceneCommandDB;
import com.tellelia.app.db.TimerCommandDB;
import com.tellelia.app.db.UserTimerDB;
import com.tellelia.app.entity.AdapterUtil;
import com.tellelia.app.entity.ButtonDetail;
import com.tellelia.app.entity.Command;
import com.tellelia.app.entity.Device2;
import com.tellelia.app.entity.Scene;
import com.tellelia.app.entity.TimerCommand;
import com.tellelia.app.entity.UserTimer;
import com.tellelia.app.net.CallBack0;
import com.tellelia.app.net.RS;
import com.tellelia.app.net.SocketCommand;
import com.tellelia.app.util.D;
import com.tellelia.app.util.WindowUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Vector;

import org.json.JSONObject;

@SuppressLint("InflateParams") 
public class A2UserTimerEdit extends CountActivity {
	
	/**
	 * The timer being edited: checkInfo writes its name and time, timeDayChange writes weekdays
	 * and weekday, and its commList is the same list the adapter shows.
	 */
	private UserTimer uTimer;
	private UserTimer loadedTimer;
	
	private EditText et_timer_name;
	private TextView tv_repeat_day;
	private NumberPicker hour;
	private NumberPicker minute;
	
	private ListView lstCommand;
	private SceneEditListAdapter adapter;
	
	/**
	 * Used both as the request code for A3selectAcStatus and as the keyId threshold for type 1
	 * devices in sendToServer.
	 */
	private final int SELECT_BUTTON = 1000;
	private Dialog sceneListDialog;
	private Dialog deviceListDialog;
	private Dialog buttonListDialog;
	
	private ButtonDetailDB buttonDetailDB; 
	/**
	 * True while a request is pending, so a second save only shows the progress dialog and a
	 * toast; the error callbacks and a missing device reset it.
	 */
	private boolean isSend;
	/**
	 * The same flag object is handed to the adapter, and isChanged marks list edits that equals() on
	 * the timers does not cover.
	 */
	private AdapterUtil isUpdate = new AdapterUtil();
	/**
	 * Index i stands for bit 2^i of weekdays, so the order of the adds in initView fixes the mask
	 * layout.
	 */
	private List<CheckBox> cbListweeks = new ArrayList<CheckBox>();
	/**
	 * Both dialogs are built on first use and reused afterwards.
	 */
	private DialogUtils closeDialog=null;
	private DialogUtils addDia = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a2_user_timer_edit);
		
		// A null extra means a new timer, and then loadCommandList is skipped, so loadedTimer
		// stays null.
		uTimer = (UserTimer)this.getIntent().getSerializableExtra("UserTimer");
		buttonDetailDB = new ButtonDetailDB();
		if(uTimer==null){
			uTimer = new UserTimer();
			uTimer.commList = new Vector<Command>();
		}else{
			loadCommandList();
		}
		
		initView();
	}

	private void loadCommandList() {
		// The serialized timer may already carry its commands; the database is read only when it
		// does not.
		if (uTimer.commList==null) {
			TimerCommandDB timerCommandDB = new TimerCommandDB();
			uTimer.commList = timerCommandDB.searchTimerCommands(uTimer.tId);			
		}
		for (Command sc : uTimer.commList) {

			// When getDevice returns null, cdd is left unset for that command.
			sc.dev = D.getDevice(sc.DeviceId, sc.controlId);
			if(sc.dev!=null){
				sc.cdd = buttonDetailDB.searchButtonDetail(sc.DeviceId,sc.keyId, sc.dev.controlId);
			}
		}
		// Snapshot of the loaded timer. A null loadedTimer marks a new timer, and close() and click()
		// compare against it to detect edits.
		loadedTimer = uTimer.clone();
	}
	
	@SuppressLint("ClickableViewAccessibility") 
	private void initView(){
		// Inflated without a parent and added as a list header, so the name, time and day controls
		// scroll together with the commands.
		View view = LayoutInflater.from(this).inflate(R.layout.hander_a2_user_timer_edit, null);
		hour = (NumberPicker)view.findViewById(R.id.hour);
		hour.setMaxValue(23);
		minute = (NumberPicker)view.findViewById(R.id.minute);
		minute.setMaxValue(59);
		tv_repeat_day = (TextView)view.findViewById(R.id.tv_repeat_day);
		et_timer_name = (EditText)view.findViewById(R.id.et_timer_name);
		
		lstCommand = (ListView)findViewById(R.id.comm_lv);
		lstCommand.addHeaderView(view);
		cbListweeks.add((CheckBox)view.findViewById(R.id.cb_week0));
		cbListweeks.add((CheckBox)view.findViewById(R.id.cb_week1));
		cbListweeks.add((CheckBox)view.findViewById(R.id.cb_week2));
		cbListweeks.add((CheckBox)view.findViewById(R.id.cb_week3));
		cbListweeks.add((CheckBox)view.findViewById(R.id.cb_week4));
		cbListweeks.add((CheckBox)view.findViewById(R.id.cb_week5));
		cbListweeks.add((CheckBox)view.findViewById(R.id.cb_week6));

		// A new timer starts at the current hour and minute, and timeDayChange derives the mask
		// and label from the boxes as the layout sets them.
		if (loadedTimer == null) {
			Calendar myCalendar = new GregorianCalendar();
			
			hour.setValue(myCalendar.get(Calendar.HOUR_OF_DAY));
			minute.setValue(myCalendar.get(Calendar.MINUTE));
			
			timeDayChange();
		} else {
			((TextView)this.findViewById(R.id.headbar_title_tx)).setText(R.string.edit_timer);
			
			// tTime is read as "HH:mm", the form checkInfo writes; Integer.valueOf turns "07" into
			// 7.
			String[] time = uTimer.tTime.split(":");
			hour.setValue(Integer.valueOf(time[0]));
			minute.setValue(Integer.valueOf(time[1]));
			et_timer_name.setText(uTimer.tName);
			tv_repeat_day.setText(uTimer.weekday);
			// 127 has all seven bits set, so no box is cleared. Otherwise bits are peeled from the
			// top: for 5, weights 64 to 8 exceed 5 and those boxes are cleared, 4 fits (5 becomes
			// 1), 2 does not, and 1 fits, so boxes 0 and 2 keep their layout state.
			if (uTimer.weekdays != 127) {
				int week = uTimer.weekdays;
				for (int i = cbListweeks.size() - 1; i >= 0; i--) {
					int weight = (int) Math.pow(2, i);
					if (week >= weight) {
						week = week - weight;
					} else {
						cbListweeks.get(i).setChecked(false);
					}
				}
			}
		} 
		
		// Listeners are attached only after the saved days are restored, so the setChecked(false)
		// calls above do not run timeDayChange and overwrite weekday and weekdays.
		for (CheckBox cb : cbListweeks) {
			cb.setOnCheckedChangeListener(weekCheckListener);
		}

		// The adapter shares uTimer.commList, so appending to it and calling notifyDataSetChanged
		// is enough to show a new command.
		adapter = new SceneEditListAdapter(this, uTimer.commList,isUpdate);
		lstCommand.setAdapter(adapter);
		// Any touch on the list closes the adapter's popup; returning false still lets the list
		// scroll and take clicks.
		lstCommand.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				adapter.dismissPop();
				return false;
			}
		});
	}
	private CompoundButton.OnCheckedChangeListener weekCheckListener = new CompoundButton.OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			timeDayChange();
		}
	};

	/**
	 * Rebuilds weekdays from zero on every call. With boxes 0 and 2 checked, the mask becomes 1 +
	 * 4 = 5 and the label is their texts joined by a comma; all seven give 127 and the every-day
	 * text, and none gives 0 and the zero-day text.
	 */
	private void timeDayChange() {
		StringBuffer sb = new StringBuffer();
		uTimer.weekdays=0;
		int count = 0;
		for (int i = 0; i < cbListweeks.size(); i++) {
			CheckBox cb = cbListweeks.get(i);
			if (cb.isChecked()) {
				sb.append(cb.getText().toString());
				sb.append(",");
				// The compound assignment converts the double from Math.pow back to the field's
				// type.
				uTimer.weekdays += Math.pow(2, i)  ;
				count++;
			}
		}
		if (count == cbListweeks.size()) {
			uTimer.weekday = this.getResources().getString(R.string.timer_every_day);
		} else {
			if (sb.length() > 0) {
				// Drops the comma after the last day.
				sb.setLength(sb.length() - 1);
				uTimer.weekday = sb.toString();
			} else {
				uTimer.weekday = this.getResources().getString(R.string.timer_zero_day);
			}
		}
		tv_repeat_day.setText(uTimer.weekday);
	}

	
	private void sendToServer() {
		if (isSend) {
			sDialog();
			A.toast(R.string.is_send);
		} else {
			// An empty command list is never sent; the user gets a toast instead.
			if (uTimer.commList.size() != 0) {
				isSend = true;
				sDialog();
				ButtonDetailDB cddDb = new ButtonDetailDB();
				for (Command sc : uTimer.commList) {
					sc.dev = D.getDevice(sc.DeviceId, sc.controlId);
					// A command whose device was removed meanwhile cannot be sent: the save stops
					// with a message, and the user can remove that step and save again.
					if (sc.dev == null) {
						isSend = false;
						dDialog();
						A.toast(R.string.not_exist_device);
						return;
					}
							
					// keyId below SELECT_BUTTON (1000) on type 1 devices is turned into a
					// ButtonDetail here rather than read from the database. With an empty
					// function, key 2 becomes 27 when IRCodeIndex > -1, otherwise the open key
					// found in IRCodeDB, and every other key becomes 1.
					if (sc.dev.DeviceTypeId == 1 && sc.keyId < SELECT_BUTTON) { // 空调	
						sc.cdd = new ButtonDetail();
						sc.cdd.keyId = sc.keyId;
						if(sc.function.length()==0 ){
							if( sc.keyId == 2){																	
								if(sc.dev.IRCodeIndex > -1){
									sc.cdd.keyId = 27;
								}else{
									IRCodeDB db = new IRCodeDB();
									sc.cdd.keyId = db.searchOpenKeyId(sc.dev.DeviceId);
								}
							}else{
								sc.cdd.keyId = 1;
							}						
						}
					} else if(sc.dev.DeviceTypeId > 10 && sc.dev.DeviceTypeId<19){
						sc.cdd = new ButtonDetail();
						if(sc.dev.DeviceTypeId==14){
							sc.cdd.keyId=1;
							sc.value= sc.keyId;
						}else{
							sc.cdd.keyId= (int) Math.ceil( sc.keyId / 2.0);
							if(sc.function.length()>0 ){
								String value = sc.function.substring( sc.function.lastIndexOf(":")+1, sc.function.length()-1 );
								sc.value = Integer.valueOf(value);							
							}else{
								sc.value = sc.keyId %2 == 1 ?100:0;
							}
						}
					}else {
						// 普通设备
						sc.cdd = cddDb.searchButtonDetail(sc.DeviceId,sc.keyId, sc.dev.controlId);
					}
				}

				// Built only after the loop has given every command a device and a button detail
				// without returning early.
				byte[] data = SocketCommand.getAS24(uTimer, uTimer.commList);
				CallBack0<JSONObject> callback = new CallBack0<JSONObject>() {

					@Override
					public void serverError() {
						dDialog();
						isSend = false;
						A.toast(R.string.device_failed);
					}

					@Override
					public void netError() {
						isSend = false;
						BaseActivity.showNetError(cur);
					}

					@Override
					public void timeOut() {
						isSend = false;
						BaseActivity.showTimeout(cur);
					}

					@Override
					public void callResultCode(int resultCode) {
						isSend = false;
						BaseActivity.showApiError(A2UserTimerEdit.this, resultCode);
					}

					@Override
					public void callBack(JSONObject json, Message msg)throws Exception {
						// The server's TimerId becomes tId, which saveTimerAndCommand uses to
						// choose between update and insert.
						uTimer.tId = json.optString("TimerId");
					}

					@Override
					public void callFinish(Message msg) {
						saveTimerAndCommand();
						A2UserTimerEdit.this.setResult(1);
						finish();
					}
				};
				// Runs the request through T.net with this activity's handler and the callback
				// above.
				com.tellelia.app.util.T.net(new RS(handler, 2, 10, data, callback));
			} else {
				A.toast(R.string.none_command);
			}
		}
	}


	
	/**
	 * Returns false only for an empty trimmed name. Otherwise it pads the time to two digits, so
	 * hour 7 and minute 5 give "07:05".
	 */
	private boolean checkInfo(){
		boolean isCommit = false;
		// checkInfo writes the name and time into uTimer before the equality check against
		// loadedTimer, and an empty name keeps the screen open.
		uTimer.tName = et_timer_name.getText().toString().trim();
		if (uTimer.tName.length() == 0) {
			A.toast(R.string.edit_dialog_hint);
		} else {
			int hour = this.hour.getValue();
			int minute = this.minute.getValue();
			uTimer.tTime = new StringBuilder().append(hour<10? "0"+hour : hour).append(":")
					.append(minute<10? "0"+minute : minute).toString();
			
			isCommit = true;
		}
		return isCommit;
	}
	
	/**
	 * A new timer closes without a prompt, even if commands were added. An unchanged edit closes,
	 * a changed one asks whether to save (sendToServer) or discard (finish), and an empty name
	 * keeps the screen open.
	 */
	private void close(){
		if (loadedTimer == null) {
			finish();
		} else if (checkInfo() ) {
			if(uTimer.equals(loadedTimer) && !isUpdate.isChanged){
				finish();
			}else{
				if(closeDialog==null ){
					closeDialog = DialogUtils.createDialog(this, DialogUtils.NOTIFY_2BUTTON);	
					closeDialog.setMessage(R.string.edit_chage);
					closeDialog.setConfirmBtnText(R.string.edit_save);
					closeDialog.setCancelBtnText(R.string.edit_exit);
					closeDialog.setClickListener(new DialogUtils.BtnOnClickListener() {
						public void onConfirm() {
							closeDialog.dismiss();
							sendToServer();
						}
						public void onCancel() {
							finish();
							super.onCancel();
						}
					});
					closeDialog.show();
				}else{
					if(!closeDialog.isShowing()){
						closeDialog.show();
					}					
				}
			}
		}
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean consumed ;
		// Back is consumed on both down and up, but close runs only on down, so one press triggers
		// it once.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			consumed = true;
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				close();
			}
		} else {
			consumed = super.dispatchKeyEvent(event);
		}
		return consumed;
	}
	
	@Override
	public void click(View v){
		int id = v.getId();
		if(id == R.id.headbar_left_btn){
			close();
			
		}else if(id == R.id.headbar_right_btn ){
			if(checkInfo()){
				// An unchanged edit closes without sending anything.
				if(uTimer.equals(loadedTimer) && !isUpdate.isChanged){
					finish();
				}else{
					sendToServer();	
				}					
			}
		}else if(id == R.id.scene_command_add_btn){
			adapter.dismissPop();
			this.showAddTypeList();
		}
		
	}
	
	@SuppressLint("ClickableViewAccessibility") 
	protected void showAddTypeList() {
		// With no scenes it goes straight to the device list, and with no devices either it only
		// shows a toast. Chooser position 0 opens scenes and position 1 opens devices.
		if (D.sceneList.size() == 0) {
			if (D.listDevice2.size() == 0) {
				A.toast(R.string.user_timer_edit_none_scene);
			} else {
				showDeviceList();
			}
		} else {
			if(addDia==null){
				String[] items = getResources().getStringArray(R.array.user_timer_edit);				
				addDia =DialogUtils.createDialog(this, DialogUtils.CHOOSE_NOTBUTTON);
				addDia.setTitle(getResources().getString(R.string.list_dialog_title));
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_expandable_list_item_1,items);
				addDia.setListViewAdapter(adapter);
				addDia.setItemClickListener(new AdapterView.OnItemClickListener() {	
					@Override
					public void onItemClick(AdapterView<?> parent, View itemView,
							int position, long id) {
						addDia.dismiss();
						if(position==0){
							showSceneList();
						}else if(position==1){
							showDeviceList();
						}
					}
				});
			}
			addDia.show();
		}
	}
	
	private void showSceneList(){
		if(sceneListDialog == null ){
			sceneListDialog = new Dialog(this, R.style.MyDialog2);
			View view = LayoutInflater.from(this).inflate(R.layout.dialog_a2_user_timer_edit, null);
			GridView gridView = (GridView)view.findViewById(R.id.scene_gridview);
			SceneAdapter sceneAdapter = new SceneAdapter(this);
			gridView.setAdapter(sceneAdapter);
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,	int position, long id) {
					sceneListDialog.dismiss();
					Scene scene = D.sceneList.get(position);
					// Each of the scene's commands is copied into a new TimerCommand and appended,
					// so one pick can add several steps.
					List<Command> list = new SceneCommandDB().searchSceneCommands(scene.sceneId);
					
					for(Command co : list ){
						TimerCommand tc = new TimerCommand(co);
						tc.dev = D.getDevice(co.DeviceId, co.controlId);
						tc.cdd = buttonDetailDB.searchButtonDetail(co.DeviceId, co.keyId, co.controlId);
						uTimer.commList.add(tc);						
					}					
					isUpdate.isChanged=true;
					adapter.notifyDataSetChanged();
				}
			});

			view.findViewById(R.id.dialog_left_btn).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					sceneListDialog.dismiss();
				}
			});
			sceneListDialog.setContentView(view);

		}
		sceneListDialog.show();

	}
	
	
	/**
	 * Later calls reuse the dialog built on the first call and show it again.
	 */
	private void showDeviceList() {
		if(deviceListDialog==null){
			WindowUtil w = new WindowUtil();
			deviceListDialog = w.getDialogDeviceList(this,D.listDevice2, new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View v,int position, long id) {
							Device2 dev = D.listDevice2.get(position);
							if (dev.DeviceTypeId == 1) {// 空调
								Intent intent = new Intent(cur,A3selectAcStatus.class);
								intent.putExtra("Device2", dev);
								// Type 1 devices are configured in A3selectAcStatus, and the
								// result comes back through onActivityResult under request code
								// SELECT_BUTTON.
								cur.startActivityForResult(intent, SELECT_BUTTON);
							} else {
								showOtherDeviceButton(dev);
							}
							deviceListDialog.dismiss();
						}
					});

		}else{
			deviceListDialog.show();
		}
		
	}

	private void showOtherDeviceButton(Device2 device) {
		// Filled with the device's button details keyed by id; the click handler looks up the
		// tapped view's id in it.
		final SparseArray<ButtonDetail> sMap = new SparseArray<ButtonDetail>();
		buttonDetailDB.searchButtonDetailArray(sMap, device.DeviceId,device.controlId);

		WindowUtil w = new WindowUtil();
		buttonListDialog =w.getDialogOtherDeviceButton(this,device,sMap, new View.OnClickListener() {
			public void onClick(View v) {
				final ButtonDetail cdd = sMap.get(v.getId());
				// Button types 3 to 6 with no IR code are refused with a toast, and the dialog
				// stays open.
				if (cdd.bType > 2 && cdd.bType < 7	&& cdd.irCode.length() == 0) {
					A.toast(R.string.select_ac_study_key_no);
				} else {
					// Type 9 buttons with a sub key first ask for a brightness, and the command is
					// added from that callback. Progress 40 gives the brightness text followed by
					// "40%".
					if (cdd.bType == 9 && cdd.subKeyId > 0) {
						WindowUtil w = new WindowUtil();
						w.getBrightnessHint(cur, new WindowUtil.SelectBack() {
							public void select(int progress) {
								String function = new StringBuilder(
										getResources().getString(
												R.string.brightness)).append(progress)
										.append("%").toString();
								addCommand(cdd, function);
							}
						});
					} else {
						addCommand(cdd, null);
					}

					buttonListDialog.dismiss();
					// Cleared so the next device pick builds a fresh dialog.
					buttonListDialog = null;
				}
			}
		}, true);
	}
	
	private void addCommand(ButtonDetail cdd,String function){
		TimerCommand command = new TimerCommand();
		command.DeviceId = cdd.deviceId;
		command.controlId = cdd. controlId;
		command.keyId = cdd.keyId;
		command.dev = D.getDevice(command.DeviceId, command.controlId);
		command.cdd = cdd;
		// A null function leaves the TimerCommand's own default in place.
		if(function!=null)
			command.function = function;	
		isUpdate.isChanged=true;
		uTimer.commList.add(command);
		adapter.notifyDataSetChanged();
	}
	
	private void saveTimerAndCommand(){
		UserTimerDB userTimerDB = new UserTimerDB();
		// Chooses update or insert by whether tId is already stored, then inserts the commands
		// under the same tId.
		if(userTimerDB.exists(uTimer.tId)){
			userTimerDB.updateUserTimer(uTimer);
		}else{
			userTimerDB.insertUserTimer(uTimer);
		}
		TimerCommandDB timerCommandDB = new TimerCommandDB();
		timerCommandDB.insertTimerCommand(uTimer.commList, uTimer.tId);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a result of 1 from the SELECT_BUTTON request carries a ButtonDetail and a function
		// to add.
		if (requestCode == SELECT_BUTTON && resultCode == 1) {
			// The extras "CustomerDeviceDetail" and "function" are read from the returned intent.
			ButtonDetail cdd = (ButtonDetail)data.getSerializableExtra("CustomerDeviceDetail");
			String function = data.getStringExtra("function");
			addCommand(cdd, function);
		}
	}
	
	/**
	 * Passed to RS in sendToServer along with the request.
	 */
	private Handler handler = new Handler();
}
