/*
 * Shows the current chart in a plain ListView and opens the store details page of an app the user
 * taps. onCreate registers a local broadcast receiver and then asks ChartBuildReceiver for a
 * chart. The refresh menu item asks for a forced rebuild instead. Each result arrives as a
 * broadcast carrying a status: on success, showChart parses the JSON into mChartItems and builds
 * one text row per item; on failure, showError replaces this screen with ErrorActivity. Row taps
 * index back into mChartItems, so the list and that field must always be rebuilt together.
 */
package com.solvero.charts.GAME.topselling_free.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.solvero.charts.GAME.topselling_free.R;
import com.solvero.charts.GAME.topselling_free.analytics.Event;
import com.solvero.charts.GAME.topselling_free.dao.ChartItem;
import com.solvero.charts.GAME.topselling_free.receiver.ChartBuildReceiver;
import com.solvero.charts.GAME.topselling_free.store.Constants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Chart screen: asks for today's chart, lists it and opens the store page of a tapped app.
 *
 *
 */
public class MainActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	private static final int MENU_REFRESH = 1;

	private ListView mListView;
	/**
	 * Holds one entry per list row, in row order, so a row position is also an index here; it is
	 * replaced only in showChart.
	 */
	private List<ChartItem> mChartItems = Collections.emptyList();

	private final BroadcastReceiver mChartDataReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Hidden for every status, which also ends the spinner that a refresh turned on.
			setSupportProgressBarIndeterminateVisibility(false);
			Constants.CHART_DATA_STATUS status = (Constants.CHART_DATA_STATUS) intent
					.getSerializableExtra(Constants.CHART_DATA_STATUS_KEY);
			switch (status) {
			case SUCCESS:
				showChart(intent.getStringExtra(Constants.CHART_DATA_JSON));
				break;

			case NETWORK_UNAVAILABLE:
				// showError finishes this activity, so the error screen takes its place rather
				// than stacking on the chart.
				showError(ErrorActivity.TYPE.NO_NETWORK);
				break;

			case FAILED:
				showError(ErrorActivity.TYPE.GENERAL_FAILURE);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mListView = new ListView(this);
		mListView.setOnItemClickListener(this);
		setContentView(mListView);
		// Registered before the build is requested, so the reply has a receiver whenever it is
		// sent.
		LocalBroadcastManager.getInstance(this).registerReceiver(mChartDataReceiver,
				new IntentFilter(Constants.CHART_DATA_EVENT));
		ChartBuildReceiver.buildChart(this);
	}

	@Override
	protected void onDestroy() {
		// Unregistered before the activity goes away; otherwise this inner receiver, which holds
		// the activity, would keep getting chart broadcasts.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mChartDataReceiver);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_REFRESH, Menu.NONE, R.string.refresh)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_REFRESH) {
			// Turned off again by mChartDataReceiver when the rebuilt chart or an error arrives.
			setSupportProgressBarIndeterminateVisibility(true);
			ChartBuildReceiver.buildChartForcedRefresh(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Valid because showChart adds rows and items one to one in the same order.
		ChartItem chartItem = mChartItems.get(position);
		if (chartItem.isSponsored()) {
			// Sponsored taps also report the chart category; for the test app this is GAME_ACTION,
			// sent as cd2.
			Event.trackSponsoredAppClick(this, chartItem.packageName, chartItem.rank,
					Constants.getChartInfo(this).getCategory());
		} else {
			Event.trackAppClick(this, chartItem.packageName, chartItem.rank);
		}
		// The market scheme opens the store's details page for this package name.
		startActivity(new Intent(Intent.ACTION_VIEW,
				Uri.parse("market://details?id=" + chartItem.packageName)));
	}

	private void showChart(String chartJson) {
		// Chart JSON that fails to parse gives an empty list, so the screen then shows no rows.
		mChartItems = ChartItem.parseChartsJson(chartJson);
		List<String> rows = new ArrayList<String>();
		for (ChartItem chartItem : mChartItems) {
			// Both formats take rank, title, developer and rating; for example, "1. Sky
			// Raiders\nNorthwind Games, rated 4.2". The sponsored format adds "(Sponsored)" after
			// the title.
			rows.add(getString(chartItem.isSponsored() ? R.string.chart_row_sponsored : R.string.chart_row,
					chartItem.rank, chartItem.title, chartItem.developer, chartItem.rating));
		}
		mListView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
	}

	private void showError(ErrorActivity.TYPE type) {
		Intent intent = new Intent(this, ErrorActivity.class);
		intent.putExtra(ErrorActivity.EXTRA_KEY, type);
		startActivity(intent);
		finish();
	}
}
