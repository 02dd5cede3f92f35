/*
 * Handles taps on a device screen: init must run first, storing the screen and making its
 * pull-refresh scroll view the content view.
 */
package com.tellelia.app.util;

import android.view.View;

import com.galvatro.app.A2_UserDevice;

public class DeviceUtilDefalt extends DeviceUtil {
    
    private A2_UserDevice con;
    
    public void init(A2_UserDevice con) {
        this.con=con;
        con.contentView = con.mPullRefreshScrollView;
    }

    public void onClick(View v) {
        // Taps are ignored while isSending is set, and this method only ever sets it.
        if (!con.isSending) {
            con.loadView.setVisibility(View.VISIBLE);
            con.isSending = true;
            
            con.sendCdd=con.cddlist.get(v.getId());
            
            con.sendControl.send(con.dev,con.sendCdd, con.cddlist, null, -1, 0,con.ba);
        }
    }

 
}
