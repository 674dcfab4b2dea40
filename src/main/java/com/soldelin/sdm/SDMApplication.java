/*
 * At process start, configures the image loader through SDMApp, then starts Fabric with
 * Crashlytics.
 */
package com.soldelin.sdm;

import android.app.Application;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class SDMApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        SDMApp.configImageLoader(this);
        Fabric.with(this, new Crashlytics());
    }
}
