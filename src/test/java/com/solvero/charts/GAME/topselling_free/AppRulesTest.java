/*
 * Checks app-wide rules under Robolectric against the real Application object. It checks that
 * starting the application plants a Timber tree that writes to the Android log. It checks how
 * Constants keeps pending work with an expiry, the country and the last ping time in shared
 * preferences. It also covers how ChartItem parses chart JSON, how ChartInfo is read from the
 * package name, and how GooglePlaySetup reads the country and cookies from the store page. The
 * store check clears GooglePlaySetup's static cache first, so that it really fetches from the
 * local server it starts.
 */
package com.solvero.charts.GAME.topselling_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.util.Log;

import com.solvero.charts.GAME.topselling_free.dao.ChartInfo;
import com.solvero.charts.GAME.topselling_free.dao.ChartItem;
import com.solvero.charts.GAME.topselling_free.dao.GooglePlayInfo;
import com.solvero.charts.GAME.topselling_free.network.GooglePlaySetup;
import com.solvero.charts.GAME.topselling_free.store.Constants;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import standin.StartApp;
import standin.StoreStandIn;
import timber.log.Timber;

/**
 * Logging, the stored state, and the rules the chart screen rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRulesTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void timberMessagesReachTheLogOnceTheApplicationStarts() {
        // Removes trees planted by earlier tests, so that any logged line can only come from what
        // onCreate plants.
        Timber.uprootAll();
        mApp.onCreate();

        Timber.w("Chart has %d pages", 2);
        // Timber puts the exception's stack trace after a newline, so the logged message begins
        // with "Failed" followed by the exception's text.
        Timber.e(new IllegalStateException("boom"), "Failed");

        assertLogged(Log.WARN, "Chart has 2 pages");
        assertLogged(Log.ERROR, "Failed\njava.lang.IllegalStateException: boom");
    }

    @Test
    public void storedStateKeepsWorkUntilItsExpiryTheCountryAndThePingTime() {
        SharedPreferences preferences = mApp.getSharedPreferences(Constants.PREF_FILE, Context.MODE_PRIVATE);
        // markWorkDone removes every copy of a value: [1,2,1,3] less 1 leaves [2,3].
        Constants.saveWork(mApp, "[1,2,1,3]");
        Constants.markWorkDone(mApp, 1);
        assertEquals("[2,3]", Constants.getWorkLeft(mApp));
        Constants.markWorkDone(mApp, 2);
        Constants.markWorkDone(mApp, 3);
        // Once the last item is done, the preference key itself is removed rather than left
        // holding an empty array.
        assertNull(Constants.getWorkLeft(mApp));
        assertFalse(preferences.contains(Constants.PREF_WORK_LEFT));

        long before = System.currentTimeMillis();
        Constants.saveWork(mApp, "[4]");
        long expiry = preferences.getLong(Constants.PREF_WORK_EXPIRY, 0);
        long validity = TimeUnit.HOURS.toMillis(4);
        // saveWork sets the expiry four hours after the call, so it must lie within four hours of
        // the two times taken around it.
        assertTrue(expiry >= before + validity && expiry <= System.currentTimeMillis() + validity);
        assertEquals("[4]", Constants.getWorkLeft(mApp));
        // Moving the expiry one millisecond into the past makes getWorkLeft give null, although
        // the work is still stored.
        preferences.edit().putLong(Constants.PREF_WORK_EXPIRY, System.currentTimeMillis() - 1).commit();
        assertNull(Constants.getWorkLeft(mApp));

        Constants.setCountry(mApp, "us");
        // An empty country is ignored and leaves "us" in place.
        Constants.setCountry(mApp, "");
        assertEquals("us", Constants.getCountry(mApp));

        // Before any ping has been saved, the time reads as 0.
        assertEquals(0, Constants.getLastPingTime(mApp));
        before = System.currentTimeMillis();
        Constants.setPingTimeNow(mApp);
        long ping = Constants.getLastPingTime(mApp);
        assertTrue(ping >= before && ping <= System.currentTimeMillis());
    }

    @Test
    public void brokenChartJsonGivesNoRowsAndOnlyChartAppsAreUnsponsored() {
        // Fields in order are package, icon, title, developer, rating and type. The one-field
        // second row makes the whole parse give an empty list, not just the first row.
        String row = "[\"p\",\"i\",\"t\",\"d\",4.5,\"chart_app\"]";
        assertTrue(ChartItem.parseChartsJson("[" + row + ",[\"q\"]]").isEmpty());
        List<ChartItem> items = ChartItem.parseChartsJson("[" + row + "," + row.replace("chart_app", "sponsored_app") + "]");
        assertFalse(items.get(0).isSponsored());
        assertTrue(items.get(1).isSponsored());
        // Only the type chart_app counts as unsponsored; an item with no type counts as sponsored.
        assertTrue(new ChartItem().isSponsored());
    }

    @Test
    public void chartInfoComesFromThePackageName() {
        ChartInfo sub = Constants.getChartInfo(mApp);
        assertEquals("GAME_ACTION", sub.getCategory());
        assertEquals("topselling_free", sub.getChart());
        // The chart key joins category and chart and ends with ".offline".
        assertEquals("GAME_ACTION.topselling_free.offline", sub.getChartKey());

        ChartInfo top = Constants.getChartInfo(new ContextWrapper(mApp) {
            @Override
            public String getPackageName() {
                return "com.solvero.charts.topselling_free";
            }
        });
        // A package name with no category part gives a null category, while the chart is still
        // found.
        assertNull(top.getCategory());
        assertEquals("topselling_free", top.getChart());
    }

    @Test
    public void storeSetupReadsTheCountryJoinsTheCookiesAndFallsBackToZz() throws Exception {
        ReflectionHelpers.setStaticField(GooglePlaySetup.class, "mGooglePlayInfo", null);
        StoreStandIn standIn = StartApp.useStandIn(StoreStandIn.DEFAULT_DATA);
        try {
            GooglePlayInfo info = GooglePlaySetup.getInfo();
            assertEquals("us", info.getCountry());
            // The cookie keeps only the NID and PREF=ID values, each followed by ';', and drops
            // attributes such as Path; the country "US" on the page comes back lower-cased.
            assertTrue(info.getCookie(), info.getCookie().matches("NID=[^;]+;PREF=ID=[^;]+;"));
        } finally {
            standIn.stop();
        }
        // A page without the config array gives the fallback country "zz".
        assertEquals("zz", ReflectionHelpers.callStaticMethod(GooglePlaySetup.class, "parseCountry",
                ClassParameter.from(String.class, "<html>no config</html>")));
    }

    private static void assertLogged(int priority, String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Matched by prefix, because an error message carries the stack trace after its first
            // line.
            if (item.type == priority && item.msg.startsWith(message)) {
                return;
            }
        }
        throw new AssertionError("Not logged: " + message);
    }
}
