/*
 * Screen for assigning an infrared code set to a device: a new one, or an existing one passed in
 * under the "Device2" extra for editing. The user picks a controller, extension, device type and
 * brand through child screens whose results arrive in onActivityResult and are written into dev;
 * choosing a brand loads its code sets into irDatas. Up, next and repeat move curCodeIndex and
 * call getCodeDown, which sets nextCodeIndex and the button states. OK stores the typed name and
 * calls downloadIRCode, which sends dev with curCodeIndex over the network and, in callFinish,
 * reloads the controller's devices and closes the screen.
 */
package com.galvatro.app;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zentaria.uhome.dialog.DialogUtils;
import com.tellelia.app.bean.Brand2;
import com.tellelia.app.bean.DeviceType;
import com.tellelia.app.db.TelleLiaExtDB;
import com.tellelia.app.entity.Control;
import com.tellelia.app.entity.Device2;
import com.tellelia.app.entity.TelleLiaExt;
import com.tellelia.app.net.CallBack0;
import com.tellelia.app.net.RS;
import com.tellelia.app.net.SocketCommand;
import com.tellelia.app.util.C;
import com.tellelia.app.util.D;
import com.tellelia.app.util.D2;
import com.tellelia.app.util.IR;
import com.tellelia.app.util.T;
import com.tellelia.app.util.WindowUtil;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class A2CodeDown2 extends CountActivity {

    private TextView controller_name;
    private TextView ext_name;
    private TextView device_type;
    private TextView brand_name;
    private EditText device_name;
    private Button up_btn;
    private Button next_btn;
    private Button ok_btn;
    private TextView CodeNum;
    /**
     * Code sets of the chosen brand, keyed by int. It is filled only when a brand is picked
     * (request 3), so on an edited device it stays null until a brand is chosen again.
     */
    SparseArray<byte[]> irDatas;
    /**
     * The device being built or edited; every picker writes into it and downloadIRCode sends it.
     */
    private Device2 dev;
    private boolean isSend;
    /**
     * True from the OK press until a failure callback clears it; while it is true, further OK
     * presses only show the dialog and a toast.
     */
    private boolean isDownloading;
    /**
     * Index the next button would reach, or -1 when the brand has no further set; setButtonStatus
     * reads it.
     */
    private int nextCodeIndex;
    /**
     * Zero-based index of the selected code set and the value downloadIRCode sends; the screen
     * shows it plus one.
     */
    private int curCodeIndex;
    /**
     * Index held before the latest up, next or repeat press, which sendFailed copies back into
     * curCodeIndex.
     */
    private int oldCodeIndex;
    /**
     * Created during construction on the main thread, so it is bound to the main looper; it is
     * passed to RS for the upload.
     */
    private Handler handler = new Handler();
    /**
     * Read back inside the item listener to dismiss the type dialog once a row is tapped.
     */
    private WeakReference<Dialog> diaDeviceType;
    /**
     * Set only when a device was passed in; finishing after the upload then also sets result 1.
     */
    private boolean isUpdate;

    private int sendKeyIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a2_codedown);

        // initView has to run before the edit branch below, because that branch writes into the
        // views it binds.
        dev = (Device2) getIntent().getSerializableExtra("Device2");
        initView();

        if (dev == null) {
            dev = new Device2();
        } else {
            // Edit mode copies the saved index, names and labels into the views, then dims and
            // disables the controller, extension and type buttons so only brand, name and code can
            // change.
            isUpdate = true;
            curCodeIndex = dev.IRCodeIndex;
            controller_name.setText(dev.con.controlname);
            String extName;
            // With ExtId 0 the controller name is shown as the extension name; otherwise the name
            // is looked up in the extension database.
            if (dev.ExtId == 0) {
                extName = dev.con.controlname;
            } else {
                extName = new TelleLiaExtDB().getExtName(dev);
            }
            // An empty extension name falls back to the numeric ExtId. extName must not be
            // null here.
            ext_name.setText(extName.equals("") ? String.valueOf(dev.ExtId) : extName);
            device_type.setText(dev.DeviceTypeName);
            brand_name.setText(dev.BrandName);
            device_name.setText(dev.DeviceName);
            // Shown one-based: a stored index of 4 displays as 5.
            CodeNum.setText(String.valueOf(curCodeIndex + 1));

            View controllerBtn = findViewById(R.id.code_down_controller_imagebtn);
            controllerBtn.setAlpha(0.6f);
            controllerBtn.setEnabled(false);
            View extBtn = findViewById(R.id.code_down_extension_imagebtn);
            extBtn.setAlpha(0.6f);
            extBtn.setEnabled(false);
            View deviceTypeBtn = findViewById(R.id.code_down_device_type_imagebtn);
            deviceTypeBtn.setAlpha(0.6f);
            deviceTypeBtn.setEnabled(false);
        }
        // 27 when the device type id is 1, otherwise 1; the type listener recomputes it whenever
        // the type changes.
        sendKeyIndex = (dev.DeviceTypeId == 1 ? 27 : 1);
    }

    /**
     * Restores the index from before the last step, clears isSend, hides the progress dialog and
     * disables OK so that index cannot be saved.
     */
    private void sendFailed() {
        curCodeIndex = oldCodeIndex;
        isSend = false;
        dDialog();
        if (ok_btn.isEnabled()) {
            ok_btn.setEnabled(false);
        }
    }

    private void initView() {
        controller_name = (TextView) findViewById(R.id.code_down_controller_tv);
        ext_name = (TextView) findViewById(R.id.code_down_extension_tv);
        device_type = (TextView) findViewById(R.id.code_down_device_type_tv);
        brand_name = (TextView) findViewById(R.id.code_down_device_brand_tv);
        device_name = (EditText) findViewById(R.id.code_down_device_name_edit);
        up_btn = (Button) findViewById(R.id.code_down_up_btn);
        next_btn = (Button) findViewById(R.id.code_down_next_btn);
        ok_btn = (Button) findViewById(R.id.code_down_ok_btn);
        CodeNum = (TextView) findViewById(R.id.code_down_num_tv);
    }

    /**
     * 重置按钮状态,并将从0开始
     */
    private void resetButtonStatus() {
        oldCodeIndex = 0; // 先恢复oldIndex到0
        curCodeIndex = 0;
        // After a controller, type or brand change all three buttons are off; a repeat press is
        // needed before stepping or saving.
        up_btn.setEnabled(false);
        next_btn.setEnabled(false);
        ok_btn.setEnabled(false);
        CodeNum.setText(String.valueOf(curCodeIndex + 1));
    }

    /**
     * 配合curCodeIndex与nextCodIndex 设置按钮状态
     */
    private void setButtonStatus() {
        // Example: at index 2 with nextCodeIndex 3, both up and next are enabled and the label
        // reads 3.
        if (curCodeIndex == 0) {
            up_btn.setEnabled(false);
        } else {
            up_btn.setEnabled(true);
        }
        // nextCodeIndex of -1 disables next.
        if (nextCodeIndex == -1) {
            next_btn.setEnabled(false);
        } else {
            next_btn.setEnabled(true);
        }
        CodeNum.setText(String.valueOf(curCodeIndex + 1));
    }

    /**
     * Checks in order that a controller is chosen, that a type is chosen (-1 means none), and, for
     * type ids below 5 or equal to 16, that the brand code is non-empty. The first missing item
     * shows its hint dialog and returns false; other types pass without a brand.
     */
    private boolean checkInfo() {
        boolean valid = false;
        DialogUtils dialog = DialogUtils.createDialog(this, DialogUtils.NOTIFY);
        if (dev.con == null) {
            dialog.setMessage(R.string.device_change_controller_hint);
            dialog.show();
        } else if (dev.DeviceTypeId == -1) {
            dialog.setMessage(R.string.device_type_hint);
            dialog.show();
        } else if (dev.DeviceTypeId < 5 || dev.DeviceTypeId == 16) {
            if (dev.BrandCode.length() == 0) {
                dialog.setMessage(R.string.device_brand_hint);
                dialog.show();
            } else {
                valid = true;
            }
        } else {
            valid = true;
        }
        return valid;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 1 is handled; requests 1, 2 and 3 come from the controller, extension
        // and brand pickers started in click.
        if (resultCode == 1) {
            Control reControl;
            switch (requestCode) {
                case 1:
                    reControl = D.listCon.get(data.getStringExtra("controlId"));
                    // Picking the same controller again changes nothing; a different one sets
                    // ExtId to 0, clears the extension label and resets the code buttons.
                    if (!reControl.equals(dev.con)) {
                        dev.con = reControl;
                        dev.controlId = dev.con.controlId;
                        controller_name.setText(dev.con.controlname);
                        dev.ExtId = 0;
                        ext_name.setText("");
                        resetButtonStatus();
                    }
                    break;
                case 2:
                    TelleLiaExt e = (TelleLiaExt) data.getSerializableExtra("extension");
                    dev.ExtId = e.ExtId;
                    ext_name.setText(e.extName);
                    break;
                case 3:
                    Brand2 b = (Brand2) data.getSerializableExtra("Brand2");
                    // The brand name is stored as both the brand code and the brand name.
                    dev.BrandCode = b.name;
                    dev.BrandName = b.name;
                    brand_name.setText(b.name);
                    resetButtonStatus();
                    // The new brand's sets replace irDatas, matching the index reset to 0 just
                    // above.
                    irDatas = new IR().getData(b);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * 显示已加载的红外数据(键1)，然后结束这一步并允许保存
     */
    private void getCodeDown(int codeIndex) {
        // While a send is pending, another step shows the is_send message and sends nothing. The
        // index has already moved, so sendFailed is what restores it.
        if (isSend) {
            sDialog();
            A.toast(R.string.is_send);
        } else if (irDatas == null) {
            // No brand chosen here yet, also when a device is edited: there is nothing to show.
            A.toast(R.string.device_brand_hint);
        } else {
            sDialog();
            isSend = true;
            // The toast shows the entry under key 1 for any codeIndex. The lookup below tests key
            // codeIndex + 2: at codeIndex 2 it checks key 4 and sets nextCodeIndex to 3 if that
            // key exists, else -1.
            A.toast(irDatas.get(1).toString());
            // Next stays on while the brand has a code set after this one.
            nextCodeIndex = irDatas.get(codeIndex + 2) == null ? -1 : codeIndex + 1;
            // The codes are local, so the step ends here, as A2CodeDown's does when the cloud answers.
            isSend = false;
            setButtonStatus();
            dDialog();
            // OK is enabled only once a step has finished, so the saved index is always one the
            // user has just stepped to.
            ok_btn.setEnabled(true);
        }
    }

    /**
     * 将选中的码发送到服务器，完成后重新加载控制器的设备
     */
    private void downloadIRCode() {
        if (isDownloading) {
            sDialog();
            A.toast(R.string.is_send);
        } else {
            sDialog();
            isDownloading = true;
            // Every failure path clears isDownloading so OK can be pressed again. Only callFinish
            // ends the screen.
            CallBack0<JSONObject> cb = new CallBack0<JSONObject>() {
                @Override
                public void callBack(JSONObject body, Message me) throws Exception {
                }

                @Override
                public void serverError() {
                    A.toast(R.string.device_change_failed);
                    isDownloading = false;
                    dDialog();
                }

                @Override
                public void netError() {
                    isDownloading = false;
                    showNetError(A2CodeDown2.this);
                }

                @Override
                public void timeOut() {
                    isDownloading = false;
                    showTimeout(A2CodeDown2.this);
                }

                @Override
                public void callResultCode(int resultCode) {
                    isDownloading = false;
                    showApiError(A2CodeDown2.this, resultCode);
                }

                @Override
                public void callFinish(Message me) {
                    // Reloads the devices of dev.con, hides the dialog, sets result 1 only in edit
                    // mode, then closes the screen; isDownloading is not cleared on this path.
                    new D2().loadDataDevice(dev.con);
                    dDialog();
                    if (isUpdate)
                        setResult(1);
                    finish();
                }
            };
            // RS carries the handler, the numbers 2 and 10, the command built from dev and
            // curCodeIndex, and the callback; T.net dispatches it.
            T
                    .net(new RS(handler, 2, 10, SocketCommand
                            .getAS11(dev, curCodeIndex), cb));
        }
    }

    private void openDeviceTypeList() {
        List<DeviceType> data = new DeviceType().getData(cur);
        diaDeviceType = new WindowUtil().getDialogDeviceTypeList(this,
                data, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        DeviceType r = data.get(position);
                        // Choosing the current type again only dismisses the dialog. A new type
                        // clears the brand code, brand name and label, and resets the code
                        // buttons.
                        if (dev.DeviceTypeId != r.id) {
                            dev.DeviceTypeId = r.id;
                            dev.DeviceTypeName = r.name;
                            device_type.setText(r.name);
                            dev.BrandCode = "";
                            dev.BrandName = "";
                            brand_name.setText("");
                            resetButtonStatus();
                            sendKeyIndex = (dev.DeviceTypeId == 1 ? 27 : 1);
                            // Types 5 to 14 hide the brand picker. Types from 15 up show it,
                            // though checkInfo requires a brand only for 16 among them.
                            if (r.id > 4 && r.id < 15) {
                                findViewById(R.id.code_down_device_brand_imagebtn)
                                        .setVisibility(View.GONE);
                            } else {
                                findViewById(R.id.code_down_device_brand_imagebtn)
                                        .setVisibility(View.VISIBLE);
                            }
                        }
                        // Any exception from dismissing, such as a cleared weak reference, is
                        // caught and ignored so it does not leave the listener.
                        try {
                            diaDeviceType.get().dismiss();
                        } catch (Exception e) {
                        }
                    }
                });
    }

    @Override
    public void click(View v) {
        switch (v.getId()) {

            case R.id.headbar_left_btn:
                finish();
                break;

            case R.id.code_down_controller_imagebtn:
                Intent intent = new Intent(this, A2ControllerList.class);
                // Pickers open in Select mode and return through onActivityResult with request
                // codes 1 to 3.
                intent.putExtra("OpenType", C.OpenType.Select.ordinal());
                startActivityForResult(intent, 1);
                break;
            case R.id.code_down_extension_imagebtn:
                // The extension list is given the controller id, so it cannot open until a
                // controller is chosen.
                if (dev.con == null) {
                    A.toast(R.string.device_change_controller_hint);
                } else {
                    Intent extIntent = new Intent(this, A3ExtList.class);
                    extIntent.putExtra("controlId", dev.controlId);
                    extIntent.putExtra("OpenType", C.OpenType.Select.ordinal());
                    startActivityForResult(extIntent, 2);
                }
                break;

            case R.id.code_down_device_type_imagebtn:
                openDeviceTypeList();
                break;

            case R.id.code_down_device_brand_imagebtn:
                // The brand list is filtered by type id, so it needs a chosen type first.
                if (dev.DeviceTypeId == -1) {
                    A.toast(R.string.device_type_hint);
                } else {
                    Intent brandIntent = new Intent(this, A3Brand.class);
                    brandIntent.putExtra("DeviceTypeId", dev.DeviceTypeId);
                    startActivityForResult(brandIntent, 3);
                }
                break;

            case R.id.code_down_up_btn:
                // oldCodeIndex must be saved before the index changes, or sendFailed cannot restore
                // it. The up button is disabled at index 0, which is what keeps this decrement
                // from going below 0.
                oldCodeIndex = curCodeIndex;
                getCodeDown(--curCodeIndex);
                break;
            case R.id.code_down_next_btn:
                oldCodeIndex = curCodeIndex;
                // Next is enabled only while nextCodeIndex is not -1, which keeps this increment
                // within the brand's sets.
                getCodeDown(++curCodeIndex);
                break;
            case R.id.code_down_repeat_btn:
                oldCodeIndex = curCodeIndex;
                // Only repeat runs checkInfo; up and next send without it.
                if (checkInfo())
                    getCodeDown(curCodeIndex);
                break;
            case R.id.code_down_ok_btn:
                // A blank or whitespace-only name blocks saving; the trimmed name is stored in dev
                // before the upload starts.
                String deviceName = device_name.getText().toString().trim();
                if (deviceName.length() == 0) {
                    A.toast(R.string.device_hint);
                } else {
                    dev.DeviceName = deviceName;
                    downloadIRCode();
                }
                break;
            default:
                break;
        }
    }

}
