/*
 * Turns a numeric error code into a message from the app's string resources and shows it in a
 * notification dialog on the given activity.
 */
package com.tellelia.app.util;

import android.app.Activity;

import com.zentaria.uhome.dialog.DialogUtils;
import com.galvatro.app.R;

import java.io.Serializable;

public class ErrorHandler implements Serializable{
	
	 /**
	  * Needs an Activity because the dialog is built on it; a listed code picks its own string,
	  * and any other code, such as 12345, is shown as the bare text "12345".
	  */
	 public static void manageError(Activity context,int errormsg){
	    	// The empty start value is always replaced, since every branch, including the final
	    	// else, assigns it.
	    	String toast_msg = "";
	    	// The checks are plain equality tests in no numeric order, so adding a code means one
	    	// more branch plus its string resource, whose name keeps the erroe_ spelling.
	    	if(errormsg==10001){
	    		toast_msg = context.getResources().getString(R.string.erroe_10001);
	    	}else if(errormsg==20001){
	    		toast_msg = context.getResources().getString(R.string.erroe_20001);
	    	}else if(errormsg==30001){
	    		toast_msg = context.getResources().getString(R.string.erroe_30001);
	    	}else if(errormsg==10002){
	    		toast_msg = context.getResources().getString(R.string.erroe_10002);
	    	}else if(errormsg==10003){
	    		toast_msg = context.getResources().getString(R.string.erroe_10003);
	    	} else if(errormsg==30002){
	    		toast_msg = context.getResources().getString(R.string.erroe_30002);
	    	} else if(errormsg==40001){
	    		toast_msg = context.getResources().getString(R.string.erroe_40001);
	    	} else if(errormsg==40002){
	    		toast_msg = context.getResources().getString(R.string.erroe_40002);
	    	} else if(errormsg==40003){
	    		toast_msg = context.getResources().getString(R.string.erroe_40003);
	    	} else if(errormsg==40004){
	    		toast_msg = context.getResources().getString(R.string.erroe_40004);
	    	} else if(errormsg==40005){
	    		toast_msg = context.getResources().getString(R.string.erroe_40005);
	    	} else if(errormsg==40006){
	    		toast_msg = context.getResources().getString(R.string.erroe_40006);
	    	} else if(errormsg==50001){
	    		toast_msg = context.getResources().getString(R.string.erroe_50001);
	    	} else if(errormsg==50002){
	    		toast_msg = context.getResources().getString(R.string.erroe_50002);
	    	} else if(errormsg==10004) {
	    		toast_msg = context.getResources().getString(R.string.erroe_10004);
	    	} else if(errormsg==60001){
	    		toast_msg = context.getResources().getString(R.string.erroe_60001);
	    	} else if(errormsg==60002){
	    		toast_msg = context.getResources().getString(R.string.erroe_60002);
	    	} else if(errormsg==10000){
	    		toast_msg = context.getResources().getString(R.string.erroe_10000);
	    	} else if(errormsg==40008){
	    		toast_msg = context.getResources().getString(R.string.erroe_40008);
	    	} else if(errormsg==40009){
	    		toast_msg = context.getResources().getString(R.string.erroe_40009);
	    	} else if(errormsg==40010){
	    		toast_msg = context.getResources().getString(R.string.erroe_40010);
	    	} else {
	    		// Concatenating with an empty string gives the code's decimal text, so unknown
	    		// codes still reach the user.
	    		toast_msg = errormsg+"";
	    	}
	    	// The dialog is created and shown with no click listener set, so callers get no signal
	    	// when it closes.
	    	DialogUtils dialog = DialogUtils.createDialog(context,
					DialogUtils.NOTIFY);
			dialog.setMessage(toast_msg);
			dialog.show();
	    }
	
	
}
