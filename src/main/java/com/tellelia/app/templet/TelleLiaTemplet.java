/*
 * Builds default button layouts for devices with type ids 11, 12, 13, 15 and 18, which get socket,
 * switch or light icons, and for type 14, which gets three curtain keys; all are stored by keyId
 * in the inherited list. For each circuit i, getDefaltButton makes an open key 2i+1 and a close
 * key 2i+2. getTestButton builds that layout and then repositions it with getDefaltMoveButton.
 * saveButton builds the same layouts with isSave true and discards the result.
 */
package com.tellelia.app.templet;

import android.util.SparseArray;

import com.tellelia.app.bean.BtId;
import com.tellelia.app.entity.ButtonDetail;
import com.tellelia.app.entity.Device2;
import com.tellelia.app.util.D;
import com.galvatro.app.R;

public class TelleLiaTemplet extends BaseTemplet{
    private String open;
    private String close;
    /**
     * open and close are read once here and appended to generated button names in
     * getDefaltMoveButton.
     */
    public TelleLiaTemplet(int btype, String conId) {
	this.conId = conId;
	this.learnedOrNot = btype;
	open = D.mcon.getResources().getString(R.string.line_open);
	close = D.mcon.getResources().getString(R.string.line_close);
    }
    
    /**
     * 获得测试模板
     * @param  dev设备,ishint是否显示名称
     * @return 按钮列表,不支持的设备类型返回null
     */
    public SparseArray<ButtonDetail> getTestButton(Device2 dev,boolean ishint){
	SparseArray<ButtonDetail> array = null;
	
	switch (dev.DeviceTypeId) {
	case 11:
	case 12:
	case 13:
	case 15:
	case 18:
	    array = getDefaltButton(dev, false);
	    array = getDefaltMoveButton(array,ishint);
	    break;
	case 14:
	    array = getCurtainDefault(dev, false);
	    break;
	}
	return array;
    }
    
    public void saveButton(Device2 dev){
	switch (dev.DeviceTypeId) {
	case 11:
	case 12:
	case 13:
	case 15:
	case 18:
	    getDefaltButton(dev, true);	    
	    break;
	case 14:
	    getCurtainDefault(dev, true);	    
	    break;
	}	
    }
    
    /**
     * Unlike getDefaltButton, list is not cleared first. The three 28x28 keys start at x = 5, 36
     * and 67, three units apart.
     */
    private SparseArray<ButtonDetail> getCurtainDefault(Device2 dev, boolean isSave){
	ButtonDetail bt = new ButtonDetail(dev.DeviceId);
	bt.keyId = BtId.DEFALT_OPEN_KEYINDEX;
	bt.bType = learnedOrNot;
	bt.dataTypeID = keyDataTypeID;
	bt.icon = "curtain_open_btn";
	bt.x = 5;
	bt.y = 5;
	bt.w = 28;
	bt.h = 28;

	list.put(bt.keyId, bt);
	
	ButtonDetail bt1 = new ButtonDetail(dev.DeviceId);
	bt1.keyId = BtId.DEFALT_PAUSE_KEYINDEX;
	bt1.bType = learnedOrNot;
	bt1.dataTypeID = keyDataTypeID;
	bt1.icon = "curtain_pause_btn";
	bt1.x = 36;
	bt1.y = 5;
	bt1.w = 28;
	bt1.h = 28;

	list.put(bt1.keyId, bt1);
	
	ButtonDetail bt2 = new ButtonDetail(dev.DeviceId);
	bt2.keyId = BtId.DEFALT_COLSE_KEYINDEX;
	bt2.bType = learnedOrNot;
	bt2.dataTypeID = keyDataTypeID;
	bt2.icon = "curtain_colse_btn";
	bt2.x = 67;
	bt2.y = 5;
	bt2.w = 28;
	bt2.h = 28;

	list.put(bt2.keyId, bt2);
	countSize(isSave);
	return list;
    }
    
    public SparseArray<ButtonDetail> getDefaltMoveButton(SparseArray<ButtonDetail> list,boolean ishint){
	String bname = null;
	boolean isNewName = false;
	// Stops after key 20, so at most ten circuits, or at the first missing key. Odd keys go two
	// per row: i=1 gives x 3, y 5; i=3 gives x 58, y 5; i=5 gives x 3, y ceil(1.25)*23-18 = 28.
	for(int i=1 ; i<=list.size() && i<21 ; i++){
	    ButtonDetail bu = list.get(i);	    
	    if(bu==null)break;
	    if(i%2==1){
		bu.x = i%4==1?3:58;
		bu.y = (int)Math.ceil(i/4.0)*23-18;
		// A non-empty name on an open key is remembered and copied to the close key that follows.
		// Otherwise, when ishint is true, i=3 is named "2" plus open.
		isNewName = bu.bName.length()>0;
		if(isNewName){
		    bname = bu.bName;
		}else if(ishint){
		    bu.bName = (int)Math.ceil(i/2.0) +open;
		}
		
		bu.w = 20;
		bu.h = 20;
		
		// 百分比坐标换算为像素
		bu.x = (int)(windowWidth/100.0*bu.x);
		// y is scaled by windowWidth too, so with windowWidth 1080 a y of 28 becomes 302 pixels.
		bu.y = (int)(windowWidth/100.0*bu.y);
		bu.w = (int)(windowWidth/100.0*bu.w);
		bu.h = (int)(windowWidth/100.0*bu.h);
	    }else{
		// Even (close) keys only get a name here. Their x, y, w and h keep the values
		// getDefaltButton set and are not scaled.
		if(isNewName)
		    bu.bName = bname;
		else if(ishint)
		    bu.bName = (int)Math.ceil(i/2.0) +close;
	    }
	}	
	return list;
    }

    private SparseArray<ButtonDetail> getDefaltButton(Device2 de, boolean isSave){
	// Clearing first drops keys left from an earlier build, and a CircuitCount of 0 leaves list
	// empty. dataTypeID is fixed at 1 rather than taken from keyDataTypeID.
	list.clear();
	for (int i = 0; i < de.CircuitCount; i++) {
	    ButtonDetail bt = new ButtonDetail(de.DeviceId);
	    bt.keyId = (i * 2) + 1;
	    bt.dataTypeID = 1;
	    bt.icon = getOpenIcon(de.DeviceTypeId);
	    bt.bType = learnedOrNot;	
	    // Circuits alternate columns: i=0 gives x 7 and i=1 gives x 55. Open y steps 38 per row
	    // (i=2 gives 43), while close y steps 23 (i=2 gives 28). subKeyId links each open key to
	    // its close key.
	    bt.x = (i + 1) % 2 == 1 ? 7 : 55;
	    bt.y = (i / 2) * 38 + 5;
	    bt.w = 35;
	    bt.h = 35;
	    bt.subKeyId = (i * 2) + 2;

	    list.put(bt.keyId, bt);
	    
	    
	    ButtonDetail bt1 = new ButtonDetail(de.DeviceId);
	    bt1.keyId = (i * 2) + 2;
	    bt1.dataTypeID = 1;
	    bt1.icon = getCloseIcon(de.DeviceTypeId);
	    bt1.bType = learnedOrNot;
	    bt1.x = (i + 1) % 2 == 1 ? 23 : 78;
	    bt1.y = (i / 2) * 23 + 5;
	    bt1.w = 20;
	    bt1.h = 20;
	    bt1.subKeyId = 0;

	    list.put(bt1.keyId, bt1);
	}
	countSize(isSave);
	return list;
    }
    
    /**
     * Type ids outside these cases get an empty icon name; getCloseIcon follows the same rule.
     */
    private String getOpenIcon(int deviceTypeId){
	String iconName = "";
	switch (deviceTypeId) {
	case 11:
	    iconName = "socket_open_btn";
	    break;
	case 12:
	case 18:
	    iconName = "swtich_open_btn";
	    break;
	case 13:
	case 15:
	    iconName = "light_open_btn";
	    break;

	}
	return iconName;
    }
    private String getCloseIcon(int deviceTypeId){
	String iconName = "";
	switch (deviceTypeId) {
	case 11:
	    iconName = "socket_colse_btn";
	    break;
	case 12:
	case 18:
	    iconName = "swtich_colse_btn";
	    break;
	case 13:
	case 15:
	    iconName = "light_colse_btn";
	    break;

	}
	return iconName;
    }
}
