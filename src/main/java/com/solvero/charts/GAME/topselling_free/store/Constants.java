/*
 * Holds shared keys and values plus small helpers around one SharedPreferences file. getChartInfo
 * works out which chart to fetch from the package name, and country and last-ping time are stored
 * as plain values. A JSON list of pending work ids is saved with an expiry four hours after each
 * save, read back only while unexpired, and shrunk by markWorkDone. The work methods synchronize
 * on the class, so markWorkDone's read-modify-write cannot interleave with another save.
 */
package com.solvero.charts.GAME.topselling_free.store;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.solvero.charts.GAME.topselling_free.dao.ChartInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;

import timber.log.Timber;

public class Constants {

  /**
   * Status of chart data.
   */
  public enum CHART_DATA_STATUS {
    SUCCESS, NETWORK_UNAVAILABLE, FAILED
  }

  /**
   * ChartService deletes every stored file ending with this suffix except today's.
   */
  public static final String FILE_EXTENSION = "bs_data";

  public static final String BLUESTACKS_CLOUD = "http://cloud.bluestacks.com";

  public static final String API_SPONSORED_APP_LIST = BLUESTACKS_CLOUD + "/api/topchartapps/applist";

  public static final String TYPE_CHART_APP = "chart_app";

  /**
   * Broadcast event for all receivers of chart data
   */
  public static final String CHART_DATA_EVENT = "chart-data-event";

  /**
   * Extra key for the chart data status
   */
  public static final String CHART_DATA_STATUS_KEY = "chart-data-status";

  /**
   * Extra key for the chart data json string
   */
  public static final String CHART_DATA_JSON = "chart-data-json";

  /**
   * Copied into ChartInfo.totalApps by getChartInfo.
   */
  public static final int TOTAL_APPS_TO_PARSE = 60;

  public static final String PREF_FILE = "Constants";
  public static final String PREF_COUNTRY = "country";
  public static final String PREF_PING_TIME = "pingTime";
  public static final String PREF_WORK_LEFT = "work_left";
  public static final String PREF_WORK_EXPIRY = "work_expiry";

  public static final String COOKIE = "Cookie";

  /**
   * Filled once by the static block below.
   */
  public static final Map<String, String> CHROME_HEADERS = new HashMap<String, String>();

  /**
   * 4 hours is 14,400,000 ms, added to the current time on each saveWork.
   */
  public static final long WORK_VALIDITY_DURATION = TimeUnit.HOURS.toMillis(4);

  static {
    CHROME_HEADERS.put("origin", "https://play.google.com");
    CHROME_HEADERS.put("user-agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_3) AppleWebKit/537.36 " +
        "(KHTML, like Gecko) Chrome/35.0.1916.153 Safari/537.36");
    CHROME_HEADERS.put("accept-language", "en-US,en;q=0.5");
    CHROME_HEADERS.put("accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
  }

  /**
   * Returns chart info, based on package name
   */
  public static ChartInfo getChartInfo(Context ctx) {
    // com.solvero.charts.[category.]<chart>
    String chartKey = ctx.getPackageName().replace("com.solvero.charts.", "");

    // Package com.solvero.charts.GAME.topselling_free gives chartKey "GAME.topselling_free",
    // category "GAME" and chart "topselling_free". A key with one segment sets only chart, and
    // segments past the second are ignored.
    String[] split = chartKey.split("\\.");
    ChartInfo chartInfo = new ChartInfo();

    if (split.length > 1) {
      chartInfo.category = split[0];
      chartInfo.chart = split[1];
    } else {
      chartInfo.chart = split[0];
    }

    chartInfo.chartKey = chartKey;
    chartInfo.totalApps = TOTAL_APPS_TO_PARSE;

    return chartInfo;
  }

  public static String getCountry(Context ctx) {
    return ctx.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).getString(PREF_COUNTRY, null);
  }

  public static void setCountry(Context ctx, String tag) {
    SharedPreferences preferences = ctx.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
    // A null or empty tag is ignored, leaving any stored country in place.
    if (!TextUtils.isEmpty(tag)) {
      SharedPreferences.Editor editor = preferences.edit();
      editor.putString(PREF_COUNTRY, tag);
      editor.commit();
    }
  }

  /**
   * Get the timestamp of last ping
   */
  public static long getLastPingTime(Context context) {
    // A result of 0 means no ping has been recorded yet.
    return context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).getLong(PREF_PING_TIME, 0L);
  }

  /**
   * Set last ping with current timestamp
   */
  public static void setPingTimeNow(Context context) {
    SharedPreferences preferences = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = preferences.edit();
    editor.putLong(PREF_PING_TIME, System.currentTimeMillis());
    editor.commit();
  }

  public static synchronized String getWorkLeft(Context ctx) {
    SharedPreferences preferences = ctx.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
    long validTill = preferences.getLong(PREF_WORK_EXPIRY, 0L);
    // The check is inclusive, so a list saved at time T is returned until T + 14,400,000 ms and
    // null after that, even though the string stays stored. With no expiry saved, the default of 0
    // gives null.
    if (System.currentTimeMillis() <= validTill) {
      return preferences.getString(PREF_WORK_LEFT, null);
    }

    return null;
  }

  public static synchronized void saveWork(Context ctx, String workList) {
    SharedPreferences preferences = ctx.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);

    SharedPreferences.Editor editor = preferences.edit();
    editor.putString(PREF_WORK_LEFT, workList);
    // Every save, including those made by markWorkDone, restarts the four-hour window.
    editor.putLong(PREF_WORK_EXPIRY, System.currentTimeMillis() + WORK_VALIDITY_DURATION);
    editor.commit();
  }

  public static synchronized void markWorkDone(Context ctx, int id) {
    // getWorkLeft takes the same class lock, which Java lets this thread re-enter. An expired list
    // comes back as null, so nothing is changed.
    String workList = getWorkLeft(ctx);
    if (!TextUtils.isEmpty(workList)) {
      try {
        JSONArray jsonArray = new JSONArray(workList);
        JSONArray newArray = new JSONArray();
        for (int j=0; j < jsonArray.length(); j++) {
          // Every occurrence of id is dropped, so [3,5,3] with id 3 becomes [5].
          if (!(jsonArray.getInt(j) == id)) {
            newArray.put(jsonArray.getInt(j));
          }
        }

        // An emptied list is saved as null, and putString with null removes the key, so
        // getWorkLeft then returns null.
        if (newArray.length() > 0) {
          saveWork(ctx, newArray.toString());
        } else {
          saveWork(ctx, null);
        }
      } catch (JSONException e1) {
        // A parse failure leaves the stored list and its expiry unchanged.
        Timber.e("Failed ", e1);
      }
    }
  }
}
