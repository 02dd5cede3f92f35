/*
 * Base for the app's screens: it holds a loading dialog that sDialog shows and dDialog dismisses,
 * and static helpers that close a given activity's dialog before reporting an error. Subclasses
 * must implement click.
 */
package com.galvatro.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;

import com.tellelia.app.util.ErrorHandler;

public abstract class BaseActivity extends Activity{
	/**
	 * Lets subclasses and static helpers refer to this activity.
	 */
	protected BaseActivity cur=this;
	protected Dialog loadDialog;
	/**
	 * 按钮操作
	 * @param v
	 */
	public abstract void click(View v);
	@SuppressLint("InflateParams")
	public void sDialog(){
		// The dialog is built once per activity and reused on later calls.
		if (loadDialog==null){
			loadDialog=new Dialog(this,R.style.MyDialog3);
			loadDialog.setContentView(LayoutInflater.from(this).inflate(R.layout.dialog_refresh, null));
		}
		// Showing a dialog on a finishing activity is skipped.
		if(!isFinishing())
			loadDialog.show();
	}
	/**
	 * 关闭加载
	 */
	public void dDialog(){
		if (loadDialog!=null&&!isFinishing())
			loadDialog.dismiss();
	}
	/**
	 * be withdraw when net has an error
	 * 
	 */
	public static void showNetError(BaseActivity b){
		// A null activity skips the dismiss, but the toast is still shown.
		if (b != null){
			if (b.loadDialog != null)
				b.loadDialog.dismiss();
		}
		A.toast(R.string.dialog_error_connet);
	}
	
	/**
	 * be withdraw when get Data exception
	 */
	public static void showDataError(BaseActivity b){
		if (b != null){
			if (b.loadDialog != null)
				b.loadDialog.dismiss();
		}
		A.toast(R.string.socket_get_message);
	}
	
	/**
	 * be withdraw when timeout
	 */
	public static void showTimeout(BaseActivity b){
		if (b != null){
			if (b.loadDialog != null)
				b.loadDialog.dismiss();
		}
		A.toast(R.string.socket_time_out);
	}
	
	/**
	 * call when back error msg from server
	 * @param activity
	 */
	public static void showApiError(BaseActivity activity, int error){
		if (activity != null){
			if (activity.loadDialog != null)
				activity.loadDialog.dismiss();
		}
		// With no activity given, the error is handled against AMain.cur instead.
		ErrorHandler.manageError(activity == null ? AMain.cur : activity, error);
	}
	
	public void changeEdit(){
		
	}
	
}
