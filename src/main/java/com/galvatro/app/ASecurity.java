/*
 * Lists the security devices held in D.listSecurity through SecurityAdapter inside a
 * pull-to-refresh list, and keeps their on/off status in step with the controllers in D.listCon.
 * getDeviceStatus asks the controllers for every status and writes each change into both the
 * shared Device2 objects and D.devDb. setDeviceStatus sets one device's status first and then
 * sends it, undoing the change if the request fails. A content observer on D.device2Change is
 * registered in onCreate and removed in onDestroy; it routes data changes to loadConOK, which
 * redraws the list, swaps the empty-list hint in or out and ends any pull in progress.
 */
package com.galvatro.app;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tellelia.app.Adapter.SecurityAdapter;
import com.tellelia.app.entity.Device2;
import com.tellelia.app.net.SocketCommand;
import com.tellelia.app.util.D;
import com.tellelia.app.util.StartLoadCon;
import com.tellelia.app.util.T;
import com.tellelia.net.CallBack;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ASecurity extends BaseActivity implements StartLoadCon {
    private SecurityAdapter securityAdapter = null;
    private ListView lvSecurityList;
    private PullToRefreshListView mPullToRefreshListView;
    private RelativeLayout rl_security_lv_parent;

    /**
     * Set by callBackData when a reply differs from a device's stored status, and read by both
     * finish callbacks so the list is redrawn only when something changed; getDeviceStatus clears
     * it before each request.
     */
    private boolean isStatusUpdate;// 设备状态是否更新了

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_security);
        rl_security_lv_parent = (RelativeLayout) findViewById(R.id.rl_security_lv_parent);
        mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.refresh_lv);
        mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // With controllers known, a pull reloads controller data and then asks for device
                // statuses. With none there is nothing to ask, so the list is redrawn and the pull
                // indicator is ended at once rather than left spinning.
                if (D.listCon.size() > 0) {
                    new D().loadDataController(ASecurity.this);
                    getDeviceStatus();
                } else {
                    securityAdapter.notifyDataSetChanged();
                    mPullToRefreshListView.onRefreshComplete();
                }
            }
        });
        mPullToRefreshListView.setReleaseLabel(getResources().getString(R.string.to_refresh_reloaddown_control));
        lvSecurityList = mPullToRefreshListView.getRefreshableView();
        securityAdapter = new SecurityAdapter(this);
        lvSecurityList.setAdapter(securityAdapter);
        setBackView();

        // notifyForDescendants is false, so only a notification on exactly D.device2Change reaches
        // securityObs.
        getContentResolver().registerContentObserver(D.device2Change, false, securityObs);
        if (D.listCon.size() > 0) {
            getDeviceStatus();
        }
    }

    public void getDeviceStatus() {
        isStatusUpdate = false;
        // The AS39 command is built from every controller in D.listCon, with a timeout argument of
        // 10. This CallBack is built without an activity and its error hooks are empty, so
        // network, timeout and data errors show nothing on screen.
        T.net(SocketCommand.getAS39(D.listCon), 10, new CallBack() {
            @Override
            public void netError(BaseActivity b) {
            }

            @Override
            public void netTimeout(BaseActivity b) {
            }

            @Override
            public void netDataError(BaseActivity b) {
            }

            @Override
            public void callResultCode(BaseActivity b, int resultCode) {
            }

            @Override
            public Object callBackData(JSONObject json) throws Exception {
                // 得到设备的最新状态
                JSONArray body = json.getJSONArray("Body");
                for (int i = 0; i < body.length(); i++) {
                    JSONObject ob = body.getJSONObject(i);
                    // Each reply entry names a device by DeviceId and ControllerId; entries that
                    // match no known security device are skipped.
                    Device2 de = D.getSecurity(ob.getString("DeviceId"), ob.getString("ControllerId"));
                    if (de != null) {
                        String status = ob.getString("Status");
                        // Only the text "FF" counts as status 1 and any other text gives 0, so
                        // "FF" maps to 1 and "00" maps to 0.
                        int tempStatus = "FF".equals(status) ? 1 : 0;
                        // Only a real change is written to the database and flagged, so a reply
                        // that matches the stored statuses causes no writes and no redraw.
                        if (de.status != tempStatus) {
                            de.status = tempStatus;
                            D.devDb.updateStatus(de);
                            isStatusUpdate = true;
                        }
                    }
                }
                return null;
            }

            @Override
            public void callFinishSuccess(Object obj) {
                if (isStatusUpdate) {
                    securityAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void callFinishError() {
                // A reply that failed part way may still have changed devices before it failed.
                if (isStatusUpdate) {
                    securityAdapter.notifyDataSetChanged();
                }
            }

        });
    }

    /***
     * 数据更新通知
     *
     */
    private ContentObserver securityObs = new ContentObserver(new Handler()) {
        // The Handler is created while the activity object is built on the main thread, so
        // onChange runs there and may touch views.
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            loadConOK();
        }
    };

    /**
     * 设置安防设备列表为空时显示的view
     */
    private void setBackView() {
        // The count test treats the parent's second child as the hint. The hint is added only
        // while at most one child exists, and removeViewAt(1) takes it away once devices exist, so
        // repeated calls never stack hints.
        if (D.listSecurity.size() == 0) {
            if (rl_security_lv_parent.getChildCount() <= 1) {
                View back = LayoutInflater.from(this).inflate(R.layout.back_a2_controllerlist, rl_security_lv_parent, false);
                TextView tv_back_hint = (TextView) back.findViewById(R.id.tv_back_hint);
                tv_back_hint.setText(R.string.no_security_msg);
                back.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                rl_security_lv_parent.addView(back);
                // While the list is empty, a tap on it opens A2_AddSecurity. A touch counts as a
                // tap when its down and up points lie less than 4 pixels apart horizontally: down
                // at x=100 and up at x=102.5 give 2.5 and open the screen, while up at x=110 gives
                // 10 and does nothing. Returning false lets the list still handle the touch as
                // usual.
                lvSecurityList.setOnTouchListener(new View.OnTouchListener() {
                    float x;

                    @Override
                    @SuppressLint("ClickableViewAccessibility")
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                x = event.getX();
                                break;
                            case MotionEvent.ACTION_UP:
                                float nowx = event.getX();
                                float z = Math.abs(nowx - x);
                                if (z < 4) {
                                    //如果点小于4就算点击事件
                                    Intent in = new Intent(ASecurity.this, A2_AddSecurity.class);
                                    startActivity(in);
                                }
                                break;
                        }
                        return false;
                    }
                });
            }
        } else {
            if (rl_security_lv_parent.getChildCount() > 1) {
                rl_security_lv_parent.removeViewAt(1);
                lvSecurityList.setOnTouchListener(null);
            }
        }
    }

    /**
     * Nothing is done when loading starts; of the StartLoadCon hooks, only loadConOK does work
     * here.
     */
    @Override
    public void startLoadCon() {

    }

    // 数据加载完成后刷新界面
    @Override
    public void loadConOK() {
        // The hint is re-checked against the current list size before the rows are redrawn.
        // dDialog pairs with the sDialog shown by setDeviceStatus, and the pull indicator is ended
        // last.
        setBackView();
        dDialog();
        securityAdapter.notifyDataSetChanged();
        mPullToRefreshListView.onRefreshComplete();
    }

    /***
     * 设置安防传感器的状态
     *
     * @param index 设备在安防列表中的位置
     * @param status 要设置的状态
     */
    public void setDeviceStatus(int index, final int status) {
        // index is a position in D.listSecurity. The new status is put on the device before the
        // request is sent, so the row can show it at once. Success then persists it to D.devDb,
        // and failure flips it back.
        sDialog();
        final Device2 dev = D.listSecurity.get(index);
        dev.status = status;
        List<Device2> list = new ArrayList<Device2>();
        list.add(dev);
        T.net(SocketCommand.getAS37(list), 10, new CallBack(this) {
            @Override
            public Object callBackData(JSONObject json) throws Exception {
                return null;
            }

            @Override
            public void callFinishSuccess(Object obj) {
                dDialog();
                securityAdapter.notifyDataSetChanged();
                D.devDb.updateStatus(dev);
            }

            @Override
            public void callFinishError() {
                dDialog();
                // The rollback flips the value rather than restoring a saved one: a request for 1
                // falls back to 0, and a request for any other value falls back to 1.
                dev.status = status == 1 ? 0 : 1;
                securityAdapter.notifyDataSetChanged();
            }

            @Override
            public void callResultCode(BaseActivity b, int resultCode) {
                // Result code 40011 is answered with the not_exist_device message. The device is
                // then dropped from D.listSecurity and deleted through deleteDevice2AndOuter.
                // Every other code goes to the base CallBack handling.
                if (resultCode == 40011) {
                    A.toast(R.string.not_exist_device);
                    D.listSecurity.remove(dev);
                    D.devDb.deleteDevice2AndOuter(dev.DeviceId, dev.controlId);
                } else {
                    super.callResultCode(b, resultCode);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate, so no data notifications reach a destroyed
        // activity.
        getContentResolver().unregisterContentObserver(securityObs);
    }

    @Override
    public void click(View v) {
        int id = v.getId();
        if (id == R.id.headbar_right_btn) {
            Intent intent = new Intent(ASecurity.this, A2_AddSecurity.class);
            startActivity(intent);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the press of Back is consumed, and it closes the whole app through AMain.cur rather
        // than just leaving this screen; the release and all other keys go through normal
        // dispatch.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            AMain.cur.closeApp();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
