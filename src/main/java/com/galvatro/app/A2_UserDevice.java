/*
 * Shows the control panel for one device from the shared D.listDevice2 list, picked by the "index"
 * extra, with a side drawer to switch devices and a pull-to-refresh that reloads the controller.
 * Button layouts are read from ButtonDetailDB on a background task and placed at their stored
 * coordinates. Button clicks go to a DeviceUtil chosen by device type, while seek bars send levels
 * through SendControl, whose SendBack callbacks redraw icons. Three content observers react to
 * controller, device and UDP status changes. Once the controller is reachable, a delayed poll asks
 * each linked device for its last pressed key and redraws the matching buttons; type 10 entries
 * are shown by a Camera2 instead of a button panel.
 */
package com.galvatro.app;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zentaria.uhome.dialog.DialogUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.tellelia.app.Adapter.UserDeviceAdapter;
import com.tellelia.app.bean.Camera2;
import com.tellelia.app.bean.UpdateButton;
import com.tellelia.app.db.ButtonDetailDB;
import com.tellelia.app.entity.ButtonDetail;
import com.tellelia.app.entity.Control;
import com.tellelia.app.entity.Device2;
import com.tellelia.app.net.CalUDPBack;
import com.tellelia.app.net.SocketCommand;
import com.tellelia.app.net.UDP;
import com.tellelia.app.util.CheckLocalOnline;
import com.tellelia.app.util.D;
import com.tellelia.app.util.D2;
import com.tellelia.app.util.D2.ButtonListener;
import com.tellelia.app.util.DeviceUtil;
import com.tellelia.app.util.DeviceUtilAc;
import com.tellelia.app.util.DeviceUtilDefalt;
import com.tellelia.app.util.HelpUtil;
import com.tellelia.app.util.Img;
import com.tellelia.app.util.Key;
import com.tellelia.app.util.LastKeyidList;
import com.tellelia.app.util.ResIds;
import com.tellelia.app.util.SendControl;
import com.tellelia.app.util.SendControl.SendBack;
import com.tellelia.app.util.StartLoadCon;
import com.tellelia.app.util.T;
import com.tellelia.net.CallBack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public final class A2_UserDevice extends CountActivity implements OnClickListener, StartLoadCon, ButtonListener {
    public ViewGroup contentView;
    public RelativeLayout mainView;
    public View loadView, headbarViews;
    /**
     * The non-camera device whose panel is shown; it stays null while the screen shows only a
     * camera, which is why the refresh listener falls back to the camera's device.
     */
    public Device2 dev;
    /**
     * The button detail of the last drag on a seek bar, read by the SendBack callbacks to decide
     * whether to redraw icons or reset a seek bar.
     */
    public ButtonDetail sendCdd;

    public SendControl sendControl;
    public LinearLayout contentLayout;
    /**
     * Every button detail of the current device, keyed by keyId; initButtons fills it, and
     * newButton appends to it for buttons that arrive later.
     */
    public SparseArray<ButtonDetail> cddlist = new SparseArray<ButtonDetail>();
    /**
     * Read once when the class loads. openHelp sets it to 1 and persists it, so the guide opens
     * only on the first visit.
     */
    private static int openCount = D.mcon.getSharedPreferences(A.xmlName, MODE_PRIVATE).getInt("openCount", 0);

    private ImageView intent_img;
    private DeviceUtil devUtil;
    private RelativeLayout button_layout;
    private PopupWindow topPop;
    /**
     * Lets the delayed last-key poll in intentStatusChange run once per load; the pull-to-refresh
     * listener clears it so the next status change polls again.
     */
    private boolean isLoadInfo;
    public PullToRefreshScrollView mPullRefreshScrollView;
    /**
     * Position of the current device in D.listDevice2, not in the drawer's filtered list; it is
     * passed to the study screen.
     */
    private int index;
    public Camera2 mCamera;
    public DrawerLayout drawerLayout;
    private LinearLayout left_drawer;
    private ListView lvDevice;
    private UserDeviceAdapter userDeviceAdapter;

    /**
     * Maps the DeviceId plus controlId string of each device that a stateful button reflects to
     * that device and one of its keyIds. The poll walks it, and sendFinish and resetProgress read
     * it to find out-devices.
     */
    private Map<String, LastKeyidList> devList = new HashMap<String, LastKeyidList>();

    /**
     * Stateful buttons (subKeyId > 0) keyed by keyId, so status replies can change their
     * background without searching the layout.
     */
    private SparseArray<UpdateButton> updateButton = new SparseArray<UpdateButton>();

    /**
     * Seek bars of bType 9 buttons, keyed by the owning button's keyId, so status replies and
     * failed sends can reset their progress.
     */
    private SparseArray<SeekBar> updateSeekBar = new SparseArray<SeekBar>();

    /**
     * Shared by the seek bar drag timer and the SendBack callbacks: set before each send and
     * cleared by every callback, so the timer never starts a second send while one is in flight.
     */
    public boolean isSending = false;

    /**
     * Fires when controller data reloads, such as after pull-to-refresh: hides the loading icon,
     * re-evaluates the network icon, rebuilds the drawer list and ends the pull animation.
     */
    private ContentObserver controlObs = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            closeLoad();
            intentStatusChange();// 控制器获取完成 检测网络状态
            updateDeviceData();
            mPullRefreshScrollView.onRefreshComplete();
            super.onChange(selfChange);
        }
    };

    /**
     * Rebuilds the drawer's device list when device records change, for example after a rename.
     */
    private ContentObserver deviceObs = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            updateDeviceData();
        }
    };

    /**
     * Redraws the drawer rows and re-checks the network icon when local UDP reachability changes.
     */
    private ContentObserver udpStatusObs = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            userDeviceAdapter.notifyDataSetChanged();
            intentStatusChange();// 控制器获取完成 检测网络状态
        }
    };

    // 关闭弹出菜单
    @SuppressLint("ClickableViewAccessibility")
    private OnTouchListener closePop = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (topPop != null && topPop.isShowing())
                topPop.dismiss();
            return false;
        }
    };

    // 弹出菜单按钮
    private OnClickListener popclick = new OnClickListener() {
        // The popup closes first in every branch. Request codes 2 to 4 tell the launched screens
        // apart, but onActivityResult acts only on resultCode 1.
        @Override
        public void onClick(View v) {
            topPop.dismiss();
            Intent intent;
            int id = v.getId();
            if (id == R.id.pop_btn1) { // 编辑名称
                final DialogUtils editDialog = DialogUtils.createDialog(A2_UserDevice.this, DialogUtils.EDIT);
                editDialog.setTitle(getResources().getString(R.string.edit_dialog_title));
                editDialog.setEditHintText(getResources().getString(R.string.edit_dialog_hint));
                editDialog.setClickListener(new DialogUtils.BtnOnClickListener() {
                    @Override
                    public void onConfirm() {
                        // A blank or whitespace-only name is rejected with a toast and the dialog
                        // stays open; a valid name is trimmed, saved through D2 and shown in the
                        // header.
                        if ("".equals(editDialog.getEditTextValue().trim())) {
                            A.toast(R.string.name_none);
                        } else {
                            dev.DeviceName = editDialog.getEditTextValue().trim();
                            // 改名
                            new D2().updateDevice2Name(dev);
                            editDialog.dismiss();
                            ((TextView) findViewById(R.id.headbar_title_tx)).setText(dev.DeviceName);
                        }
                    }
                });
                editDialog.show();
            } else if (id == R.id.pop_btn2) { // 获取学习码
                // Type 1 devices open A3StudyAc and all others open A3Study; both receive the
                // current index.
                if (dev.DeviceTypeId == 1) {
                    intent = new Intent(A2_UserDevice.this, A3StudyAc.class);
                } else {
                    intent = new Intent(A2_UserDevice.this, A3Study.class);
                }
                intent.putExtra("index", index);
                startActivityForResult(intent, 2);
            } else if (id == R.id.pop_btn3) { // 下载码
                intent = new Intent(A2_UserDevice.this, A2CodeDown.class);
                intent.putExtra("Device2", dev);
                startActivityForResult(intent, 3);
            } else if (id == R.id.pop_btn4) {
                intent = new Intent();
                intent.setClass(A2_UserDevice.this, A3CustomerDeviceEdit.class);
                intent.putExtra("Device2", dev);
                startActivityForResult(intent, 4);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a2_user_device);
        // Defaults to 0 when no index extra is given, so the first entry of D.listDevice2 is
        // shown.
        index = getIntent().getIntExtra("index", 0);
        mainView = (RelativeLayout) findViewById(R.id.rl_main);
        headbarViews = findViewById(R.id.headbar_lt);
        headbarViews.setOnTouchListener(closePop);
        loadView = findViewById(R.id.headba_left_load);
        intent_img = (ImageView) findViewById(R.id.internet_img);
        contentLayout = (LinearLayout) findViewById(R.id.customer_device_control_main);


        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        left_drawer = (LinearLayout) findViewById(R.id.left_drawer);

        ViewGroup.LayoutParams par = left_drawer.getLayoutParams();
        // The drawer takes the screen width from AMain divided by 3.5; for example, a width of
        // 1080 gives 308 pixels after truncation.
        par.width = (int) (AMain.wWidth / 3.5);
        left_drawer.setLayoutParams(par);

        lvDevice = (ListView) findViewById(R.id.left_menu);
        lvDevice.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onChangeDevice(position);
            }
        });


        mPullRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.pull_refresh_scrollview);
        mPullRefreshScrollView.setReleaseLabel(getResources().getString(R.string.to_refresh_reloaddown_control));
        mPullRefreshScrollView.setOnRefreshListener(new OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                // Hides the network icon and rearms status polling until the reload reports back.
                // A screen opened on a camera has no dev, so the camera's controller is reloaded.
                showLoad();
                intent_img.setVisibility(View.INVISIBLE);
                isLoadInfo = false;
                // 开始加载控制器数据
                D adm = new D();
                adm.loadDataController((dev != null ? dev : mCamera.cinfo.dev).con, A2_UserDevice.this);
            }
        });
        findViewById(R.id.headbar_menu).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (drawerLayout.isDrawerOpen(left_drawer)) {
                    drawerLayout.closeDrawer(left_drawer);
                } else {
                    drawerLayout.openDrawer(left_drawer);
                }
            }
        });


        // Fills the drawer adapter before the observers are registered, so the first change
        // notification finds the adapter set.
        updateDeviceData();

        // 注册控制器数据
        getContentResolver().registerContentObserver(D.controlChange, false, controlObs);
        getContentResolver().registerContentObserver(D.device2Change, false, deviceObs);
        getContentResolver().registerContentObserver(D.udpStatusChange, false, udpStatusObs);
        // The first device is opened straight from D.listDevice2 by index, so a filtered type can
        // still be shown here even though the drawer omits it.
        initDeviceView(D.listDevice2.get(index));

        // openCount is static, so the help guide and the open drawer appear only while the stored
        // value is still 0.
        if (openCount < 1) //引导
            openHelp();

    }

    /**
     * Rebuilds the drawer list from D.listDevice2 in the same order, leaving out types 17 and
     * 1000. The adapter is created on the first call and only updated after that.
     */
    private void updateDeviceData() {
        List<Device2> data = new ArrayList<Device2>();
        for (int i = 0; i < D.listDevice2.size(); i++) {
            Device2 d = D.listDevice2.get(i);
            if (d.DeviceTypeId == 17 || d.DeviceTypeId == 1000)
                continue;
            data.add(d);
        }
        if (userDeviceAdapter == null) {
            userDeviceAdapter = new UserDeviceAdapter(cur, data);
            lvDevice.setAdapter(userDeviceAdapter);
        } else {
            userDeviceAdapter.setData(data);
            userDeviceAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Opens the drawer before the guide so the guide shows over it, then stores openCount as 1
     * with a synchronous commit so later launches skip the guide.
     */
    private void openHelp() {
        drawerLayout.openDrawer(left_drawer);
        HelpUtil hu = new HelpUtil();
        hu.getA2_UserDevice(this);

        SharedPreferences.Editor editor = D.mcon.getSharedPreferences(A.xmlName, MODE_PRIVATE).edit();
        openCount = 1;
        editor.putInt("openCount", openCount);
        editor.commit();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The camera is stopped in onStop and restarted here, so the stream runs only while the
        // screen is visible.
        if (mCamera != null)
            mCamera.reStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mCamera != null)
            mCamera.exitCamera(false, 0, null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each observer registered in onCreate is removed here, and the D2 button listener is
        // cleared so newButton is no longer called on a finished screen.
        getContentResolver().unregisterContentObserver(controlObs);
        getContentResolver().unregisterContentObserver(deviceObs);
        getContentResolver().unregisterContentObserver(udpStatusObs);
        D2.clearButtonListener();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any child screen that ends with result code 1 closes this screen too, whatever the
        // request code.
        if (resultCode == 1) {
            finish();
        }
    }

    /**
     * The drawer lists D.listDevice2 without types 17 and 1000, so its position is mapped back
     * through the drawer's own list.
     */
    private void onChangeDevice(int position) {
        drawerLayout.closeDrawer(left_drawer);
        Device2 newDev = (Device2) userDeviceAdapter.getItem(position);
        // For a camera entry, picking the camera already shown does nothing. Otherwise the button
        // panel caches are kept, because the camera does not replace them.
        if (newDev.DeviceTypeId == 10) {
            if (mCamera != null) {
                if (newDev.DeviceId.equals(mCamera.cinfo.dev.DeviceId))
                    return;
            }
        } else {
            if (dev != null && newDev.DeviceId.equals(dev.DeviceId))
                return;
            // Dropping the cached popup makes openTopPopMenu rebuild it, since which items it
            // shows depends on the device. The four caches and the scroll content are emptied
            // before initButtons refills them for the new device.
            topPop = null;
            index = D.listDevice2.indexOf(newDev);
            mPullRefreshScrollView.getRefreshableView().removeAllViews();
            cddlist.clear();
            devList.clear();
            updateButton.clear();
            updateSeekBar.clear();
        }
        initDeviceView(newDev);
    }

    private void initDeviceView(Device2 idev) {
        // A camera already shown must remove its view first; the new Camera2 is built only in the
        // removal callback so two camera views never exist at once.
        if (idev.DeviceTypeId == 10) {
            if (mCamera != null) {
                mCamera.removeCameraView(new Camera2.RemoveFinish() {
                    @Override
                    public void finish() {
                        mCamera = new Camera2(A2_UserDevice.this, idev);
                    }
                });
            } else {
                mCamera = new Camera2(A2_UserDevice.this, idev);
            }
        } else {
            dev = idev;
            dDialog();
            // SendControl gets this screen's handler, so its what 14 messages show the loading
            // icon.
            sendControl = new SendControl(handler, dev);
            ((TextView) findViewById(R.id.headbar_title_tx)).setText(dev.DeviceName);
            findViewById(R.id.headbar_right_btn).setVisibility(View.VISIBLE);
            // Type 1 devices get the AC helper, and every other type gets the default helper; the
            // helper receives every panel button click through onClick.
            devUtil = (dev.DeviceTypeId == 1) ? new DeviceUtilAc() : new DeviceUtilDefalt();
            devUtil.init(this);
            // Registers this screen to receive newButton calls for buttons added while the screen
            // is open.
            D2.setButtonListener(this);
            // On Wi-Fi, a controller not yet known to be locally reachable gets a one-item local
            // reachability check. A change is expected to come back through the UDP status
            // observer.
            if (!dev.con.isLocalOnline && D.isWifi()) {
                Set<Control> macs = new HashSet<Control>(1);
                macs.add(dev.con);
                CheckLocalOnline.check(macs, null);
            }
            initButtons();
        }
    }

    /**
     * Builds the whole button layout inside doInBackground, then attaches it and checks the
     * network status in onPostExecute. cddlist, updateButton and devList are filled during the
     * loop, so they must be emptied before a rebuild, as onChangeDevice does.
     */
    private void initButtons() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                ButtonDetailDB cddDb = new ButtonDetailDB();
                button_layout = new RelativeLayout(cur);
                button_layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                button_layout.setPadding(0, 0, 0, A.dip2px(10));

                cddDb.searchButtonDetailArray(cddlist, dev.DeviceId, dev.controlId);
                for (int i = 0; i < cddlist.size(); i++) {
                    ButtonDetail cdd = cddlist.valueAt(i);
                    // Buttons with subKeyId 0 get no view at all. Buttons with a positive subKeyId
                    // switch between two icons by device status, and negative ones always show
                    // their plain icon.
                    if (cdd.subKeyId == 0)
                        continue;
                    LayoutParams param = new LayoutParams(cdd.w, cdd.h);
                    param.topMargin = cdd.y;
                    param.leftMargin = cdd.x;
                    Button bt = new Button(cur);
                    bt.setId(cdd.keyId);
                    int rid;
                    if (cdd.subKeyId > 0) {
                        Device2 de;
                        // An outKeyId of -1 means the button reflects the current device; any
                        // other value means it reflects the device found by outDeviceId and
                        // outControlId.
                        if (cdd.outKeyId == -1) {
                            de = dev;
                        } else {
                            de = D.getDevice(cdd.outDeviceId, cdd.outControlId);
                        }
                        updateButton.put(cdd.keyId, new UpdateButton(bt, cdd));
                        // The map key is DeviceId and controlId joined as one string, and each
                        // device keeps only the last keyId put for it. sendFinish and resetProgress
                        // look devices up with the same concatenation.
                        devList.put(de.DeviceId + de.controlId, new LastKeyidList(de, cdd.keyId));
                        if (cdd.outKeyId > 0) {
                            // For a button driving another device, the second icon is read from
                            // the database for that device's subKeyId key; otherwise it is taken
                            // from the sibling button in cddlist whose keyId equals subKeyId.
                            cdd.icon2 = cddDb.searchIcon(cdd.outDeviceId, cdd.subKeyId, cdd.outControlId);
                        } else {
                            cdd.icon2 = cddlist.get(cdd.subKeyId).icon;
                        }
                        // bType 8 and 9 take their icon from Key.getButtonStatus, with status 0
                        // choosing icon2. bType 9 also gets a seek bar placed under the button, as
                        // wide as the button and a third as tall; a 90-pixel-wide button at y 40
                        // with height 60 gets a 90 by 30 bar at y 100.
                        if (cdd.bType > 7 && cdd.bType < 10) {
                            int status = Key.getButtonStatus(cdd, de);
                            rid = ResIds.getXml(status == 0 ? cdd.icon2 : cdd.icon);
                            if (cdd.bType == 9) { // 调节
                                SeekBar sb = (SeekBar) LayoutInflater.from(cur).inflate(R.layout.seek_bar, null);
                                LayoutParams par = new LayoutParams(cdd.w, cdd.w / 3);
                                par.topMargin = cdd.y + cdd.h;
                                par.leftMargin = cdd.x;
                                sb.setProgress(status);
                                // The tag holds the keyId so onStartTrackingTouch can find the
                                // button detail in cddlist.
                                sb.setTag(cdd.keyId);
                                button_layout.addView(sb, par);
                                updateSeekBar.put(cdd.keyId, sb);
                                sb.setOnSeekBarChangeListener(seek);
                            }
                        } else {
                            // The other stateful types show icon2 when subKeyId equals the low
                            // three digits of lastIndex; a lastIndex of 2003 selects icon2 for
                            // subKeyId 3.
                            rid = ResIds.getXml(cdd.subKeyId == (de.lastIndex % 1000L) ? cdd.icon2 : cdd.icon);
                        }
                    } else {
                        rid = ResIds.getXml(cdd.icon);
                    }

                    bt.setBackgroundResource(rid);
                    if (cdd.bName.length() > 0) {
                        bt.setTextColor(Color.BLACK);
                        // A name starting with a space is shown as typed; any other name is looked
                        // up through ResIds.getText.
                        if (cdd.bName.indexOf(" ") == 0) {
                            bt.setText(cdd.bName);
                        } else {
                            bt.setText(ResIds.getText(cdd.bName));
                        }
                    }
                    // bType 3 to 6 with no stored IR code are drawn at 35% opacity but still stay
                    // clickable.
                    if (cdd.bType > 2 && cdd.bType < 7 && cdd.irCode.length() == 0)
                        bt.setAlpha(0.35f);
                    bt.setOnClickListener(A2_UserDevice.this);
                    button_layout.addView(bt, param);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // contentView is not assigned in this class, so it must be set before the task
                // finishes, or this line throws.
                contentView.addView(button_layout);
                intentStatusChange();// 控制器获取完成 检测网络状态
            }

        }.execute();
    }

    @Override
    public void loadConOK() {
    }// 加载控制器结束
    @Override
    public void startLoadCon() {
        intentStatusChange();
    }// 开始加载控制器

    // 控制器状态变化
    private void intentStatusChange() {
        // A screen showing only a camera has no dev, and then the icon and the poll are left
        // alone. A local connection takes precedence over the online status when picking the Wi-Fi
        // or internet icon.
        if (dev != null) {
            if (!dev.con.isLocalOnline && dev.con.status != Control.Status.在线.ordinal()) {
                // 隐藏
                intent_img.setVisibility(View.INVISIBLE);
            } else {
                if (dev.con.isLocalOnline) {
                    intent_img.setImageBitmap(Img.wifi_img);
                    intent_img.setVisibility(View.VISIBLE);
                } else if (dev.con.status == Control.Status.在线.ordinal()) {
                    intent_img.setImageBitmap(Img.internet_img);
                    intent_img.setVisibility(View.VISIBLE);
                }
                // The poll waits one second on the UI handler. Before each query it zeroes
                // lastSendTime so that a later successful send, which sets it to 1, makes the poll
                // reply be ignored. Type 1 devices with an ExtId above 0 also fetch sensor data.
                if (!isLoadInfo) {
                    isLoadInfo = true;
                    this.handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (dev.DeviceTypeId == 1 && dev.ExtId > 0)
                                devUtil.getSensorInfo();
                            for (LastKeyidList ck : devList.values()) {
                                Device2 de = ck.dev;
                                de.lastSendTime = 0;
                                getDeviceLastKeyIndex(dev.DeviceId, de, ck.keyid);
                            }
                        }
                    }, 1000);
                }
            }
        }
    }

    private void showLoad() {
        if (!isFinishing())
            loadView.setVisibility(View.VISIBLE);
    }

    private void closeLoad() {
        if (!isFinishing())
            loadView.setVisibility(View.INVISIBLE);
    }

    /**
     * Handles the header buttons: the left one closes the screen and the right one toggles the
     * popup menu.
     */
    @Override
    public void click(View v) {
        int id = v.getId();
        if (id == R.id.headbar_left_btn) {
            finish();

        } else if (id == R.id.headbar_right_btn) {
            if (topPop != null && topPop.isShowing()) {
                topPop.dismiss();
            } else {
                openTopPopMenu();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Every panel button, both from initButtons and from newButton, has this screen as its
        // click listener, so clicks all go to the type-specific helper.
        devUtil.onClick(v);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer, then leaves landscape camera mode, and closes the
        // screen only when neither applies.
        if (drawerLayout.isDrawerOpen(left_drawer)) {
            drawerLayout.closeDrawer(left_drawer);
        } else {
            if (mCamera != null && mCamera.isLandscape) {
                mCamera.fullScreen();
            } else {
                super.onBackPressed();
            }
        }
    }

    @SuppressLint("InflateParams")
    private void openTopPopMenu() {
        // The popup is built once per device and reused. With no IR code index (-1), types 11 to
        // 15 and 18 hide both the study and download items, and other types show only study. With
        // an index, only the download item is wired and the study item keeps its layout
        // visibility.
        if (topPop == null) {
            View views = LayoutInflater.from(this).inflate(R.layout.pop_a2_user_device_control, null);
            topPop = new PopupWindow(views, headbarViews.getWidth(), LayoutParams.MATCH_PARENT, true);
            // A background drawable lets the focusable popup be dismissed by an outside touch or
            // the back key.
            topPop.setBackgroundDrawable(new BitmapDrawable());
            views.findViewById(R.id.pop_null).setOnTouchListener(closePop);
            views.findViewById(R.id.pop_btn1).setOnClickListener(popclick);
            if (dev.IRCodeIndex == -1) {
                if ((dev.DeviceTypeId > 10 && dev.DeviceTypeId < 16) || dev.DeviceTypeId == 18) {
                    views.findViewById(R.id.pop_btn2).setVisibility(View.GONE);
                    views.findViewById(R.id.pop_btn3).setVisibility(View.GONE);
                } else {
                    views.findViewById(R.id.pop_btn2).setVisibility(View.VISIBLE);
                    views.findViewById(R.id.pop_btn3).setVisibility(View.GONE);
                    views.findViewById(R.id.pop_btn2).setOnClickListener(popclick);
                }
            } else {
                views.findViewById(R.id.pop_btn3).setOnClickListener(popclick);
            }
            views.findViewById(R.id.pop_btn4).setOnClickListener(popclick);
        }
        topPop.showAsDropDown(headbarViews);
    }

    public Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // Only message 14 is handled; it shows the loading icon while a send is under way.
            if (msg.what == 14) {
                showLoad();
            }
        }

        ;
    };

    /**
     * Callbacks for button sends and the final seek bar send. Each one clears isSending and hides
     * the loading icon. On success, bType 9 failures aside, icons are redrawn through sendFinish
     * when the sent button has a subKeyId of 0 or more; failures of a bType 9 button move its seek
     * bar back to the stored status.
     */
    public SendBack ba = new SendBack() {
        public void success() {
            isSending = false;
            closeLoad();
            if (dev.DeviceTypeId == 1)
                devUtil.changeAcStatus();

            if (sendCdd.subKeyId > -1)
                sendFinish();
        }

        public void offLine() {
            isSending = false;
            closeLoad();
            A.toast(R.string.device_off_line, Toast.LENGTH_SHORT);
            if (sendCdd.bType == 9)
                resetProgress();
        }

        public void noCode() {
            isSending = false;
            closeLoad();
            A.toast(R.string.no_ircode);
        }

        public void code(int code) {
            isSending = false;
            closeLoad();
            // Code 4 shows a network error, 5 a data error, 17 a timeout, 12 a controller link
            // failure and 16 an offline notice; every other code falls through to the same
            // ac_no_open toast.
            if (code == 4) {// 网络错误
                BaseActivity.showNetError(cur);
            } else if (code == 5) {// 数据错误
                BaseActivity.showDataError(cur);
            } else if (code == 17) {// 超时
                BaseActivity.showTimeout(cur);
            } else if (code == 12) {// 控制器错误
                A.toast(R.string.controller_link_failed);
            } else if (code == 16) { // 设备 控制器 不在线
                A.toast(R.string.device_off_line);
            } else {
                A.toast(R.string.ac_no_open);
            }
            if (sendCdd.bType == 9)
                resetProgress();
        }
    };
    /**
     * Used for the sends made while a seek bar is being dragged. It only clears isSending and
     * reports failures; it leaves the loading icon and the bar position alone until the final send
     * through ba.
     */
    private SendBack dragSendBack = new SendBack() {
        public void success() {
            isSending = false;
        }

        public void offLine() {
            isSending = false;
            A.toast(R.string.device_off_line, Toast.LENGTH_SHORT);
        }

        public void noCode() {
            isSending = false;
        }

        public void code(int code) {
            isSending = false;
            if (code == 4) {// 网络错误
                BaseActivity.showNetError(cur);
            } else if (code == 5) {// 数据错误
                BaseActivity.showDataError(cur);
            } else if (code == 17) {// 超时
                BaseActivity.showTimeout(cur);
            } else if (code == 12) {// 控制器错误
                A.toast(R.string.controller_link_failed);
            } else if (code == 16) { // 设备 控制器 不在线
                A.toast(R.string.device_off_line);
            }
        }
    };

    /**
     * While the bar is held, a timer sends the progress every 300 ms, but only if no send is in
     * flight and the value has changed. On release, the timer stops and one last send goes through
     * ba, delayed 500 ms when a send is still in flight.
     */
    private SeekBar.OnSeekBarChangeListener seek = new SeekBar.OnSeekBarChangeListener() {
        private Timer t;
        int curPro;

        public void onStopTrackingTouch(final SeekBar se) {
            t.cancel();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    isSending = true;
                    sendControl.send(dev, sendCdd, cddlist, null, se.getProgress(), 0, ba);
                }
            }, isSending ? 500 : 0);
        }

        public void onStartTrackingTouch(final SeekBar seekBar) {
            // curPro starts at -1, which no progress value equals, so the first timer run always
            // sends.
            curPro = -1;
            sendCdd = cddlist.get((Integer) seekBar.getTag());
            showLoad();
            t = new Timer();
            t.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the timer's thread, not the UI thread, so isSending is read and
                    // written from both threads.
                    final int cc = seekBar.getProgress();
                    if (!isSending && curPro != cc) {
                        isSending = true;
                        curPro = cc;
                        sendControl.send(dev, sendCdd, cddlist, null, curPro, 0, dragSendBack);
                    }
                }
            }, 0, 300);
        }

        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }
    };

    /**
     * Runs only if the sent button belongs to the device still shown. lastSendTime is set to 1 so
     * a pending poll reply does not overwrite the new state. Type 1 shows icon2 when lastIndex mod
     * 1000 is 1. Types 6 to 9 show icon when the pressed key equals lastIndex. Types 11 to 15 and
     * 18 use Key.getButtonStatus and also move a linked seek bar.
     */
    private void sendFinish() {
        if (sendCdd.deviceId.equals(dev.DeviceId)) {
            // 发送成功 修改按钮序号
            Device2 d;
            if (sendCdd.outKeyId == -1) {
                d = dev;
            } else {
                // The out-device is found with the same DeviceId plus controlId string that
                // initButtons used as the devList key.
                d = devList.get(sendCdd.outDeviceId + sendCdd.outControlId).dev;
            }
            d.lastSendTime = 1;
            UpdateButton ub = updateButton.get(sendCdd.keyId);
            if (d.DeviceTypeId == 1) { // AC
                ub.bt.setBackgroundResource(ResIds.getXml(d.lastIndex % 1000L == 1 ? sendCdd.icon2 : sendCdd.icon));
            } else if (d.DeviceTypeId > 5 && d.DeviceTypeId < 10) {
                if (sendCdd.outKeyId > -1) {
                    ub.bt.setBackgroundResource(ResIds.getXml(sendCdd.outKeyId == d.lastIndex ? sendCdd.icon : sendCdd.icon2));
                } else {
                    ub.bt.setBackgroundResource(ResIds.getXml(sendCdd.keyId == d.lastIndex ? sendCdd.icon : sendCdd.icon2));
                }
            } else if ((d.DeviceTypeId > 10 && d.DeviceTypeId < 16) || d.DeviceTypeId == 18) {
                int status = Key.getButtonStatus(cddlist.get(sendCdd.keyId), d);
                ub.bt.setBackgroundResource(ResIds.getXml(status == 0 ? sendCdd.icon2 : sendCdd.icon));
                if (ub.cdd.bType == 9 && ub.cdd.subKeyId > 0)
                    updateSeekBar.get(sendCdd.keyId).setProgress(status);
            }
        }
    }

    /**
     * Puts a bType 9 seek bar back to the status Key.getButtonStatus reports for its device after
     * a failed send, resolving the device the same way as sendFinish.
     */
    private void resetProgress() {
        if (sendCdd.deviceId.equals(dev.DeviceId)) {
            Device2 d;
            if (sendCdd.outKeyId == -1) {
                d = dev;
            } else {
                d = devList.get(sendCdd.outDeviceId + sendCdd.outControlId).dev;
            }

            int status = Key.getButtonStatus(cddlist.get(sendCdd.keyId), d);
            updateSeekBar.get(sendCdd.keyId).setProgress(status);
        }
    }

    /**
     * Type 12 devices are queried by UDP when locally reachable, else by the AS32 network command
     * when the controller is online. Other types send AS04 over the network only when the
     * controller is online and read LastPressedKeyIndex. curId is the device shown when the poll
     * started, so replies for a device the user has left are dropped later.
     */
    private void getDeviceLastKeyIndex(final String curId, final Device2 de, final int keyIndex) {
        if (de.DeviceTypeId == 12) {
            if (de.con.isLocalOnline) {
                byte[] msg = SocketCommand.getAC15(de, 0xf1, 0);
                int RemotePort = 18899;

                UDP.Call(3, false, false, msg, RemotePort, de, SocketCommand.CMD_AC15, 0, new CalUDPBack() {
                    long last;

                    @Override
                    public void sendUdpError() {
                    }

                    @Override
                    public void getCallBack(byte[] callBackStr) {
                        // The reply is used only when byte 20 echoes the 0xf1 value sent in the
                        // request and no send has finished since the poll began.
                        if (callBackStr[20] == (byte) 0xf1) {
                            if (de.lastSendTime == 0) {
                                // 将状态字节的各位展开为序号
                                long b = callBackStr[21];
                                long b1 = ((b << 63) >>> 63) * 100;
                                long b2 = ((b << 62) >>> 63) * 100;
                                long b3 = ((b << 61) >>> 63) * 100;
                                long b4 = ((b << 60) >>> 63) * 100;
                                long b5 = ((b << 59) >>> 63) * 100;
                                long b6 = ((b << 58) >>> 63) * 100;
                                long b7 = ((b << 57) >>> 63) * 100;
                                long b8 = b >>> 63;
                                last += b8 << 49;
                                last += b7 << 42;
                                last += b6 << 35;
                                last += b5 << 28;
                                last += b4 << 21;
                                last += b3 << 14;
                                last += b2 << 7;
                                last += b1;
                                // The UDP reply arrives off the UI thread, so the button redraw is
                                // posted to it.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateTelleLiaStatus(curId, de, last);
                                    }
                                });
                            }
                        }
                    }
                });
            } else {
                if (de.con.status == Control.Status.在线.ordinal()) { // 控制器在线
                    getTelleLiaSwitchLastKeyIndex(curId, de);
                }
            }
        } else {
            if (de.con.status == Control.Status.在线.ordinal()) { // 控制器在线
                byte[] data = SocketCommand.getAS04(de.controlId, de.ExtId, de.DeviceTypeId, de.DeviceIndex);

                T.net(data, 10, new CallBack(this) {
                    long lastKeyIndex;

                    @Override
                    public Object callBackData(JSONObject json) throws Exception {
                        JSONObject body = json.getJSONObject("Body");
                        lastKeyIndex = body.optLong("LastPressedKeyIndex");
                        return null;
                    }

                    @Override
                    public void callFinishSuccess(Object obj) {
                        if (de.lastSendTime == 0) {
                            // Types 11 to 15 and 18 are redrawn only when the index changed. Other
                            // types are passed on only when the reply holds a nonzero index,
                            // together with the keyId devList stored for that device.
                            if ((de.DeviceTypeId > 10 && de.DeviceTypeId < 16) || de.DeviceTypeId == 18) {
                                if (de.lastIndex != lastKeyIndex) {
                                    updateTelleLiaStatus(curId, de, lastKeyIndex);
                                }
                            } else {
                                if (lastKeyIndex != 0) {
                                    getLastKeyIndexSuccess(curId, de, lastKeyIndex, keyIndex);
                                }
                            }
                        }
                    }

                    @Override
                    public void callFinishError() {
                    }
                });
            }
        }
    }

    private void getTelleLiaSwitchLastKeyIndex(final String curId, final Device2 de) { // AS32
        // 获取多控序号
        byte[] data = SocketCommand.getAS32(de, 0xf1, 0);

        T.net(data, 10, new CallBack(this) {
            long lastKeyIndex;

            @Override
            public Object callBackData(JSONObject json) throws Exception {
                System.out.println(json.toString());
                JSONObject body = json.getJSONObject("Body");
                // optInt yields 0 when CircuitValue is missing, which unpacks to 0. The value is
                // unpacked like the UDP byte: bits 0 to 6 become 100 shifted left by 7 times their
                // position, the sign bit becomes 1 shifted left by 49, and bits 7 to 30 are
                // dropped. For example, 5 gives 100 + (100 << 14) = 1638500.
                lastKeyIndex = body.optInt("CircuitValue");
                // 将回路值的各位展开为序号
                long b = lastKeyIndex;
                long b1 = ((b << 63) >>> 63) * 100;
                long b2 = ((b << 62) >>> 63) * 100;
                long b3 = ((b << 61) >>> 63) * 100;
                long b4 = ((b << 60) >>> 63) * 100;
                long b5 = ((b << 59) >>> 63) * 100;
                long b6 = ((b << 58) >>> 63) * 100;
                long b7 = ((b << 57) >>> 63) * 100;
                long b8 = b >>> 63;
                // lastKeyIndex is cleared after its bits are copied out, so the sum starts at 0
                // for each reply.
                lastKeyIndex = 0;
                lastKeyIndex += b8 << 49;
                lastKeyIndex += b7 << 42;
                lastKeyIndex += b6 << 35;
                lastKeyIndex += b5 << 28;
                lastKeyIndex += b4 << 21;
                lastKeyIndex += b3 << 14;
                lastKeyIndex += b2 << 7;
                lastKeyIndex += b1;

                return null;
            }

            @Override
            public void callFinishSuccess(Object obj) {
                if (de.lastSendTime == 0) {
                    if (de.lastIndex != lastKeyIndex) {
                        updateTelleLiaStatus(curId, de, lastKeyIndex);
                    }
                }
            }

            @Override
            public void callFinishError() {
            }
        });
    }

    /**
     * Skipped when the user has switched devices since the query. Otherwise it stores the new
     * index, redraws every tracked button whose own or out device matches, moves their seek bars,
     * and saves the status.
     */
    private void updateTelleLiaStatus(String curId, Device2 de, long lastindex) {
        if (dev.DeviceId.equals(curId)) {
            de.lastIndex = lastindex;
            for (int i = 0; i < updateButton.size(); i++) {
                UpdateButton ub = updateButton.valueAt(i);
                if ((ub.cdd.deviceId.equals(de.DeviceId) && ub.cdd.controlId.equals(de.controlId))
                        || (ub.cdd.outDeviceId.equals(de.DeviceId) && ub.cdd.outControlId.equals(de.controlId))) {
                    int status = Key.getButtonStatus(ub.cdd, de);
                    ub.bt.setBackgroundResource(ResIds.getXml(status == 0 ? ub.cdd.icon2 : ub.cdd.icon));
                    if (ub.cdd.bType == 9 && ub.cdd.subKeyId > 0)
                        updateSeekBar.get(ub.cdd.keyId).setProgress(status);
                }
            }
            D.devDb.updateStatus(de);
        }
    }

    /**
     * Applies a polled index to the one button keyIndex. A current AC with an index below 1000
     * saves it as AC state. A sub device under an AC keeps its thousands part and replaces the
     * rest: 3005 with a reply of 7 becomes 3007. Types 6 to 8 take indexes below 21 as they are.
     * Anything else changes nothing.
     */
    private void getLastKeyIndexSuccess(String curId, Device2 de, long lastindex, int keyIndex) { // 获取设备序号 成功 修改
        if (dev.DeviceId.equals(curId)) {
            boolean isUpdate = false;
            if (de.DeviceId.equals(dev.DeviceId) && de.DeviceTypeId == 1 && lastindex < 1000L) { // AC
                sendControl.acUtil.saveAcStatus(lastindex);
                devUtil.changeAcStatus();
                isUpdate = true;
            } else if (dev.DeviceTypeId == 1 && lastindex < 1000L) { // 电器
                // 子 AC
                int openKeyIndex = (int) (de.lastIndex / 1000L);
                de.lastIndex = openKeyIndex * 1000 + lastindex;
                D.devDb.updateStatus(de);
                isUpdate = true;
            } else if (dev.DeviceTypeId > 5 && dev.DeviceTypeId < 9 && lastindex < 21) {
                de.lastIndex = lastindex;
                D.devDb.updateStatus(de);
                isUpdate = true;
            }
            if (isUpdate) {
                UpdateButton ub = updateButton.get(keyIndex);
                if (de.DeviceTypeId == 1) { // AC
                    // The same icon rules as sendFinish apply: AC on when the low three digits
                    // equal 1, and other types lit when lastIndex equals the button's outKeyId or
                    // keyId.
                    ub.bt.setBackgroundResource(ResIds.getXml(de.lastIndex % 1000L == 1 ? ub.cdd.icon2 : ub.cdd.icon));
                } else {
                    if (ub.cdd.outKeyId > -1) {
                        ub.bt.setBackgroundResource(ResIds.getXml(de.lastIndex == ub.cdd.outKeyId ? ub.cdd.icon : ub.cdd.icon2));
                    } else {
                        ub.bt.setBackgroundResource(ResIds.getXml(de.lastIndex == ub.cdd.keyId ? ub.cdd.icon : ub.cdd.icon2));
                    }
                }
            }
        }

    }

    @Override
    public void newButton(final ButtonDetail cdd, String controlId) {
        // Only buttons for the shown device on the same controller are added, and a keyId already
        // in cddlist is ignored. The view is created with runOnUiThread, so this callback may
        // arrive on any thread; the new button always shows its plain icon and raw name.
        if (cdd.deviceId.equals(dev.DeviceId) && dev.controlId.equals(controlId)) {
            ButtonDetail c = cddlist.get(cdd.keyId);
            if (c == null) {
                cddlist.append(cdd.keyId, cdd);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        RelativeLayout.LayoutParams param = new LayoutParams(cdd.w, cdd.h);
                        param.topMargin = cdd.y;
                        param.leftMargin = cdd.x;
                        Button bt = new Button(A2_UserDevice.this.cur);
                        bt.setId(cdd.keyId);
                        bt.setBackgroundResource(ResIds.getXml(cdd.icon));
                        bt.setText(cdd.bName);
                        bt.setOnClickListener(A2_UserDevice.this);
                        button_layout.addView(bt, param);
                    }
                });
            }

        }
    }

}
