/*
 * Shows the static FAQ layout, and the header's back button, handled through click, finishes the
 * activity.
 */
package com.galvatro.app;

import android.os.Bundle;
import android.view.View;

/**
 * 帮助
 * 
 * 
 */
public class A2Faq extends CountActivity {



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a2_faq);

    }


    @Override
    public void click(View v) {
        switch (v.getId()) {

            case R.id.headbar_left_btn:
                finish();
                break;
            default:

                break;
        }
    }
}
