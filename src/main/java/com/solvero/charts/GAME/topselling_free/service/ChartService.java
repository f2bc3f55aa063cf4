/*
 * Produces the day's chart JSON and announces it through local broadcasts, handling each intent on
 * the IntentService worker thread. After a network check, a non-forced request is answered from a
 * static in-memory pair or from today's file. Otherwise the service fetches Google Play info,
 * downloads and merges the chart and sponsored arrays, writes the result to today's file and
 * deletes older data files. Each path ends in a status broadcast (success with data, no network,
 * or failure), and the finally block releases the wake lock that ChartBuildReceiver took.
 */
package com.solvero.charts.GAME.topselling_free.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Pair;

import com.solvero.charts.GAME.topselling_free.dao.ChartInfo;
import com.solvero.charts.GAME.topselling_free.dao.GooglePlayInfo;
import com.solvero.charts.GAME.topselling_free.network.ChartsApi;
import com.solvero.charts.GAME.topselling_free.network.GooglePlaySetup;
import com.solvero.charts.GAME.topselling_free.receiver.ChartBuildReceiver;
import com.solvero.charts.GAME.topselling_free.store.Constants;
import com.solvero.charts.GAME.topselling_free.util.Misc;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

public class ChartService extends IntentService {

  private GooglePlayInfo mGooglePlayInfo;
  private boolean mForced;
  /**
   * Holds the file name and JSON of the last data broadcast. It is static so it outlives the
   * service instance, which IntentService stops once its queue is empty. It is matched against
   * today's file name, so a pair left from an earlier day is ignored.
   */
  private static Pair<String, String> sCachedData;

  public ChartService() {
    super(ChartService.class.getSimpleName());
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    Timber.i("Starting chart service..");

    try {
      if (!Misc.isNetworkConnected(this)) {
        Timber.i("No network");
        broadcastNoNetwork();
        return;
      }

      // A missing extra defaults to false, so a plain buildChart request uses the caches.
      mForced = intent.getBooleanExtra(ChartBuildReceiver.FORCE, false);

      String fileName = Misc.getTodayFileName();
      if (!mForced) {
        // Check if cached data exists
        if (sCachedData != null && sCachedData.first.equals(fileName) && !TextUtils.isEmpty(sCachedData.second)) {
          Timber.d("Reading data from memory cache");
          broadcastData(fileName, sCachedData.second);
          return;
        }

        // readFile returns null on any error, including a missing file, so the first request of a
        // day falls through to the network fetch.
        String data = readFile(fileName);
        if (!TextUtils.isEmpty(data)) {
          Timber.d("Reading data from disk cache");
          broadcastData(fileName, data);
          return;
        }
      }

      // Forced requests come straight here and skip both caches.
      mGooglePlayInfo = GooglePlaySetup.getInfo();

      if (mGooglePlayInfo == null) {
        // Couldn't retrieve google play info, report failure
        Timber.i("Couldn't retrieve google play info");
        broadcastFailure();
        return;
      }

      final ChartInfo chartInfo = Constants.getChartInfo(this);
      final JSONArray chartsDataJson = ChartsApi.getInstance(this).getChartsData(chartInfo, mGooglePlayInfo);
      final JSONArray sponsoredDataJson =
          ChartsApi.getInstance(this).getSponsoredChartsApps(chartInfo, mGooglePlayInfo);

      // Sponsored data is optional, and a null or empty array leaves the chart list as downloaded.
      if (sponsoredDataJson != null && sponsoredDataJson.length() > 0) {
        combineDataJson(chartsDataJson, sponsoredDataJson);
      }

      String dataJson = chartsDataJson.toString();
      // Data is broadcast only after it is saved, so a failed write reports failure even though
      // the download succeeded.
      if (!writeToFile(fileName, dataJson)) {
        broadcastFailure();
        return;
      }

      broadcastData(fileName, dataJson);
    } catch (Throwable t) {
      Timber.e(t, "General Failure");
      broadcastFailure();
    } finally {
      // Release the wake lock taken by the receiver for this intent
      ChartBuildReceiver.completeWakefulIntent(intent);
    }
  }

  /**
   * Each sponsored item carries a 1-based rank and replaces the chart entry at rank - 1, so rank 3
   * overwrites index 2. Ranks outside 1..length are skipped, and a malformed item is logged
   * without stopping the rest.
   */
  private void combineDataJson(JSONArray chartsDataJson, JSONArray sponsoredDataJson) {
    int sponsored_count = sponsoredDataJson.length();
    for (int i = 0; i < sponsored_count; i++) {
      try {
        JSONObject info = sponsoredDataJson.getJSONObject(i);
        int rank = info.getInt("rank");
        if (rank > 0 && rank <= chartsDataJson.length()) {
          chartsDataJson.put(rank - 1, info.getJSONArray("app"));
        }
      } catch (Exception e) {
        Timber.e(e, "Failed combining");
      }
    }
  }

  private void broadcastFailure() {
    LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(this);

    Intent intent = getBroadcast(Constants.CHART_DATA_STATUS.FAILED);
    broadcaster.sendBroadcast(intent);
    ChartBuildReceiver.completeWakefulIntent(intent);
  }

  private void broadcastNoNetwork() {
    LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(this);

    Intent intent = getBroadcast(Constants.CHART_DATA_STATUS.NETWORK_UNAVAILABLE);
    broadcaster.sendBroadcast(intent);
    ChartBuildReceiver.completeWakefulIntent(intent);
  }

  private void broadcastData(String fileName, String data) {
    LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(this);

    Intent intent = getBroadcast(Constants.CHART_DATA_STATUS.SUCCESS);
    intent.putExtra(Constants.CHART_DATA_JSON, data);

    // The memory cache is refreshed on every success, disk-cache hits included, so the next
    // non-forced request on the same day skips the file read.
    sCachedData = new Pair<String, String>(fileName, data);
    broadcaster.sendBroadcast(intent);

    ChartBuildReceiver.completeWakefulIntent(intent);
  }

  private Intent getBroadcast(Constants.CHART_DATA_STATUS chartDataStatus) {
    // Receivers register for this action, and the status extra tells them which outcome occurred.
    Intent intent = new Intent(Constants.CHART_DATA_EVENT);
    intent.putExtra(Constants.CHART_DATA_STATUS_KEY, chartDataStatus);

    return intent;
  }

  private String readFile(String fileName) {
    StringBuilder dataJson = new StringBuilder();
    BufferedReader bufferedReader;
    String line;

    try {
      bufferedReader = new BufferedReader(new InputStreamReader(openFileInput(fileName)));
      // readLine strips line terminators, so lines are joined without newlines. The stored JSON is
      // written as one line by JSONArray.toString, so the content is unchanged.
      while ((line = bufferedReader.readLine()) != null) {
        dataJson.append(line);
      }
      bufferedReader.close();
    } catch (Exception e) {
      Timber.e(e, "Failed to read file " + fileName);

      return null;
    }

    Timber.d("Read file " + fileName);

    return dataJson.toString();
  }

  private boolean writeToFile(String fileName, String data) {
    try {
      FileOutputStream outputStream = openFileOutput(fileName, Context.MODE_PRIVATE);
      try {
        // getBytes uses the platform default charset, which matches the default charset that
        // InputStreamReader uses in readFile.
        outputStream.write(data.getBytes());
      } finally {
        outputStream.close();
      }
    } catch (Exception e) {
      Timber.e(e, "Failed to write file " + fileName);
      return false;
    }

    // Pruning runs only after a successful write, so older files survive if today's write fails.
    pruneOldFiles(fileName);

    Timber.d("Written to file " + fileName);
    return true;
  }

  private void pruneOldFiles(String todayFileName) {
    for (String filesname : fileList()) {
      Timber.d("File " + filesname);
      // deleteFile sits inside the condition, so the message is logged only when a deletion
      // actually succeeds. Today's file is never deleted.
      if (!TextUtils.isEmpty(filesname) && filesname.endsWith(Constants.FILE_EXTENSION) &&
          !todayFileName.equals(filesname) && deleteFile(filesname)) {
        Timber.d("Deleted file " + filesname);
      }
    }
  }
}
