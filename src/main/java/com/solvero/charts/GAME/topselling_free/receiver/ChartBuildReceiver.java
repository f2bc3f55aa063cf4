/*
 * Routes chart-build requests to ChartService. The static helpers broadcast an explicit intent to
 * this receiver that carries a force flag. onReceive then retargets that same intent at
 * ChartService and starts it under a wake lock, which the service releases when it finishes.
 */
package com.solvero.charts.GAME.topselling_free.receiver;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.solvero.charts.GAME.topselling_free.service.ChartService;

public class ChartBuildReceiver extends WakefulBroadcastReceiver {

  public static final String FORCE = "force";

  @Override
  public void onReceive(Context context, Intent intent) {
    // Explicitly specify that ChartService will handle the intent.
    ComponentName comp = new ComponentName(context.getPackageName(), ChartService.class.getName());
    // Start the service, keeping the device awake while it is launching.
    startWakefulService(context, (intent.setComponent(comp)));
  }

  private static void _buildChart(Context context, boolean isForced) {
    Intent buildChartIntent = new Intent(context, ChartBuildReceiver.class);
    // ChartService reads this flag, and when it is true the service skips its memory and disk
    // caches and downloads fresh data.
    buildChartIntent.putExtra(FORCE, isForced);
    context.sendBroadcast(buildChartIntent);
  }

  public static void buildChartForcedRefresh(Context context) {
    _buildChart(context, true);
  }

  public static void buildChart(Context context) {
    _buildChart(context, false);
  }
}
