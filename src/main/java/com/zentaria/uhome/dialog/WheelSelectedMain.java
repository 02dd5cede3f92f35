/*
 * Shows a list of values on one non-cyclic wheel and reports the chosen value or its index. The
 * data comes from a constructor or from setData and is kept as an Object array. The caller assigns
 * wv_selected, and then initWheelView binds the array, selects currentItemIndex and applies the
 * shared text size and visible count.
 */
package com.zentaria.uhome.dialog;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;

public class WheelSelectedMain extends WheelMain {
	
	private Context mContext;
	
	public WheelView wv_selected;
	
	/**
	 * Only the data constructors and setData assign this; they turn a null list or array into an
	 * empty one.
	 */
	private Object[] mData;

	/**
	 * Read only in initWheelView, so it must be set before that call.
	 */
	public int currentItemIndex = 0;

	public WheelSelectedMain(Context context){
		this.mContext = context;
	}
	
	public WheelSelectedMain(Context context, View view){
		this.mContext = context;
		this.mView = view;
	}
	
	public WheelSelectedMain(Context context,View view, ArrayList<String> data){
		this.mContext = context;
		this.mView = view;
		data = (data ==null)?(new ArrayList<String>()) : data;
		this.mData = data.toArray();
	}
	
	public WheelSelectedMain(Context context,View view, String[] data){
		this.mContext = context;
		this.mView = view;
		data = (data ==null)?(new String[0]) : data;
		this.mData = data;
	}

	public void setData(ArrayList<String> data){
		data = (data ==null)?(new ArrayList<String>()) : data;
		this.mData = data.toArray();
	}
	
	public void setData(String[] data){
		data = (data ==null)?(new String[0]) : data;
		this.mData = data;
	}
	
	public void setCurrentItemIndex(int currentItemIndex) {
		this.currentItemIndex = currentItemIndex;
	}
	
	@Override
	public View initWheelView(){
		wv_selected.setAdapter(new ArrayWheelAdapter<Object>(mData));
		wv_selected.setCyclic(false);//no cycle
		wv_selected.setCurrentItem(currentItemIndex);
		
		wv_selected.setVisibleItems(this.visibilityItems);
		wv_selected.TEXT_SIZE = this.mTextSize;
		
		return this.mView;
	}
	
	/**
	 * 获取控件值
	 * 
	 * @return String selectedValue
	 */
	@Override
	public String getWheelValue(){
		String selectedValue = "";
		if(wv_selected != null){
			int item_index = wv_selected.getCurrentItem();
			// String.valueOf turns a null element into the text null.
			selectedValue = String.valueOf(mData[item_index]);
		}
		return selectedValue;
	}
	
	/**
	 * 获取控件选中的子项序号
	 * 
	 * @return int
	 */
	public int getCurrentIndex(){
		// Returns the wheel's index into the data array, the same index getWheelValue reads.
		return wv_selected.getCurrentItem();
	}
}
