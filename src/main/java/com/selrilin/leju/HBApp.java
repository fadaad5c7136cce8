/*
 * Sets the global AppConfig.debug flag from the manifest's debuggable bit when the process starts,
 * then registers the shared ShareManager singleton with the application context.
 */
package com.selrilin.leju;

import app.share.ShareManager;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import config.AppConfig;

public class HBApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        final Context context = getApplicationContext();
        // A null ApplicationInfo counts as not debuggable, so debug then stays false.
        AppConfig.debug = (context.getApplicationInfo() != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        ShareManager.ShareManagerHolder.instance.register(getApplicationContext());
    }

    public void onReady() {
    }
}
