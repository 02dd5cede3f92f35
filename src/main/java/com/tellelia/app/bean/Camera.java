/*
 * Runs one live-video session with a networked camera through the IOTC and AV native APIs. The
 * constructor starts initCamera on a background thread, which initializes the libraries and
 * connects by device UID; loadCamera then starts the AV client, and onStart launches the receive
 * and decode threads. Every outcome reaches the activity only as an empty message on mh, using
 * either a fixed code (1, 2, 44444) or the negative return value of the failing call. Decoded
 * frames are drawn onto the SurfaceView scaled to screen width, and sendIOCtrl pairs one send with
 * a timed receive whose result reaches a callback on the UI thread.
 */
package com.tellelia.app.bean;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.decoder.util.DecH264;
import com.tellelia.app.entity.Device2;
import com.tellelia.app.util.CameraUtil;
import com.tellelia.app.util.Pwd;
import com.galvatro.app.A;
import com.galvatro.app.R;
import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.IOTCAPIs;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * One camera session. cameraStatus moves from 0 to 1 after library init, to 2 after connect, and
 * to 3 once the AV client starts. exitCamera undoes only the stages reached. Frames flow from
 * VideoThread through listData to DecoderThread.
 */
public final class Camera {
	/**
	 * Receives every status and error code as an empty message, so the what value is the only
	 * information passed.
	 */
	private Handler mh;
	/**
	 * Destination rectangle for every frame: full screen width, with height scaled by the same
	 * ratio; set in setShowVideoView.
	 */
	private RectF RectOfScale;
	private float wWidth;
	/**
	 * Lets only one sendIOCtrl exchange run at a time; calls made in the meantime are dropped, not
	 * queued.
	 */
	private boolean isSendingIOCtrl = false;
	private int cameraStatus = 0;
	/**
	 * Session id from IOTC_Connect_ByUID; -1 until connected, negative on a failed connect.
	 */
	private int sid = -1;
	private Activity con;
	private DecoderThread decoderThread;
	private SurfaceView mSurfaceView;
	private SurfaceHolder mSurfaceHolder;
	private View buttonView;
	/**
	 * Handoff between VideoThread, which adds frames, and DecoderThread, which removes them; a
	 * concurrent queue because both threads use it without locks.
	 */
	private ConcurrentLinkedQueue<byte[]> listData = new ConcurrentLinkedQueue<byte[]>();
	/**
	 * Kept in a field so the scanner callbacks can reach the connection they belong to.
	 */
	private MediaScannerConnection msc;
	/**
	 * Tells a tap from a swipe by the distance between the down and up points in raw screen
	 * coordinates.
	 */
	@SuppressLint("ClickableViewAccessibility")
	private View.OnTouchListener ptTouch = new View.OnTouchListener() {
		private int start_x;
		private int start_y;

		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				start_x = (int) event.getRawX();
				start_y = (int) event.getRawY();
				break;
			case MotionEvent.ACTION_UP:
				int curx = (int) event.getRawX() - start_x;
				int cury = (int) event.getRawY() - start_y;
				// Under 20 px on both axes counts as a tap: down at (100,100) and up at (112,95)
				// gives (12,-5), so buttonView visibility flips and no command is sent.
				if (Math.abs(curx) < 20 && Math.abs(cury) < 20) {
					if (buttonView.getVisibility() == View.VISIBLE) {
						buttonView.setVisibility(View.INVISIBLE);
					} else {
						buttonView.setVisibility(View.VISIBLE);
					}
					break;
				}
				byte[] bs;
				// The larger axis wins: a move of (60,-30) is horizontal and positive, so the
				// first byte is 3; (10,-50) is vertical and upward, so it is 2.
				if (Math.abs(curx) > Math.abs(cury)) {
					if (curx > 0) {
						bs = AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent(
								(byte) 3, (byte) 4, (byte) 0,
								(byte) 0, (byte) 0, (byte) 0);
					} else {
						bs = AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent(
								(byte) 6, (byte) 4, (byte) 0,
								(byte) 0, (byte) 0, (byte) 0);
					}
				} else {
					if (cury > 0) {
						bs = AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent(
								(byte) 1, (byte) 8, (byte) 0,
								(byte) 0, (byte) 0, (byte) 0);
					} else {
						bs = AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent(
								(byte) 2, (byte) 8, (byte) 0,
								(byte) 0, (byte) 0, (byte) 0);
					}
				}
				// Sent on its own thread so the native call does not block the UI thread.
				new sendThread(4097, bs, null)
						.start();
				break;
			}
			// Returning true for ACTION_DOWN is what makes the view deliver the matching
			// ACTION_UP.
			return true;
		}
	};

	public Device2 dev;
	public IPCameraInfo cinfo;

	/**
	 * Does not block: library init and connect run on initCamera, and results arrive through h.
	 */
	public Camera(Activity activity, Device2 dev, Handler h, SurfaceView surfaceView) {
		this.con = activity;
		this.dev = dev;
		this.cinfo = new CameraUtil().deviceToCamera(dev);
		this.mh = h;

		mSurfaceView = surfaceView;
		mSurfaceHolder = mSurfaceView.getHolder();
		buttonView = activity.findViewById(R.id.buttonView);

		new initCamera().start();
	}

	/**
	 * The surface becomes visible only after a decoded frame has set the picture size; it stays
	 * visible after onPause, which drops the decoder thread.
	 */
	public void saveImage() {
		if (mSurfaceView.getVisibility() != View.VISIBLE || decoderThread == null) {
			A.toast(R.string.video_not_open);
			return;
		}
		// insertImage stores the bitmap in the media store and returns a content URI string, or
		// null on failure.
		String url =
				MediaStore.Images.Media.insertImage(con.getContentResolver(),
						decoderThread.getImg(), "", "");
		// The file path of the inserted image is needed so the media scanner can index it. A
		// failed insert gives no url.
		Cursor c = url == null ? null : con.getContentResolver().query(Uri.parse(url), null, null, null, null);
		if (c == null || c.getCount() < 1 || !c.moveToFirst()) {
			A.toast(R.string.save_imgage_erroe);
			return;
		}
		// The DATA column holds the file system path of the stored image.
		final String filePath =
				c.getString(c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
		c.close();
		// The scanner connects asynchronously, so scanFile runs only from onMediaScannerConnected,
		// and the connection is released once the scan completes.
		msc =
				new MediaScannerConnection(con,
						new MediaScannerConnection.MediaScannerConnectionClient() {
							public void onMediaScannerConnected() {
								msc.scanFile(filePath, "image/jpeg");
							}

							public void onScanCompleted(String path, Uri uri) {
								msc.disconnect();
								msc = null;
							}
						});
		msc.connect();
		// Shown right away, before the scan has finished.
		A.toast(con.getResources().getString(R.string.save_imgage_ok)
				+ filePath);
	}

	/**
	 * Only at status 2 does it start the AV client, with the password passed through Pwd.HloveyRC4
	 * and a 6000 timeout; a failure sends the negative avIndex and leaves status at 2, so a later
	 * call retries. At status 3 it goes straight to onStart, and at 0 or 1 it does nothing and
	 * still returns true.
	 */
	public boolean loadCamera() {
		if (cameraStatus == 2) {
			cinfo.avIndex =
					AVAPIs.avClientStart(sid, cinfo.userName,
							new Pwd().HloveyRC4(cinfo.pwd, null), 6000, new long[1], 0);
			if (cinfo.avIndex < 0) {
				mh.sendEmptyMessage(cinfo.avIndex);
				return false;
			} else {
				cameraStatus = 3;
			}
		}
		if (cameraStatus > 2) {
			onStart();
		}
		return true;
	}

	/**
	 * Sends IO code 511 with eight zero bytes before streaming; only a non-negative result starts
	 * the two threads, and the decoder draws to the holder captured in the constructor.
	 */
	public void onStart() {
		if (cameraStatus > 2) {
			int ret =
					AVAPIs.avSendIOCtrl(cinfo.avIndex, 511,
							new byte[8], 8);
			if (ret < 0) {
				mh.sendEmptyMessage(ret);
			} else {
				videoThread = new VideoThread();
				videoThread.start();
				decoderThread = new DecoderThread(mSurfaceHolder);
				decoderThread.start();
			}
		}

	}

	/**
	 * Both loops run while isRunning is true, so setting it false ends them.
	 */
	public void onPause() {
		// videoThread serves as the marker of a started stream; clearing both references makes
		// saveImage refuse and lets onStart create fresh threads. Code 767 with eight zero bytes
		// is then sent on its own thread.
		if (videoThread != null) {
			decoderThread.isRunning = videoThread.isRunning = false;
			videoThread = null;
			decoderThread = null;
			new sendThread(767, new byte[8], null).start();
		}
	}

	public void exitCamera() {
		// Teardown runs on a background thread in reverse order of setup; avDeInitialize runs
		// whatever stage was reached.
		new Thread() {
			public void run() {
				if (cameraStatus > 2)
					AVAPIs.avClientStop(cinfo.avIndex);
				if (cameraStatus > 1)
					IOTCAPIs.IOTC_Session_Close(sid);
				AVAPIs.avDeInitialize();
			}
		}.start();

	}

	/**
	 * outTime is in seconds and reDataLength sizes the reply buffer; a reply counts as success
	 * only if its IO type equals reIOCode, and calls made while an exchange is in flight never
	 * reach the callback.
	 */
	public void sendIOCtrl(int outTime, int reDataLength, int IOCode, int reIOCode,
			byte[] data, SendIOCtrlCallBack callback) {
		if (!isSendingIOCtrl) {
			isSendingIOCtrl = true;
			new sendThread(IOCode, data, null).start();
			new RecvThread(outTime, reIOCode, callback, reDataLength).start();
		}
	}

	/**
	 * Sends once and discards the return value of avSendIOCtrl; callFinish, when given, runs on
	 * this background thread after the send, and data must be non-null because its length is read.
	 */
	private class sendThread extends Thread {
		private int IOCode;
		private byte[] data;
		private SendIOCtrlFinish callFinish;

		public sendThread(int IOCode, byte[] data, SendIOCtrlFinish callFinish) {
			this.IOCode = IOCode;
			this.data = data;
			this.callFinish = callFinish;
		}

		public void run() {
			AVAPIs.avSendIOCtrl(cinfo.avIndex, IOCode, data, data.length);
			if (callFinish != null)
				callFinish.finish();

		}
	}

	private class RecvThread extends Thread {
		private int outTime;
		private int reIOCode;
		private int[] pioType = new int[1];
		private SendIOCtrlCallBack callback;
		private byte[] ioCtrlBuf;

		RecvThread(int outTime, int reIOCode, SendIOCtrlCallBack callback, int reDataLength) {
			this.outTime = outTime;
			this.reIOCode = reIOCode;
			this.callback = callback;
			this.ioCtrlBuf = new byte[reDataLength];

		}

		public void run() {
			final int resLength =
					AVAPIs.avRecvIOCtrl(cinfo.avIndex, pioType, ioCtrlBuf, ioCtrlBuf.length,
							outTime * 1000);
			con.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// A reply of another type, or a negative length, goes to error with the raw
					// length and the received type.
					if (resLength >= 0 && reIOCode == pioType[0]) {
						callback.success(resLength, pioType[0], ioCtrlBuf);
					} else {
						callback.error(resLength, pioType[0]);
					}

				}
			});

			// Cleared on this thread, possibly before the posted callback runs, so a new
			// sendIOCtrl issued from inside the callback is accepted.
			isSendingIOCtrl = false;
		}
	}

	/**
	 * Each stage runs only if cameraStatus has not yet reached it, then hands off to loadCamera.
	 */
	private class initCamera extends Thread {
		public void run() {
			if (cameraStatus == 0) {
				// The argument always lies in 10000..19999, taken from the clock's last four
				// digits: a time ending in 3456 gives 13456.
				int ret =
						IOTCAPIs.IOTC_Initialize2((int) (System.currentTimeMillis() % 10000 + 10000));
				// Both 0 and -3 are treated as initialized; any other result sends message 2 and
				// stops.
				if (ret == 0 || ret == -3) {
					cameraStatus = 1;
					AVAPIs.avInitialize(3);
				} else {
					mh.sendEmptyMessage(2);
					return;
				}
			}

			if (cameraStatus == 1) {
				sid = IOTCAPIs.IOTC_Connect_ByUID(cinfo.dev.DeviceId);
				if (sid < 0) {
					mh.sendEmptyMessage(sid);
					return;
				} else {
					cameraStatus = 2;
				}

			}
			loadCamera();

		}
	}

	/**
	 * Set by onStart and cleared by onPause, which uses it to tell whether streaming was started.
	 */
	private VideoThread videoThread;

	private class VideoThread extends Thread {
		volatile boolean isRunning = true;
		private final int FRAME_INFO_SIZE = 24;
		/**
		 * 1024 * 2700 = 2,764,800 bytes, the largest frame one receive can hold.
		 */
		private final int VIDEO_BUF_SIZE = 1024 * 2700;
		private byte[] frameInfo = new byte[FRAME_INFO_SIZE];
		private byte[] videoBuffer = new byte[VIDEO_BUF_SIZE];
		private int[] frameNumber = new int[1];
		/**
		 * When false, incoming frames are dropped until the next key frame reopens the gate, so
		 * decoding resumes from a complete picture.
		 */
		private boolean isAddPframe = true;
		private int[] outBufSize = new int[1];
		private int[] outFrmSize = new int[1];
		private int[] outFrmInfoBufSize = new int[1];
		private int readLength;
		private byte[] readFramData;

		public void run() {
			while (isRunning) {
				readLength =
						AVAPIs.avRecvFrameData2(cinfo.avIndex, videoBuffer, VIDEO_BUF_SIZE,
								outBufSize, outFrmSize, frameInfo, FRAME_INFO_SIZE, outFrmInfoBufSize,
								frameNumber);
				// This code is retried at once without touching the gate.
				if (readLength == -20012) {
					continue;
				}
				if (readLength >= 0) {
					if ((frameInfo[2] & 1) == 1) { // frameInfo[2] is isKeyFrame
						isAddPframe = true;
					} else if (listData.size() > 20 && isAddPframe) {
						isAddPframe = false;
					}
					if (isAddPframe) {
						// A copy per frame is needed because videoBuffer is overwritten by the
						// next receive.
						readFramData = new byte[readLength];
						System.arraycopy(videoBuffer, 0, readFramData, 0, readLength);
						listData.add(readFramData);
					}
					continue;
				} else if (readLength == -20014) {
					isAddPframe = false;
					continue;
				} else if (readLength == -20013) {
					isAddPframe = false;
					continue;
				} else if (readLength == -20015 || readLength == -20016 || readLength == -20010) {
					break;
				}
			}// while

			// If isRunning is still true, the loop ended without onPause, so the handler gets 44444.
			if (isRunning) {
				mh.sendEmptyMessage(44444);
			}

		}
	}

	/**
	 * Decodes queued frames into mPixel through DecH264 and draws each picture onto the surface.
	 */
	private class DecoderThread extends Thread {
		private SurfaceHolder sfh;
		private volatile boolean isRunning = true;
		private Bitmap VideoBit;
		/**
		 * Filled by DecoderNal; index 2 is read as width and index 3 as height.
		 */
		private int[] gotPicture = new int[4];
		private byte[] mPixel;
		private ByteBuffer buffer;

		/**
		 * Starts at 0 so the first decoded picture always triggers setShowVideoView.
		 */
		private int oldWidth = 0;

		/**
		 * Returns a copy, so the saved image does not change while decoding keeps writing into
		 * VideoBit, or null before the first frame.
		 */
		public Bitmap getImg() {

			return VideoBit == null ? null : VideoBit.copy(Bitmap.Config.ARGB_8888, false);
		}

		public DecoderThread(SurfaceHolder holder) {
			this.sfh = holder;
		}

		/**
		 * Sends message 1, reallocates mPixel to width * height * 3 bytes (1280x720 gives
		 * 2,764,800, the same as the initial buffer), builds the bitmap and lays out the views on
		 * the UI thread.
		 */
		private void setShowVideoView(final int width, final int height) {
			mh.sendEmptyMessage(1);
			oldWidth = width;
			mPixel = new byte[oldWidth * height * 3];
			buffer = ByteBuffer.wrap(mPixel);
			VideoBit = Bitmap.createBitmap(oldWidth, gotPicture[3], Bitmap.Config.RGB_565);
			final DisplayMetrics dm = new DisplayMetrics();
			con.getWindowManager().getDefaultDisplay().getMetrics(dm);
			wWidth = dm.widthPixels;

			// Scales to screen width: a 1080 px screen and 1280x720 video give par 0.84375 and he
			// 607.
			final float par = wWidth / width;
			final int he = (int) (height * par);
			RectOfScale = new RectF(0, 0, wWidth, he);
			con.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					RelativeLayout.LayoutParams params =
							new RelativeLayout.LayoutParams((int) wWidth, he);
					// Centers the view vertically: with screen height 1920, (1920 - 607) / 2 =
					// 656.
					params.topMargin = (dm.heightPixels - he) / 2;
					mSurfaceView.setLayoutParams(params);

					// The touch listener is attached only once a picture exists.
					mSurfaceView.setOnTouchListener(ptTouch);

					mSurfaceView.setVisibility(View.VISIBLE);
					con.findViewById(R.id.customer_device_control_main).setBackgroundResource(
							R.drawable.black);
					TextView na = (TextView) con.findViewById(R.id.headbar_title_tx);
					String info =
							cinfo.dev.DeviceName + "(" + width + "*" + height + ")";
					na.setText(info);
					RelativeLayout.LayoutParams pa =
							(RelativeLayout.LayoutParams) na.getLayoutParams();
					// Aligns the title with the top of the video.
					pa.topMargin = params.topMargin;
					na.setLayoutParams(pa);
				}
			});
		}

		public void run() {
			// Sized before the picture size is known so the first decode has room.
			mPixel = new byte[1024 * 2700];
			buffer = ByteBuffer.wrap(mPixel);
			while (isRunning) {
				// Decodes only while at least two frames are queued, so one frame always stays
				// behind.
				if (listData.size() >= 2) {

					byte[] bs = listData.poll();
					DecH264.DecoderNal(bs, bs.length, gotPicture, mPixel);

					// A new width rebuilds buffers, bitmap and layout before this frame is drawn.
					if (oldWidth != gotPicture[2]) {
						setShowVideoView(gotPicture[2], gotPicture[3]);
					}
					// Rewound so copyPixelsFromBuffer reads from the start of mPixel each time.
					buffer.rewind();
					if (VideoBit != null) {
						VideoBit.copyPixelsFromBuffer(buffer);
						Canvas canvas = sfh.lockCanvas(null);
						// A null canvas skips this frame's drawing; the next frame tries again.
						if (canvas != null) {
							canvas.drawBitmap(VideoBit, null, RectOfScale, null);
							sfh.unlockCanvasAndPost(canvas);
						}
					} else {
						// No bitmap yet, so the thread pauses 5 ms before the next pass.
						if (isRunning) {
							try {
								sleep(5);
							} catch (InterruptedException e) {
							}
						}
					}

				}
			}// while

		}
	}

	/**
	 * Both methods are called on the UI thread by RecvThread.
	 */
	public interface SendIOCtrlCallBack {
		public void error(int length, int errorCode);

		public void success(int length, int IOCode, byte[] data);
	}

	/**
	 * Runs on the sending background thread, not the UI thread.
	 */
	public interface SendIOCtrlFinish {
		public void finish();
	}
}
