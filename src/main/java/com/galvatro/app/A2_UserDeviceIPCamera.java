/*
 * Shows live video from one stored camera device on a SurfaceView and offers a settings menu that
 * sends control requests to that camera. onCreate picks the device from D.listDevice2 using the
 * "index" extra and builds a Camera from the device, the surface and a Handler. The Camera reports
 * connection results to that Handler as message codes, and the Handler turns them into notices, a
 * password prompt or closing the screen. Each settings action starts from showSetList and sends a
 * byte buffer through mCamera.sendIOCtrl, with a SendIOCtrlCallBack for the reply. Every request
 * is preceded by sDialog, and every callback path calls dDialog before it shows any result.
 */
package com.galvatro.app;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zentaria.uhome.dialog.DialogUtils;
import com.tellelia.app.Adapter.SelectTextAdapter;
import com.tellelia.app.bean.Camera;
import com.tellelia.app.entity.Device2;
import com.tellelia.app.util.CameraUtil;
import com.tellelia.app.util.D;
import com.tellelia.app.util.D2;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Packet;
import com.tutk.IOTC.WifiInfo;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public final class A2_UserDeviceIPCamera extends CountActivity {
    /**
     * Created in onCreate and used by every lifecycle callback and settings action; its cinfo
     * supplies the avIndex written into request buffers and the dev record that the rename and
     * password flows update.
     */
    private Camera mCamera;
    int count = 1;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Runs before the switch so the sDialog started in onCreate is closed whatever code
            // arrives, including code 1, which needs nothing else.
            dDialog();
            super.handleMessage(msg);
            switch (msg.what) {
                // Code 44444 shows the R.string.connet_out notice; confirming it finishes the
                // activity.
                case 44444:
                    DialogUtils cOut = DialogUtils.createDialog(
                            A2_UserDeviceIPCamera.this,
                            DialogUtils.NOTIFY);
                    cOut.setMessage(R.string.connet_out);
                    cOut.setClickListener(new DialogUtils.BtnOnClickListener() {
                        @Override
                        public void onConfirm() {
                            A2_UserDeviceIPCamera.this.finish();
                        }
                    });
                    cOut.show();
                    break;
                // Nothing beyond the dDialog call above happens for this code, so the video screen
                // simply stays up.
                case 1:

                    break;
                // Code -20009 is shown as a wrong user name or password; confirming opens
                // showInputPwd(true), where the user can enter a new password or cancel and close
                // the screen.
                case -20009:
                    DialogUtils pwdError = DialogUtils.createDialog(
                            A2_UserDeviceIPCamera.this,
                            DialogUtils.NOTIFY);
                    pwdError.setMessage(R.string.user_name_or_pwd_error);
                    pwdError.setClickListener(new DialogUtils.BtnOnClickListener() {
                        @Override
                        public void onConfirm() {
                            showInputPwd(true);
                        }
                    });
                    pwdError.show();
                    break;
                default:
                    // Any other code is appended after a colon so the user sees the raw value,
                    // e.g. msg.what = -7 gives the open_camera_error text followed by ":-7";
                    // confirming finishes the activity.
                    String str = getResources().getString(R.string.open_camera_error) + ":" + msg.what;
                    DialogUtils openError = DialogUtils.createDialog(
                            A2_UserDeviceIPCamera.this,
                            DialogUtils.NOTIFY);
                    openError.setMessage(str);
                    openError.setClickListener(new DialogUtils.BtnOnClickListener() {
                        @Override
                        public void onConfirm() {
                            A2_UserDeviceIPCamera.this.finish();
                        }
                    });
                    openError.show();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake for as long as this window shows the video.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.a2_user_device_ip_camera);
        // Left open until the handler receives the first result code from the Camera, since
        // handleMessage starts with dDialog.
        sDialog();
        // The extra defaults to 0, so without it the first entry of D.listDevice2 is shown.
        int index = getIntent().getIntExtra("index", 0);
        Device2 dev = D.listDevice2.get(index);
        ((TextView) findViewById(R.id.headbar_title_tx)).setText(dev.DeviceName);
        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.surfaceView_video);
        mCamera = new Camera(this, dev, handler, surfaceView);
        // initH264 runs only while D.isInitH264 is false.
        if (!D.isInitH264) {
            new D().initH264();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // mCamera.onStart is called only when the activity comes back from being stopped, not on
        // the first start after onCreate.
        mCamera.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with onRestart: the camera is paused each time the activity leaves the foreground.
        mCamera.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes any waiting indicator still open, for example when a request is pending as the
        // activity is destroyed.
        dDialog();
        // mCamera.onPause runs again here, ahead of exitCamera, so the camera is paused before it
        // is exited.
        mCamera.onPause();
        mCamera.exitCamera();
    }

    @Override
    public void click(View v) {
        // camer_set opens the settings menu and test calls mCamera.saveImage; any other view id is
        // ignored.
        switch (v.getId()) {
            case R.id.camer_set:
                showSetList();
                break;
            case R.id.test:
                mCamera.saveImage();
                break;
            default:
                break;
        }
    }

    private void showFlipList() {
        // The list order of R.array.camera_flip decides the value sent: the tapped row position
        // goes to setFlip unchanged.
        final String[] items = getResources().getStringArray(R.array.camera_flip);
        final DialogUtils listDialog = DialogUtils.createDialog(A2_UserDeviceIPCamera.this, DialogUtils.CHOOSE_NOTBUTTON);
        listDialog.setTitle(getResources().getString(R.string.flip_mode));
        listDialog.setListViewAdapter(new SelectTextAdapter(cur, items));
        listDialog.setItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                listDialog.dismiss();
                setFlip(position);
            }

        });
        listDialog.show();
    }

    private void setFlip(int position) {
        sDialog();
        // Five-byte buffer: byte 0 is the av index, and bytes 1 and 4 hold the flip position, with
        // bytes 2 and 3 left zero; position 2 with avIndex 0 gives {0, 2, 0, 0, 2}. Unlike
        // setResolution, the position is not shifted by one.
        byte[] sendbuf = new byte[5];
        sendbuf[0] = (byte) mCamera.cinfo.avIndex;
        sendbuf[1] = (byte) position;
        sendbuf[4] = (byte) position;
        mCamera.sendIOCtrl(30,
                5, 0x370, 0x371, sendbuf, new Camera.SendIOCtrlCallBack() {
                    @Override
                    public void success(int avIndex, int type, byte[] data) {
                        // The indicator closes on any reply; the reply bytes are not read here,
                        // unlike setResolution, which checks data[0].
                        dDialog();
                    }

                    @Override
                    public void error(int avIndex, int type) {
                        dDialog();
                        String error = getResources().getString(R.string.send_error);
                        A.toast(error);
                    }
                });

    }

    private void getWifiList() {
        sDialog();
        // The request carries eight zero bytes; the access point list comes back in data.
        byte[] param = new byte[8];
        mCamera.sendIOCtrl(30,
                1024, 0x340, 0x341, param, new Camera.SendIOCtrlCallBack() {
                    @Override
                    public void success(int avIndex, int type, byte[] data) {
                        dDialog();
                        int length = 0;
                        // A null reply or one shorter than 4 bytes leaves length at 0, so no list
                        // dialog is shown and only the indicator closes.
                        if (data != null && data.length >= 4) {
                            length = Packet.byteArrayToInt_Little(data, 0);
                            // Caps the reported count at the entries that really fit, so arraycopy
                            // cannot read past the end: a 76-byte reply gives (76 - 4) / 36 = 2,
                            // so a count of 5 becomes 2.
                            int maxEntries = (data.length - 4) / 36;
                            if (length > maxEntries) {
                                length = maxEntries;
                            }
                        }
                        // Zero or negative counts skip the list, so the user sees nothing after
                        // the indicator closes.
                        if (length > 0) {
                            List<WifiInfo> list = new ArrayList<WifiInfo>(length);
                            // first 4 bytes hold the entry count, each entry is 36 bytes
                            for (int i = 0; i < length; i++) {
                                byte[] ssidBuf = new byte[32];
                                // Entry i starts at i * 36 + 4; for i = 1 the name is bytes 40 to
                                // 71 and the four single-byte fields are bytes 72 to 75.
                                int offset = i * 36 + 4;
                                System.arraycopy(data, offset, ssidBuf, 0, 32);
                                WifiInfo wifiInfo = new WifiInfo(getWifiName(ssidBuf));
                                // The four bytes after the 32-byte name fill mode, enctype, signal
                                // and status in that order; mode and enctype are later sent back
                                // by setWifiPwd.
                                wifiInfo.mode = data[offset + 32];
                                wifiInfo.enctype = data[offset + 33];
                                wifiInfo.signal = data[offset + 34];
                                wifiInfo.status = data[offset + 35];
                                list.add(wifiInfo);
                            }
                            showWifiList(list);
                        }
                    }

                    @Override
                    public void error(int avIndex, int type) {
                        dDialog();
                        String error = getResources().getString(R.string.send_error);
                        A.toast(error);
                    }
                });
    }

    private void showWifiList(final List<WifiInfo> list) {
        // The names keep the list order, so the tapped position indexes straight back into list to
        // get the full WifiInfo.
        String[] items = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            items[i] = list.get(i).SSid;
        }
        final DialogUtils listDialog = DialogUtils.createDialog(A2_UserDeviceIPCamera.this, DialogUtils.CHOOSE_NOTBUTTON);
        listDialog.setTitle(getResources().getString(R.string.select_wifi));
        listDialog.setListViewAdapter(new SelectTextAdapter(cur, items));
        listDialog.setItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                listDialog.dismiss();
                setWifiPwd(list.get(position));
            }

        });
        listDialog.show();
    }

    @SuppressLint("InflateParams")
    private void setWifiPwd(final WifiInfo wifi) {
        // Custom dialog showing the chosen network name with a password field; cancel only
        // dismisses it.
        final View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_camera_seting_wifi_pwd, null);
        final Dialog dialog = new Dialog(this, R.style.MyDialog);
        ((TextView) contentView.findViewById(R.id.tv_wifi_name)).setText(wifi.SSid);
        Button btn_cancel = (Button) contentView.findViewById(R.id.dialog_btn_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Button btn_confirm = (Button) contentView.findViewById(R.id.dialog_btn_confirm);
        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String wifiPwd = ((EditText) contentView.findViewById(R.id.ed_pwd)).getText().toString().trim();
                // An empty or whitespace-only password shows a toast and leaves the dialog open so
                // the user can retry.
                if (wifiPwd.length() == 0) {
                    A.toast(R.string.wifi_pwd_input);
                } else {
                    dialog.dismiss();
                    sDialog();
                    // The SSID is encoded as UTF-8, the same encoding getWifiName decodes with,
                    // and mode and enctype are copied from the scanned entry, so the request names
                    // the network as the camera reported it.
                    byte[] param = AVIOCTRLDEFs.SMsgAVIoctrlSetWifiReq.parseContent(wifi.SSid.getBytes(Charset.forName("UTF-8")), wifiPwd.getBytes(), wifi.mode, wifi.enctype);
                    mCamera.sendIOCtrl(20, 8, 0x342, 0x343, param,
                            new Camera.SendIOCtrlCallBack() {
                                @Override
                                public void success(int avIndex, int type, byte[] data) {
                                    // A zero first reply byte means the camera accepted the
                                    // setting; any other value is routed to error so both failures
                                    // show the same set_wifi_error notice.
                                    if (data[0] == (byte) 0) {
                                        dDialog();
                                        DialogUtils wifiSet = DialogUtils.createDialog(A2_UserDeviceIPCamera.this, DialogUtils.NOTIFY);
                                        wifiSet.setMessage(R.string.set_wifi_succeess);
                                        wifiSet.show();
                                    } else {
                                        error(avIndex, type);
                                    }
                                }

                                @Override
                                public void error(int avIndex, int type) {
                                    dDialog();
                                    DialogUtils wifiSet = DialogUtils.createDialog(A2_UserDeviceIPCamera.this, DialogUtils.NOTIFY);
                                    wifiSet.setMessage(R.string.set_wifi_error);
                                    wifiSet.show();
                                }
                            });
                }
            }


        });
        dialog.setContentView(contentView);
        dialog.show();
    }

    /**
     * Reads the name up to the first zero byte, or all 32 bytes if none is zero, as the UTF-8
     * bytes the camera sends; setWifiPwd sends it back in the same bytes.
     */
    private String getWifiName(byte[] ssidBuf) {
        // Stops at the first zero byte: bytes 'a', 'b', 0, ... give "ab"; a name that fills all 32
        // bytes without a zero is decoded in full by the return below.
        for (int i = 0; i < ssidBuf.length; i++) {
            if (ssidBuf[i] == 0)
                return new String(ssidBuf, 0, i, Charset.forName("UTF-8"));
        }
        return new String(ssidBuf, Charset.forName("UTF-8"));
    }

    private void showSetList() {
        // Row positions map in order to rename, password change, Wi-Fi list, flip and resolution;
        // any position past 4 does nothing.
        final String[] items = getResources().getStringArray(R.array.camera_edit);
        final DialogUtils listDialog = DialogUtils.createDialog(A2_UserDeviceIPCamera.this, DialogUtils.CHOOSE_NOTBUTTON);
        listDialog.setTitle(getResources().getString(R.string.list_dialog_title));
        listDialog.setListViewAdapter(new SelectTextAdapter(cur, items));
        listDialog.setItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                listDialog.dismiss();
                switch (position) {
                    case 0:
                        deviceRename();
                        break;
                    case 1:
                        reSetPwd();
                        break;
                    case 2:
                        getWifiList();
                        break;
                    case 3:
                        showFlipList();
                        break;
                    case 4:
                        setResolution();
                        break;

                    default:
                        break;
                }
            }

        });
        listDialog.show();
    }

    @SuppressLint("InflateParams")
    private void reSetPwd() {
        // Custom dialog with old and new password fields; cancel only dismisses it.
        final View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_camera_seting_pwd, null);
        final Dialog dialog = new Dialog(this, R.style.MyDialog);
        Button btn_cancel = (Button) contentView.findViewById(R.id.dialog_btn_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Button btn_confirm = (Button) contentView.findViewById(R.id.dialog_btn_confirm);
        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pwdOld = ((EditText) contentView.findViewById(R.id.ed_old_pwd)).getText().toString().trim();
                // The old password is checked first and the new one second; either one empty shows
                // its own toast and keeps the dialog open.
                if (pwdOld.length() == 0) {
                    A.toast(R.string.pwd_old_hint);
                } else {
                    final String pwd = ((EditText) contentView.findViewById(R.id.ed_pwd)).getText().toString().trim();
                    if (pwd.length() == 0) {
                        A.toast(R.string.pwd_new_hint);
                    } else {
                        sDialog();
                        // The old and new passwords are packed into the request by
                        // SMsgAVIoctrlSetPasswdReq.parseContent, and sDialog above stays up until
                        // a callback runs.
                        byte[] pwdByte = AVIOCTRLDEFs.SMsgAVIoctrlSetPasswdReq.parseContent(pwdOld, pwd);
                        mCamera.sendIOCtrl(10,
                                8, 0x332, 0x333, pwdByte, new Camera.SendIOCtrlCallBack() {
                                    @Override
                                    public void success(int avIndex, int type, byte[] data) {
                                        // On a zero reply byte, the new password is written into
                                        // cinfo through CameraUtil and saved with
                                        // D.devDb.updateDevice before the success notice;
                                        // confirming that notice closes the screen.
                                        if (data[0] == (byte) 0) {
                                            dDialog();
                                            new CameraUtil().updateUserNameAndPwd(mCamera.cinfo, pwd);
                                            D.devDb.updateDevice(mCamera.cinfo.dev);
                                            DialogUtils pwdSet = DialogUtils.createDialog(A2_UserDeviceIPCamera.this, DialogUtils.NOTIFY);
                                            pwdSet.setMessage(R.string.pwd_set_success);
                                            pwdSet.setClickListener(new DialogUtils.BtnOnClickListener() {
                                                @Override
                                                public void onConfirm() {
                                                    A2_UserDeviceIPCamera.this.finish();
                                                }
                                            });
                                            pwdSet.show();
                                        } else {
                                            // A nonzero reply byte takes the same path as a failed
                                            // send, so the stored password is left unchanged.
                                            error(avIndex, type);
                                        }
                                    }

                                    @Override
                                    public void error(int avIndex, int type) {
                                        // A failed change also ends with a notice whose confirm
                                        // button finishes the activity.
                                        dDialog();
                                        DialogUtils pwdSet = DialogUtils.createDialog(A2_UserDeviceIPCamera.this, DialogUtils.NOTIFY);
                                        pwdSet.setMessage(R.string.pwd_set_error);
                                        pwdSet.setClickListener(new DialogUtils.BtnOnClickListener() {
                                            @Override
                                            public void onConfirm() {
                                                A2_UserDeviceIPCamera.this.finish();
                                            }
                                        });
                                        pwdSet.show();
                                    }
                                });
                        // The input dialog closes as soon as the request is issued, without
                        // waiting for the reply; the outcome appears only through the callbacks
                        // above.
                        dialog.dismiss();
                    }
                }
            }


        });
        dialog.setContentView(contentView);
        dialog.show();
    }

    private void deviceRename() {
        final DialogUtils editDialog = DialogUtils.createDialog(A2_UserDeviceIPCamera.this, DialogUtils.EDIT);
        editDialog.setTitle(getResources().getString(R.string.edit_dialog_title));
        editDialog.setEditHintText(getResources().getString(R.string.edit_dialog_hint));
        editDialog.setClickListener(new DialogUtils.BtnOnClickListener() {
            @Override
            public void onConfirm() {
                // Names that are empty after trimming show a toast, and the edit dialog stays open
                // because dismiss runs only in the else branch.
                if ("".equals(editDialog.getEditTextValue().trim())) {
                    A.toast(R.string.name_none);
                } else {
                    // The trimmed name is set on cinfo.dev, saved through D2.updateDevice2Name,
                    // and then copied into the header title so the screen matches the saved name.
                    mCamera.cinfo.dev.DeviceName = editDialog.getEditTextValue().trim();
                    new D2().updateDevice2Name(mCamera.cinfo.dev);

                    editDialog.dismiss();
                    ((TextView) findViewById(R.id.headbar_title_tx)).setText(mCamera.cinfo.dev.DeviceName);
                }
            }
        });
        editDialog.show();
    }

    /**
     * 设置摄像头分辨率
     */
    private void setResolution() {
        // Rows follow R.array.camera_resolution, and the tapped position is encoded below as
        // position + 1.
        final String[] items = getResources().getStringArray(R.array.camera_resolution);
        final DialogUtils listDialog = DialogUtils.createDialog(A2_UserDeviceIPCamera.this, DialogUtils.CHOOSE_NOTBUTTON);
        listDialog.setTitle(getResources().getString(R.string.list_dialog_title));
        listDialog.setListViewAdapter(new SelectTextAdapter(cur, items));
        listDialog.setItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                listDialog.dismiss();
                sDialog();
                byte[] sendbuf = new byte[5];
                sendbuf[0] = (byte) mCamera.cinfo.avIndex;
                // Byte 0 carries the av index, and bytes 1 and 4 both carry the chosen position
                // + 1, as Camera2 sends it (0 is the camera's default). The position follows the
                // order of R.array.camera_resolution.
                sendbuf[1] = (byte) (position + 1);
                sendbuf[4] = sendbuf[1];
                mCamera.sendIOCtrl(10,
                        5, 0x320, 0x321, sendbuf, new Camera.SendIOCtrlCallBack() {
                            @Override
                            public void success(int avIndex, int type, byte[] data) {
                                // For example, the first row sends 1 in bytes 1 and 4; a zero
                                // reply byte just closes the indicator, and anything else falls
                                // through to error and its toast.
                                if (data[0] == (byte) 0) {
                                    dDialog();
                                } else {
                                    error(avIndex, type);
                                }
                            }

                            @Override
                            public void error(int avIndex, int type) {
                                dDialog();
                                String error = getResources().getString(R.string.send_error);
                                A.toast(error);
                            }
                        });
            }
        });
        listDialog.show();
    }

    @SuppressLint("InflateParams")
    private void showInputPwd(final boolean reload) {
        final View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_camera_seting, null);
        // The device name row is hidden, so this dialog collects only a password.
        contentView.findViewById(R.id.device_name_ll).setVisibility(View.GONE);
        final Dialog dialog = new Dialog(this, R.style.MyDialog);
        Button btn_cancel = (Button) contentView.findViewById(R.id.dialog_btn_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // reload is true only from the -20009 branch in handler, the only caller shown, so
                // cancelling there closes the screen instead of leaving it without video.
                if (reload) {
                    A2_UserDeviceIPCamera.this.finish();
                }
            }
        });
        Button btn_confirm = (Button) contentView.findViewById(R.id.dialog_btn_confirm);
        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pwd = ((EditText) contentView.findViewById(R.id.ed_pwd)).getText().toString().trim();
                if (pwd.length() == 0) {
                    // An empty password shows a toast and keeps the dialog open.
                    A.toast(R.string.pwd_hint);
                } else {
                    // The password is stored in every case. The camera is reloaded only when reload
                    // is true.
                    new CameraUtil().updateUserNameAndPwd(mCamera.cinfo, pwd);
                    D.devDb.updateDevice(mCamera.cinfo.dev);
                    if (reload) {
                        // loadCamera is called only after the new password has been written to
                        // cinfo and saved with D.devDb.
                        mCamera.loadCamera();
                    }
                    dialog.dismiss();
                }
            }
        });
        dialog.setContentView(contentView);
        dialog.show();
    }

}
