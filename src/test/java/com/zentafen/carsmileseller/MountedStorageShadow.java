/*
 * A Robolectric shadow of Environment that reports external storage as mounted or removed, based
 * on one static switch.
 */
package com.zentafen.carsmileseller;

import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The test device's setting: a phone with its external storage mounted (Robolectric's reports it
 * removed). Named in robolectric.properties so it holds before AppConfig.onCreate reads it. A test
 * may take the storage out for a while with mounted = false.
 */
@Implements(Environment.class)
public class MountedStorageShadow extends ShadowEnvironment {

	/**
	 * The field is static, so a value set by one test stays in effect until something sets it
	 * again.
	 */
	static boolean mounted = true;

	@Implementation
	protected static String getExternalStorageState() {
		// Only the state query is replaced: true reports MEDIA_MOUNTED and false reports
		// MEDIA_REMOVED.
		return mounted ? Environment.MEDIA_MOUNTED : Environment.MEDIA_REMOVED;
	}
}
