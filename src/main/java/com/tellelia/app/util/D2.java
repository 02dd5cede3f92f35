/*
 * Keeps the device lists held in D and the device database in step with the controllers.
 * loadDataDevice sends one AS13 request per controller, and JsonResolve parses each reply: it
 * inserts or updates devices, sensors, IR codes and buttons, and it collects in notExistDevice the
 * stored devices that the controller no longer reports. countDeviceLoad runs as each request
 * finishes. When the last one is in, it removes those stale devices from the lists and the
 * database, clears the sync flag and notifies observers. The other public methods add, rename and
 * delete single devices and sensors, and new devices are placed in list order by type id.
 */
package com.tellelia.app.util;

import com.tellelia.app.db.ButtonDetailDB;
import com.tellelia.app.db.ControlDB;
import com.tellelia.app.db.IRCodeDB;
import com.tellelia.app.db.TelleLiaExtDB;
import com.tellelia.app.entity.ButtonDetail;
import com.tellelia.app.entity.Control;
import com.tellelia.app.entity.Device2;
import com.tellelia.app.entity.IRCode;
import com.tellelia.app.entity.TelleLiaExt;
import com.tellelia.app.net.SocketCommand;
import com.tellelia.app.templet.AcTemplet;
import com.tellelia.app.templet.CurtainDefaultTemplet;
import com.tellelia.app.templet.DefaultTemplet;
import com.tellelia.app.templet.TelleLiaTemplet;
import com.tellelia.app.templet.ProjectorTemplet;
import com.tellelia.app.templet.SwtichDefaultTemplet;
import com.tellelia.app.templet.lightDefaultTemplet;
import com.tellelia.app.templet.socketDefaultTemplet;
import com.tellelia.net.CallBack;
import com.galvatro.app.A;
import com.galvatro.app.ADevice;
import com.galvatro.app.AMain;
import com.galvatro.app.BaseActivity;
import com.galvatro.app.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**  
 *   进行设备处理
 */
public final class D2 {
	/**
	 * Guards against overlapping syncs. While it is true, loadDataDevice returns true without
	 * sending anything, as it does for no controllers. countDeviceLoad clears it only after every
	 * controller has answered or failed.
	 */
	public static boolean isLoadDataDevice=false;
	/**
	 * Receives each button that saveButton inserts with a positive icon index; while it is null,
	 * nobody is told about new buttons.
	 */
	private static ButtonListener buttonListener;
	/**
	 * True while a delete request from deleteServiceDevice is in flight; a second delete in that
	 * time only shows a toast.
	 */
	private static boolean isSendDelete;
	/**
	 * Stored devices missing from a controller's AS13 reply. JsonResolve adds to it for each
	 * controller in turn, and countDeviceLoad drains it after the last controller finishes.
	 */
	private List<Device2> notExistDevice=new ArrayList<Device2>();
	/**
	 * Callback for a newly inserted button, together with the id of its controller.
	 */
	public interface ButtonListener{
		void newButton(ButtonDetail bu,String controlID);
	}
	public static void setButtonListener(ButtonListener buListener){
		buttonListener=buListener;
	}
	public static void clearButtonListener(){
		buttonListener=null;
	}
	/**
	 * Puts the controllers in a HashSet, so duplicates collapse to one request; that set is then
	 * shared by all callbacks and shrinks as they finish.
	 */
	public boolean loadDataDevice(Control... controls) {
		return loadDataDevice(new HashSet<Control>(Arrays.asList(controls)));
	}
	/**
	 * 通过AS13加载控制器的设备列表
	 * 返回false，正在从服务器同步设备
	 * 返回true，不需要从服务器同步最新的设备
	 * @param controls
	 */
	public boolean loadDataDevice(final Set<Control> controls) {
		// With no controllers no answer would come to clear the flag.
		if(!isLoadDataDevice&&!controls.isEmpty()){
			isLoadDataDevice=true;
		}else{
			return true;
		}
		if(ADevice.mCur!=null){
			ADevice.mCur.sDialog();
		}
		for (final Control c : controls) {
			byte[] sendBt=SocketCommand.getAS13(c.controlId, 0L);
			// Each callback captures c, so its reply is resolved against that controller and that
			// controller is removed from the shared set when done.
			T.net(sendBt, 20,new CallBack(){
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
					// Body must be present, because getJSONArray throws JSONException otherwise;
					// it holds one JSON object per device.
					JSONArray body = json.getJSONArray("Body");
					JsonResolve(body,c);
					return null;
				}
				@Override
				public void callFinishSuccess(Object obj) {
					// Success and error both count the controller as done; otherwise the flag
					// would stay set and every later sync would be skipped.
					countDeviceLoad(controls,c);
				}
				@Override
				public void callFinishError() {
					countDeviceLoad(controls,c);
				}
			});
		}
		return false;
	}
	//遍历链表controls，移除con，全部完成后更新数据库
	private synchronized void countDeviceLoad(Set<Control> controls,Control con) {
		// With three controllers, the first two calls return below and only the third performs the
		// cleanup.
		controls.remove(con);
		if(controls.size()>0){
			return;
		}
		boolean isSensorChanged=false;
		//当已经不存在的设备，从网关下设备中删除
		//当不存在的设备时，遍历界面中的所有设备，删除
		for(Device2 dn:notExistDevice){
			// DeviceTypeId picks the list: 0 means listSensor, 1 to 127 means listDevice2, and
			// anything else means listSecurity.
			if(dn.DeviceTypeId==0){
				for(int i=0;i<D.listSensor.size();i++){
					Device2 d=D.listSensor.get(i);
					// Matching needs both DeviceId and controlId, and only the first match is
					// removed.
					if(d.DeviceId.equals(dn.DeviceId)&&d.controlId.equals(dn.controlId)){
						D.listSensor.remove(i);
						isSensorChanged=true;
						break;
					}
				}
			}else if(dn.DeviceTypeId<128){
				for(int i=0;i<D.listDevice2.size();i++){
					Device2 d=D.listDevice2.get(i);
					if(d.DeviceId.equals(dn.DeviceId)&&d.controlId.equals(dn.controlId)){
						D.listDevice2.remove(i);
						break;
					}
				}
			}else{
				for(int i=0;i<D.listSecurity.size();i++){
					Device2 d=D.listSecurity.get(i);
					if(d.DeviceId.equals(dn.DeviceId)&&d.controlId.equals(dn.controlId)){
						D.listSecurity.remove(i);
						break;
					}
				}
			}
			// Database rows are deleted for every stale device, whether or not it was found in a
			// list.
			D.devDb.deleteDevice2AndOuter(dn.DeviceId, dn.controlId);
		}
		notExistDevice.clear();
		// Cleared only here, after the last controller, so a new sync can start.
		isLoadDataDevice=false;
		// Sensor observers are notified only if a sensor was removed; device observers are always
		// notified.
		if(isSensorChanged){
			D.mcon.getContentResolver().notifyChange(D.sensorChange, null);
		}
		D.mcon.getContentResolver().notifyChange(D.device2Change, null);
	}
	/**
	 * 保存设备到数据库，并添加设备到设备列表，同时更新一键控制画面
	 * */
	public void saveDevice(Device2 de,boolean isSendInfo){
		// The controller is filled in from D.listCon when the device has none, before the device
		// is added to a list.
		D.devDb.insertDevice2(de);
		if(de.con==null){
			de.con=D.listCon.get(de.controlId);
		}
		addDevice(de,isSendInfo);
	}
	/**
	 * 添加一个设备到设备列表进行排序，并更新一键控制画面
	 */
	public void addDevice(Device2 newd,boolean isSendInfo){
		// Type ids below 128 or from 1000 up go to listDevice2; ids from 128 to 999 go to
		// listSecurity.
		List<Device2> list = newd.DeviceTypeId<128||newd.DeviceTypeId>=1000?D.listDevice2:D.listSecurity;
		if(list.size()!=0){
			// Scans from the end for the last device whose type is not greater and inserts after
			// it. Example: types [1,2,2,8] with a new 2 stops at index 2 and inserts at 3, giving
			// [1,2,2,2,8]. A new 0 reaches i==0 without a match and goes to the front.
			for(int i=list.size()-1;i>-1;i--){
				Device2 old=list.get(i);
				//新设备等级比旧设备大
				if(newd.DeviceTypeId>=old.DeviceTypeId){
					if(i==list.size()-1){
						list.add(newd);
					}else{
						list.add(i+1, newd);
					}
					break;
				}else if(i==0){
					//新设备等级最小
					list.add(0,newd);
				}
			}
		}else{
			list.add(newd);
		}
		// The list always changes, but device2Change is sent only when isSendInfo is true, so
		// JsonResolve can pass false and leave the notice to countDeviceLoad.
		D.deviceChange();
		if(isSendInfo){
			D.mcon.getContentResolver().notifyChange(D.device2Change, null);
		}
	}
	
	/**
	 * 修改设备，修改设备名称，数据库，设备列表，刷新画面
	 */
	public void updateDevice2Name(Device2 dev){
		D.devDb.updateDevice2Name(dev);
		D.mcon.getContentResolver().notifyChange(D.device2Change, null);
		D.deviceChange();
	}

	/**
	 *  修改传感器扩展名，保存扩展名，更新传感器列表
	 * */
	public void updateSensorName(TelleLiaExt et) {
		for(int i=0;i<D.listSensor.size();i++){
			Device2 d = D.listSensor.get(i);
			// The sensor is found by controller id and ExtId; only the first match is renamed and
			// saved.
			if(d.controlId.equals(et.controlId)&&d.ExtId==et.ExtId){
				d.DeviceName=et.extName;
				D.devDb.updateDevice2Name(d);
				D.mcon.getContentResolver().notifyChange(D.sensorChange, null);
				break;
			}
		}
	}
	/**
	 * 从数据库和界面删除传感器设备和该传感器下的设备,也删除按钮数据库
	 * @param et 要删除的传感器设备
	 */
	public void deleteDeviceAndSensor(TelleLiaExt et) {
		// Rows are removed from the database first; then the sensor, and every device in
		// listDevice2 with the same controller and ExtId, are dropped from the lists.
		D.devDb.deleteDevice2FromSensor(et);
		for(int i=0;i<D.listSensor.size();i++){
			Device2 d = D.listSensor.get(i);
			if(d.controlId.equals(et.controlId)&&d.ExtId==et.ExtId){
				D.listSensor.remove(i);
				D.mcon.getContentResolver().notifyChange(D.sensorChange, null);
				break;
			}
		}
		ButtonDetailDB db=new ButtonDetailDB();
		for(int i=0;i<D.listDevice2.size();i++){
			Device2 d=D.listDevice2.get(i);
			if(d.controlId.equals(et.controlId)&&d.ExtId==et.ExtId){
				// i-- keeps the index on the element that shifted into the removed slot, so
				// adjacent matches are not skipped.
				D.listDevice2.remove(i--);
				db.deleteButtonDetailAndOuter(d.DeviceId,d.controlId);
			}
		}
		D.deviceChange();
		D.mcon.getContentResolver().notifyChange(D.device2Change, null);
	}

	/**
	 * 删除普通设备,数据库和界面
	 * @param dev
	 */
	public void deleteServiceDevice(final Device2 dev) {
		// Type 10 and ids from 1000 up are removed locally at once. Others wait for the
		// controller: AS05 for ids below 128, and AS38 with 1 for the rest.
		if(dev.DeviceTypeId!=10&&dev.DeviceTypeId<1000){
			if(isSendDelete){
				A.toast(R.string.is_send);
			}else{
				isSendDelete=true;
				byte[] deleteCmd;
				if(dev.DeviceTypeId<128){
					deleteCmd = SocketCommand.getAS05(dev);
				}else{
					deleteCmd = SocketCommand.getAS38(dev,1);
				}
				T.net(deleteCmd,10,new CallBack(){
					@Override
					public void callResultCode(BaseActivity b, int resultCode) {
						// Result code 40003 removes the device locally as on success; other codes
						// go to the default handling.
						if(resultCode==40003){
							delDevice(true);
						}else{
							super.callResultCode(b, resultCode);
						}
					}
					@Override
					public void callFinishSuccess(Object obj) {
						isSendDelete=false;
						delDevice(true);
					}
					@Override
					public void callFinishError() {
						// On error only the notification is sent, and the device stays in its list
						// and in the database.
						isSendDelete=false;
						delDevice(false);
					}
					private void delDevice(boolean isDel){
						if(isDel){
							// Only removals from listDevice2 call D.deviceChange.
							if(dev.DeviceTypeId<128){
								D.listDevice2.remove(dev);
								D.deviceChange();
							}else{
								D.listSecurity.remove(dev);
							}
							D.devDb.deleteDevice2AndOuter(dev.DeviceId,dev.controlId);
						}
						D.mcon.getContentResolver().notifyChange(D.device2Change, null);
					}
					
					@Override
					public Object callBackData(JSONObject json) throws Exception {
						return null;
					}});
			}
		}else{
			D.listDevice2.remove(dev);
			D.devDb.deleteDevice2AndOuter(dev.DeviceId,dev.controlId);
			D.mcon.getContentResolver().notifyChange(D.device2Change, null);
		}
	}
	/**
	 * 主要处理网关AS13返回的数据
	 * @param body 每个json中包含一台设备的信息,json数组
	 * @param co 设备所属的控制器
	 * @throws JSONException 
	 */
	private void JsonResolve(JSONArray body ,Control co) throws JSONException {
		// Every DeviceId in the reply, skipped ones included, goes into existIds, so
		// searchDevice2NotExist reports only devices the controller no longer lists.
		List<String> existIds=new ArrayList<String>();
		List<Device2> newSensorList=null;
		// Tracks the newest StandardIRCodeUpdateDT and button LastEditDT seen; it is stored on the
		// controller only if it is newer than co.updateTime.
		long updateTime=0;
		for (int j = 0; j < body.length(); j++) {
			JSONObject child = body.getJSONObject(j);
			if (child != null) {
				Device2 d = new Device2(child.optString("DeviceId"));
				existIds.add(d.DeviceId);
				boolean IRCodeUpdated = child.optBoolean("IRCodeUpdated");
				d.IRCodeIndex = child.getInt("IRCodeIndex");//网关ircode的在数组中的位置（索引）
				JSONArray ircode = child.optJSONArray("IRCode");
				// A device with a built-in code index (above -1), no IR update flag and no IRCode
				// entries is left untouched, but it still counts as existing.
				if (d.IRCodeIndex > -1 && !IRCodeUpdated&&(ircode==null||ircode.length()==0)) {
					continue;
				}
				d.StandardIRCodeUpdateDT = child.optLong("StandardIRCodeUpdateDT");
				if(d.StandardIRCodeUpdateDT>updateTime){
					updateTime=d.StandardIRCodeUpdateDT;
				}
				d.DeviceTypeId=child.optInt("DeviceType");
				boolean exists = D.devDb.deviceExists(co.controlId, d.DeviceId);
				// All fields are read only for a new device or when StandardIRCodeUpdateDT is
				// positive; otherwise only the template and IR code steps below run.
				if(!exists||d.StandardIRCodeUpdateDT>0){
					d.DeviceName=child.optString("DeviceName");
					d.ExtId = child.optInt("ExtId");
					d.BrandCode = child.optString("BrandCode");
					d.BrandName = child.optString("BrandName");
					d.DeviceTypeName = child.optString("DeviceTypeName");
					d.StandardIRCode = child.optString("StandardIRCode");
					d.DeviceIndex = child.optInt("DeviceIndex");
					d.CircuitCount = child.optInt("CircuitCount");
					d.controlId=co.controlId;
					// A sensor takes its name from TelleLiaExtDB, falling back to its ExtId as
					// text, so ExtId 3 gives "3".
					if(d.DeviceTypeId==0){
						if(newSensorList==null){
							newSensorList=new ArrayList<Device2>();
						}
						//只处理数据库
						String name = new TelleLiaExtDB().getExtName(d);
						if(!name.equals("")){
							d.DeviceName=name;
						}else{
							d.DeviceName=String.valueOf(d.ExtId);
						}
					}
					d.con=co;
					// An existing row is updated, and the device held in memory is refreshed
					// through Device2.copy.
					if (exists) {// 更新设备
						D.devDb.updateDevice(d);
						if(d.DeviceTypeId==0){
							Device2 od=D.getSensor(d.DeviceId);
							if(od!=null){
								Device2.copy(od,d);								
							}
						}else{
							Device2 od=D.getDevice(d.DeviceId,co.controlId);
							if(od!=null){
								// When IR codes changed and the type differs from the one held,
								// the stored buttons are deleted so that buttons of the old type
								// are not kept.
								if(IRCodeUpdated&&od.DeviceTypeId!=d.DeviceTypeId){
									new ButtonDetailDB().deleteButtonDetailAndOuter(d.DeviceId,co.controlId);
								}
								Device2.copy(od,d);				
							}
						}
					}else if(d.DeviceTypeId==0){
						// New sensors are gathered here and stored together after the loop.
						newSensorList.add(d);
					}else{//保存设备
						// A new device gets its lastIndex from getDefaltLastKeyindex and is added
						// without a notification.
						d.lastIndex=getDefaltLastKeyindex(d);
						D.devDb.insertDevice2(d);
						addDevice(d,false);
					}
				}
				// Any device with a type above 0 that has no customer device yet gets a default
				// template; learnedOrNot is 3 when IRCodeIndex is -1 and 1 otherwise.
				if(d.DeviceTypeId>0&&!new ButtonDetailDB().customerDeviceExists(co.controlId,d.DeviceId)){
					saveNewCustomerDevice(d,d.IRCodeIndex==-1?3:1);
				}
				if (ircode != null &&ircode.length()>=0) {// 更新学习红外和内置红外的按钮
					ButtonDetailDB cddDb=new ButtonDetailDB();
					IRCodeDB irdb=new IRCodeDB();
					for(int m=0;m<ircode.length();m++){
						JSONObject json_ircode_body=ircode.getJSONObject(m);
						IRCode ir=new IRCode(d.DeviceId);
						ir.keyId=json_ircode_body.optInt("KeyIndex");
						ir.irCode=json_ircode_body.optString("IRCode");
						ir.LastEditDT=json_ircode_body.optLong("LastEditDT");
						ir.CodeType=json_ircode_body.optInt("CodeType");
						ir.json=json_ircode_body.getString("Json");
						// For type 1 with IRCodeIndex -1, keys below 1000 go to IRCodeDB, and only
						// keys below 3 or above 1000 become buttons, so key 1000 does neither. The
						// continue skips the general save.
						if(d.DeviceTypeId==1&&d.IRCodeIndex==-1){//空调
							if(ir.keyId<1000){
								irdb.updateIRCode(ir);
							}
							if(ir.keyId<3||ir.keyId>1000){
								if(saveButton(cddDb, ir, co.controlId)){
									if(ir.LastEditDT>updateTime){
										updateTime=ir.LastEditDT;
									}
								}
							}
							continue;
						}
						// updateTime advances only when saveButton returns true.
						if(saveButton(cddDb, ir, co.controlId)){
							if(ir.LastEditDT>updateTime){
								updateTime=ir.LastEditDT;
							}
						}
					}
				}
			}
		}
		if(updateTime>0&&updateTime>co.updateTime){
			co.updateTime=updateTime;
			ControlDB db=new ControlDB();
			db.updateTime(co);
		}
		// Stale devices build up across controllers until countDeviceLoad handles them.
		notExistDevice.addAll(D.devDb.searchDevice2NotExist(existIds,co.controlId));
		if(newSensorList!=null){
			// New sensors are sorted by DeviceName as strings, so "12" comes before "3", and are
			// then stored and appended to listSensor.
			Comparator<Device2> comparator=new Comparator<Device2>(){
				@Override
				public int compare(Device2 o1, Device2 o2) {
					return o1.DeviceName.compareTo(o2.DeviceName);
				}};
			Collections.sort(newSensorList, comparator);
			D.devDb.insertDevice2(newSensorList);
			D.listSensor.addAll(newSensorList);
			D.mcon.getContentResolver().notifyChange(D.sensorChange, null);
		}
	}
	/**
	 * Returns false only when the Json cannot be parsed; an existing button just gets its IR data
	 * refreshed.
	 */
	private boolean saveButton(ButtonDetailDB cddDb,IRCode ir,String controlID) {
		if(cddDb.buttonDetailExists(ir.DeviceId, ir.keyId,controlID)){
			cddDb.updateIRData(ir,controlID);
		}else{
			// Json of two characters or fewer, such as "{}", creates no button but still counts as
			// saved.
			if(ir.json==null||ir.json.length()<=2){
				return true;
			}
			ButtonDetail bu=new ButtonDetail();
			bu.deviceId=ir.DeviceId;
			bu.keyId=ir.keyId;
			bu.dataTypeID=ir.CodeType;
			bu.irCode=ir.irCode;
			bu.updateTime=ir.LastEditDT;
			// Layout values are in hundredths of AMain.wWidth: with a width of 1080, ww is 10.8
			// and an x of 25 becomes 270.
			double ww=AMain.wWidth/100.0;
			int index = 0;
			try {
				JSONObject js = new JSONObject(ir.json);
				bu.bName=js.optString("name");
				bu.x=(int)(js.optDouble("x")*ww);
				bu.y=(int)(js.optDouble("y")*ww);
				bu.w=(int)(js.optDouble("w")*ww);
				bu.h=(int)(js.optDouble("h")*ww);
				index = js.optInt("i");
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}
			// A button is stored only when "i" is positive; its icon is the first ResIds key found
			// with that index and stays unset if none matches.
			if(index>0){
				for(String key:ResIds.ids.keySet()){
					if(ResIds.ids.get(key).index==index){
						bu.icon=key;
						break;
					}
				}
				bu.bType=3;
				cddDb.insertButtonDetail(bu,controlID);
				if(buttonListener!=null){
					buttonListener.newButton(bu,controlID);
				}
			}
		}
		return true;
	}

	/**
	 * Gives 1 for type 1, 2 for types 6 to 9 and 18, and 0 for all other types.
	 */
	private int getDefaltLastKeyindex(Device2 d) {
		int i = 0;
		switch (d.DeviceTypeId) {
		case 1: i=1;break;
		case 6:case 7:case 8:case 9:case 18: i=2;break;
		default: break;
		}
		return i;
	}
	/**
	 * Builds the default buttons for a new device by type. Types 6 to 9 pass 1 as the last
	 * argument, and types 1 to 5 and 16 pass 0. Types 11 to 14 and 18 use TelleLiaTemplet 8, type
	 * 15 uses 9, and other types get nothing.
	 */
	private void saveNewCustomerDevice(Device2 d,int learnedOrNot){
		switch (d.DeviceTypeId) {
			case 1://空调
				AcTemplet at = new AcTemplet();
				at.setAcDefaultTemplet(d,learnedOrNot,0);
				break;
			case 2://电视
			case 3://功放
			case 4://机顶盒
			case 5://DVD
				DefaultTemplet template = new DefaultTemplet();
				template.setTvTemplet(d,learnedOrNot,0);
				break;
			case 6://插座
				socketDefaultTemplet st=new socketDefaultTemplet();
				st.setSocketDefaultTemplet(d,learnedOrNot,1);
				break;
			case 7://开关
				SwtichDefaultTemplet sdt=new SwtichDefaultTemplet();
				sdt.setSwtichDefaultTemplet(d,learnedOrNot,1);
				break;
			case 8://灯
				lightDefaultTemplet lt=new lightDefaultTemplet();
				lt.setLightDefaultTemplet(d,learnedOrNot,1);
				break;
			case 9://窗帘
				CurtainDefaultTemplet ct=new CurtainDefaultTemplet ();
				ct.setCurtainDefaultTemplet(d,learnedOrNot,1);
				break;
			case 16://Projector
				ProjectorTemplet pt=new ProjectorTemplet();
				pt.getProjectorTemplet(d,learnedOrNot,0);
				break;
			case 11://空气净化器
			case 12://除湿器
			case 13://加湿器
			case 14://新风系统
			case 18://闭窗系统
				new TelleLiaTemplet(8,d.controlId).saveButton(d);
				break;
			case 15://环保系统
				TelleLiaTemplet nt=new TelleLiaTemplet(9,d.controlId);
				nt.saveButton(d);
			default://其它
				break;
			}
	}
}
