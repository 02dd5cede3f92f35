/*
 * Adds a security device to a controller through a two-pass UDP search, then registers it with the
 * server. The user picks a controller (returned by A2ControllerList) and a device type, and enters
 * a name. "Search and set" asks the controller, which must be on the local network, for a device
 * ID and enables Save only if that ID is new for the controller. Save repeats the search and sends
 * the device to the server only when the same ID comes back; it then stores the server's
 * DeviceIndex, saves the device locally and closes. Each step appends to a shared log that scrolls
 * to its end.
 */
package com.galvatro.app;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zentaria.uhome.dialog.DialogUtils;
import com.tellelia.app.bean.DeviceType;
import com.tellelia.app.entity.Control;
import com.tellelia.app.entity.Device2;
import com.tellelia.app.net.CalUDPBack;
import com.tellelia.app.net.SocketCommand;
import com.tellelia.app.net.UDP;
import com.tellelia.app.util.C;
import com.tellelia.app.util.D;
import com.tellelia.app.util.D2;
import com.tellelia.app.util.T;
import com.tellelia.app.util.WindowUtil;
import com.tellelia.net.CallBack;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONObject;

public class A2_AddSecurity extends CountActivity {
    private  TextView controller_name;
    private  TextView device_type;
    private  EditText device_name;
    
    private  Button save_dev;//保存设备
    private  Button search_setting;//查找并设置
    private LinearLayout setting_load;
    private EditText set_log;  
    private ScrollView content_sv;
    /**
     * Holds reply bytes 16 to 20 from the last search; the last byte keeps only its high four
     * bits.
     */
    private byte [] devidByte  = new  byte[5];
    private Device2 dev;
    private WeakReference<Dialog> diaDeviceType;
    /**
     * Holds the whole log text shown in set_log; it is cleared only when a first-pass search
     * starts.
     */
    private StringBuilder set_log_text =   new StringBuilder() ;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a2_add_security);
        // A Device2 passed in as the "Device2" extra is edited in place; without one, a blank
        // device is used.
        dev = (Device2)getIntent().getSerializableExtra("Device2");
        if (dev==null){
            dev=new Device2();
        }
        initView();
    }
    @SuppressLint("InflateParams")
    @Override
    public void sDialog(){
        // Both buttons stay disabled while a search or server call is in flight, so no second
        // request overlaps it.
        search_setting.setEnabled(false);
        save_dev.setEnabled(false);
        setting_load.setVisibility(View.VISIBLE);
    }
    @Override
    public void dDialog(){
        search_setting.setEnabled(true);
        setting_load.setVisibility(View.INVISIBLE);
    }
    private void initView() {
        content_sv=(ScrollView) findViewById(R.id.sv);
        controller_name=(TextView) findViewById(R.id.code_down_controller_tv);
        device_type=(TextView) findViewById(R.id.code_down_device_type_tv);
        device_name=(EditText) findViewById(R.id.code_down_device_name_edit);
        search_setting=(Button) findViewById(R.id.search_setting);
        save_dev=(Button) findViewById(R.id.save_dev);
        setting_load=(LinearLayout) findViewById(R.id.ll_setting);
        set_log=(EditText) findViewById(R.id.set_log);
        ImageView  iv = (ImageView)findViewById(R.id.iv_setting);
        // The cast assumes the image's background drawable is an AnimationDrawable; the animation
        // loops for the activity's life.
        AnimationDrawable ad = (AnimationDrawable) iv.getBackground(); 
        ad.setOneShot(false); 
        ad.start();
    }
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the controller picker started from click(), and it reports a choice
        // with result code 1.
        if (resultCode == 1) {
            switch (requestCode) {
            case 1:
                Control reControl = D.listCon.get(data.getStringExtra("controlId"));
                // The device's controller, controlId and label are replaced only when a different
                // controller was picked.
                if (!reControl.equals(dev.con)){
                    dev.con=reControl;
                    dev.controlId=dev.con.controlId;
                    controller_name.setText(dev.con.controlname);
                }
                break;
            }
        }
    }
    private void openDeviceTypeList() {
    	final List<DeviceType> data = new DeviceType().getSecurityData(cur);
    	  diaDeviceType = new  WindowUtil().getDialogDeviceTypeList(this, data, new AdapterView.OnItemClickListener() {
  			@Override
  			public void onItemClick(AdapterView<?> parent, View view,
  					int position, long id) {
  				DeviceType r = data.get(position);
  				// Re-picking the current type leaves the device untouched; a new type also sets
  				// status to 1.
  				if (dev.DeviceTypeId != r.id) {
  					dev.DeviceTypeId = r.id;
  					dev.DeviceTypeName=r.name;
  					device_type.setText(r.name);
  					dev.status=1;
  				}
  				// The dialog closes itself after a choice, and the reference is dropped so a later
  				// open builds a fresh one.
  				diaDeviceType.get().dismiss();
  				diaDeviceType=null;
  			}
  		});
    }
    /**
     * Checks in order type (-1 means none chosen), controller, then trimmed name, and shows a
     * notice for the first one missing. Only when all are present is the name copied into dev and
     * true returned.
     */
    private boolean checkInfo(){
        boolean isok=false;
    	DialogUtils dialog = DialogUtils.createDialog(this,DialogUtils.NOTIFY);
        if(dev.DeviceTypeId==-1){
        	dialog.setMessage(R.string.device_type_hint);
        	dialog.show();//选择设备
        }else if(dev.con==null){
        	dialog.setMessage(R.string.device_change_controller_hint);
        	dialog.show();//选中控制器
        }else{
        	String deviceName=device_name.getText().toString().trim();
        	if(deviceName.length()==0){
        		dialog.setMessage(R.string.device_hint);
        		dialog.show();
        	}else{
        		dev.DeviceName=deviceName;
        		isok=true;
        	}
        }
        return isok;
    }
    private  void addTextLog(String text){
    	set_log_text.append(text);
    	set_log.setText(set_log_text.toString());
    	// Scrolling to the bottom once the new text is laid out keeps the latest log line in sight.
    	content_sv.post(scrollDown);
    }
    private  void addTextLog(int stringid){
    	set_log_text.append(getResources().getText(stringid));
    	set_log.setText(set_log_text.toString());
    	content_sv.post(scrollDown);
    }
    private Runnable scrollDown = new Runnable() {
    	@Override
    	public void run() {
    		// Scrolling to the content child's full height lands on the last log line.
    		content_sv.scrollTo(0, content_sv.getChildAt(0).getHeight());
    	}
    };
    /**
     * 发送搜索设备。控制器须在局域网内，通过UDP查找设备；再次查找到相同设备后，发送至服务器添加设备。
     * @param devid 首次查找为null，保存时为上次找到的设备id
     */
    private void sendSearchDevice(final String devid){
    	// Searching needs the controller on the local network; there is no server fallback here.
    	if(!dev.con.isLocalOnline){//控制器不在局域网内
    		A.toast(R.string.controller_not_in_WIFI);
    	}else{
    	   if(devid==null){
    		   set_log_text.setLength(0);
    		   addTextLog(R.string.setting_step_1);
    		}else{
    	       addTextLog(R.string.setting_step_2);
    		}
    	   sDialog();
    	    final byte[] msg=SocketCommand.getAC20(dev);
      		// The expected reply length passed here, msg.length + 5, is the same length the reply
      		// check below demands.
      		UDP.Call(30,true,false, msg, 18899, dev,SocketCommand.CMD_AC14, msg.length+5, new CalUDPBack() {
  				@Override
  				public void sendUdpError() {
  					runOnUiThread(new Runnable() {
  						public void run() {
  							dDialog();
  							addTextLog(R.string.setting_nofind);
  	 				        addTextLog(R.string.device_change_failed);
  						}
  					});
  				}
  				@SuppressLint("DefaultLocale") @Override
  				public void getCallBack(final byte[] reply) {
  					runOnUiThread(new Runnable() {
  						public void run() {
  							// A reply counts only if it is exactly msg.length + 5 bytes and byte
  							// 11 is 0x14; anything else ends the attempt as a failure.
  							if(null != reply && (reply.length == (msg.length + 5)) && reply[11] == 0x14) {//信息
  								 StringBuffer sb=new StringBuffer();
  								 int j=0;
  								  for(int i=16;i<21;i++){
  									  devidByte[j]=reply[i];
  									  if(i==20){
  										  // Shifting right then left by four clears the low
  										  // nibble, for signed bytes too: 0xA7 becomes 0xA0. Bytes
  										  // 01 23 45 67 A7 give the ID "01234567A0".
  										  devidByte[j]=(byte) (devidByte[j]>>>4);//获取高四位
  										  devidByte[j]=(byte) (devidByte[j]<<4);//低四位清零
  									  }
  									  String t=Integer.toHexString(devidByte[j] & 0xFF);
  							          if (t.length() == 1) {
  							               sb.append("0");
  							           }
  							          sb.append(t);
  							          j++;
  								  }
  								  dev.DeviceId=sb.toString().toUpperCase();
  								  addTextLog(R.string.setting_find);
  								  addTextLog(dev.DeviceId);
  								  addTextLog("\n");
  								  // A device ID already stored for this controller stops both
  								  // passes before anything is saved.
  								  if(D.devDb.deviceExists(dev.controlId,dev.DeviceId)){//判断设备是否存在
  									   dDialog();
	  								   addTextLog(R.string.device_isext_nint);
  								  }else{
  									 // On the first pass, devid is null, so the found ID is only
  									 // kept and Save is enabled for the confirming pass.
  									 if(devid==null){
  										dDialog();
  										save_dev.setEnabled(true);
  										addTextLog(R.string.setting_step_1_ok);
  									 }else{
  										// On the confirming pass, only a matching ID reaches the
  										// server; sendToServer leaves the loading state on until
  										// its own callbacks end it.
  										if(dev.DeviceId.equals(devid)){//差对两次找到的设备id 一致
  											sendToServer();
  										}else{
  											dDialog();
  		  								    addTextLog(R.string.setting_id_error);
  		  								    addTextLog(R.string.device_change_failed);
  		  								    
  										}
  									 }
  								  }
  							  }else{
  								 dDialog();
  							     addTextLog(R.string.setting_info_error);
  							     addTextLog(R.string.device_change_failed);
  							  }
  						}
  					});	
  				}
  			});
    	}
    }
    /**
     * Sends the device to the server. callBackData copies Body.DeviceIndex from the reply onto
     * dev. On success the device is saved through D2 and the activity closes; on error the log
     * records the failure and Search is re-enabled.
     */
    private void sendToServer(){
    	addTextLog(R.string.setting_save_ser);
		T.net(SocketCommand.getAS38(dev,0), 30, new CallBack(this) {
			@Override
			public void callFinishSuccess(Object obj) {
			     dDialog();//加载隐藏
				 D2 db =new  D2();
				 db.saveDevice(dev,true);
				 A.toast(R.string.device_success);
    	         finish();
			}
			@Override
			public void callFinishError() {
			     dDialog();//加载隐藏
			     addTextLog(R.string.setting_save_ser_error);
				 addTextLog(R.string.device_change_failed);
			}
			@Override
			public Object callBackData(JSONObject json) throws Exception {
				JSONObject jsbody = json.getJSONObject("Body");
				dev.DeviceIndex=jsbody.getInt("DeviceIndex");
				return null;
			}
		});
    }
  
    
    @SuppressLint("DefaultLocale")
	public static String byte2HexStr(byte[] b)//字节数组转16进制字符串
    {
        StringBuilder sb = new StringBuilder();
        for (int n = 0; n < b.length; n++) {
            String stmp = Integer.toHexString(b[n] & 0xFF);
            if (stmp.length() == 1) {
                sb.append("0");
            }
            sb.append(stmp);
        }
        return sb.toString().toUpperCase();
    }
    @Override
    public void click(View v) {
      	// Clicks are routed by view ID. Save reruns the search with the ID found by the first
      	// pass, so the device must still answer with the same ID.
      	int id = v.getId();
  		if (id == R.id.headbar_left_btn) {//头部返回
  			finish();
  		}else if (id == R.id.code_down_controller_imagebtn) {//选择控制器
  			Intent intent = new Intent(this, A2ControllerList.class);
  			intent.putExtra("OpenType", C.OpenType.Select.ordinal());
  			startActivityForResult(intent, 1);
  		}else if (id == R.id.code_down_device_type_imagebtn) {//选择设备类型
  			openDeviceTypeList();
  		}else if (id==R.id.search_setting){//搜索设置
  			 if(checkInfo()){
  			 	   sendSearchDevice(null);
  			 }
  		}else if(id==R.id.save_dev){//添加设备
  			 if(checkInfo()){//再次查找后发送到服务器
  			       sendSearchDevice(dev.DeviceId);
  			}
	    }
    }
}
