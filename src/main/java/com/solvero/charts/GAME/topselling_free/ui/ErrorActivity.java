/*
 * Shows a failure message picked from the TYPE value passed in the launching intent, and offers a
 * retry that restarts MainActivity.
 */
package com.solvero.charts.GAME.topselling_free.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.solvero.charts.GAME.topselling_free.R;

/**
 * Error screen, to show brief reason of failure and prompt for retry.
 * 
 *
 */
public class ErrorActivity extends BaseActivity{

	/**
	 * The value under this key must be a serialized TYPE, because onCreate casts it straight to
	 * that enum.
	 */
	public static final String EXTRA_KEY = "extra";
	
	public enum TYPE{NO_NETWORK,GENERAL_FAILURE}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.error_activity);
		TextView errorMessage = (TextView)findViewById(R.id.error_message);
		// With no extra, the message keeps whatever text the layout gives it.
		if(getIntent().hasExtra(EXTRA_KEY)){
			TYPE type = (TYPE)getIntent().getSerializableExtra(EXTRA_KEY);
			switch(type){
			case NO_NETWORK:
				errorMessage.setText(R.string.no_network);
				break;
				
			case GENERAL_FAILURE:
				errorMessage.setText(R.string.error_message);
				break;
			}
		}
	}
	
	/**
	 * The screen is finished after MainActivity starts, so pressing Back from the new main screen
	 * does not land on this error again.
	 */
	public void retry(View v){
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		finish();
	}
	
}
