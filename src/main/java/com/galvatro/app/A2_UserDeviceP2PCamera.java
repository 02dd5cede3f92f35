/*
 * Shows live LAN video from the device chosen in D.listDevice2 and lets the user pan it by
 * swiping. onCreate registers this activity for the service's data callbacks and for surface
 * callbacks, then starts the LAN search. When OnCallbackFunForLanDate reports the matching device,
 * it fills devInfo and posts message 4, and the handler then opens the call. Each decoded frame is
 * copied into a bitmap sized from the frame and drawn, scaled, onto the surface. devInfo is shared
 * by the handler, the buttons and the touch listener, and onDestroy closes the call through
 * callId.
 */
package com.galvatro.app;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellelia.app.entity.Device2;
import com.tellelia.app.util.D;

import java.nio.ByteBuffer;

import x1.Studio.Core.IVideoDataCallCack;
import x1.Studio.Core.OnlineService;
import x1.Studio.Core.UI.DevInfo;

/**
 * 区域网的 P2P 监控
 */
public final class A2_UserDeviceP2PCamera extends CountActivity implements
        IVideoDataCallCack, SurfaceHolder.Callback {

    /**
     * Fields below are filled in over the session: the bitmap and scale rect come from the first
     * frame and from any frame of a new size, and callId comes from the LAN call.
     */
    private LinearLayout content;
    private SurfaceView mSurfaceView;
    /**
     * Null whenever no surface exists. It is volatile because the frame callback reads what
     * surfaceCreated and surfaceDestroyed write.
     */
    private volatile SurfaceHolder mSurfaceHolder;
    private Bitmap VideoBit;
    private RectF RectOfScale;
    private String callId;
    private OnlineService ons;
    /*
     * 找到设备后开始局域网视频
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        // Runs on the main thread. Message 4 is posted once, when the LAN search first reports
        // this device. The data server is started before the call, and callId is kept so onDestroy
        // can close the call; a report that comes after the user left starts no call.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 4: {
                    if (isFinishing())
                        break;
                    ons.regionVideoDataServer();
                    callId = ons.callLanVideo(devInfo.getHkid(),
                            devInfo.getVideoType(), devInfo.getChannal(), 0);
                    break;
                }

            }
        }
    };
    private Device2 dev;
    /**
     * Cleared by the first LAN report for this device and never set again, so refreshing the
     * search later opens no second call.
     */
    private boolean isFind = true;//用于锁定寻找屏幕视频

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.a2_user_device_p2p_camera);
        // With no "index" extra this falls back to 0, the first device in the list.
        dev = D.listDevice2.get(getIntent()
                .getIntExtra("index", 0));
        // Only the device id is known here. Video type, hkid, channel, stats and audio type are
        // filled in when the search reports the device.
        devInfo = new DevInfo();
        devInfo.setDevid(dev.DeviceId);
        content = (LinearLayout) findViewById(R.id.content);
        TextView tv = (TextView) findViewById(R.id.headbar_title_tx);
        tv.setText(dev.DeviceName);
        mSurfaceView = (SurfaceView) findViewById(R.id.surfaceView_video);
        mSurfaceView.setOnTouchListener(ptTouch);
        // The surface callbacks below are what set and clear mSurfaceHolder.
        mSurfaceView.getHolder().addCallback(this);
        ons = OnlineService.getInstance();
        ons.setCallBackData(this);
        ons.setDecode(true);//默认解码
        ons.setQuene(1000);

        // The flag is set before initLan runs, so initLan runs only while the flag is false, and
        // later openings of this screen only refresh the search.
        if (!D.isInitP2PCamera) {
            D.isInitP2PCamera = true;
            ons.initLan();
        }
        ons.refreshLan();
        // This dialog stays up until setShowVideoView calls dDialog, which happens once a frame
        // has arrived.
        sDialog();
    }

    private DevInfo devInfo;

    /**
     * True until the first frame arrives. It makes the frame callback size the bitmap before
     * VideoBit is ever read.
     */
    private boolean needVideoSetup = true;

    /**
     * Sizes the bitmap and view from the first frame and again whenever the frame size changes;
     * other frames reuse them. The view keeps the full content width and scales the height to keep
     * the aspect ratio, e.g. a 640*480 frame in 1080 px gives 1080/640 = 1.6875 and a height of 810.
     */
    private void setShowVideoView(final int width, final int height) {
        needVideoSetup = false;
        VideoBit = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        final float parentWidth = content.getWidth();
        // Adding 0.0f forces float division, so 640 into 1080 gives 1.6875 rather than 1.
        final float scale = parentWidth / (width + 0.0f);
        final int viewHeight = (int) (height * scale);
        RectOfScale = new RectF(0, 0, parentWidth, viewHeight);
        // Views may only be changed on the main thread, so resizing and showing the surface is
        // posted there.
        runOnUiThread(new Runnable() {
            public void run() {
                TextView tv = (TextView) findViewById(R.id.tv_video_info);
                tv.setText(width + "*" + height);
                LinearLayout.LayoutParams para = new LinearLayout.LayoutParams(
                        (int) parentWidth, viewHeight);
                mSurfaceView.setLayoutParams(para);
                mSurfaceView.setVisibility(View.VISIBLE);
                dDialog();
            }
        });

    }

    public void OnCallbackFunForDataServer(String CallId, ByteBuffer Buf,
                                           int mFrameWidth, int mFrameHeight, int mEncode, int mTime) {

        // needVideoSetup is tested first, and the short-circuit keeps the still-null VideoBit from
        // being dereferenced on the first frame.
        if (needVideoSetup || VideoBit.getWidth() != mFrameWidth || VideoBit.getHeight() != mFrameHeight) {
            setShowVideoView(mFrameWidth, mFrameHeight);
        }
        // Frames that arrive while no surface exists are dropped. The surface callbacks set and
        // clear the holder on the main thread, so it is read once; a surface that goes away while
        // drawing gives no canvas and the frame is dropped too.
        SurfaceHolder holder = mSurfaceHolder;
        if (holder != null) {
            // The bitmap is RGB_565, so each pixel takes 2 bytes, and a 640*480 frame needs 614400
            // bytes in Buf.
            VideoBit.copyPixelsFromBuffer(Buf);
            Canvas c = holder.lockCanvas(null);
            if (c != null) {
                // A null source rect draws the whole bitmap stretched into RectOfScale, which
                // keeps the aspect ratio set in setShowVideoView.
                c.drawBitmap(VideoBit, null, RectOfScale, null);
                holder.unlockCanvasAndPost(c);
            }
        }

    }

    /**
     * The remaining interface callbacks are left empty. This screen handles only LAN discovery and
     * decoded frames.
     */
    @Override
    public void OnCallbackFunForRegionMonServer(int iFlag) {

    }

    @Override
    public void OnCallbackFunForGetItem(byte[] byteArray, int result) {

    }

    @Override
    public void OnCallbackFunForLanDate(String devid, String videoType,
                                        int hkid, int channal, int stats, String audioType) {

        // Reports for other devices, and repeat reports for this one, are ignored.
        if (isFind && dev.DeviceId.equals(devid)) {
            isFind = false;
            devInfo.setVideoType(videoType);
            devInfo.setHkid(hkid);
            devInfo.setChannal(channal);
            devInfo.setStats(stats);
            devInfo.setAudioType(audioType);
            // devInfo is filled completely before the message is posted, so the handler reads
            // final values when it opens the call.
            handler.sendEmptyMessage(4);
        }

    }

    @Override
    public void OnCallbackFunForComData(int Type, int Result,
                                        int AttachValueBufSize, String AttachValueBuf) {

    }

    @Override
    public void OnCallbackFunForUnDecodeDataServer(String CallId, byte[] Buf,
                                                   int mFrameWidth, int mFrameHeight, int mEncode, int miTime) {

    }

    public void click(View v) {
        int id = v.getId();
        if (id == R.id.headbar_left_btn) {
            finish();

        } else if (id == R.id.close_v) {
            // A positive result counts as success. The info string is then read and shown with
            // "___" and the result appended.
            int result = ons.getLanSysDevInfo(devInfo.getHkid(), devInfo.getDevid());
            if (result > 0) {
                String sysInfo = ons.getLanSysInfo(203, devInfo.getDevid());
                A.toast(sysInfo + "___" + result);
            }

        } else if (id == R.id.button640) {
            // Same settings string as button320 except enc=5 instead of enc=3.
            ons.setLanSysInfo(devInfo.getHkid(), 0,
                    "devid=" + devInfo.getDevid()
                            + ";stream=1000;sha=31;bri=31;sat=24;con=32;rate=20;enc=5;");
        } else if (id == R.id.button320) {
            ons.setLanSysInfo(devInfo.getHkid(), 0,
                    "devid=" + devInfo.getDevid()
                            + ";stream=1000;sha=31;bri=31;sat=24;con=32;rate=20;enc=3;");

        } else if (id == R.id.re_fresh) {
            // Only repeats the search. isFind is already false after the first match, so no new
            // call starts.
            ons.refreshLan();

        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private View.OnTouchListener ptTouch = new View.OnTouchListener() {
        private int start_x;
        private int start_y;
        // Stays true from a directional command until its delayed stop runs. Meanwhile ACTION_UP
        // is ignored, so gestures do not overlap.
        private boolean isMove;

        @Override
        public boolean onTouch(View v, MotionEvent e) {
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Raw coordinates are relative to the screen, so the difference does not
                    // depend on where the view sits.
                    start_x = (int) e.getRawX();
                    start_y = (int) e.getRawY();
                    break;
                case MotionEvent.ACTION_UP:
                    if (!isMove) {
                        int dx = (int) e.getRawX() - start_x;
                        int dy = (int) e.getRawY() - start_y;
                        if (Math.abs(dx) < 20 && Math.abs(dy) < 20) {
                            ons.setLanPTZ(devInfo.getHkid(), 0,
                                    devInfo.getChannal());
                        } else {
                            isMove = true;
                            if (Math.abs(dx) > Math.abs(dy)) {
                                if (dx > 0) {
                                    ons.setLanPTZ(devInfo.getHkid(), 1,
                                            devInfo.getChannal());
                                } else {
                                    ons.setLanPTZ(devInfo.getHkid(), 2,
                                            devInfo.getChannal());
                                }
                                // Horizontal moves run for 1000 ms and vertical ones for 500 ms.
                                stopPTZ(1000);
                            } else {
                                if (dy > 0) {
                                    ons.setLanPTZ(devInfo.getHkid(), 3,
                                            devInfo.getChannal());
                                } else {
                                    ons.setLanPTZ(devInfo.getHkid(), 4,
                                            devInfo.getChannal());
                                }
                                stopPTZ(500);

                            }
                        }

                    }
                    break;
            }

            // Returning true consumes ACTION_DOWN, which is needed for the matching ACTION_UP to
            // reach this listener.
            return true;
        }

        private void stopPTZ(int time) {
            // After time ms, this sends command 0 and clears isMove so the next gesture is
            // accepted.
            D.h.postDelayed(new Runnable() {
                public void run() {
                    ons.setLanPTZ(devInfo.getHkid(), 0, devInfo.getChannal());
                    isMove = false;
                }
            }, time);
        }
    };

    /**
     * Unused. The drawing size comes from the frame dimensions, not from the surface.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {

    }

    public void surfaceCreated(SurfaceHolder holder) {
        this.mSurfaceHolder = holder;

    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        this.mSurfaceHolder = null;

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // callId stays null if the device was never found, so no call is closed then.
        if (null != callId && callId.length() > 0) {
            ons.closeLanVideo(callId);
        }
    }

}
