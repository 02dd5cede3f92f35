/*
 * Calls D.onStart and D.onStop after the base handling in each subclass's onStart and onStop.
 */
package com.galvatro.app;

import com.tellelia.app.util.D;

public abstract class CountActivity extends BaseActivity{
    @Override
    protected void onStart() {
        super.onStart();
        D.onStart();
    }
    @Override
    protected void onStop() {
        super.onStop();
        D.onStop();
    }
}
