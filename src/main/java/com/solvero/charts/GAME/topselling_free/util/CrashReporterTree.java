package com.solvero.charts.GAME.topselling_free.util;

import android.util.Log;

import timber.log.Timber;

/**
 * Passes every Timber message to android.util.Log at its priority. Timber has already appended
 * the stack trace of an attached throwable to the message.
 */
public class CrashReporterTree extends Timber.Tree {

    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        Log.println(priority, tag, message);
    }
}
