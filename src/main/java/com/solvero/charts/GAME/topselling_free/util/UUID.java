/*
 * Returns one random identifier per install: it is made once with java.util.UUID, saved in the
 * app's private preferences, and then kept in a static field for later calls.
 */
package com.solvero.charts.GAME.topselling_free.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.solvero.charts.GAME.topselling_free.store.Constants;

/**
 * uuid with real randomness.
 * 
 *
 */
public class UUID {
	
	private static final String PREFERENCE_KEY = "UUID";
	private static String uuid = null;
	
	/**
	 * The method is synchronized so that two threads calling it for the first time cannot each
	 * generate and store a different id.
	 */
	public static synchronized String id(Context context) {
        if (!TextUtils.isEmpty(uuid)) { 
            return uuid;
        }

        SharedPreferences sharedPrefs = context.getSharedPreferences(
                Constants.PREF_FILE, Context.MODE_PRIVATE);
        // The stored value is used only when present; a null result means no id has been saved
        // yet.
        uuid = sharedPrefs.getString(PREFERENCE_KEY, null);
        
        if (uuid == null) {
            uuid = java.util.UUID.randomUUID().toString();
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString(PREFERENCE_KEY, uuid);
            // commit writes the preference synchronously, so the new id is on disk before it is
            // returned.
            editor.commit();
        }

        return uuid;
    }

}
