/*
 * Shows a live camera feed inside the host activity and drives the camera's settings. Background
 * threads connect to the device through the IOTC and AV APIs in stages, and flags record each
 * stage so setup can resume and teardown can undo it in reverse. VideoThread puts received frames
 * on the listData queue, and DecoderThread takes them off, decodes them and draws them on a
 * SurfaceView. Separate threads play incoming audio and send microphone audio for talk-back.
 * Settings commands go out as IO control requests with a reply thread, swipes on the video send
 * pan/tilt commands, and worker threads report to the UI through codes posted to the handler mh.
 */
package com.tellelia.app.bean;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.MediaScannerConnectionClient;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.decoder.util.DecG726;
import com.decoder.util.DecH264;
import com.encoder.util.EncG726;
import com.zentaria.uhome.dialog.DialogUtils;
import com.zentaria.uhome.dialog.DialogUtils.BtnOnClickListener;
import com.tellelia.app.Adapter.SelectTextAdapter;
import com.tellelia.app.entity.Device2;
import com.tellelia.app.util.CameraUtil;
import com.tellelia.app.util.D;
import com.tellelia.app.util.D2;
import com.tellelia.app.util.Pwd;
import com.galvatro.app.A;
import com.galvatro.app.A2_UserDevice;
import com.galvatro.app.AMain;
import com.galvatro.app.R;
import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.AVIOCTRLDEFs.SFrameInfo;
import com.tutk.IOTC.AVIOCTRLDEFs.SMsgAVIoctrlAVStream;
import com.tutk.IOTC.AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd;
import com.tutk.IOTC.AVIOCTRLDEFs.SMsgAVIoctrlSetPasswdReq;
import com.tutk.IOTC.AVIOCTRLDEFs.SMsgAVIoctrlSetWifiReq;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.Packet;
import com.tutk.IOTC.WifiInfo;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Each instance owns one header view, one connection to one device and the threads that serve it;
 * the activity keeps it in con.mCamera until removeCameraView clears that.
 */
public final class Camera2{
	/*--------------------------------------------------------*/
	private MediaScannerConnection msc;
	/**
	 * Cleared when the user stops playback with the play button, and set again by the play button
	 * or by handler case 1; reStart reconnects only while it is true.
	 */
	public boolean userPlay = true;
	/*--------------------控件类------------------------------*/
	private View buttonView;
	private Button bu_sound_recording;
	private SurfaceView mSurfaceView;
	private SurfaceHolder mSurfaceHolder;
	private ImageButton buClose, buPlay;
	private ProgressBar pbLoad;
	private Button buAudio;
	/*--------------------通用类------------------------------*/
	private DecoderThread decoderThread;
	private RelativeLayout mainView;
	private A2_UserDevice con;
	private VideoThread videoThread;
	private AudioThread audioThread;

	/*--------------------创建参数-----------------------------*/
	public IPCameraInfo cinfo;
	/*--------------------布局类-------------------------------*/
	public boolean isLandscape;
	/**
	 * Destination rectangle for every drawn frame: windowWidth wide, with its height scaled to the
	 * frame's aspect ratio.
	 */
	private RectF RectOfScale;
	/*--------------------标识类-------------------------------*/
	private boolean isSendingIOCtrl = false;
	/**
	 * True means the button shows the play icon, so video is stopped and a tap reconnects; false
	 * means a tap stops playback.
	 */
	private boolean buPlayIsPlay;// 播放按钮是否为播放状态
	/**
	 * isInit, isConnect, isAvClientStarted and isPlay mark setup stages in order; initCamera runs
	 * only the stages whose flag is clear, so a retry resumes at the first missing one. isIniting
	 * keeps a second setup thread from starting while one runs.
	 */
	private boolean isConnect, isInit, isPlay, isAvClientStarted, isIniting,
			isPlayAudio;
	/**
	 * sid stays -1 until IOTC_Connect_ByUID succeeds; mainViewHe is the portrait header height,
	 * first taken from the screen width and then from the video's aspect ratio.
	 */
	private int sid = -1, mainViewHe;
	/**
	 * Width the video is scaled to: the screen width in portrait and the screen height in
	 * landscape.
	 */
	private float windowWidth;

	/*--------------------数据-------------------------------*/
	private ConcurrentLinkedQueue<byte[]> listData = new ConcurrentLinkedQueue<byte[]>();

	/*--------------------静态常量-----------------------------*/
	private final static int EXITOK = -1;
	/**
	 * Handler codes posted by the audio threads, each handled in its own case so it does not reach
	 * the generic error case.
	 */
	private final static int AUDIOBREAK = 44445;
	private final static int AUDIOFORMATERROR = 44446;
	private final static int AUDIOSENDERROR = 44447;

	/**
	 * Keeps the screen on while the camera is shown and maps the stored device record to camera
	 * connection info before building the view.
	 */
	public Camera2(A2_UserDevice activity, Device2 dev) {
		con = activity;
		cinfo = new CameraUtil().deviceToCamera(dev);
		con.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		windowWidth = AMain.wWidth;
		// The H.264 decoder is set up once per process, guarded by the shared flag in D.
		if (!D.isInitH264) {
			new D().initH264();
		}
		// The view must exist before setup starts, because the setup thread's results reach the
		// handler, which changes these views, and the decoder draws on mSurfaceHolder.
		initView();
		initCamera();
	}
	
	private void initView(){
		// The header is built only while the content layout holds fewer than two children, and it
		// goes in at index 0 so it sits above the existing content.
		if(con.contentLayout.getChildCount() < 2){
			mainView = (RelativeLayout) LayoutInflater.from(con).inflate(
					R.layout.header_camera, con.contentLayout, false);
			// Example: a screen width of 1080 gives 1080 / 1.8181… = 594, an 11:20 height that
			// holds until the first frame reports its real size.
			mainViewHe = (int) (AMain.wWidth /1.8181818181818181);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					-1, mainViewHe);
			mainView.setLayoutParams(params);
			// Slides the header down from its own height above over 300 ms; the controller applies
			// the animation to the layout's children.
			TranslateAnimation ta = new TranslateAnimation(0, 0, -mainViewHe, 0);
			ta.setDuration(300);
			LayoutAnimationController controller = new LayoutAnimationController(
					ta, 0.0f); 
			con.contentLayout.setLayoutAnimation(controller);
			con.contentLayout.addView(mainView, 0);
			mainView.findViewById(R.id.bu_save_img).setOnClickListener(buClick);
			mainView.findViewById(R.id.camer_set).setOnClickListener(buClick);
			mainView.findViewById(R.id.button1).setOnClickListener(buClick);
			buClose = (ImageButton) mainView.findViewById(R.id.bu_close);
			buClose.setOnClickListener(buClick);
			buPlay = (ImageButton) mainView.findViewById(R.id.bu_play);
			buPlay.setOnClickListener(buClick);

			buAudio = (Button) mainView.findViewById(R.id.bu_audio);
			buAudio.setOnClickListener(buClick);
			pbLoad = (ProgressBar) mainView.findViewById(R.id.pb_load);
			
			mSurfaceView = (SurfaceView) mainView.findViewById(R.id.surfaceView_video);
			mSurfaceHolder = mSurfaceView.getHolder();
			buttonView = mainView.findViewById(R.id.buttonView);
			bu_sound_recording = (Button) mainView.findViewById(R.id.bu_sound_recording);
			bu_sound_recording.setAlpha(0.5f);
			bu_sound_recording.setOnTouchListener(new OnTouchListener() {
				private volatile boolean isRecord = false;
				private volatile AudioRecord localAudioRecord;
				public boolean onTouch(View v, MotionEvent event) {
					int ac = event.getAction();
					// Each press toggles talking; other actions are consumed without effect.
					// Clearing isRecord, or a new recorder from the next press, lets the sender
					// thread finish and release its own recorder itself.
					if (ac == MotionEvent.ACTION_DOWN) {
						if (isRecord) {
							isRecord = false;
							bu_sound_recording.setText("开始说话");
						} else {
							isRecord = true;
							startRec();
							bu_sound_recording.setText("停止说话");
						}
					}
					return true;
				}
				private void startRec() {
					// Records 16-bit mono PCM at 8000 Hz with the smallest buffer the platform
					// allows for that format.
					int minBufferSize = AudioRecord.getMinBufferSize(8000,
							AudioFormat.CHANNEL_IN_MONO,
							AudioFormat.ENCODING_PCM_16BIT);
					localAudioRecord = new AudioRecord(
							MediaRecorder.AudioSource.MIC, 8000,
							AudioFormat.CHANNEL_IN_MONO,
							AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
					localAudioRecord.startRecording();
					// The thread keeps its own reference. A later press replaces localAudioRecord,
					// so this loop sees the mismatch, ends, and releases only the recorder it
					// started.
					final AudioRecord record = localAudioRecord;
					new Thread() {
						@Override
						public void run() {
							EncG726.g726_enc_state_create((byte) 0, (byte) 2);
							// Takes a free channel on the session, sends it to the camera in IO
							// control 848, then starts an AV server on that channel so the encoded
							// audio has a route to the camera.
							int chIndexForSendAudio = IOTCAPIs.IOTC_Session_Get_Free_Channel(sid);
							System.out.println("chIndexForSendAudio" + chIndexForSendAudio);
							byte[] data = SMsgAVIoctrlAVStream.parseContent(chIndexForSendAudio);
							int ret = AVAPIs.avSendIOCtrl(cinfo.avIndex, 848, data, data.length);
							int avIndexForSendAudio = AVAPIs.avServStart(sid,null, null, 60, 0, chIndexForSendAudio);
							System.out.println("开始发音:" + ret + "avIndexForSendAudio"+ avIndexForSendAudio);
							// 320 bytes is 160 16-bit samples, 20 ms of audio at 8000 Hz; each
							// read is encoded into sendData and sent with a 16-byte frame header.
							byte[] buffer = new byte[320];
							byte[] sendData = new byte[2048];
							while (isRecord && record == localAudioRecord) {
								int readLen = record.read(buffer, 0,buffer.length);
								int encodeLen = EncG726.g711_encode(sendData, buffer, readLen, 0);
								// The frame header carries the current time in milliseconds,
								// truncated to int.
								byte[] frmInfo = SFrameInfo.parseContent((short) 143, (byte) 0x02, (byte) 0, (byte) 0, (int) System.currentTimeMillis());
								int avSendAudioData = AVAPIs.avSendAudioData(avIndexForSendAudio, sendData, encodeLen, frmInfo, 16);
								// A negative send result ends the loop and has the handler show an
								// error and reset the button text.
								if (avSendAudioData < 0) {
									isRecord = false;
									System.out.println("发送声音中断了avSendAudioData:" + avSendAudioData);
									mh.sendEmptyMessage(AUDIOSENDERROR);
								}
							}
							// Shutdown runs in this order: stop the server on the channel, send IO
							// control 849 with the same channel data, then stop and release the
							// recorder.
							AVAPIs.avServExit(sid, chIndexForSendAudio);
							ret = AVAPIs.avSendIOCtrl(cinfo.avIndex, 849, data, data.length);
							System.out.println("发送声音结束_ret:" + ret);
							record.stop();
							record.release();
						}
					}.start();
				}
			});
		}
	}

	/**
	 * Hides or shows the play button; when shown, buPlayIsPlay picks the icon.
	 */
	private void setButtonPlay(boolean isShow) {
		buPlay.setVisibility(isShow ? View.VISIBLE : View.GONE);
		if (isShow) {
			buPlay.setImageResource(buPlayIsPlay ? R.drawable.camera_play_my
					: R.drawable.camera_stop_my);
		}
	}

	private void sDialog() {
		pbLoad.setVisibility(View.VISIBLE);
	}

	private void dDialog() {
		pbLoad.setVisibility(View.GONE);
	}

	/**
	 * Reconnects with the spinner shown, but only if the user has not stopped playback.
	 */
	public void reStart(){
		if(userPlay){
			setButtonPlay(false);
			sDialog();
			initCamera();
		}
	}

	/**
	 * All setup runs on one background thread. Each failure posts its code to mh and clears
	 * isIniting so a later call can retry from the failed stage.
	 */
	private void initCamera(){
		if(!isIniting){
			isIniting = true;
			new Thread() {
				public void run() {
					if (!isInit) {
						// Passes a clock-derived value from 10000 to 19999; for example, a time
						// ending in 3456 ms gives 13456. An already-initialized result counts as
						// success.
						int ret = IOTCAPIs.IOTC_Initialize2((int) ((System.currentTimeMillis() % 10000) + 10000));
						if (ret != IOTCAPIs.IOTC_ER_NoERROR&& ret != IOTCAPIs.IOTC_ER_ALREADY_INITIALIZED) {
							mh.sendEmptyMessage(2);
							isIniting = false;
							return;
						} else
							isInit = true;
						AVAPIs.avInitialize(3);
					}
					if (isInit && !isConnect) {
						// A negative session id is posted as the message code itself and ends in
						// the handler's generic error dialog.
						sid = IOTCAPIs.IOTC_Connect_ByUID(cinfo.dev.DeviceId);
						if (sid < 0) {
							mh.sendEmptyMessage(sid);
							isIniting = false;
							return;
						} else
							isConnect = true;
					}
					if (isConnect && !isAvClientStarted) {
						// The stored password goes through Pwd().HloveyRC4 before login. A
						// negative result such as AV_ER_WRONG_VIEWACCOUNT is posted as is, and
						// that code opens the password prompt.
						cinfo.avIndex = AVAPIs.avClientStart(sid,
								cinfo.userName,
								new Pwd().HloveyRC4(cinfo.pwd, null),
								6000, new long[1], 0);
						if (cinfo.avIndex < 0) {
							mh.sendEmptyMessage(cinfo.avIndex);
							isIniting = false;
							return;
						} else
							isAvClientStarted = true;
					}
					if (isAvClientStarted && !isPlay) {
						// Five bytes: the AV index, then the stored device status in bytes 1 and
						// 4. setResolution writes that status, so the chosen value is sent again
						// on every connect.
						byte[] data = new byte[5];
						data[0] = (byte)cinfo.avIndex;
						data[1] = (byte)cinfo.dev.status;
						data[4] = data[1];
						int ret = AVAPIs.avSendIOCtrl(cinfo.avIndex, 800, data, 5);
						if (ret < 0) {
							mh.sendEmptyMessage(ret);
							isIniting = false;
							return;
						}
						// Playback is marked and the threads start only after both IO controls
						// succeed; any negative result ends setup before isPlay is set.
						ret = AVAPIs.avSendIOCtrl(cinfo.avIndex, 511, new byte[8], 8);
						if (ret < 0) {
							mh.sendEmptyMessage(ret);
							isIniting = false;
							return;
						}
						isPlay = true;
						// VideoThread fills listData and DecoderThread drains it; the decoder's
						// first size message (code 1) hides the spinner.
						videoThread = new VideoThread();
						videoThread.start();
						decoderThread = new DecoderThread(mSurfaceHolder);
						decoderThread.start();
					}
					isIniting = false;
				}
			}.start();
		}
	}

	/**
	 * isSendInfo posts EXITOK with isOpenCamera in arg1: 1 makes the handler reconnect, anything
	 * else shows the play button. rf, when given, runs on the UI thread after teardown.
	 */
	public void exitCamera(final boolean isSendInfo, final int isOpenCamera,
			final RemoveFinish rf) {
		// Clearing isRunning ends both loops. The threads are dropped without a join, so they may
		// still run briefly.
		if (isPlay) {
			// IO control 767 goes to the camera on its own thread before the receive loops are
			// told to stop.
			new sendThread(767, new byte[8], null).start();
			videoThread.isRunning = false;
			decoderThread.isRunning = false;
			videoThread = null;
			decoderThread = null;
			isPlay = false;
		}
		// The surface is hidden at once, which also makes saveImage refuse from now on.
		mSurfaceView.setVisibility(View.GONE);
		new Thread() {
			@Override
			public void run() {
				// Teardown runs off the UI thread in the reverse of setup order: AV client, then
				// session, then AV library. Each flag is cleared so initCamera can redo that
				// stage.
				if (isAvClientStarted) {
					AVAPIs.avClientStop(cinfo.avIndex);
					isAvClientStarted = false;
				}
				if (isConnect) {
					IOTCAPIs.IOTC_Session_Close(sid);
					isConnect = false;
				}
				if (isInit) {
					AVAPIs.avDeInitialize();
					isInit = false;
				}
				if (isSendInfo) {
					Message msg = mh.obtainMessage(EXITOK);
					msg.arg1 = isOpenCamera;
					mh.sendMessage(msg);
				}
				if (rf != null) 
					con.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							rf.finish();
						}
					});
			}
		}.start();
	}

	/**
	 * Only one request runs at a time. While one is in flight, further calls are ignored and their
	 * callback is never called. The sender and receiver threads run in parallel; the receiver
	 * waits outTime seconds for a reply of up to reDataLength bytes.
	 */
	public void sendIOCtrl(int outTime, int reDataLength,
			int IOCode, int reIOCode, byte[] data,
			final SendIOCtrlCallBack callback) {
		if (!isSendingIOCtrl) {
			isSendingIOCtrl = true;
			new sendThread(IOCode, data, null).start();
			new RecvThread(outTime, reIOCode, callback, reDataLength).start();
		}

	}

	/**
	 * Hides the audio button during the request; once sendThread's call returns, finish switches
	 * the icon and starts AudioThread.
	 */
	private void initAudio() {
		sDialog();
		buAudio.setVisibility(View.INVISIBLE);
		byte[] data = new byte[8];
		new sendThread(768, data, new SendIOCtrlFinish() {
			@Override
			public void finish() {
				dDialog();
				isPlayAudio = true;
				buAudio.setBackgroundResource(R.drawable.camera_audio_close);
				buAudio.setVisibility(View.VISIBLE);
				audioThread = new AudioThread();
				audioThread.start();
			}

			@Override
			public void error() {
				dDialog();
				isPlayAudio = false;
				buAudio.setBackgroundResource(R.drawable.camera_audio_open);
				buAudio.setVisibility(View.VISIBLE);
				A.toast(R.string.send_error);
			}
		}).start();
	}

	/**
	 * finish clears isRecvAudio before dropping the thread, so AudioThread ends its loop without
	 * posting AUDIOBREAK.
	 */
	private void exitAudio() {
		sDialog();
		buAudio.setVisibility(View.INVISIBLE);
		byte[] data = new byte[8];
		new sendThread(769, data, new SendIOCtrlFinish() {
			@Override
			public void finish() {
				dDialog();
				isPlayAudio = false;
				buAudio.setBackgroundResource(R.drawable.camera_audio_open);
				buAudio.setVisibility(View.VISIBLE);
				if (audioThread != null) {
					audioThread.isRecvAudio = false;
					audioThread = null;
				}
			}

			@Override
			public void error() {
				dDialog();
				isPlayAudio = true;
				buAudio.setBackgroundResource(R.drawable.camera_audio_close);
				buAudio.setVisibility(View.VISIBLE);
				A.toast(R.string.send_error);
			}
		}).start();
	}

	/**
	 * Tears down the connection, stops keeping the screen on, animates the header out and clears
	 * the activity's reference to this camera.
	 */
	public void removeCameraView(final RemoveFinish rf) {
		exitCamera(false, 0, rf);
		con.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The slide starts 20 px below the header's current bottom edge.
		TranslateAnimation ta = new TranslateAnimation(0, 0, mainView.getBottom()+20, 0);
		ta.setDuration(300);
		LayoutAnimationController controller = new LayoutAnimationController(
				ta, 0.0f); 
		con.contentLayout.setLayoutAnimation(controller);
		con.contentLayout.removeView(mainView);
		con.mCamera = null;
	}

	/**
	 * Toggles between portrait, with the header at the top of the content layout, and landscape
	 * full screen, with the header added to the activity's root view and the title bar and drawer
	 * hidden.
	 */
	public void fullScreen() {
		if (isLandscape) {
			isLandscape = false;
			windowWidth = AMain.wWidth;
			con.mainView.removeView(mainView);
			con.getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			con.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			buClose.setVisibility(View.VISIBLE);
			con.contentLayout.addView(mainView, 0);
			con.headbarViews.setVisibility(View.VISIBLE);
			con.drawerLayout.setVisibility(View.VISIBLE);
		} else {
			isLandscape = true;
			windowWidth = AMain.wHeight;
			con.contentLayout.removeView(mainView);
			con.drawerLayout.setVisibility(View.GONE);
			con.headbarViews.setVisibility(View.GONE);
			con.getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			con.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			buClose.setVisibility(View.GONE);
			con.mainView.addView(mainView);

		}
		// Once the decoder knows the frame size, windowChange recomputes the sizes for the new
		// windowWidth. Otherwise fixed sizes apply: on a 1080×1920 screen, landscape gives
		// 1920×1080 and portrait gives 1080×mainViewHe.
		if (decoderThread != null && decoderThread.oldWidth > 0) {
			decoderThread.windowChange();
		} else {
			ViewGroup.LayoutParams lp = mainView.getLayoutParams();
			lp.width = isLandscape ? AMain.wHeight : AMain.wWidth;
			lp.height = isLandscape ? AMain.wWidth : mainViewHe;
			mainView.setLayoutParams(lp);
		}
	}

	private void saveImage() {
		if (mSurfaceView.getVisibility() != View.VISIBLE) {
			A.toast(R.string.video_not_open);
			return;
		}
		// Inserts a copy of the last decoded frame into the media store with an empty title and
		// description.
		String url = MediaStore.Images.Media.insertImage(con.getContentResolver(), 
				decoderThread.getImg(), "", "");
		// Looks up the file path of the inserted image, then has the media scanner index it as
		// JPEG.
		// A failed insert gives no url, which counts as a failed save.
		Cursor c = url == null ? null : con.getContentResolver().query(Uri.parse(url), null, null,null, null);
		if (c != null && c.getCount() >= 1 && c.moveToFirst()) {
			final String filePath = c
					.getString(c
							.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
			c.close();
			msc = new MediaScannerConnection(con,
					new MediaScannerConnectionClient() {
						@Override
						public void onMediaScannerConnected() {
							msc.scanFile(filePath, "image/jpeg");
						}

						@Override
						public void onScanCompleted(String path, Uri uri) {
							msc.disconnect();
							msc = null;
						}
					});
			msc.connect();
			A.toast(con.getResources()
					.getString(R.string.save_imgage_ok) + filePath);
		}else{
			A.toast(R.string.save_imgage_erroe);
		}
	}

	/**
	 * The items of the camera_edit array map by position: 0 rename, 1 password, 2 WiFi, 3 flip, 4
	 * resolution; any other position only closes the list.
	 */
	private void showSetList() {
		final String[] str = con.getResources().getStringArray(R.array.camera_edit);
		final DialogUtils info = DialogUtils.createDialog(con,
				-861274104);
		info.setTitle(con.getResources().getString(R.string.list_dialog_title));
		info.setListViewAdapter(new SelectTextAdapter(con, str));
		info.setItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> av, View view, int position,
					long id) {
				info.dismiss();
				if (position == 0) {
					deviceRename();
				} else if (position == 1) {
					reSetPwd();
				} else if (position == 2) {
					getWifiList();
				}  else if (position == 3) {
					showFlipList();
				} else if (position == 4) {
					setResolution();
				}
			}
		});
		info.show();
	}


	/**
	 * A name that is empty after trimming is rejected and the dialog stays open; otherwise the
	 * name is saved through D2 and shown in the header title.
	 */
	private void deviceRename() {
		final DialogUtils info = DialogUtils.createDialog(con,
				-861274110);
		info.setTitle(con.getResources().getString(R.string.edit_dialog_title));
		info.setEditHintText(con.getResources().getString(
				R.string.edit_dialog_hint));
		info.setClickListener(new BtnOnClickListener() {
			@Override
			public void onConfirm() {
				String newName = info.getEditTextValue().trim();
				if ("".equals(newName)) {
					A.toast(R.string.name_none);
					return;
				}else{
					cinfo.dev.DeviceName = info.getEditTextValue().trim();
					new D2().updateDevice2Name(cinfo.dev);
					info.dismiss();
					((TextView) mainView.findViewById(R.id.headbar_title_tx)).setText(cinfo.dev.DeviceName);
				}
				
			}
		});
		info.show();
	}

	/**
	 * Both fields must be non-empty after trimming before anything is sent.
	 */
	private void reSetPwd() {
		final View contentView = LayoutInflater.from(con).inflate(
				R.layout.dialog_camera_seting_pwd, null);
		final Dialog pwdDialog = new Dialog(con, R.style.MyDialog);
		Button cancel = (Button) contentView.findViewById(R.id.dialog_btn_cancel);
		cancel.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				pwdDialog.dismiss();
				
			}});
		Button ok = (Button) contentView.findViewById(R.id.dialog_btn_confirm);
		ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String oldpwd = ((EditText) contentView.findViewById(R.id.ed_old_pwd)).getText().toString().trim();
				if(oldpwd.length() == 0 ){
					A.toast(R.string.pwd_old_hint);
					return;
				}
				final String pwd = ((EditText)contentView.findViewById(R.id.ed_pwd)).getText().toString().trim();
				if(pwd.length() == 0 ){
					A.toast(R.string.pwd_new_hint);
					return;
				}
				sDialog();
				byte[] data = SMsgAVIoctrlSetPasswdReq.parseContent(oldpwd, pwd);
				// Waits 10 s for an 8-byte reply of type 819; a first byte of 0 means success, and
				// any other value goes to error.
				sendIOCtrl(10, 8, 818, 819, data, new SendIOCtrlCallBack() {
					@Override
					public void success(int reLength, int reCode,byte[] info) {
						if (info[0] == 0) {
							dDialog();
							// The new password is saved locally; confirming the success dialog
							// reconnects with it through exitCamera(true, 1), while the error path
							// only disconnects.
							new CameraUtil().updateUserNameAndPwd(cinfo, pwd);
							D.devDb.updateDevice(cinfo.dev);
							DialogUtils success = DialogUtils.createDialog(con,-861274109);
							success.setMessage(R.string.pwd_set_success);
							success.setClickListener(new BtnOnClickListener() {
								@Override
								public void onConfirm() {
									setButtonPlay(false);
									exitCamera(true, 1, null);
								}
							});
							success.show();
						}else{
							error(reLength, reCode);
						}
					}

					@Override
					public void error(int reLength, int reCode) {
						dDialog();
						DialogUtils error = DialogUtils.createDialog(con,-861274109);
						error.setMessage(R.string.pwd_set_error);
						error.setClickListener(new BtnOnClickListener() {
							@Override
							public void onConfirm() {
								exitCamera(true, 0, null);
							}
						});
						error.show();
					}
					});
				// The input dialog closes as soon as the request is issued; the result comes later
				// through the callback.
				pwdDialog.dismiss();
				}});
		pwdDialog.setContentView(contentView);
		pwdDialog.show();
	}

	private void getWifiList() {
		sDialog();
		byte[] data = new byte[8];
		// Waits up to 30 s for a 1024-byte reply of type 833.
		sendIOCtrl(30, 1024, 832, 833, data, new SendIOCtrlCallBack() {
				@Override
				public void success(int reLength, int reCode, byte[] info) {
					dDialog();
					// Reply layout: a 4-byte little-endian count, then 36-byte records. With 1024
					// bytes at most (1024 - 4) / 36 = 28 fit, so a larger count is capped. Record
					// 2 starts at 76: name at 76–107, then mode, enctype, signal and status at
					// 108–111.
					int wifiSize = Packet.byteArrayToInt_Little(info, 0);
					int maxWifiSize = (info.length - 4) / 36;
					if (wifiSize > maxWifiSize) {
						wifiSize = maxWifiSize;
					}
					// A count of zero or less shows no list, only hiding the spinner.
					if (wifiSize > 0) {
						List<WifiInfo> list = new ArrayList<WifiInfo>(wifiSize);
						for (int i = 0; i < wifiSize; i++) {
							byte[] bs = new byte[32];
							int base = i * 36 + 4;
							System.arraycopy(info, base, bs, 0, 32);
							WifiInfo wi = new WifiInfo(getWifiName(bs));
							wi.mode = info[base + 32];
							wi.enctype = info[base + 33];
							wi.signal = info[base + 34];
							wi.status = info[base + 35];
							list.add(wi);
						}
						showWifiList(list);
					}
				}

				@Override
				public void error(int reLength, int reCode) {
					dDialog();
					String info = con.getResources().getString(R.string.send_error);
					A.toast(info);
				}
			});
	}

	private String getWifiName(byte[] nameBytes) {
		for (int i = 0; i < nameBytes.length; i++) {
			// The name ends at the first zero byte or after 32 bytes. It is read as the UTF-8
			// bytes the camera sends, and setWifiPwd sends it back in the same bytes.
			if (nameBytes[i] == 0) {
				return new String(nameBytes, 0, i, Charset.forName("UTF-8"));
			}
		}
		return new String(nameBytes, Charset.forName("UTF-8"));
	}

	/**
	 * List rows follow the order of the list, so a row's position selects the matching WifiInfo.
	 */
	private void showWifiList(final List<WifiInfo> list) {
		String[] str = new String[list.size()];
		for (int i = 0; i < list.size(); i++) {
			str[i] = list.get(i).SSid;
		}
		final DialogUtils info = DialogUtils.createDialog(con,
				-861274104);
		info.setTitle(con.getResources().getString(R.string.select_wifi));
		info.setListViewAdapter(new SelectTextAdapter(con, str));
		info.setItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> av, View view, int position,
					long id) {
				info.dismiss();
				setWifiPwd(list.get(position));
			}
		});
		info.show();
	}

	private void setWifiPwd(final WifiInfo wifi) {
		final View contentView = LayoutInflater.from(con).inflate(R.layout.dialog_camera_seting_wifi_pwd, null);
		final Dialog wifiDialog = new Dialog(con, R.style.MyDialog);
		((TextView)contentView.findViewById(R.id.tv_wifi_name)).setText(wifi.SSid);
		Button cancel = (Button) contentView.findViewById(R.id.dialog_btn_cancel);
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				wifiDialog.dismiss();
			}
		});
		Button ok = (Button) contentView.findViewById(R.id.dialog_btn_confirm);
		ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String pwd = ((EditText) contentView.findViewById(R.id.ed_pwd)).getText().toString().trim();
				if(pwd.length() == 0){
					A.toast(R.string.wifi_pwd_input);
					return;
				}
				wifiDialog.dismiss();
				sDialog();
				// The SSID goes back as UTF-8 bytes and the password in the platform default
				// charset; mode and enctype are reused from the scan result.
				byte[] data = SMsgAVIoctrlSetWifiReq.parseContent(wifi.SSid.getBytes(Charset.forName("UTF-8")), pwd.getBytes(),wifi.mode, wifi.enctype);
				// Waits 20 s for an 8-byte reply of type 835; a first byte of 0 means success.
				sendIOCtrl(20, 8, 834, 835, data,new SendIOCtrlCallBack() {
						@Override
						public void success(int reLength, int reCode,byte[] info) {
							if (info[0] == 0) {
								dDialog();
								DialogUtils success = DialogUtils.createDialog(con,-861274109);
								success.setMessage(R.string.set_wifi_succeess);
								success.show();
							}else{
								error(reLength, reCode);
							}
						}
						@Override
						public void error(int reLength, int reCode) {
							dDialog();
							DialogUtils error = DialogUtils.createDialog(con,-861274109);
							error.setMessage(R.string.set_wifi_error);
							error.show();
						}
				});
							}
						});
		wifiDialog.setContentView(contentView);
		wifiDialog.show();
	}

	private void showFlipList() {
		String[] str = con.getResources().getStringArray(R.array.camera_flip);
		final DialogUtils info = DialogUtils.createDialog(con, -861274104);
		info.setTitle(con.getResources().getString(R.string.flip_mode));
		info.setListViewAdapter(new SelectTextAdapter(con, str));
		info.setItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> av, View view, int position, long id) {
				info.dismiss();
				// The row position in the camera_flip array is sent directly as the flip mode.
				setFlip(position);
			}
		});
		info.show();
	}

	/**
	 * Sends five bytes: the AV index, then the mode in bytes 1 and 4. Any reply of type 881 within
	 * 30 s counts as success, and its content is not checked.
	 */
	private void setFlip(final int mode) {
		sDialog();
		byte[] data = new byte[5];
		data[0] = (byte) cinfo.avIndex;
		data[1] = (byte) mode;
		data[4] = (byte) mode;
		sendIOCtrl(30, 5, 880, 881, data,new SendIOCtrlCallBack() {
			@Override
			public void success(int reLength, int reCode, byte[] info) {
				dDialog();
			}
			@Override
			public void error(int reLength, int reCode) {
				dDialog();
				String info = con.getResources().getString(R.string.send_error);
				A.toast(info);
			}
		});
	}

	@SuppressLint("InflateParams")
	private void showInputPwd(final boolean isUserNameOrPwdError) {
		final View contentView = LayoutInflater.from(con).inflate(R.layout.dialog_camera_seting2, null);
		final Dialog pwdDialog = new Dialog(con, R.style.MyDialog);
		Button cancel = (Button) contentView.findViewById(R.id.dialog_btn_cancel);
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pwdDialog.dismiss();
			}
		});
		Button ok = (Button) contentView.findViewById(R.id.dialog_btn_confirm);
		ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String pwd = ((EditText) contentView.findViewById(R.id.ed_pwd)).getText().toString().trim();
				if(pwd.length() == 0){
					A.toast(R.string.pwd_hint);
					return;
				}else{
					new CameraUtil().updateUserNameAndPwd(cinfo, pwd);
					D.devDb.updateDevice(cinfo.dev);
					if(isUserNameOrPwdError){
						sDialog();
						initCamera();
					}
					pwdDialog.dismiss();
				}
			}
		});
		pwdDialog.setContentView(contentView);
		pwdDialog.show();
	}

	private void setResolution() {
		String[] str = con.getResources().getStringArray(R.array.camera_resolution);
		final DialogUtils info = DialogUtils.createDialog(con,-861274104);
		info.setTitle(con.getResources().getString(R.string.list_dialog_title));
		info.setListViewAdapter(new SelectTextAdapter(con, str));
		info.setItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> av, View view, int position, long id) {
				info.dismiss();
				sDialog();
				byte[] data = new byte[5];
				data[0] = (byte) cinfo.avIndex;
				// The position is sent as position + 1, so the first item gives 1. On success that
				// value becomes dev.status, is saved, and the camera reconnects; initCamera then
				// sends it in IO control 800.
				data[1] = (byte) (position+1);
				data[4] = data[1];
				sendIOCtrl(10,5, 800, 801, data,new SendIOCtrlCallBack() {
					@Override
					public void success(int reLength, int reCode, byte[] info) {
						if (info[0] == 0) {
							cinfo.dev.status = position+1;
							D.devDb.updateStatus(cinfo.dev);
							exitCamera(true, 1, null);
							
						}else{
							error(reLength, reCode);
						}
					}
					@Override
					public void error(int reLength, int reCode) {
						dDialog();
						String info = con.getResources().getString(R.string.send_error);
						A.toast(info);
					}
				});

			}
		});
		info.show();

	}

	/**
	 * Producer side of listData; runs until exitCamera clears isRunning or a session error breaks
	 * the loop.
	 */
	private class VideoThread extends Thread {
		@Override
		public void run() {
			while (isRunning) {
				// Each frame is copied out to a fresh array of readLength bytes, because
				// videoBuffer is reused by every receive.
				readLength = AVAPIs.avRecvFrameData2(cinfo.avIndex,
						videoBuffer, VIDEO_BUF_SIZE, outBufSize, outFrmSize,
						frameInfo, FRAME_INFO_SIZE, outFrmInfoBufSize,
						frameNumber);
				if (readLength == AVAPIs.AV_ER_DATA_NOREADY) {
					continue;
				} else if (readLength >= 0) {
					// A frame with bit 0 of frameInfo[2] set turns queuing back on. When the queue
					// already holds more than 20 frames and an unflagged frame arrives, queuing
					// stops until the next flagged frame. Lost or incomplete frames stop it the
					// same way. Example: with 21 queued, unflagged frames are dropped until a
					// flagged one arrives.
					if ((frameInfo[2] & 1) == 1) {
						isAddPframe = true;
					} else if (listData.size() > 20) {
						if (isAddPframe) {
							isAddPframe = false;
						}
					}
					if (isAddPframe) {
						readFramData = new byte[readLength];
						System.arraycopy(videoBuffer, 0, readFramData, 0,readLength);
						listData.add(readFramData);
					}
				} else if (readLength == AVAPIs.AV_ER_LOSED_THIS_FRAME) {
					isAddPframe = false;
				} else if (readLength == AVAPIs.AV_ER_INCOMPLETE_FRAME) {
					isAddPframe = false;
				} else if (readLength == AVAPIs.AV_ER_SESSION_CLOSE_BY_REMOTE) {
					// Only these three session errors end the loop; any other negative result is
					// skipped and the loop reads again.
					break;
				} else if (readLength == AVAPIs.AV_ER_REMOTE_TIMEOUT_DISCONNECT) {
					break;
				} else if (readLength == AVAPIs.AV_ER_INVALID_SID) {
					break;
				}
			}
			listData.clear();
			// isRunning is still true only when the loop broke on a session error. A stop from
			// exitCamera clears it first, so no connection-lost message is posted then.
			if (isRunning) {
				mh.sendEmptyMessage(44444);
			}
		}

		private final int FRAME_INFO_SIZE = 24;
		private final int VIDEO_BUF_SIZE = 2764800;
		private byte[] frameInfo = new byte[FRAME_INFO_SIZE];
		private byte[] videoBuffer = new byte[VIDEO_BUF_SIZE];
		private int[] frameNumber = new int[1];
		/**
		 * Volatile because exitCamera writes it from another thread.
		 */
		volatile boolean isRunning = true;
		private boolean isAddPframe = true;
		private byte[] readFramData;
		private int readLength;
		private int[] outBufSize = new int[1];
		private int[] outFrmSize = new int[1];
		private int[] outFrmInfoBufSize = new int[1];
	}

	/**
	 * The track (8000 Hz, 16-bit mono, twice the minimum buffer, streaming mode) is created and
	 * started in the constructor, so it plays before run begins.
	 */
	private class AudioThread extends Thread {
		public AudioThread() {
			int minBufSize = AudioTrack.getMinBufferSize(8000,
					AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000,
					AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT, minBufSize * 2,
					AudioTrack.MODE_STREAM);
			mAudioTrack.play();
		}

		@Override
		public void run() {
			while (isRecvAudio) {
				// A negative count ends the loop. Up to 2 buffered frames cause a 30 ms sleep and
				// a recheck, so decoding starts only with at least 3 frames waiting.
				int ret = AVAPIs.avCheckAudioBuf(cinfo.avIndex);
				if (ret < 0) {
					System.out.printf("[%s] 声音 开始错误: %d\n", Thread
							.currentThread().getName(), ret);
					break;
				}
				if (ret <= 2) {
					try {
						Thread.sleep(30);
					} catch (InterruptedException e) {
						System.out.println(e.getMessage());
						break;
					}
					continue;
				}
				ret = AVAPIs.avRecvAudioData(cinfo.avIndex, audioBuffer,
						AUDIO_BUF_SIZE, frameInfo, FRAME_INFO_SIZE, frameNumber);
				if (ret == AVAPIs.AV_ER_SESSION_CLOSE_BY_REMOTE) {
					System.out.printf("声音[%s] AV_ER_SESSION_CLOSE_BY_REMOTE\n", Thread.currentThread().getName());
					break;
				}else if (ret == AVAPIs.AV_ER_REMOTE_TIMEOUT_DISCONNECT) {
					System.out.printf("声音[%s] AV_ER_REMOTE_TIMEOUT_DISCONNECT\n", Thread.currentThread().getName());
					break;
				}else if (ret == AVAPIs.AV_ER_INVALID_SID) {
					System.out.printf("声音[%s] Session cant be used anymore\n", Thread.currentThread().getName());
					break;
				}else if (ret == AVAPIs.AV_ER_LOSED_THIS_FRAME) {
					continue;
				}else if((frameInfo[0] & 0xff) + ((frameInfo[1] & 0xff) << 8) == 138){
					// 帧信息前两字节（小端）为音频编码类型
					int len = DecG726.g711_decode(audiodecodeBuffer,audioBuffer, ret, 0);
					mAudioTrack.write(audiodecodeBuffer, 0, len);
				}else{
					// Clearing isRecvAudio here keeps AUDIOBREAK from also being posted for a
					// format error.
					isRecvAudio = false;
					mh.sendEmptyMessage(AUDIOFORMATERROR);
					break;
				}
			}
			System.out.printf("声音 Exit", Thread.currentThread().getName());
			// AUDIOBREAK is sent only when the loop broke on an error while audio was still wanted.
			// exitAudio clears the flag first.
			if(isRecvAudio){
				mh.sendEmptyMessage(AUDIOBREAK);
			}
			// The thread stops and releases its own track on every exit path.
			mAudioTrack.stop();
			mAudioTrack.release();
		}

		private final int AUDIO_BUF_SIZE = 1024;
		private final int FRAME_INFO_SIZE = 16;
		public volatile boolean isRecvAudio = true;
		private AudioTrack mAudioTrack;
		private int[] frameNumber = new int[1];
		private byte[] frameInfo = new byte[FRAME_INFO_SIZE];
		private byte[] audioBuffer = new byte[AUDIO_BUF_SIZE];
		private byte[] audiodecodeBuffer = new byte[AUDIO_BUF_SIZE];
	}

	/** 播放视频线程 */
	private class DecoderThread extends Thread {
		/**
		 * Consumer side of listData: decodes frames into mPixel, copies them into VideoBit and
		 * draws them scaled into RectOfScale.
		 */
		private SurfaceHolder sfh;
		private byte[] mPixel;
		private ByteBuffer buffer;
		private int[] gotPicture = new int[4];
		private Bitmap VideoBit;
		private int oldWidth = 0, oldHeight = 0;

		public DecoderThread(SurfaceHolder holder) {
			sfh = holder;
		}

		/**
		 * Returns a copy, so the saved image stays the same while later frames are written into
		 * VideoBit.
		 */
		public Bitmap getImg() {
			return VideoBit.copy(Bitmap.Config.ARGB_8888, false);
		}

		/**
		 * Rescales the last known frame size to the current windowWidth after a switch between
		 * portrait and full screen.
		 */
		protected void windowChange() {
			setShowVideoView(oldWidth, oldHeight);
		}

		/**
		 * Posts handler code 1, reallocates the pixel buffer and bitmap for the new size and
		 * computes the drawn height. Example: windowWidth 1080 and a 1280×720 frame give a scale
		 * of 0.84375 and a height of 607.
		 */
		private void setShowVideoView(final int width, final int height) {
			mh.sendEmptyMessage(1);
			/** 设置视频数据的源width and height */
			oldWidth = width;
			oldHeight = height;
			mPixel = new byte[oldWidth * height * 3];
			buffer = ByteBuffer.wrap(mPixel);
			VideoBit = Bitmap.createBitmap(oldWidth, gotPicture[3],
					Bitmap.Config.RGB_565);
			float par = windowWidth / width;
			final int he = (int) (height * par);
			RectOfScale = new RectF(0, 0, windowWidth, he);
			// Only the portrait height is kept, so leaving full screen restores the header with
			// the video's aspect ratio.
			if (!isLandscape) {
				mainViewHe = he;
			}
			// View sizes change on the UI thread; the title shows the device name with the frame
			// size, for example "Name(1280*720)".
			con.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ViewGroup.LayoutParams p1 = mainView.getLayoutParams();
					p1.width = (int) windowWidth;
					p1.height =  he;
					mainView.setLayoutParams(p1);

					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) windowWidth,
							he);
					mSurfaceView.setLayoutParams(params);
					mSurfaceView.setOnTouchListener(ptTouch);
					mSurfaceView.setVisibility(View.VISIBLE);
					TextView na = (TextView) mainView.findViewById(R.id.headbar_title_tx);
					String info = cinfo.dev.DeviceName + "(" + width + "*" + height + ")";
					na.setText(info);
				}
			});
		}

		@Override
		public void run() {
			mPixel = new byte[VIDEO_BUF_SIZE];
			buffer = ByteBuffer.wrap(mPixel);
			while (isRunning) {
				// Waits until at least two frames are queued, then decodes the oldest; with fewer
				// it checks again at once.
				if (listData.size() >= 2) {
					byte[] bs = listData.poll();
					// The decoder writes pixels into mPixel and reports the frame width and height
					// in gotPicture[2] and gotPicture[3].
					DecH264.DecoderNal(bs, bs.length, gotPicture, mPixel);
					// A width change, including the first frame while oldWidth is 0, resizes the
					// buffers and views before the frame is copied.
					if (oldWidth != gotPicture[2]) {
						setShowVideoView(gotPicture[2], gotPicture[3]);
					}
					// Rewinding makes each copy read mPixel from its start.
					buffer.rewind();
					if (VideoBit != null) {
						VideoBit.copyPixelsFromBuffer(buffer);
						// If the surface is not ready, lockCanvas gives null and this frame is not
						// drawn.
						Canvas canvas = sfh.lockCanvas(null);
						if (canvas != null) {
							canvas.drawBitmap(VideoBit, null, RectOfScale,
									null);
							sfh.unlockCanvasAndPost(canvas);
						}
					}
				}
			}
			listData.clear();
		}
		private static final int VIDEO_BUF_SIZE = 2764800;
		protected volatile boolean isRunning = true;
	}

	/**
	 * 视频控制面板按钮监听
	 **/
	private OnClickListener buClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// The play button is hidden while its request runs. With buPlayIsPlay set, a tap
			// reconnects; otherwise it stops playback and, through EXITOK with arg1 0, brings the
			// play button back.
			int vid = v.getId();
			if (vid == R.id.bu_close) {
				removeCameraView(null);
			} else if (vid == R.id.bu_save_img) {
				saveImage();
			} else if (vid == R.id.camer_set) {
				showSetList();
			} else if (vid == R.id.button1) {
				fullScreen();
			} else if (vid == R.id.bu_play) {
				setButtonPlay(false);
				if (buPlayIsPlay) {
					buPlayIsPlay = false;
					userPlay = true;
					sDialog();
					initCamera();
				} else {
					userPlay = false;
					exitCamera(true, 0, null);
				}
			} else if (vid == R.id.bu_audio) {
				if (isPlayAudio) {
					exitAudio();
				} else {
					initAudio();
				}
			}
		}
	};
	/** 视频画面触摸：轻点切换按钮栏，滑动发送云台命令 */
	@SuppressLint("ClickableViewAccessibility")
	private OnTouchListener ptTouch = new OnTouchListener() {
		// Raw screen coordinates of the press, so the drag distance does not depend on view
		// position.
		private int start_x, start_y;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				start_x = (int) event.getRawX();
				start_y = (int) event.getRawY();
				break;
			case MotionEvent.ACTION_UP:
				int curx = (int) event.getRawX() - start_x;
				int cury = (int) event.getRawY() - start_y;
				byte[] bs;
				// A move under 20 px on both axes counts as a tap and toggles the button bar.
				// Otherwise the longer axis picks one command, sent as IO control 4097. Example:
				// dx -60, dy 15 is horizontal and leftward, so the first byte is 6 with 4 as the
				// second.
				if (Math.abs(curx) < 20 && Math.abs(cury) < 20) {

					if (buttonView.getVisibility() == View.VISIBLE) {
						buttonView.setVisibility(View.INVISIBLE);
					} else {
						buttonView.setVisibility(View.VISIBLE);
					}
				} else {
					if (Math.abs(curx) > Math.abs(cury)) {
						if (curx > 0) {
							bs = SMsgAVIoctrlPtzCmd.parseContent(
									(byte) 3,
									(byte) 4, (byte) 0, (byte) 0, (byte) 0,
									(byte) 0);
						} else {
							bs = SMsgAVIoctrlPtzCmd.parseContent(
									(byte) 6,
									(byte) 4, (byte) 0, (byte) 0, (byte) 0,
									(byte) 0);
						}
					} else {
						// Raw y grows downward, so a positive cury is a downward drag, which sends
						// first byte 1; an upward drag sends 2.
						if (cury > 0) {
							bs = SMsgAVIoctrlPtzCmd.parseContent(
									(byte) 1,
									(byte) 8, (byte) 0, (byte) 0, (byte) 0,
									(byte) 0);
						} else {
							bs = SMsgAVIoctrlPtzCmd.parseContent(
									(byte) 2,
									(byte) 8, (byte) 0, (byte) 0, (byte) 0,
									(byte) 0);
						}
					}
					new sendThread(4097, bs, null).start();
				}
			default:
				break;
			}
			return true;
		}
	};

	/**
	 * Receives the codes posted by the worker threads and applies them to the views on the looper
	 * of the thread that created this Camera2.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mh = new Handler() {
		// Only resets the button and drops the reference; by then AudioThread has already left its
		// loop.
		private void reSetAudio() {
			isPlayAudio = false;
			buAudio.setBackgroundResource(R.drawable.camera_audio_open);
			buAudio.setVisibility(View.VISIBLE);
			if (audioThread != null) {
				audioThread = null;
			}
		}

		private LayoutInflater inflater;

		@SuppressLint("InflateParams")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case EXITOK:
				// arg1 of 1 reconnects at once; any other value leaves the camera stopped with the
				// play button shown.
				if (msg.arg1 == 1) {
					sDialog();
					initCamera();
				} else {
					buPlayIsPlay = true;
					setButtonPlay(true);
				}
				break;
			// Wrong login: stop the spinner, offer the play button and ask for a password, which
			// then retries setup.
			case AVAPIs.AV_ER_WRONG_VIEWACCOUNT:
				dDialog();
				buPlayIsPlay = true;
				setButtonPlay(true);
				showInputPwd(true);
				break;
			// Posted by the decoder when the frame size changes, including the first frame, which
			// means video is playing.
			case 1:
				userPlay = true;
				buPlayIsPlay = false;
				setButtonPlay(true);
				dDialog();
				break;
			// Posted by VideoThread when the session ends on its own; shows a lost-connection
			// dialog and tears down without posting EXITOK.
			case 44444:
				buPlayIsPlay = true;
				setButtonPlay(true);
				mSurfaceView.setVisibility(View.GONE);
				DialogUtils dl = DialogUtils.createDialog(con,-861274109);
				dl.setMessage(R.string.connet_out);
				dl.show();
				exitCamera(false, 0, null);
				break;
			case AUDIOBREAK:
				reSetAudio();
				break;
			case AUDIOFORMATERROR:
				reSetAudio();
				inflater = LayoutInflater.from(con);
				View layout1 = inflater.inflate(R.layout.dialog, null);
				TextView tv_message1 = (TextView) layout1.findViewById(R.id.tv_message);
				tv_message1.setText("音频格式不支持");
				// 创建Dialog
				new AlertDialog.Builder(con).setTitle(R.string.dialog_notify)
						.setView(layout1).setNegativeButton("确定", null).show();
				break;
			// The sender thread has already cleared its own flag, so only the dialog and the
			// button text need resetting.
			case AUDIOSENDERROR:
				inflater = LayoutInflater.from(con);
				View layout = inflater.inflate(R.layout.dialog, null);
				TextView tv_message = (TextView) layout.findViewById(R.id.tv_message);
				tv_message.setText("发送音频中断了");
				// 创建Dialog
				new AlertDialog.Builder(con).setTitle(R.string.dialog_notify)
						.setView(layout).setNegativeButton("确定", null).show();
				bu_sound_recording.setText("开始说话");

				break;
			default:
				// Every other code lands here, including the negative SDK results from initCamera
				// and 2 from a failed IOTC start, and is shown in the error dialog.
				dDialog();
				buPlayIsPlay = true;
				setButtonPlay(true);
				String info = con.getResources().getString(R.string.open_camera_error);
				DialogUtils dialog = DialogUtils.createDialog(con,-861274109);
				dialog.setMessage(info + ":" + msg.what);
				dialog.show();
				break;
			}
		}
	};

	/** 执行发送 */
	private class sendThread extends Thread {
		/**
		 * Sends one IO control and ignores the result; callFinish, when set, is told once the call
		 * returns.
		 */
		private int IOCode;
		private byte[] data;
		private SendIOCtrlFinish callFinish;

		public sendThread(int IOCode, byte[] data,
				SendIOCtrlFinish callFinish) {
			this.IOCode = IOCode;
			this.data = data;
			this.callFinish = callFinish;
		}

		public void run() {
			// callFinish.finish runs on the UI thread after the send call returns, whatever that
			// call returned, because it changes the buttons.
			AVAPIs.avSendIOCtrl(cinfo.avIndex, IOCode, data, data.length);
			if (callFinish != null)
				con.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						callFinish.finish();
					}
				});
		}
	}
	/** 获取返回信息接口 */
	public interface SendIOCtrlCallBack {
		/**
		 * info is the whole receive buffer, sized reDataLength, so it can be longer than the
		 * reLength bytes actually received.
		 */
		void success(int reLength, int reCode, byte[] info);

		void error(int reLength, int reCode);
	}

	/** AV服务返回接口 */
	public interface SendIOCtrlFinish {

		/**
		 * sendThread calls finish only; the shown code never calls error.
		 */
		void finish();

		void error();
	}

	/** 接收IOCtrl线程 */
	private class RecvThread extends Thread {

		/**
		 * Filled by avRecvIOCtrl with the type of the reply that arrived.
		 */
		private int[] pioType = new int[1];
		private int reIOCode, outTime;
		private SendIOCtrlCallBack callback;
		private byte[] ioCtrlBuf;

		RecvThread(int outTime, int reIOCode, SendIOCtrlCallBack callback,
				int reDataLength) {
			this.outTime = outTime;
			this.reIOCode = reIOCode;
			this.callback = callback;
			ioCtrlBuf = new byte[reDataLength];
		}

		@Override
		public void run() {
			// The timeout is given in milliseconds: outTime 30 waits up to 30000 ms.
			final int resLength = AVAPIs.avRecvIOCtrl(cinfo.avIndex, pioType,
					ioCtrlBuf, ioCtrlBuf.length, outTime * 1000);
			con.runOnUiThread(new Runnable() {
				@Override
				public void run() {

					// A reply of another type counts as failure, even if it arrived in time.
					if (resLength >= 0 && reIOCode == pioType[0]) {
						callback.success(resLength, pioType[0], ioCtrlBuf);

					} else {
						callback.error(resLength, pioType[0]);
					}
				}
			});
			// Cleared once the result is posted, so a new request may start before the callback
			// has run.
			isSendingIOCtrl = false;
		}
	}

	/** 关闭摄像头接口 */
	public interface RemoveFinish {
		/**
		 * Called on the UI thread after exitCamera's background teardown finishes.
		 */
		void finish();
	}
	
}
