/*
 * Delivers a network result to the UI side. callBack drops it if a linked activity was collected
 * or is finishing; otherwise it posts to handler D.h. Code 0 goes to callFinishSuccess. Any other
 * code goes to one of four overridable error hooks and then to callFinishError.
 */
package com.tellelia.net;

import android.os.Handler;

import com.tellelia.app.util.D;
import com.galvatro.app.BaseActivity;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public abstract class CallBack {
	
	public static final int CALLSUCCESS=0;
	public static final int NETERROR=-100;
	public static final int TIMEOUT=-200;
	public static final int DATAERROR=-300;
	private BaseActivity con;
	private Handler handler=D.h;
	
	private WeakReference<BaseActivity> activityRef;

	/**
	 * Here activityRef and con stay null, so results are always posted and the hooks receive a
	 * null activity.
	 */
	public CallBack(){}
	
	public CallBack(BaseActivity con){
		activityRef=new WeakReference<BaseActivity>(con);
	}
	
	public final void callBack(final int resultCode,final Object obj){
		if(activityRef!=null){
			con=activityRef.get();
			if(con==null||con.isFinishing()){
				System.out.println("Activity:已删除或关闭");
				return;
			}
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Nonzero server ResultCodes other than the three named errors fall through to
				// callResultCode.
				if(resultCode==0){
					callFinishSuccess(obj);
				}else{
					if(resultCode==NETERROR){
						netError(con);
					}else if(resultCode==TIMEOUT){
						netTimeout(con);
					}else if(resultCode==DATAERROR){
						netDataError(con);
					}else{
						callResultCode(con,resultCode);
					}
					callFinishError();
				}
				
			}
		});
		
	}
	
	public void netError(BaseActivity b){
		BaseActivity.showNetError(b);
	}
	
	public void netTimeout(BaseActivity b){
		BaseActivity.showTimeout(b);
	}
	
	public void netDataError(BaseActivity b){
		BaseActivity.showDataError(b);
	}
	
	public void callResultCode(BaseActivity b,int resultCode){
		BaseActivity.showApiError(b,resultCode);
	}
	
	abstract public void callFinishSuccess(Object obj);
	
	/**
	 * SerNet calls this on the socket thread before posting, to turn a ResultCode-0 reply into the
	 * object passed to callFinishSuccess.
	 */
	abstract public Object callBackData(JSONObject obj) throws Exception;
	
	abstract public void callFinishError();
}
