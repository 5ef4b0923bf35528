package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for Fabric's io.fabric.sdk.android.Fabric (Fabric SDK, not served): keeps the started
 * kits and starts each one; nothing is sent anywhere.
 */
public class Fabric {

    private static final String TAG = "Fabric";

    private static Fabric singleton;

    private final List<Kit> kits;

    private Fabric(List<Kit> kits) {
        this.kits = kits;
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric(new ArrayList<Kit>(Arrays.asList(kits)));
            for (Kit kit : singleton.kits) {
                Log.d(TAG, "Starting kit " + kit.getClass().getName());
                kit.onStart();
            }
        }
        return singleton;
    }
}
