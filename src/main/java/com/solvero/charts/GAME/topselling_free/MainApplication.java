/*
 * Installs a CrashReporterTree into Timber at process start, so every later Timber log call
 * reaches it.
 */
package com.solvero.charts.GAME.topselling_free;

import android.app.Application;

import com.solvero.charts.GAME.topselling_free.util.CrashReporterTree;

import timber.log.Timber;

public class MainApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Timber.plant(new CrashReporterTree());
    }
}
