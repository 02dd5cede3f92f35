/*
 * Shows the sensors of D.listSensor in a main list, with a menu list in a left drawer; a content
 * observer on D.sensorChange redraws both. When there are no sensors, it shows the no_sensor view
 * and a hint over the list. A tap on that list, like the header's right button, opens
 * A2ControllerList in Select mode for a result, and a result code of 1 passes the returned
 * controlId on to A3ExtList. onCreate must run initView before setBack, because setBack uses the
 * views that initView finds.
 */
package com.galvatro.app;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tellelia.app.Adapter.ASensorAdapter;
import com.tellelia.app.Adapter.ASensorMenuAdapter;
import com.tellelia.app.util.C;
import com.tellelia.app.util.D;

public final class ASensor extends BaseActivity {
    private ListView lv, left_lv;
    private ASensorAdapter adapter; // 主界面lv的adapter
    private ASensorMenuAdapter menuadapter;
    private LinearLayout left_drawer; // 左侧菜单
    private FrameLayout content_layout; // 主界面布局

    private DrawerLayout drawerLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_sensor);
        initView();
        // notifyForDescendants is false, so only notifications on exactly D.sensorChange reach
        // sensorObs; the observer is removed again in onDestroy.
        getContentResolver().registerContentObserver(D.sensorChange, false, sensorObs);
        setBack();
    }

    /***
     * 数据更新通知
     *
     */
    private ContentObserver sensorObs = new ContentObserver(new Handler()) {
        // The Handler is made while the activity object is built on the main thread, so onChange
        // runs there. Both adapters are redrawn before setBack re-checks whether the hint is
        // needed.
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            menuadapter.notifyDataSetChanged();
            adapter.notifyDataSetChanged();
            setBack();
        }
    };

    /***
     * no_sensor无传感器时显示，back_a2_controllerlist有传感器时隐藏。
     */
    @SuppressLint("InflateParams")
    private void setBack() {
        if (D.listSensor.size() == 0) {
            findViewById(R.id.no_sensor).setVisibility(View.VISIBLE);
            // The hint is added only while the frame has fewer than two children, and
            // removeViewAt(1) takes the second child away once sensors exist, so repeated calls
            // never stack hints.
            if (content_layout.getChildCount() < 2) {
                // Inflated without a parent, so the root's own layout parameters are dropped;
                // full-size parameters are therefore set by hand below.
                View back = LayoutInflater.from(cur).inflate(R.layout.back_a2_controllerlist, null);
                TextView tv_back_hint = (TextView) back.findViewById(R.id.tv_back_hint);
                tv_back_hint.setText(R.string.no_sensro_msg);
                back.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                content_layout.addView(back);
                // A touch whose down and up points lie under 4 pixels apart horizontally counts as
                // a tap. For example, x moving from 50 to 53 gives 3 and opens the controller
                // picker, while 50 to 60 gives 10 and does not. Returning false lets the list
                // still receive the touch.
                lv.setOnTouchListener(new View.OnTouchListener() {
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
                                    Intent intent = new Intent(cur, A2ControllerList.class);
                                    intent.putExtra("OpenType", C.OpenType.Select.ordinal());
                                    startActivityForResult(intent, 1);
                                }
                                break;
                        }
                        return false;
                    }
                });
            }
        } else {
            findViewById(R.id.no_sensor).setVisibility(View.GONE);
            if (content_layout.getChildCount() > 1) {
                content_layout.removeViewAt(1);
                lv.setOnTouchListener(null);
            }
        }
    }

    public void initView() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        left_drawer = (LinearLayout) findViewById(R.id.left_drawer);
        left_lv = (ListView) findViewById(R.id.left_menu);
        content_layout = (FrameLayout) findViewById(R.id.content_frame);
        lv = (ListView) findViewById(R.id.lv);
        adapter = new ASensorAdapter(cur);
        lv.setAdapter(adapter);
        lv.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The adapter loads rows only once scrolling stops. While scrolling, isTouch is
                // cleared.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // loadList is handed the list itself once it comes to rest, so loading works
                    // from the settled position.
                    adapter.loadList(lv);
                } else {
                    adapter.isTouch = false;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        menuadapter = new ASensorMenuAdapter(cur);
        left_lv.setAdapter(menuadapter);
        left_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped menu position is used as the main list's index, so the main list
                // jumps to that same row. Its rows are then loaded for the new place before the
                // drawer closes.
                lv.setSelection(position);
                adapter.loadList(lv);
                drawerLayout.closeDrawer(left_drawer);
            }
        });
        // Clicks on the drawer's own background close it as well.
        left_drawer.setOnClickListener(new View.OnClickListener() { // left_drawer点击
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawer(left_drawer);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is not checked, so any result code of 1 is read as a chosen controller,
        // and its controlId is handed to A3ExtList.
        if (resultCode == 1) {
            Intent in = new Intent(cur, A3ExtList.class);
            in.putExtra("controlId", data.getStringExtra("controlId"));
            startActivity(in);
        }
    }

    @Override
    protected void onDestroy() {
        // Observer notifications are ended before the base class tears the activity down.
        getContentResolver().unregisterContentObserver(sensorObs);
        super.onDestroy();
    }

    @Override
    public void click(View v) {
        int id = v.getId();
        if (id == R.id.headbar_left_btn) {
            // The left header button toggles the drawer; the right one opens the controller picker
            // with request code 1.
            if (drawerLayout.isDrawerOpen(left_drawer)) {
                drawerLayout.closeDrawer(left_drawer);
            } else {
                drawerLayout.openDrawer(left_drawer);
            }
        } else if (id == R.id.headbar_right_btn) {
            Intent intent = new Intent(cur, A2ControllerList.class);
            intent.putExtra("OpenType", C.OpenType.Select.ordinal());
            startActivityForResult(intent, 1);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            AMain.cur.closeApp();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
