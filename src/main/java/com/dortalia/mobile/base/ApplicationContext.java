/*
 * Application subclass that, at process start, stores the application context in a static field
 * for code without its own Context, records a start time, installs a StrictMode VM policy built
 * with no options, then initializes InfoRow.
 */
package com.dortalia.mobile.base;

import android.content.Context;
import android.os.StrictMode;

import info.InfoRow;

import android.app.Application;

public class ApplicationContext extends Application {

    private static long startTime;
    private static Context context;

    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        ApplicationContext.context = getApplicationContext();
        ApplicationContext.startTime = System.currentTimeMillis();
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        InfoRow.initialize(this);
    }
}
