/*
 * Loads the store's apps page to get the country and session cookie, then caches the result in a
 * static field for later getInfo calls. The country is read from a JSON config embedded in the
 * page. The cookie is rebuilt from the Set-Cookie response headers of that same request.
 */
package com.solvero.charts.GAME.topselling_free.network;

import android.text.TextUtils;

import com.github.kevinsawicki.http.HttpRequest;
import com.solvero.charts.GAME.topselling_free.Config;
import com.solvero.charts.GAME.topselling_free.dao.GooglePlayInfo;
import com.solvero.charts.GAME.topselling_free.store.Constants;

import java.net.HttpURLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

import timber.log.Timber;

public class GooglePlaySetup {

    private static final String INFO_PATTERN = "_CONFIG=(.*?]]];)";
    private static final String COOKIE_VALUE_DELIMITER = ";";
    private static final String SET_COOKIE = "Set-Cookie";
    private static final String PLAY_URL = "https://play.google.com/store/apps";
    private static GooglePlayInfo mGooglePlayInfo;

    private GooglePlaySetup() {
    }

    /**
     * A null result is not cached, so each call after a failed setup fetches the page again.
     * Synchronized keeps concurrent callers from running setup twice.
     */
    public static synchronized GooglePlayInfo getInfo() {
        if (mGooglePlayInfo == null) {
            mGooglePlayInfo = runSetup();
        }
        return mGooglePlayInfo;
    }

    private static GooglePlayInfo runSetup() {
        GooglePlayInfo googlePlayInfo = null;

        HttpRequest request = HttpRequest.get(PLAY_URL);
        Config.proxyIfConfigured(request);
        request.headers(Constants.CHROME_HEADERS);
        String html = null;
        try {
            html = request.body();
        } catch (HttpRequest.HttpRequestException ex) {
            Timber.e(ex, "Failed to fetch country info");
        }
        if (!TextUtils.isEmpty(html)) {
            String country = parseCountry(html);
            if (TextUtils.isEmpty(country)) {
                Timber.i("Failed to parse country");
            } else {
                Timber.i("Found country " + country);
                String cookieValue = parseCookie(request.getConnection());
                Timber.i("Cookie received");
                googlePlayInfo = new GooglePlayInfo(country, cookieValue);
            }
        }
        return googlePlayInfo;
    }

    /**
     * Captures the text after "_CONFIG=" up to the first "]]];" and reads element 19 of its first
     * nested array. If the pattern is absent or the JSON lookup fails, the default "zz" is
     * returned. The result is always lower-cased.
     */
    private static String parseCountry(String html) {
        String countryCode = "zz";
        Pattern pattern = Pattern.compile(INFO_PATTERN);
        Matcher matcher = pattern.matcher(html);
        if (matcher.find()) {
            String infoLine = matcher.group(1);
            try {
                JSONArray codeJson = new JSONArray(infoLine);
                countryCode = codeJson.getJSONArray(0).getJSONArray(0).getString(19);
            } catch (Exception e) {
                Timber.e(e, "Failed to parse " + infoLine);
            }
        }
        return countryCode.toLowerCase();
    }

    /**
     * Header index 0 is the status line and has a null key, so scanning starts at 1 and stops at
     * the first null key. Only the part of each Set-Cookie before its first ";" is kept, so "a=1;
     * Path=/" and "b=2; HttpOnly" become "a=1;b=2;".
     */
    private static String parseCookie(HttpURLConnection conn) {
        // Join the name=value parts of all Set-Cookie headers
        StringBuilder allCookies = new StringBuilder();
        for (int i = 1; ; i++) {
            String headerName = conn.getHeaderFieldKey(i);

            if (headerName == null) {
                break;
            }
            if (headerName.equalsIgnoreCase(SET_COOKIE)) {
                allCookies.append(conn.getHeaderField(i).split(COOKIE_VALUE_DELIMITER)[0]);
                allCookies.append(COOKIE_VALUE_DELIMITER);
            }
        }
        return allCookies.toString();
    }
}
