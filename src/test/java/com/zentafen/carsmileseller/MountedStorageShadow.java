package com.zentafen.carsmileseller;

import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The test device's setting: a phone with its external storage mounted (Robolectric's reports it
 * removed). Named in robolectric.properties so it holds before AppConfig.onCreate reads it.
 */
@Implements(Environment.class)
public class MountedStorageShadow extends ShadowEnvironment {

	@Implementation
	protected static String getExternalStorageState() {
		return Environment.MEDIA_MOUNTED;
	}
}
