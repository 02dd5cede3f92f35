/*
 * Builds the fixed on-screen button layout for a projector remote. getProjectorTemplet copies the
 * device id, control id, learned flag and key data type into inherited fields, then
 * initProjectorTemplet creates one ButtonDetail per key and puts it in the inherited list under
 * its keyId. Every button gets the same bType and dataTypeID, taken from the caller rather than
 * set per key. The layout holds 38 buttons with keyIds 1 through 38, each used once, at fixed
 * coordinates that do not depend on the device.
 */
package com.tellelia.app.templet;

import android.annotation.SuppressLint;
import android.util.SparseArray;

import com.tellelia.app.entity.ButtonDetail;
import com.tellelia.app.entity.Device2;

/**
 * 投影仪模版
 */
@SuppressLint("UseSparseArrays")
public class ProjectorTemplet extends BaseTemplet{
    
    /**
     * The four assignments must come before initProjectorTemplet, which reads deviceId,
     * learnedOrNot and keyDataTypeID from these fields for each button it creates; conId is stored
     * but not read in this class. de must not be null, since its fields are read directly.
     */
    public SparseArray<ButtonDetail> getProjectorTemplet(Device2 de,int learnedOrNot,int keyDataTypeID){
	this.deviceId = de.DeviceId;
	this.conId = de.controlId;
	this.learnedOrNot = learnedOrNot;
	this.keyDataTypeID = keyDataTypeID;
	return initProjectorTemplet();
    }
    
    /**
     * Each block follows one pattern: a new ButtonDetail for deviceId, then keyId, the shared
     * bType and dataTypeID, an optional bName, an icon, and a box x, y, w, h. list is not cleared
     * first, so entries left under other keys stay, while a repeat call replaces the same 38 keys.
     * SparseArray keeps keys sorted, so iterating list by index visits keys 1..38 in key order,
     * not in the on-screen order written here. Reusing a keyId would replace the earlier button.
     */
    private SparseArray<ButtonDetail> initProjectorTemplet(){
	// Top row holds keys 2, 1 and 35. Keys 2 and 1 set no bName, so they keep whatever the
	// ButtonDetail constructor gives and differ only by icon.
	ButtonDetail bt = new ButtonDetail(deviceId);
	bt.keyId = 2;
	bt.bType = learnedOrNot;
	bt.dataTypeID = keyDataTypeID;
	bt.icon = "swtich_btn";
	bt.x = 7;
	bt.y = 2;
	bt.w = 25;
	bt.h = 25;
	list.put(bt.keyId, bt);
	
	ButtonDetail bt1 = new ButtonDetail(deviceId);
	bt1.keyId = 1;
	bt1.bType = learnedOrNot;
	bt1.dataTypeID = keyDataTypeID;
	bt1.icon = "ac_open_btn";
	bt1.x = 36;
	bt1.y = 2;
	bt1.w = 25;
	bt1.h = 25;
	list.put(bt1.keyId, bt1);
	
	// The auto key is 30x20 at y=4, so it spans 4..24 against 2..27 for the 25-high keys beside it
	// and sits nearly centred on them.
	ButtonDetail bt2 = new ButtonDetail(deviceId);
	bt2.keyId = 35;
	bt2.bType = learnedOrNot;
	bt2.bName = "projector_auto";
	bt2.dataTypeID = keyDataTypeID;
	bt2.icon = "num_btn";
	bt2.x = 66;
	bt2.y = 4;
	bt2.w = 30;
	bt2.h = 20;
	list.put(bt2.keyId, bt2);
	
	// The digit keypad starts here. Keys 3..11 are named for digits 1..9, so each keyId is the
	// digit plus 2 (digit 1 is key 3). Columns start at x = 4, 35 and 66 with w = 30, ending at
	// 34, 65 and 96. Each row sits 20 below the last with h = 20, so the rows touch.
	ButtonDetail bt3 = new ButtonDetail(deviceId);
	bt3.keyId = 3;
	bt3.bType = learnedOrNot;
	bt3.bName = "txt_1";
	bt3.dataTypeID = keyDataTypeID;
	bt3.icon = "num_btn";
	bt3.x = 4;
	bt3.y = 27;
	bt3.w = 30;
	bt3.h = 20;
	list.put(bt3.keyId, bt3);
	
	ButtonDetail bt4 = new ButtonDetail(deviceId);
	bt4.keyId = 4;
	bt4.bType = learnedOrNot;
	bt4.bName = "txt_2";
	bt4.dataTypeID = keyDataTypeID;
	bt4.icon = "num_btn";
	bt4.x = 35;
	bt4.y = 27;
	bt4.w = 30;
	bt4.h = 20;
	list.put(bt4.keyId, bt4);
	
	ButtonDetail bt5 = new ButtonDetail(deviceId);
	bt5.keyId = 5;
	bt5.bType = learnedOrNot;
	bt5.bName = "txt_3";
	bt5.dataTypeID = keyDataTypeID;
	bt5.icon = "num_btn";
	bt5.x = 66;
	bt5.y = 27;
	bt5.w = 30;
	bt5.h = 20;
	list.put(bt5.keyId, bt5);
	
	ButtonDetail bt6 = new ButtonDetail(deviceId);
	bt6.keyId = 6;
	bt6.bType = learnedOrNot;
	bt6.bName = "projector_txt_4";
	bt6.dataTypeID = keyDataTypeID;
	bt6.icon = "num_btn";
	bt6.x = 4;
	bt6.y = 47;
	bt6.w = 30;
	bt6.h = 20;
	list.put(bt6.keyId, bt6);
	
	ButtonDetail bt7 = new ButtonDetail(deviceId);
	bt7.keyId = 7;
	bt7.bType = learnedOrNot;
	bt7.bName = "projector_txt_5";
	bt7.dataTypeID = keyDataTypeID;
	bt7.icon = "num_btn";
	bt7.x = 35;
	bt7.y = 47;
	bt7.w = 30;
	bt7.h = 20;
	list.put(bt7.keyId, bt7);
	
	ButtonDetail bt8 = new ButtonDetail(deviceId);
	bt8.keyId = 8;
	bt8.bType = learnedOrNot;
	bt8.bName = "projector_txt_6";
	bt8.dataTypeID = keyDataTypeID;
	bt8.icon = "num_btn";
	bt8.x = 66;
	bt8.y = 47;
	bt8.w = 30;
	bt8.h = 20;
	list.put(bt8.keyId, bt8);
	
	ButtonDetail bt9 = new ButtonDetail(deviceId);
	bt9.keyId = 9;
	bt9.bType = learnedOrNot;
	bt9.bName = "projector_txt_7";
	bt9.dataTypeID = keyDataTypeID;
	bt9.icon = "num_btn";
	bt9.x = 4;
	bt9.y = 67;
	bt9.w = 30;
	bt9.h = 20;
	list.put(bt9.keyId, bt9);
	
	ButtonDetail bt10 = new ButtonDetail(deviceId);
	bt10.keyId = 10;
	bt10.bType = learnedOrNot;
	bt10.bName = "projector_txt_8";
	bt10.dataTypeID = keyDataTypeID;
	bt10.icon = "num_btn";
	bt10.x = 35;
	bt10.y = 67;
	bt10.w = 30;
	bt10.h = 20;
	list.put(bt10.keyId, bt10);
	
	ButtonDetail bt11 = new ButtonDetail(deviceId);
	bt11.keyId = 11;
	bt11.bType = learnedOrNot;
	bt11.bName = "projector_txt_9";
	bt11.dataTypeID = keyDataTypeID;
	bt11.icon = "num_btn";
	bt11.x = 66;
	bt11.y = 67;
	bt11.w = 30;
	bt11.h = 20;
	list.put(bt11.keyId, bt11);
	
	// The last keypad row breaks the digit-plus-2 rule: key 34 is on the left, key 12 is named for
	// digit 0 in the middle, and key 13 is on the right.
	ButtonDetail bt12 = new ButtonDetail(deviceId);
	bt12.keyId = 34;
	bt12.bType = learnedOrNot;
	bt12.bName = "projector_idset";
	bt12.dataTypeID = keyDataTypeID;
	bt12.icon = "num_btn";
	bt12.x = 4;
	bt12.y = 87;
	bt12.w = 30;
	bt12.h = 20;
	list.put(bt12.keyId, bt12);
	
	ButtonDetail bt13 = new ButtonDetail(deviceId);
	bt13.keyId = 12;
	bt13.bType = learnedOrNot;
	bt13.bName = "txt_0";
	bt13.dataTypeID = keyDataTypeID;
	bt13.icon = "num_btn";
	bt13.x = 35;
	bt13.y = 87;
	bt13.w = 30;
	bt13.h = 20;
	list.put(bt13.keyId, bt13);
	
	ButtonDetail bt14 = new ButtonDetail(deviceId);
	bt14.keyId = 13;
	bt14.bType = learnedOrNot;
	bt14.bName = "projector_clear";
	bt14.dataTypeID = keyDataTypeID;
	bt14.icon = "num_btn";
	bt14.x = 66;
	bt14.y = 87;
	bt14.w = 30;
	bt14.h = 20;
	list.put(bt14.keyId, bt14);
	
	
	// This row holds four 22x22 keys at x = 5, 28, 51 and 74. Each ends one unit before the next
	// begins (5+22=27), and the last ends at 96. Keys 16 and 14 share the same icon name.
	ButtonDetail bt15 = new ButtonDetail(deviceId);
	bt15.keyId = 16;
	bt15.bType = learnedOrNot;
	bt15.bName = "txt_menu";
	bt15.dataTypeID = keyDataTypeID;
	bt15.icon = "custormer_27";
	bt15.x = 5;
	bt15.y = 107;
	bt15.w = 22;
	bt15.h = 22;
	list.put(bt15.keyId, bt15);
	
	ButtonDetail bt16 = new ButtonDetail(deviceId);
	bt16.keyId = 15;
	bt16.bType = learnedOrNot;
	bt16.bName = "projector_av_mute";
	bt16.dataTypeID = keyDataTypeID;
	bt16.icon = "custormer_25";
	bt16.x = 28;
	bt16.y = 107;
	bt16.w = 22;
	bt16.h = 22;
	list.put(bt16.keyId, bt16);
	
	ButtonDetail bt17 = new ButtonDetail(deviceId);
	bt17.keyId = 31;
	bt17.bType = learnedOrNot;
	bt17.bName = "projector_frozen";
	bt17.dataTypeID = keyDataTypeID;
	bt17.icon = "custormer_29";
	bt17.x = 51;
	bt17.y = 107;
	bt17.w = 22;
	bt17.h = 22;
	list.put(bt17.keyId, bt17);
	
	ButtonDetail bt18 = new ButtonDetail(deviceId);
	bt18.keyId = 14;
	bt18.bType = learnedOrNot;
	bt18.bName = "txt_exit";
	bt18.dataTypeID = keyDataTypeID;
	bt18.icon = "custormer_27";
	bt18.x = 74;
	bt18.y = 107;
	bt18.w = 22;
	bt18.h = 22;
	list.put(bt18.keyId, bt18);
	
	
	// Direction pad: left spans x 16..35 and right 65..84, meeting the OK key, which spans x
	// 35..64. OK spans y 146..175 and down starts at y 175, so the two touch. The four arrow keys
	// set no bName.
	ButtonDetail bt19 = new ButtonDetail(deviceId);
	bt19.keyId = 19;
	bt19.bType = learnedOrNot;
	bt19.dataTypeID = keyDataTypeID;
	bt19.icon = "up_btn";	
	bt19.x = 32;
	bt19.y = 128;
	bt19.w = 35;
	bt19.h = 19;
	list.put(bt19.keyId, bt19);
	
	ButtonDetail bt20 = new ButtonDetail(deviceId);
	bt20.keyId = 21;
	bt20.bType = learnedOrNot;
	bt20.dataTypeID = keyDataTypeID;
	bt20.icon = "left_btn";
	bt20.x = 16;
	bt20.y = 143;
	bt20.w = 19;
	bt20.h = 35;
	list.put(bt20.keyId, bt20);
	
	ButtonDetail bt21 = new ButtonDetail(deviceId);
	bt21.keyId = 23;
	bt21.bType = learnedOrNot;
	bt21.bName = "projector_ok";
	bt21.dataTypeID = keyDataTypeID;
	bt21.icon = "custormer_29";
	bt21.x = 35;
	bt21.y = 146;
	bt21.w = 29;
	bt21.h = 29;
	list.put(bt21.keyId, bt21);
	
	
	ButtonDetail bt22 = new ButtonDetail(deviceId);
	bt22.keyId = 22;
	bt22.bType = learnedOrNot;
	bt22.dataTypeID = keyDataTypeID;
	bt22.icon = "right_btn";	
	bt22.x = 65;
	bt22.y = 143;
	bt22.w = 19;
	bt22.h = 35;
	list.put(bt22.keyId, bt22);
	
	
	ButtonDetail bt23 = new ButtonDetail(deviceId);
	bt23.keyId = 20;
	bt23.bType = learnedOrNot;
	bt23.dataTypeID = keyDataTypeID;
	bt23.icon = "down_btn";	
	bt23.x = 32;
	bt23.y = 175;
	bt23.w = 34;
	bt23.h = 19;
	list.put(bt23.keyId, bt23);
	
	
	// Two rows of paired keys at y = 194 and 214, the second starting where the first ends. Each
	// pair is two 22x20 boxes that abut (5..27 with 27..49, and 52..74 with 74..96). The left key
	// of each pair uses btn_projector_left and the right key uses btn_projector_right.
	ButtonDetail bt24 = new ButtonDetail(deviceId);
	bt24.keyId = 29;
	bt24.bType = learnedOrNot;
	bt24.bName = "projector_part_add";
	bt24.dataTypeID = keyDataTypeID;
	bt24.icon = "btn_projector_left";
	bt24.x = 5;
	bt24.y = 194;
	bt24.w = 22;
	bt24.h = 20;
	list.put(bt24.keyId, bt24);
	
	
	ButtonDetail bt25 = new ButtonDetail(deviceId);
	bt25.keyId = 30;
	bt25.bType = learnedOrNot;
	bt25.bName = "projector_part_sub";
	bt25.dataTypeID = keyDataTypeID;
	bt25.icon = "btn_projector_right";
	bt25.x = 27;
	bt25.y = 194;
	bt25.w = 22;
	bt25.h = 20;
	list.put(bt25.keyId, bt25);
	
	ButtonDetail bt26 = new ButtonDetail(deviceId);
	bt26.keyId = 25;
	bt26.bType = learnedOrNot;
	bt26.bName = "projector_page_up";
	bt26.dataTypeID = keyDataTypeID;
	bt26.icon = "btn_projector_left";
	bt26.x = 52;
	bt26.y = 194;
	bt26.w = 22;
	bt26.h = 20;
	list.put(bt26.keyId, bt26);
	
	ButtonDetail bt27 = new ButtonDetail(deviceId);
	bt27.keyId = 24;
	bt27.bType = learnedOrNot;
	bt27.bName = "projector_page_next";
	bt27.dataTypeID = keyDataTypeID;
	bt27.icon = "btn_projector_right";
	bt27.x = 74;
	bt27.y = 194;
	bt27.w = 22;
	bt27.h = 20;
	list.put(bt27.keyId, bt27);
	
	ButtonDetail bt28 = new ButtonDetail(deviceId);
	bt28.keyId = 17;
	bt28.bType = learnedOrNot;
	bt28.bName = "txt_vole_add";
	bt28.dataTypeID = keyDataTypeID;
	bt28.icon = "btn_projector_left";
	bt28.x = 5;
	bt28.y = 214;
	bt28.w = 22;
	bt28.h = 20;
	list.put(bt28.keyId, bt28);
	
	ButtonDetail bt29 = new ButtonDetail(deviceId);
	bt29.keyId = 18;
	bt29.bType = learnedOrNot;
	bt29.bName = "txt_vole_minus";
	bt29.dataTypeID = keyDataTypeID;
	bt29.icon = "btn_projector_right";
	bt29.x = 27;
	bt29.y = 214;
	bt29.w = 22;
	bt29.h = 20;
	list.put(bt29.keyId, bt29);
	
	ButtonDetail bt30 = new ButtonDetail(deviceId);
	bt30.keyId = 26;
	bt30.bType = learnedOrNot;
	bt30.bName = "projector_l_click";
	bt30.dataTypeID = keyDataTypeID;
	bt30.icon = "btn_projector_left";
	bt30.x = 52;
	bt30.y = 214;
	bt30.w = 22;
	bt30.h = 20;
	list.put(bt30.keyId, bt30);
	
	ButtonDetail bt31 = new ButtonDetail(deviceId);
	bt31.keyId = 28;
	bt31.bType = learnedOrNot;
	bt31.bName = "projector_r_click";
	bt31.dataTypeID = keyDataTypeID;
	bt31.icon = "btn_projector_right";
	bt31.x = 74;
	bt31.y = 214;
	bt31.w = 22;
	bt31.h = 20;
	list.put(bt31.keyId, bt31);
	
	// Key 27 is 28x18 at y=235, while its neighbours are 30x20 at y=234. Its box (235..253)
	// therefore sits one unit inside theirs (234..254) at both top and bottom.
	ButtonDetail bt32 = new ButtonDetail(deviceId);
	bt32.keyId = 27;
	bt32.bType = learnedOrNot;
	bt32.bName = "projector_energy_conservation";
	bt32.dataTypeID = keyDataTypeID;
	bt32.icon = "green_btn";
	bt32.x = 5;
	bt32.y = 235;
	bt32.w = 28;
	bt32.h = 18;
	list.put(bt32.keyId, bt32);
	
	ButtonDetail bt33 = new ButtonDetail(deviceId);
	bt33.keyId = 32;
	bt33.bType = learnedOrNot;
	bt33.bName = "projector_trapezoid";
	bt33.dataTypeID = keyDataTypeID;
	bt33.icon = "num_btn";
	bt33.x = 35;
	bt33.y = 234;
	bt33.w = 30;
	bt33.h = 20;
	list.put(bt33.keyId, bt33);
	
	ButtonDetail bt34 = new ButtonDetail(deviceId);
	bt34.keyId = 33;
	bt34.bType = learnedOrNot;
	bt34.bName = "projector_image";
	bt34.dataTypeID = keyDataTypeID;
	bt34.icon = "num_btn";
	bt34.x = 66;
	bt34.y = 234;
	bt34.w = 30;
	bt34.h = 20;
	list.put(bt34.keyId, bt34);
	
	// The final row is at y=254, 20 below the row above. It holds keys 38, 36 and 37 from left to
	// right, so screen position does not follow keyId order.
	ButtonDetail bt35 = new ButtonDetail(deviceId);
	bt35.keyId = 38;
	bt35.bType = learnedOrNot;
	bt35.bName = "projector_help";
	bt35.dataTypeID = keyDataTypeID;
	bt35.icon = "num_btn";
	bt35.x = 4;
	bt35.y = 254;
	bt35.w = 30;
	bt35.h = 20;
	list.put(bt35.keyId, bt35);
	
	ButtonDetail bt36 = new ButtonDetail(deviceId);
	bt36.keyId = 36;
	bt36.bType = learnedOrNot;
	bt36.bName = "projector_gather";
	bt36.dataTypeID = keyDataTypeID;
	bt36.icon = "num_btn";
	bt36.x = 35;
	bt36.y = 254;
	bt36.w = 30;
	bt36.h = 20;
	list.put(bt36.keyId, bt36);
	
	ButtonDetail bt37 = new ButtonDetail(deviceId);
	bt37.keyId = 37;
	bt37.bType = learnedOrNot;
	bt37.bName = "projector_show_h";
	bt37.dataTypeID = keyDataTypeID;
	bt37.icon = "num_btn";
	bt37.x = 66;
	bt37.y = 254;
	bt37.w = 30;
	bt37.h = 20;
	list.put(bt37.keyId, bt37);
	// Always passes true here, unlike TelleLiaTemplet, where the caller chooses isSave.
	countSize(true);
	// Returns the inherited list field itself, holding all 38 buttons, so later changes to list
	// are visible to the caller.
	return list;
    }
}
