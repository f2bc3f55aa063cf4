/*
 * Sends Google Analytics hits for screen views and chart app clicks through one lazily created,
 * shared Tracker. Each public send method gets the tracker from getTracker, builds a hit and sends
 * it. It then asks GoogleAnalytics to dispatch local hits right away instead of waiting for the
 * periodic dispatch.
 */
package com.solvero.charts.GAME.topselling_free.analytics;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.solvero.charts.GAME.topselling_free.BuildConfig;
import com.solvero.charts.GAME.topselling_free.R;
import com.solvero.charts.GAME.topselling_free.util.UUID;

public class Event {
    public static final String CATEGORY_CLICKS = "AppClicks";
    public static final String CATEGORY_SPONSORED_CLICKS = "SponsoredAppClicks";

    private static Tracker mTracker;

    public static void trackAppClick(Context context, String packageName, int rank) {
        Tracker tracker = getTracker(context);

        // Custom dimension 1 carries this app's own package name. The clicked app's package is the
        // action and its rank, as text, is the label, so rank 3 becomes "3".
        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder()
                .setCustomDimension(1, context.getPackageName())
                .setCategory(CATEGORY_CLICKS)
                .setAction(packageName)
                .setLabel(String.valueOf(rank));
        tracker.send(eventBuilder.build());
        GoogleAnalytics.getInstance(context).dispatchLocalHits();
    }

    /**
     * Synchronized so that concurrent first calls create only one tracker. The tracker is
     * configured once, with a client id from UUID.id and the version code as app version, and is
     * reused afterwards.
     */
    public static synchronized Tracker getTracker(Context context) {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
            // The local dispatch period is in seconds, so queued hits wait at most about one
            // second before they are sent.
            analytics.setLocalDispatchPeriod(1);

            mTracker = analytics.newTracker(R.xml.global_tracker);
            mTracker.setClientId(UUID.id(context));
            mTracker.setAppVersion(String.valueOf(BuildConfig.VERSION_CODE));
        }
        return mTracker;
    }

    public static void sendScreenView(Context context) {
        Tracker tracker = getTracker(context);

        HitBuilders.ScreenViewBuilder screenViewBuilder = new HitBuilders.ScreenViewBuilder();
        tracker.send(screenViewBuilder.build());
        GoogleAnalytics.getInstance(context).dispatchLocalHits();
    }

    public static void trackSponsoredAppClick(Context context, String packageName, int rank, String category) {
        Tracker tracker = getTracker(context);

        // Same shape as trackAppClick, plus custom dimension 2 holding the sponsored category.
        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder()
                .setCustomDimension(1, context.getPackageName())
                .setCustomDimension(2, category)
                .setCategory(CATEGORY_SPONSORED_CLICKS)
                .setAction(packageName)
                .setLabel(String.valueOf(rank));
        tracker.send(eventBuilder.build());
        GoogleAnalytics.getInstance(context).dispatchLocalHits();
    }
}
