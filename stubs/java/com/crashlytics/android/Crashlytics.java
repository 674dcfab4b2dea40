/*
 * Stand-in for the Crashlytics kit: crash reporting is an outside service that cannot be reached
 * here, so this kit reports nothing.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
