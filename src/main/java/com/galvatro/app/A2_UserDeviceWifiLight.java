/*
 * Controls one Wi-Fi light from the device list through CmdSender. initWifiLight sets up the
 * sender with the user id stored in preferences and starts a device search. The device-list
 * callback sets isFind when this light's uuid is listed, and then the handler closes the wait
 * dialog. Colour picks and the on/off buttons are packed into the shared send_d array and sent,
 * but only after the light has been found. A register callback saves the new user id and searches
 * again.
 */
package com.galvatro.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.valdeno.smart.CmdSender;
import com.valdeno.smart.MainDataInflater;
import com.tellelia.app.entity.Device2;
import com.tellelia.app.util.D;
import com.tellelia.app.view.ColorPickView;

public class A2_UserDeviceWifiLight extends CountActivity {

    private int index;
    private Device2 dev;
    /**
     * False until a device list contains uuid. Nothing shown resets it, so after one sighting
     * sends are always attempted.
     */
    private boolean isFind;
    private ColorPickView colorPickView;
    private long uuid;
    private CmdSender cmdSender;
    private long muserid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a2_user_device_wifi_light);
        index = getIntent().getIntExtra("index", 0);
        dev = D.listDevice2.get(index);
        // DeviceId must be a decimal number string. Otherwise Long.valueOf throws a
        // NumberFormatException and onCreate fails.
        uuid = Long.valueOf(dev.DeviceId);
        // Element 0 is set once and kept. send rewrites only elements 1 to 4, and elements 5 to 7
        // stay 0.
        send_d[0] = 0xab;
        TextView tv = (TextView) findViewById(R.id.headbar_title_tx);
        tv.setText(dev.DeviceName);
        colorPickView = (ColorPickView) findViewById(R.id.color_picker_view);
        colorPickView.setOnColorChangedListener(new ColorPickView.OnColorChangedListener() {

            @Override
            public void onColorChange(int color) {
                // Unpacks the colour's channels and halves each one before sending. For example,
                // 0xFF8040C0 gives r=128, g=64 and b=192, which are sent as 64, 32 and 96, with
                // white at 0.
                int b = color & 0xff;
                int g = (0xff00 & color) >> 8;
                int r = (0xff0000 & color) >> 16;
                send(b / 2, 0, r / 2, g / 2);

            }
        });
        initWifiLight();

    }

    private int[] send_d = new int[8];

    /**
     * Arguments land in send_d in the order b, w, r, g, at positions 1 to 4.
     */
    private void send(int b, int w, int r, int g) {
        if (isFind) {
            send_d[1] = b;
            send_d[2] = w;
            send_d[3] = r;
            send_d[4] = g;
            cmdSender.ndkSetPWM(uuid, send_d);
        } else {
            A.toast("设备离线", Toast.LENGTH_SHORT);
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Posted after setup and after registration. Each post reopens the dialog and
                // searches again.
                case 1:
                    sDialog();
                    cmdSender.ndkDeviceSearch();
                    break;
                // Posted after every device-list report, found or not, so the dialog always
                // closes.
                case 2:
                    dDialog();
                    if (!isFind) {
                        A.toast("设备离线", Toast.LENGTH_SHORT);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private void initWifiLight() {
        SharedPreferences mshare = getSharedPreferences("tellelia", Context.MODE_PRIVATE);
        // Falls back to 0 when no user id has been saved.
        muserid = mshare.getLong("wifi_light_userid", 0);
        cmdSender = new CmdSender(new MainDataInflater() {

            @Override
            public void inflateRegisterCallback(long userid) {
                muserid = userid;
                handler.sendEmptyMessage(1);

            }

            @Override
            public void inflateLoginCallback() {

            }

            @Override
            public void inflateGetErrorDataCallback(int cmdid, long uid, int err) {
            }

            @Override
            public void inflateGetDevVersionCallback(long devid, int deversion) {
            }

            @Override
            public void inflateGetDevListCallback(int devnum, long[] uuidlist,
                                                  int[] devtype, String[] devname, String[] devip) {
                if (devnum > 0) {
                    // Scans the whole uuidlist array, not just devnum entries, and stops at the
                    // first match.
                    for (int i = 0; i < uuidlist.length; i++) {
                        if (uuid == uuidlist[i]) {
                            isFind = true;
                            break;
                        }
                    }
                }
                handler.sendEmptyMessage(2);

            }

            @Override
            public void inflateConfigCallback(long devid, int devtype) {
            }
        });
        cmdSender.ndkSetEnv(muserid);
        handler.sendEmptyMessage(1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Shuts the sender down when the screen closes.
        cmdSender.ndkExit();
    }

    public void click(View view) {
        int id = view.getId();
        if (id == R.id.headbar_left_btn) {
            finish();
        } else if (id == R.id.bt_open) {
            // Open sets all four channels to 0x80 and close sets all four to 0.
            send(0x80, 0x80, 0x80, 0x80);
        } else if (id == R.id.bt_close) {
            send(0, 0, 0, 0);
        }
    }
}
