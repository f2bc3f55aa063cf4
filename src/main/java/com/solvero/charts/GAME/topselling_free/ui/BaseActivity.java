/*
 * Base screen that every subclass gets: it sets up the support action bar with the app name and
 * logo, turns on the indeterminate progress spinner, and reports a screen view to analytics each
 * time the screen comes to the foreground.
 */
package com.solvero.charts.GAME.topselling_free.ui;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Window;

import com.solvero.charts.GAME.topselling_free.R;
import com.solvero.charts.GAME.topselling_free.analytics.Event;

/**
 * Base activity - for app icon display on actionbar.
 * 
 *
 */
public class BaseActivity extends ActionBarActivity  {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features have to be requested before any content is attached, so this runs ahead
		// of super.onCreate and before subclasses call setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		/*add for action bar*/
		getSupportActionBar().setTitle(R.string.app_name);
		getSupportActionBar().setLogo(R.drawable.action_bar_icon);
		getSupportActionBar().setDisplayUseLogoEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		// The spinner starts out visible, so subclasses must hide it themselves once their work is
		// done.
		setSupportProgressBarIndeterminateVisibility(true);
	}	
	
	@Override
	protected void onResume() {
		super.onResume();
		// This runs on every resume, not only the first, so returning to a screen logs another
		// view.
		Event.sendScreenView(this);
	}
	
}
