/*
 * Robolectric shadow that gives ApplicationPackageManager a fixed SDK sandbox package name.
 */
package com.galvatro.app;

import android.app.ApplicationPackageManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/** The host's package manager, with the one answer that launching a child activity asks for. */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class HostPackageManager extends ShadowApplicationPackageManager {
	/**
	 * Returns a constant name in place of the platform's lookup.
	 */
	@Implementation
	protected String getSdkSandboxPackageName() {
		return "com.android.sdksandbox";
	}
}
