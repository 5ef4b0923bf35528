package com.miretra.util;

import android.os.Build;

/**
 * Facts about the device the app runs on.
 */
public class HardwareUtils {

	/** Model names of the Samsung Galaxy S III variants. */
	private static final String[] SAMSUNG_S3_MODELS = {
		"GT-I9300", "GT-I9305", "SGH-I747", "SGH-T999", "SCH-I535", "SPH-L710", "SCH-R530"
	};

	public static boolean isDeviceSamsungS3() {
		for (String model : SAMSUNG_S3_MODELS) {
			if (model.equalsIgnoreCase(Build.MODEL)) {
				return true;
			}
		}
		return false;
	}
}
