/*
 * Holds process-wide network settings: an optional HTTP proxy that request builders opt into
 * through proxyIfConfigured, and the backend base URL read through its getter. The proxy fields
 * are mutable statics, so setting them affects every later request.
 */
package com.solvero.charts.GAME.topselling_free;

import android.text.TextUtils;

import com.github.kevinsawicki.http.HttpRequest;

import java.util.concurrent.TimeUnit;

/**
 * {@code Config} provides configurable values for development
 */
@SuppressWarnings("unused")
public class Config {

    /**
     * 30 minutes in milliseconds, the unit of Constants.getLastPingTime.
     */
    public static final long PING_INTERVAL = TimeUnit.MINUTES.toMillis(30);
    public static String PROXY_HOST = null;
    public static int PROXY_PORT;
    private static String OPASA_BASE_URL = "https://backend.example";

    /**
     * Does nothing while PROXY_HOST is null or empty, so PROXY_PORT only matters once a host is
     * set.
     */
    public static void proxyIfConfigured(HttpRequest request) {
        if (!TextUtils.isEmpty(PROXY_HOST)) {
            request.useProxy(PROXY_HOST, PROXY_PORT);
        }
    }

    public static String getOpasaBaseUrl() {
        return OPASA_BASE_URL;
    }
}
