/*
 * A settings screen whose rows are shown or hidden by locale and by flags on A. Three actions need
 * care. The voice switch is saved to preferences and turns VoiceUtil on or off. The push switch is
 * sent to all controllers and saved together with its outcome. A controller upgrade starts after a
 * WiFi check and a pick from A2ControllerList. Push and voice state live in D and are mirrored in
 * the shared preferences named A.xmlName.
 */
package com.galvatro.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;

import com.tellelia.app.entity.Control;
import com.tellelia.app.net.SocketCommand;
import com.tellelia.app.util.C;
import com.tellelia.app.util.D;
import com.tellelia.app.util.FileDownLoad;
import com.tellelia.app.util.Fw;
import com.tellelia.app.util.T;
import com.tellelia.app.util.VoiceUtil;
import com.tellelia.net.CallBack;

import org.json.JSONObject;

/**
 * 设置界面
 *
 */
public final class ASetting extends BaseActivity {
    /**
     * Kept static; setPushStatus reads it for the requested state, and its failure path sets it
     * back.
     */
    public static CheckBox cbPush;
    private CheckBox cbVoice;
    private FileDownLoad fileDownLoad;// 检测更新
    /**
     * Blocks a second push request while one is running; saveInfo clears it on every outcome.
     */
    private boolean isSendingPush;// 推送设置请求是否正在进行

    private final int UPGRADE_REQUEST = 999;// 升级控制器的请求码


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_setting);
        findViewById(R.id.settinng_hw_ll).setVisibility(View.GONE);
        boolean isZh = getResources().getConfiguration().locale.getLanguage().equalsIgnoreCase("zh");
        // The Weibo and WeChat rows stay only for a Chinese locale with A.appType at most 1.
        if (!isZh || A.appType > 1) {// 不是中文或者appType大于1时隐藏微信微博
            findViewById(R.id.settinng_weibo_ll).setVisibility(View.GONE);
            findViewById(R.id.settinng_weixin_ll).setVisibility(View.GONE);
        }

        // cbVoice is looked up only in this branch, and the voice row is hidden otherwise;
        // setVoiceStatus depends on cbVoice having been set here.
        if (isZh && A.isShowVoice) {// 中文且开启语音时显示语音开关，否则隐藏
            cbVoice = (CheckBox) findViewById(R.id.cb_voice);
            cbVoice.setChecked(D.isInitVoice == 1);
        } else {
            findViewById(R.id.voice_ll).setVisibility(View.GONE);
        }
        cbPush = (CheckBox) findViewById(R.id.cb_push);
        cbPush.setChecked(D.pushStatus == 1);
        if (!A.isShowFAQ) {// 按配置隐藏
            findViewById(R.id.settinng_faq_ll).setVisibility(View.GONE);
        }
        if (!A.isShowAbout) {// 按配置隐藏
            findViewById(R.id.settinng_about_ll).setVisibility(View.GONE);
        }
    }

    /***
     * 设置语音开关状态
     */
    private void setVoiceStatus() {
        // The box is read after the click has toggled it, so ticked gives 1 and unticked gives 0.
        // commit writes the preference synchronously before the voice helper is changed.
        D.isInitVoice = cbVoice.isChecked() ? 1 : 0;
        SharedPreferences pre = cur.getSharedPreferences(A.xmlName, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pre.edit();
        edit.putInt("isInitVoice", D.isInitVoice);
        edit.commit();
        // Turning voice off closes an existing helper. Turning it on shows an existing helper, or
        // creates the first one from D.mcon.
        if (D.isInitVoice == 0) {
            if (D.voiceUtil != null) {
                D.voiceUtil.close();
            }
        } else {
            if (D.voiceUtil != null) {
                D.voiceUtil.show();
            } else {
                D.voiceUtil = new VoiceUtil(D.mcon);
            }
        }
    }

    /*** 设置推送状态 */
    private void setPushStatus() {
        // A tap while a request is in flight only shows the dialog again and sends nothing.
        if (isSendingPush) {
            sDialog();
        } else {
            isSendingPush = true;
            int status = cbPush.isChecked() ? 1 : 0;
            // Without a push id nothing is sent; the chosen state is saved at once with
            // isUpdataPushOK set to false.
            if (D.pushId.length() == 0) {// 没有推送id，直接保存状态
                saveInfo(false, status);
            } else {
                sDialog();
                // AS36 carries every controller in D.listCon, the push id, the chosen state and
                // A.appType, with a timeout argument of 10.
                T.net(SocketCommand.getAS36(D.listCon, D.pushId, status, A.appType), 10, new CallBack(cur) {
                    @Override
                    public void callFinishError() {
                        // On failure the opposite state is saved and the box is set back: asking
                        // for 1 saves 0 and unticks, while asking for 0 saves 1 and ticks.
                        saveInfo(false, status == 0 ? 1 : 0);
                        cbPush.setChecked(status == 0);
                        dDialog();
                    }

                    @Override
                    public Object callBackData(JSONObject json) throws Exception {
                        return null;
                    }

                    @Override
                    public void callFinishSuccess(Object obj) {
                        saveInfo(true, status);
                        dDialog();
                    }
                });
            }
        }
    }

    /**
     * Ends the in-flight guard and stores ok and status both in D and in the preferences; commit
     * writes them synchronously.
     */
    private void saveInfo(boolean ok, int status) {
        isSendingPush = false;
        D.isUpdataPushOK = ok;
        D.pushStatus = status;
        SharedPreferences pre = cur.getSharedPreferences(A.xmlName, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pre.edit();
        edit.putBoolean("isUpdataPushOK", D.isUpdataPushOK);
        edit.putInt("pushStatus", status);
        edit.commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // UPGRADE_REQUEST separates the controller upgrade pick from other results.
        if (resultCode == 1 && requestCode == UPGRADE_REQUEST) {// 从控制器列表选择返回
            Control control = D.listCon.get(data.getStringExtra("controlId"));
            // The controlId returned by the picker selects the Control in D.listCon. A null udpId,
            // or one shorter than 5 characters, gets the controller_not_in_WIFI message; otherwise
            // Fw starts with D.h.
            if (control.udpId != null && control.udpId.length() >= 5) {
                new Fw(this, control, D.h).start();
            } else {
                A.toast(R.string.controller_not_in_WIFI);
            }
        }
    }

    @Override
    public void click(View v) {
        int id = v.getId();
        if (id == R.id.settinng_weibo_ll) {
            Intent intent = new Intent(this, A2Share.class);
            startActivity(intent);
        } else if (id == R.id.settinng_weixin_ll) {

        } else if (id == R.id.settinng_about_ll) { // 关于
            Intent intent = new Intent(this, A2AboutUs.class);
            startActivity(intent);
        } else if (id == R.id.settinng_helpe_ll) { // 使用指南
            Intent intent = new Intent(this, A2Help.class);
            startActivity(intent);
        } else if (id == R.id.settinng_faq_ll) { // 常见问题
            Intent intent = new Intent(this, A2Faq.class);
            startActivity(intent);
        } else if (id == R.id.settinng_sw_ll) { // 检测更新
            // One FileDownLoad is made on the first check and reused by later checks.
            if (fileDownLoad == null) {
                fileDownLoad = new FileDownLoad(this, true);
            }
            fileDownLoad.startcheck();
        } else if (id == R.id.settinng_hw_ll) {// 升级控制器
            if (!D.isWifi()) {
                A.toast(R.string.Wifi_name_list);
            } else {
                Intent intent = new Intent(this, A2ControllerList.class);
                intent.putExtra("OpenType", C.OpenType.Select.ordinal());
                startActivityForResult(intent, UPGRADE_REQUEST);
            }
        } else if (id == R.id.cb_push) {
            setPushStatus();
        } else if (id == R.id.cb_voice) {
            setVoiceStatus();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the press of Back is consumed, and it closes the whole app through AMain.cur; other
        // key events pass through.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            AMain.cur.closeApp();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
