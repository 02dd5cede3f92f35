/*
 * Sets configuration fields inherited from A after A's own onCreate runs.
 */
package com.galvatro.app;

public class MA extends A {

	@Override
	public void onCreate() {
		super.onCreate();
		xmlName="netseedir";
		appType=1;
		isShowLoad=true;
		isShowFAQ=true;
		isShowAbout=true;
		isShowVoice=true;
	}
}
