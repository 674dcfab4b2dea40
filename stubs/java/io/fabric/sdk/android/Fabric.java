/*
 * Stand-in for the Fabric SDK: crash reporting is an outside service that cannot be reached here.
 * It only keeps the kits the app hands it, so that SDMApplication runs unchanged.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Fabric {

    private static List<Kit> kits = Collections.emptyList();

    public static void with(Context context, Kit... kitsToStart) {
        kits = Arrays.asList(kitsToStart);
        Log.d("Fabric", "stand-in started with " + kits.size() + " kit(s); nothing is reported");
    }
}
