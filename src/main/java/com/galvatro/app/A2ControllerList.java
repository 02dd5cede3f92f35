/*
 * Shows the registered controllers from D.listCon in a pull-to-refresh grid, and lets the user
 * add, rename or delete one, or pick one for a caller. The grid adapter shares the list field and
 * the aut flags, so changes go through that list and are followed by notifyDataSetChanged. Two
 * content observers call taskFinish when the D.controlChange or D.udpStatusChange URIs are
 * notified. While the screen is paused, that reload waits on isUpdate until onResume. New
 * controllers come from a camera scan or a typed ID, are checked in registerController, looked up
 * over the network and then handed to A3ControllerSetingWifi, whose result can close this screen
 * too.
 */
package com.galvatro.app;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.ContentObserver;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zentaria.uhome.core.CaptureActivity;
import com.zentaria.uhome.dialog.DialogUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.tellelia.app.Adapter.GridViewAdapter;
import com.tellelia.app.entity.AdapterUtil;
import com.tellelia.app.entity.Control;
import com.tellelia.app.net.CalUDPBack;
import com.tellelia.app.net.CallBack0;
import com.tellelia.app.net.RS;
import com.tellelia.app.net.SocketCommand;
import com.tellelia.app.net.UDP;
import com.tellelia.app.util.C;
import com.tellelia.app.util.D;
import com.tellelia.app.util.StartLoadCon;
import com.tellelia.app.util.T;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 控制器管理
 *
 */
public class A2ControllerList extends CountActivity implements StartLoadCon {

    private GridView infoGv = null;
    private RelativeLayout content_layout;
    private GridViewAdapter infoGvAdapter = null;
    /**
     * Holds the edit-mode flag that the adapter and every click handler here read; changeEdit is
     * the only method in this class that flips it.
     */
    private AdapterUtil aut = new AdapterUtil();
    /**
     * True while a registerController network query is pending; each callback path clears it, and
     * another request is refused in the meantime.
     */
    private boolean isLoad = false;
    /**
     * isShow tracks whether the activity is between onResume and onPause; isUpdate records a
     * change that arrived while hidden, so onResume can apply it.
     */
    private boolean isUpdate = false;
    private boolean isShow = false;
    /**
     * Backing list shared with infoGvAdapter; taskFinish refills it in place rather than replacing
     * it, so the adapter keeps working on the same object.
     */
    private List<Control> list;
    private ImageButton editBu;
    /**
     * Read from the OpenType extra, defaulting to 0; when it equals C.OpenType.Select's ordinal, a
     * tap returns the controller ID instead of opening rename.
     */
    private int openType;
    private PullToRefreshGridView mPullRefreshGridView;

    /**
     * Toggles edit mode and swaps the header icon, showing the save icon while editing and the add
     * icon otherwise, then redraws the grid so items reflect the new mode.
     */
    @Override
    public void changeEdit() {
        if (aut.isEdit) {
            editBu.setImageResource(R.drawable.controller_add);
            aut.isEdit = false;
        } else {
            editBu.setImageResource(R.drawable.save48x48);
            aut.isEdit = true;
        }
        infoGvAdapter.notifyDataSetChanged();
    }

    /**
     * StartLoadCon callback; it only redraws the grid from the current list contents.
     */
    @Override
    public void startLoadCon() {
        infoGvAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a2_controllerlist);
        openType = getIntent().getIntExtra("OpenType", 0);
        content_layout = (RelativeLayout) findViewById(R.id.ll_con);
        editBu = (ImageButton) findViewById(R.id.headbar_right_btn);
        // The ArrayList keeps its own copy of the values as of now, which taskFinish takes again.
        // It must exist before initView hands it to the adapter.
        list = new ArrayList<Control>(D.listCon.values());
        initView();

        // 下拉刷新
        mPullRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
                // A pull-down asks D to reload controllers with this activity as the StartLoadCon
                // listener; the spinner is only stopped in taskFinish, so it stays until an
                // observer fires while the screen is shown.
                new D().loadDataController(A2ControllerList.this);
            }
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
            }
        });

        mPullRefreshGridView.setReleaseLabel(getResources().getString(R.string.to_refresh_reloaddown_control2));
        // Shows the empty-state hint at once if no controllers exist yet.
        setBackView();

        // Only the exact controlChange URI is watched, while udpStatusChange also covers descendant
        // URIs. Both are unregistered in onDestroy.
        getContentResolver().registerContentObserver(D.controlChange, false, controlObs);
        getContentResolver().registerContentObserver(D.udpStatusChange, true, udpStatusObs);

        // When started with openCapture set, the scanner opens immediately, and onActivityResult
        // closes this screen if that scan is cancelled.
        isOpenCapture = getIntent().getBooleanExtra("openCapture", false);
        if (isOpenCapture) openCapture();

    }

    @Override
    protected void onResume() {
        super.onResume();
        isShow = true;
        // Applies any change that was deferred while paused, then clears the flag.
        if (isUpdate) {
            taskFinish();
            isUpdate = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isShow = false;
    }

    /**
     * Both observer Handlers are created while the activity is constructed, so onChange runs on
     * that thread's looper.
     */
    private ContentObserver controlObs = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            taskFinish();
            super.onChange(selfChange);
        };
    };

    private ContentObserver udpStatusObs = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            taskFinish();
            super.onChange(selfChange);
        }
    };

    /**
     * Reloads the grid from D.listCon only while visible; otherwise it sets isUpdate so onResume
     * repeats this work. It also updates the empty-state hint, ends any pull-to-refresh animation
     * and hides the progress dialog.
     */
    private void taskFinish() {
        if (isShow) {
            setBackView();
            // The grid's list is taken again from D.listCon, so added or removed controllers show.
            list.clear();
            list.addAll(D.listCon.values());
            infoGvAdapter.notifyDataSetChanged();
            mPullRefreshGridView.onRefreshComplete();
            dDialog();
        } else
            isUpdate = true;
    }

    /**
     * Asks through a two-button dialog which of two AC13 payloads to send to the controller at
     * index; confirm sends one and cancel sends the other.
     */
    private void sendBETest(final int index) {
        DialogUtils dialog = DialogUtils.createDialog(cur, DialogUtils.NOTIFY_2BUTTON);
        dialog.setClickListener(new DialogUtils.BtnOnClickListener() {
            @Override
            public void onConfirm() {
                sendTestUDP(index, new byte[]{(byte) 0xaa, 0x55, 0x02, 0x01});
            }

            @Override
            public void onCancel() {
                sendTestUDP(index, new byte[]{(byte) 0xaa, 0x55, 0x02, 0x00});
            }
        });
        dialog.show();
    }

    /**
     * 向控制器发送 AC13 测试数据
     *
     * @param index 控制器在列表中的位置
     * @param payload 发送的数据
     */
    private void sendTestUDP(int index, byte[] payload) {
        // Both UDP outcomes post to D.h to hide this progress dialog and toast the hex of the sent
        // message, so the UI calls run through that handler.
        sDialog();
        final Control con = list.get(index);
        final byte[] msg = SocketCommand.getAC13(con, payload);
        UDP.Call(30, true, false, msg, 18899, con, SocketCommand.CMD_AC13, 0, new CalUDPBack() {

            @Override
            public void sendUdpError() {
                D.h.post(new Runnable() {

                    @Override
                    public void run() {
                        dDialog();
                        A.toast("发送失败\n" + D.byte2HexStr(msg));
                    }
                });
            }

            @Override
            public void getCallBack(byte[] bStr) {
                D.h.post(new Runnable() {

                    @Override
                    public void run() {
                        dDialog();
                        A.toast("发送完成\n" + D.byte2HexStr(msg));
                    }
                });
            }
        });
    }

    /**
     * A blank or whitespace-only name shows a toast and keeps the dialog open; otherwise the
     * trimmed name is written into the list's Control and saved through D.updateControlName.
     */
    private void reName(final int index) {
        final DialogUtils editDialog = DialogUtils.createDialog(cur, DialogUtils.EDIT);
        editDialog.setTitle(cur.getResources().getString(R.string.amend_controls_name));
        editDialog.setEditHintText(cur.getResources().getString(R.string.edit_dialog_hint));
        editDialog.setClickListener(new DialogUtils.BtnOnClickListener() {

            @Override
            public void onConfirm() {

                if ("".equals(editDialog.getEditTextValue().trim())) {
                    A.toast(R.string.name_none);
                } else {
                    Control con = list.get(index);
                    con.controlname = editDialog.getEditTextValue().trim();
                    new D().updateControlName(con);
                    editDialog.dismiss();
                }
            }
        });
        editDialog.show();
    }

    /**
     * Shows or removes an empty-state hint layered over the grid. The code treats child index 2 of
     * content_layout as the hint, so the count checks keep it from being added twice or removed
     * when absent.
     */
    private void setBackView() {
        if (D.listCon.size() == 0) {
            if (content_layout.getChildCount() < 3) {
                View back = LayoutInflater.from(this).inflate(R.layout.back_a2_controllerlist, content_layout, false);
                ((TextView) back.findViewById(R.id.tv_back_hint)).setText(R.string.no_control_msg);
                content_layout.addView(back);
                // While the list is empty, a tap on the grid opens the scanner; returning false
                // lets the grid still handle the touch. Example: down at x=100 and up at x=102
                // opens it, but up at x=110 does not.
                infoGv.setOnTouchListener(new View.OnTouchListener() {
                    float x;

                    @SuppressLint("ClickableViewAccessibility")
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                x = event.getX();
                                break;
                            case MotionEvent.ACTION_UP:
                                float xNew = event.getX();
                                if (Math.abs(xNew - x) < 4)
                                    openCapture();
                                break;
                            default:
                                break;
                        }
                        return false;
                    }
                });
            }
            // Edit mode is left when the list becomes empty, since nothing remains to delete.
            if (aut.isEdit) {
                changeEdit();
            }
        } else if (content_layout.getChildCount() > 2) {
            content_layout.removeViewAt(2);
            infoGv.setOnTouchListener(null);
        }
    }

    @Override
    protected void onDestroy() {
        // Both observers are unregistered before super, so they stop calling into this activity.
        getContentResolver().unregisterContentObserver(controlObs);
        getContentResolver().unregisterContentObserver(udpStatusObs);
        super.onDestroy();
    }

    /**
     * Must run after list is created and before onCreate attaches the refresh listener, because
     * mPullRefreshGridView is looked up here.
     */
    public void initView() {
        if (openType == C.OpenType.Select.ordinal()) {
            ((TextView) findViewById(R.id.headbar_title_tx)).setText(R.string.device_change_controller_hint);
        }
        mPullRefreshGridView = (PullToRefreshGridView) findViewById(R.id.pull_refresh_grid);
        infoGv = mPullRefreshGridView.getRefreshableView();
        infoGvAdapter = new GridViewAdapter(this, list, gvclick, gvclicklong, aut);
        int padding = A.dip2px(10.0F);
        infoGv.setPadding(padding, padding, padding, padding);
        infoGv.setAdapter(infoGvAdapter);
    }

    /**
     * Item views carry their list position as the view ID, which is used to index list.
     */
    private View.OnClickListener gvclick = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // A tap deletes in edit mode, returns the ID in select mode, and otherwise opens
            // rename.
            if (aut.isEdit) {
                // In edit mode a tap asks for confirmation before deleting. The controller goes
                // through D.deleteControl and is then dropped from this list.
                final Control con = list.get(v.getId());
                final DialogUtils dialog = DialogUtils.createDialog(cur, DialogUtils.NOTIFY_2BUTTON);
                dialog.setMessage(cur.getResources().getString(R.string.to_delete_con) + con.controlname + "?");
                dialog.setClickListener(new DialogUtils.BtnOnClickListener() {

                    @Override
                    public void onConfirm() {
                        dialog.dismiss();
                        v.clearAnimation();
                        new D().deleteControl(con);
                        // Removal is by object rather than by position.
                        list.remove(con);
                    }
                });
                dialog.show();
            } else if (openType == C.OpenType.Select.ordinal()) {
                // Returns the picked controller's controlId to the caller with result code 1, then
                // closes.
                Intent in = new Intent();
                in.putExtra("controlId", list.get(v.getId()).controlId);
                setResult(1, in);
                cur.finish();
            } else {
                reName(v.getId());
            }
        }
    };

    /**
     * A long press enters edit mode with a 50 ms vibration. Returning true consumes it, so no tap
     * click follows.
     */
    private View.OnLongClickListener gvclicklong = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            if (aut.isEdit == false) {
                A.vibrate(50);
                changeEdit();
            }
            return true;
        }
    };

    @Override
    public void click(View v) {
        switch (v.getId()) {
            case R.id.headbar_left_btn:
                finish();
                break;
            // The right header button saves while editing and scans otherwise, matching the icon
            // set in changeEdit.
            case R.id.headbar_right_btn:
                if (aut.isEdit)
                    changeEdit();
                else
                    openCapture();
                break;
            case R.id.ib_input_id:
                showInput();
                break;
        }
    }

    @SuppressLint("DefaultLocale")
    private void showInput() {
        final DialogUtils editDialog = DialogUtils.createDialog(this, DialogUtils.EDIT);
        editDialog.setTitle(R.string.input_id);
        editDialog.setEditHintText(R.string.input_id_lenght);
        editDialog.setClickListener(new DialogUtils.BtnOnClickListener() {

            @Override
            public void onConfirm() {

                String id = editDialog.getEditTextValue().trim();
                if (id.length() == 0) {
                    A.toast(R.string.input_null);
                } else if (registerController(id.toUpperCase()))
                    editDialog.dismiss();
            }
        });
        editDialog.show();
    }

    /**
     * Set from the openCapture extra; when true, a cancelled scan finishes this activity.
     */
    private boolean isOpenCapture;

    /**
     * Opens the scanner only if a back camera exists; request code 99 routes the scanned text to
     * registerController.
     */
    private void openCapture() {
        if (findBackCamera() == -1) {
            A.toast(R.string.backcammera_text, Toast.LENGTH_LONG);
            return;
        }
        Intent intent = new Intent(A2ControllerList.this, CaptureActivity.class);
        startActivityForResult(intent, 99);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Request 1 is the Wi-Fi setup screen started after a successful lookup; its result
            // code 1 closes this list too.
            case 1:
                if (resultCode == 1) {
                    finish();
                }
                break;
            case 99:
                if (resultCode == RESULT_OK) {
                    // 获取摄像头扫描到的信息
                    String codeString = data.getStringExtra("RESULT");
                    registerController(codeString);
                } else if (isOpenCapture) {
                    finish();
                }
                break;
        }
    }

    /**
     * Checks the ID before querying: it must be exactly 12 characters, its character at index 9
     * must be '0', and it must not already be a key in D.listCon. Example: an 11-character ID
     * fails the length test, and a 12-character ID with '1' at index 9 fails the content test.
     * Those failures return false.
     */
    private boolean registerController(String scanStrID) {
        boolean result = true;
        if (scanStrID.length() != 12) {
            A.toast(R.string.barcode_lenth_fail, Toast.LENGTH_LONG);
            result = false;
        } else if (!scanStrID.substring(9, 10).equals("0")) {
            A.toast(R.string.barcode_content_error, Toast.LENGTH_LONG);
            result = false;
        } else if (D.listCon.get(scanStrID) != null) {
            DialogUtils dialog = DialogUtils.createDialog(this, DialogUtils.NOTIFY);
            dialog.setMessage(R.string.control_exist);
            dialog.show();
            result = false;
        } else if (isLoad) {
            A.toast(R.string.pull_to_refresh_refreshing_label);
        } else {
            isLoad = true;
            sDialog();
            CallBack0<JSONArray> callback = new CallBack0<JSONArray>() {
                @Override
                public void serverError() {
                    isLoad = false;
                    showDataError(cur);
                }

                @Override
                public void netError() {
                    isLoad = false;
                    showNetError(cur);
                }

                @Override
                public void timeOut() {
                    isLoad = false;
                    showTimeout(cur);
                }

                @Override
                public void callResultCode(int resultCode) {
                    isLoad = false;
                    showApiError(cur, resultCode);
                }

                @Override
                public void callBack(JSONArray jsonArray, Message message) throws Exception {
                    isLoad = false;
                    // Only the first array element is read; its ControllerId and Status build a
                    // Control, and MacAddress is copied only when the status differs from the 未注册
                    // ordinal.
                    if (jsonArray != null && jsonArray.length() != 0) {
                        JSONObject child = jsonArray.getJSONObject(0);
                        final Control control = new Control(child.optString("ControllerId"));
                        control.status = child.optInt("Status");
                        dDialog();
                        final Intent intent = new Intent(cur, A3ControllerSetingWifi.class);
                        if (Control.Status.未注册.ordinal() != control.status) {
                            control.macAddress = child.optString("MacAddress");
                        }
                        // The setup screen is started with request code 1 so that its result can
                        // finish this list.
                        D.h.post(new Runnable() {

                            @Override
                            public void run() {
                                intent.putExtra("control", control);
                                startActivityForResult(intent, 1);
                            }
                        });
                    } else {
                        D.h.post(new Runnable() {

                            @Override
                            public void run() {
                                dDialog();
                                A.toast(R.string.socket_get_message);
                            }
                        });
                    }
                }

                @Override
                public void callFinish(Message message) {
                }
            };
            // The AS01 request takes a set of controllers; this one-element set carries just the
            // scanned ID.
            Set<Control> ids = new HashSet<Control>(1);
            ids.add(new Control(scanStrID));

            T.net(new RS(D.h, 1, 8, SocketCommand.getAS01(ids), callback));

        }
        return result;
    }

    /**
     * Returns the index of the first back-facing camera using the Camera API, or -1; with zero
     * cameras the loop never runs.
     */
    private int findBackCamera() {
        int cameraId = -1;
        // Search for the back facing camera
        // get the number of cameras
        int numberOfCameras = Camera.getNumberOfCameras();
        // for every camera check
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraId = i;
                break;
            }
        }
        return cameraId;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back leaves edit mode first and only finishes on a later press; both the down and up
        // events are consumed, so the default back handling never runs.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (aut.isEdit) {
                    changeEdit();
                } else {
                    finish();
                }
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Does nothing; grid updates come from startLoadCon and the content observers.
     */
    @Override
    public void loadConOK() {
    }
}
