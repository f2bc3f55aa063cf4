package com.solvero.charts.GAME.topselling_free.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.solvero.charts.GAME.topselling_free.store.Constants;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

/**
 * Small helpers for network state, today's date and random pauses.
 */
public class Misc {

    private static final Random RANDOM = new Random();

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Today's date as yyyy-MM-dd, the form the sponsored backend takes.
     */
    public static String getTodayDate() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    /**
     * Today's data file, e.g. "2016-05-01.bs_data", ending in FILE_EXTENSION so pruning finds it.
     */
    public static String getTodayFileName() {
        return getTodayDate() + "." + Constants.FILE_EXTENSION;
    }

    /**
     * A random whole number from 0 up to, but not including, max.
     */
    public static int randomInt(int max) {
        return RANDOM.nextInt(max);
    }
}
