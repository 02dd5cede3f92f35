/*
 * Provides push-to-talk voice control: holding the voice button records through the speech
 * recognition engine. When the last JSON result arrives, up to three candidate transcripts are
 * matched against scene and device names on the UI thread. A matched scene is run through
 * SendSceneUtil. A matched device gets a key derived from an open, close or stop word, sent
 * through SendControl, and ba reports the outcome. deviceChange and sceneChange must run again
 * whenever D.listDevice2 or D.sceneList change, because matching reads only the lists built there.
 */
package com.tellelia.app.util;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.common.AIConstant;
import com.quavador.common.JSONResultParser;
import com.quavador.export.engines.AICloudASREngine;
import com.quavador.export.listeners.AIASRListener;
import com.quavador.speech.SpeechReadyInfo;
import com.zentaria.uhome.dialog.DialogUtils;
import com.tellelia.app.bean.BtId;
import com.tellelia.app.bean.CommandTask;
import com.tellelia.app.entity.ButtonDetail;
import com.tellelia.app.entity.Device2;
import com.tellelia.app.entity.Scene;
import com.galvatro.app.A;
import com.galvatro.app.AMain;
import com.galvatro.app.BaseActivity;
import com.galvatro.app.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@SuppressLint("ClickableViewAccessibility")
public class VoiceUtil implements AIASRListener{
	
	private Dialog dialog;
	private ImageView iv_level;
	/**
	 * Reused for every device command; send overwrites keyId each time and the circuit loop then
	 * raises it.
	 */
	private ButtonDetail cdd = new ButtonDetail();
	
	/**
	 * Static, so it is shared by every instance; sceneChange clears and refills it.
	 */
	public static List<Scene> sceneList = new ArrayList<>();
	
	/**
	 * Starts true, so touches only report errors until onInit receives status 0. initErrorInfo
	 * stays null until an init fails, so touches before that do nothing.
	 */
	private boolean isInitError = true;
	private String initErrorInfo;

	private AMain con;
	private Button bu_voice;
	private AICloudASREngine mEngine;
	/**
	 * Holds the same Device2 objects as D.listDevice2, sorted longest DeviceNameC first.
	 */
	private List<Device2> devList = new ArrayList<>();
	
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			default:
				break;
			}
		};
	};
	
	// 按名称长度从长到短排序，优先匹配较长的名称
	private Comparator<Scene> sceneNameOrder = new Comparator<Scene>() {

		@Override
		public int compare(Scene lhs, Scene rhs) {
			return Integer.compare(rhs.sceneNameC.length(), lhs.sceneNameC.length());
		}
	};
	
	/**
	 * Same longest-first order for devices, so a name that contains a shorter one is tried first.
	 * With names of length 5 and 3, the length-5 name comes first.
	 */
	private Comparator<Device2> deviceNameOrder = new Comparator<Device2>() {

		@Override
		public int compare(Device2 lhs, Device2 rhs) {
			return Integer.compare(rhs.DeviceNameC.length(), lhs.DeviceNameC.length());
		}
	};
	private SendControl sendControl;
	protected SendControl.SendBack ba = new SendControl.SendBack() {

		@Override
		public void success() {
			A.toast(R.string.device_success,
					Toast.LENGTH_SHORT);
		}

		@Override
		public void offLine() {
			A.toast(R.string.device_off_line,Toast.LENGTH_SHORT);
		}

		@Override
		public void noCode() {
			A.toast(R.string.no_ircode);
		}

		// Each listed error code picks its own report; any other code falls back to the ac_no_open
		// string.
		@Override
		public void code(int errorCode) {
			if (errorCode == 4) {
				BaseActivity.showNetError(null);
			} else if (errorCode == 5) {
				BaseActivity.showDataError(null);
			} else if (errorCode == 17) {
				BaseActivity.showTimeout(null);
			} else if (errorCode == 12) {
				A.toast(R.string.controller_link_failed);
			} else if (errorCode == 16) {
				A.toast(R.string.device_off_line);
			} else {
				A.toast(R.string.ac_no_open);
			}
		}
	};
	/**
	 * The activity must contain a view with id bu_voice, or the setVisibility call fails. The
	 * engine reports its readiness later through onInit.
	 */
	public VoiceUtil(AMain con) {
		this.con = con;
		mEngine = AICloudASREngine.getInstance();
		mEngine.init(con, this, "YOUR_QUAVADOR_APP_KEY","YOUR_QUAVADOR_SECRET_KEY");
		mEngine.setNBest(3);// 返回最多三条识别结果
		mEngine.setUseEmotion(true);//返回声音的情绪
		mEngine.setUseSex(true);//返回说话人的性别
		
		sendControl = new SendControl(handler);
		
		bu_voice = (Button) con.findViewById(R.id.bu_voice);
		bu_voice.setVisibility(View.VISIBLE);
		// Returns true for every event so the button consumes the whole gesture: press starts
		// recording, release stops it.
		bu_voice.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (isInitError) {
					if (initErrorInfo != null) {
						// 展示报错信息，提示用户检查appKey和id参数。
						A.toast(initErrorInfo);
					}
				} else {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {// 开启录音
						mEngine.start();
					} else if (event.getAction() == MotionEvent.ACTION_UP) {// 停止录音
						mEngine.stopRecording();
					}
				}
				return true;
			}
		});
		deviceChange();
		sceneChange();
	}
	
	/**
	 * Writes DeviceNameC on the shared Device2 objects, with each digit replaced by its Chinese
	 * numeral, so a name ending in 2 ends in 二. DeviceName itself is left unchanged.
	 */
	public void deviceChange() {
		devList.clear();
		for (Device2 d : D.listDevice2) {
			d.DeviceNameC = d.DeviceName.replace("0", "零");
			d.DeviceNameC = d.DeviceNameC.replace("1",  "一");
			d.DeviceNameC = d.DeviceNameC.replace("2",  "二");
			d.DeviceNameC = d.DeviceNameC.replace("3",  "三");
			d.DeviceNameC = d.DeviceNameC.replace("4",  "四");
			d.DeviceNameC = d.DeviceNameC.replace("5",  "五");
			d.DeviceNameC = d.DeviceNameC.replace("6",  "六");
			d.DeviceNameC = d.DeviceNameC.replace("7",  "七");
			d.DeviceNameC = d.DeviceNameC.replace("8",  "八");
			d.DeviceNameC = d.DeviceNameC.replace("9",  "九");
			devList.add(d);
		}
		Collections.sort(devList, deviceNameOrder);
	}
	
	/**
	 * Same digit conversion as deviceChange, read from sceneName, written to sceneNameC, then
	 * sorted longest first.
	 */
	public void sceneChange() {
		sceneList.clear();
		for (Scene d : D.sceneList) {
			d.sceneNameC = d.sceneName.replace("0", "零");
			d.sceneNameC = d.sceneNameC.replace("1",  "一");
			d.sceneNameC = d.sceneNameC.replace("2",  "二");
			d.sceneNameC = d.sceneNameC.replace("3",  "三");
			d.sceneNameC = d.sceneNameC.replace("4",  "四");
			d.sceneNameC = d.sceneNameC.replace("5",  "五");
			d.sceneNameC = d.sceneNameC.replace("6",  "六");
			d.sceneNameC = d.sceneNameC.replace("7",  "七");
			d.sceneNameC = d.sceneNameC.replace("8",  "八");
			d.sceneNameC = d.sceneNameC.replace("9",  "九");
			sceneList.add(d);
		}
		Collections.sort(sceneList, sceneNameOrder);
	}
	
	/**
	 * 准备录音
	 */
	@SuppressLint("InflateParams")
	@Override
	public void onReadyForSpeech(SpeechReadyInfo params) {
		// A new dialog is built for each recording; closeDialog dismisses it when speech ends or
		// an error arrives.
		dialog = new Dialog(con, R.style.MyDialogNoback);
		View v = LayoutInflater.from(con).inflate(R.layout.dialog_voice, null);
		iv_level = (ImageView) v.findViewById(R.id.dialog_voice_level);
		dialog.setContentView(v);
		dialog.show();
	}

	/**
	 * 语音输入开始时调用
	 */
	@Override
	public void onBeginningOfSpeech() {

	}

	/**
	 * 停止录音的时候调用
	 */
	@Override
	public void onEndOfSpeech() {
		closeDialog();
	}

	/**
	 * 录音音量变化时调用
	 */
	@Override
	public void onRmsChanged(float rmsdB) {
		// iv_level is null once closeDialog has run, so level updates after dismissal are dropped.
		// The decibel value is truncated to an int image level.
		if (iv_level != null) {
			iv_level.setImageLevel((int) rmsdB);
		}
	}

	/**
	 * 初始化完成后调用
	 */
	@Override
	public void onInit(int status) {
		// Only status 0 enables recording. Any other status is appended to the voice_init_error
		// text, which is kept for later touches.
		if (status == 0) {
			isInitError = false;
		} else {
			initErrorInfo = con.getResources().getString(R.string.voice_init_error)+status;
			// 展示报错信息，提示用户检查appKey和id参数。
			A.toast(initErrorInfo);
			isInitError = true;
		}
	}

	/**
	 * 出现错误时调用
	 */
	@Override
	public void onError(AIError error) {
		// The message is voice_error, then the error id and a newline, then the text for that id.
		// Ids not listed get the voice_error_40xxx_45xxx text.
		StringBuilder sb = new StringBuilder(con.getResources().getString(R.string.voice_error));
		sb.append(error.getErrId());
		sb.append("\n");
		switch (error.getErrId()) {
		case 41007:
			sb.append(con.getResources().getString(R.string.voice_error_41007));
			break;
		case 70100:
		case 70300:
			sb.append(con.getResources().getString(R.string.voice_error_70100_70300));
			break;
		case 70200:
			sb.append(con.getResources().getString(R.string.voice_error_70200));
			break;
		case 70900:
			sb.append(con.getResources().getString(R.string.voice_error_70900));
			break;
		case 70901:
			sb.append(con.getResources().getString(R.string.voice_error_70901));
			break;
		case 70902:
			sb.append(con.getResources().getString(R.string.voice_error_70902));
			break;
		case 70903:
			sb.append(con.getResources().getString(R.string.voice_error_70903));
			break;
		case 70904:
			sb.append(con.getResources().getString(R.string.voice_error_70904));
			break;
		case 70905:
			sb.append(con.getResources().getString(R.string.voice_error_70905));
			break;
		case 70906:
			sb.append(con.getResources().getString(R.string.voice_error_70906));
			break;
		case 70907:
			sb.append(con.getResources().getString(R.string.voice_error_70907));
			break;
		case 70908:
			sb.append(con.getResources().getString(R.string.voice_error_70908));
			break;
		case 70909:
			sb.append(con.getResources().getString(R.string.voice_error_70909));
			break;
		case 70910:
			sb.append(con.getResources().getString(R.string.voice_error_70910));
			break;
		case 70911:
			sb.append(con.getResources().getString(R.string.voice_error_70911));
			break;
		case 70912:
			sb.append(con.getResources().getString(R.string.voice_error_70912));
			break;
		case 70913:
			sb.append(con.getResources().getString(R.string.voice_error_70913));
			break;
		default:
			sb.append(con.getResources().getString(R.string.voice_error_40xxx_45xxx));
			break;
		}
		A.toast(sb.toString());
		
		closeDialog();
	}

	/**
	 * 识别结束时调用
	 */
	@Override
	public void onResults(AIResult results) {
		// Only the final result of JSON type is used; earlier partial results are ignored.
		if (results.isLast()) {// 确定获取识别结果
			if (results.getResultType() == AIConstant.AIENGINE_MESSAGE_TYPE_JSON) {
				final JSONResultParser parser = new JSONResultParser(results.getResultObject().toString());
				// 展示结果
				con.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						finish(parser);
					}
				});
			}
		}
	}

	private void finish(JSONResultParser result) {
		if(result.getRec().length()!=0){
			Device2 dev = null;
			int isOpen = 0;
			Scene scene = null;
			// Candidates are tried in order, and within each one scenes are checked before
			// devices. The first hit leaves both loops through the label.
			item:
			for(String s:result.getNBestRec()){
				for (Scene sc:sceneList) {
					// Equal length plus containment means the transcript must equal the scene name
					// exactly.
					if (s.length()==sc.sceneNameC.length()&&s.indexOf(sc.sceneNameC)!=-1) {
						scene = sc;
						break item;
					}
				}
				for (Device2 d:devList) {
					// The transcript must be longer than the device name so that words remain
					// after the name is removed. Removing 卧室灯 from 打开卧室灯 leaves 打开, which contains
					// 开 and gives isOpen 1.
					if(s.length()>d.DeviceNameC.length()&&s.indexOf(d.DeviceNameC)!=-1){//根据设备名查找设备
						// s keeps the removal, so shorter names later in this candidate are tested
						// against the remaining text.
						s = s.replace(d.DeviceNameC,"");
						// Words are checked as 开, 关, 停 in that order, giving isOpen 1, 2 or 3. A
						// name match with none of them moves on to the next device.
						if (s.indexOf("开")!=-1) {
							dev = d;
							isOpen = 1;
							break item;
						}
						if (s.indexOf("关")!=-1) {
							dev = d;
							isOpen = 2;
							break item;
						}
						if (s.indexOf("停")!=-1) {
							dev = d;
							isOpen = 3;
							break item;
						}
					}
				}
			}
			
			if(dev==null&&scene==null){//未找到设备或者场景
				A.toast(R.string.voice_not_device);
				return;
			}
			
			if(scene!=null){
				sendScene(scene);
			}else{
				int type = dev.DeviceTypeId;
				// Types 19 to 127 pass this check but still reach the default case in send.
				if (type!=10&&type<128) {
					send(dev,isOpen);
				}else{
					A.toast(R.string.voice_not_device_type);
					return;
				}
			}
		}else{
			A.toast(R.string.voice_error_70904);
		}
		
	}
	
	/**
	 * 执行场景
	 * @param scene
	 */
	private void sendScene(Scene scene) {
		new SendSceneUtil(con, sendControl, new SendSceneUtil.SendSceneUtilBack() {
					@Override
					public void sendStart() {
					}

					@Override
					public void sendError(CommandTask com) {
						DialogUtils dialog = DialogUtils
								.createDialog(con, DialogUtils.NOTIFY);
						dialog.setTitle(R.string.scene_send_error_title);
						dialog.setMessage(com.getString());
						dialog.show();
					}

					@Override
					public void sendEnd() {
						A.toast(R.string.device_success,
								Toast.LENGTH_SHORT);
						
					}
				}).send(scene);
	}

	/**
	 * 向设备发送控制指令
	 * @param dev
	 */
	private void send(Device2 dev,int isOpen) {
		// Types 2 to 5 always use key 1 whatever word was spoken. Type 1 uses the open key only
		// for isOpen 1, so stop also sends the close key. The other listed types use isOpen as the
		// key.
		switch (dev.DeviceTypeId) {
		case 5:
		case 2:
		case 3:
		case 4:
			cdd.keyId = 1;
			break;
		case 11:
		case 12:
		case 17:
		case 18:
			cdd.keyId = isOpen;
			break;
		case 1:// 空调
			cdd.keyId = isOpen==1?BtId.AC_OPEN_BTN_KEYINDEX:BtId.AC_CLOSE_BTN_KEYINDEX;
			break;
		case 6:
		case 7:
		case 8:
		case 9:
			cdd.keyId = isOpen;
			break;
		case 13:
		case 15:
			cdd.keyId = isOpen;
			break;
		case 16:
			cdd.keyId = isOpen;
			break;
		case 14:
			cdd.keyId = isOpen;
			break;
		default:
			A.toast(R.string.voice_not_device_type);
			return;
		}
		System.out.println(dev.IRCodeIndex+"dev.IRCodeIndex");
		sendControl.send(dev, cdd, null, null, -1, 0, ba);
		// Each further circuit is sent with the key raised by 2: with CircuitCount 3 and isOpen 2,
		// the keys are 2, 4 and 6.
		if (dev.CircuitCount > 1) {
			for (int i = 1; i < dev.CircuitCount; i++) {
				cdd.keyId += 2;
				sendControl.send(dev, cdd, null, null, -1, 0, ba);
			}
		}
	}

	/**
	 * A second call does nothing because dialog is already null.
	 */
	private void closeDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
			iv_level = null;
		}
	}
	
	public void close(){
		// INVISIBLE hides the button but keeps its layout space.
		bu_voice.setVisibility(View.INVISIBLE);
	}
	
	public void show(){
		bu_voice.setVisibility(View.VISIBLE);
	}

	public void cancel() {
		mEngine.cancel();// 取消识别	
	}
	
	public void destroy() {
		mEngine.destory();// 销毁释放识别引擎资源
	}
}
