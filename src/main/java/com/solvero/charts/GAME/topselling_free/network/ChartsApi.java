/*
 * Builds chart data for a ChartInfo by repeatedly posting to the store collection page through
 * ChartsRestClient and scraping app cards from the returned HTML. The cards become six-element
 * rows in one JSONArray, laid out the way ChartItem.parseChartsJson reads them back. getChartsData
 * runs the paging loop. processParsedAppsData appends rows to the shared array and reports whether
 * a page had any cards. Sponsored apps for the same chart come separately from a JSON service. One
 * instance is shared through getInstance.
 */
package com.solvero.charts.GAME.topselling_free.network;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.github.kevinsawicki.http.HttpRequest;
import com.solvero.charts.GAME.topselling_free.BuildConfig;
import com.solvero.charts.GAME.topselling_free.Config;
import com.solvero.charts.GAME.topselling_free.dao.ChartInfo;
import com.solvero.charts.GAME.topselling_free.dao.GooglePlayInfo;
import com.solvero.charts.GAME.topselling_free.store.Constants;
import com.solvero.charts.GAME.topselling_free.util.Misc;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import timber.log.Timber;

public class ChartsApi {

    private static ChartsApi mInstance;
    /**
     * Page size sent on every call after the first; the first call sends no start or num and
     * leaves the size to the server.
     */
    private final int DEFAULT_CHUNK_SIZE = 60;
    private Context mContext;
    private ChartsRestClient mRestClient;

    public ChartsApi(Context context) {
        mContext = context;
        mRestClient = ChartsRestClient.instance(mContext);
    }

    /**
     * Stores the application context, so the singleton holds no activity; later calls ignore their
     * context argument.
     */
    public static synchronized ChartsApi getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new ChartsApi(context.getApplicationContext());
        }
        return mInstance;
    }

    /**
     * Loops until a page yields no cards or the row count reaches totalApps. The offset is the
     * number of rows collected so far: after a first page of 60, the next request sends start=60
     * and num=60. Whole pages are appended, so the total can overshoot totalApps.
     */
    public JSONArray getChartsData(ChartInfo chartInfo, GooglePlayInfo googlePlayInfo) {
        JSONArray chartJson = new JSONArray();
        boolean firstCall = true;
        boolean foundMore = true;
        while (foundMore && chartJson.length() < chartInfo.getTotalApps()) {
            int offSet = chartJson.length();
            Map<String, String> data = new HashMap<>();
            if (!firstCall) {
                data.put("start", String.valueOf(offSet));
                data.put("num", String.valueOf(DEFAULT_CHUNK_SIZE));

                Timber.i("Sleeping...");
                // Pauses for a random number of whole seconds from Misc.randomInt(5) before each
                // follow-up page; the first request is sent without a delay.
                SystemClock.sleep(TimeUnit.SECONDS.toMillis(Misc.randomInt(5)));
            }
            data.put("numChildren", "0");
            data.put("ipf", "1");
            data.put("xhr", "1");
            String dataHtml = mRestClient.fetchData(chartInfo, data, googlePlayInfo.getCookie());
            firstCall = false;
            foundMore = processParsedAppsData(dataHtml, chartJson);
        }
        return chartJson;
    }

    /**
     * Posts the chart key, today's date, country, device locale and version code as a form. It
     * returns the response's data array only when the HTTP status is OK and the success flag is
     * true. A false flag, any other status, or an exception while sending or parsing yields null.
     */
    public JSONArray getSponsoredChartsApps(ChartInfo chartInfo, GooglePlayInfo googlePlayInfo) {
        Map<String, String> data = new HashMap<>();
        data.put("chart_key", chartInfo.getChartKey());
        data.put("date", Misc.getTodayDate());
        data.put("country", googlePlayInfo.getCountry());
        data.put("locale", Locale.getDefault().toString());
        data.put("app_ver", String.valueOf(BuildConfig.VERSION_CODE));
        try {
            HttpRequest request = HttpRequest.post("https://sponsored.example/api/topchartapps/applist");
            Config.proxyIfConfigured(request);
            request = request.form(data);
            if (request.ok()) {
                String sponsoredApps = request.body();
                Timber.d("Sponsored apps response " + sponsoredApps + request.code());
                JSONObject jsonObject = new JSONObject(sponsoredApps);
                if (jsonObject.getBoolean("success")) {
                    return jsonObject.getJSONArray("data");
                }
            }
        } catch (Exception ex) {
            Timber.e(ex, "Sponsored apps call failed");
        }
        return null;
    }

    /**
     * Appends one row per div.card.apps element, in page order, and returns false only when the
     * page has none. Each card needs a cover image, a subtitle link and a rating element, since
     * get(0) is taken from each selection.
     */
    private boolean processParsedAppsData(String dataHtml, JSONArray chartJson) {
        boolean foundChunk = true;
        Document doc = Jsoup.parse(dataHtml);
        Elements appDivs = doc.select("div.card.apps");
        if (appDivs.size() == 0) {
            foundChunk = false;
        } else {
            for (Element appDiv : appDivs) {
                String packageName = appDiv.attr("data-docid");

                Element coverImage = appDiv.select("img.cover-image").get(0);
                String appName = coverImage.attr("alt");
                String iconUrl = coverImage.attr("src");
                // Strip the trailing "-rw" suffix from the icon URL
                if (!TextUtils.isEmpty(iconUrl) && iconUrl.endsWith("-rw")) {
                    iconUrl = iconUrl.replaceFirst("-rw$", "");
                }

                Element subTitle = appDiv.select("a.subtitle").get(0);
                String developerName = subTitle.attr("title");

                Element ratingEl = appDiv.select("div.current-rating").get(0);
                String attrStyle = ratingEl.attr("style");
                double rating;
                try {
                    // The rating comes from the style attribute as a percentage. Everything but
                    // digits and dots is stripped and the number is divided by 20, so "width:
                    // 86.4%" gives 4.32. It is then rounded to two places using Locale.US, so that
                    // the decimal point parses back.
                    rating = Double.valueOf(attrStyle.replaceAll("[^0-9\\.]", "")) / 20;
                    rating = Double.valueOf(String.format(Locale.US, "%.2f", rating));
                } catch (NumberFormatException nfe) {
                    // Ignoring the exception as it shouldn't block the process
                    Timber.e(nfe, "Failed to parse rating for " + packageName);
                    rating = 0.0;
                }

                JSONArray innerArray = new JSONArray();
                innerArray.put(packageName);
                innerArray.put(iconUrl);
                innerArray.put(appName);
                innerArray.put(developerName);
                // JSONArray.put(double) throws for NaN or infinite values; the fallback stores
                // 0.0, so the row keeps all six positions.
                try {
                    innerArray.put(rating);
                } catch (JSONException e) {
                    try {
                        innerArray.put(0.0);
                    } catch (JSONException ignored) {
                        // Shouldn't occur as the same value passed up top. Adding anyway to maintain symmetry
                    }
                }
                // This type tag is what keeps ChartItem.isSponsored false for scraped rows.
                innerArray.put(Constants.TYPE_CHART_APP);
                chartJson.put(innerArray);
            }
        }
        return foundChunk;
    }
}
