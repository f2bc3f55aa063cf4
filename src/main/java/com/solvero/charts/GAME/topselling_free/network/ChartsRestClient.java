/*
 * Posts form data to the store's collection page for a chart and returns the HTML body. Each
 * request carries browser-like headers, an optional cookie and the configured proxy. One shared
 * instance holds the application context.
 */
package com.solvero.charts.GAME.topselling_free.network;

import android.content.Context;
import android.text.TextUtils;

import com.github.kevinsawicki.http.HttpRequest;
import com.solvero.charts.GAME.topselling_free.Config;
import com.solvero.charts.GAME.topselling_free.dao.ChartInfo;
import com.solvero.charts.GAME.topselling_free.store.Constants;

import java.util.Map;

import timber.log.Timber;

public class ChartsRestClient {
    private static final String API_URL_TOP_CHART = "https://play.google.com/store/apps/collection/%s";
    private static final String API_URL_SUB_CATEGORY = "https://play.google.com/store/apps/category/%s/collection/%s";

    private static ChartsRestClient mInstance;

    private Context mContext;

    private ChartsRestClient(Context context) {
        this.mContext = context.getApplicationContext();
    }

    public static synchronized ChartsRestClient instance(Context context) {
        if (mInstance == null) {
            mInstance = new ChartsRestClient(context);
        }
        return mInstance;
    }

    /**
     * Returns null when the status is not OK or the request throws HttpRequestException, so
     * callers must handle a missing body. The referer header is the URL without the authuser
     * query.
     */
    public String fetchData(ChartInfo chartInfo, Map<String, String> data, String cookie) {
        String url = getUrlFor(chartInfo.getCategory(), chartInfo.getChart());
        String postUrl = url + "?authuser=0";

        Timber.i("Fetching data from " + url);
        HttpRequest request = HttpRequest.post(postUrl);
        Config.proxyIfConfigured(request);
        request.headers(Constants.CHROME_HEADERS);

        request.header("referer", url);
        if (!TextUtils.isEmpty(cookie)) {
            request.header(Constants.COOKIE, cookie);
        }
        try {
            request = request.form(data);
            if (request.ok()) {
                return request.body();
            }
        } catch (HttpRequest.HttpRequestException ex) {
            Timber.e(ex, "Failed fetching data from " + url);
        }
        return null;
    }

    /**
     * A null or empty category selects the top-level collection form. Otherwise both segments fill
     * the category form, so category "GAME" with chart "topselling_free" gives the path
     * category/GAME/collection/topselling_free.
     */
    private String getUrlFor(String category, String chart) {
        return TextUtils.isEmpty(category) ? String.format(API_URL_TOP_CHART, chart) : String
                .format(API_URL_SUB_CATEGORY, category, chart);
    }
}
