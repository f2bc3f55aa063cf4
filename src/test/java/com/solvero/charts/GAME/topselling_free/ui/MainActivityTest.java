/*
 * Runs the chart screen end to end under Robolectric against a local HTTP server that serves store
 * pages and sponsored entries from a data file. setUp clears the static caches in ChartService and
 * GooglePlaySetup and starts the server; tearDown stops it. Each test opens MainActivity through
 * StartApp, which delivers the build request and runs ChartService to completion. The test then
 * checks list rows, files in the app's files directory, started intents or logged analytics hits.
 * Analytics hits are found by polling the GA log rather than checking it once.
 */
package com.solvero.charts.GAME.topselling_free.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;
import android.view.Menu;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solvero.charts.GAME.topselling_free.R;
import com.solvero.charts.GAME.topselling_free.dao.ChartItem;
import com.solvero.charts.GAME.topselling_free.network.GooglePlaySetup;
import com.solvero.charts.GAME.topselling_free.service.ChartService;
import com.solvero.charts.GAME.topselling_free.util.Misc;
import com.solvero.charts.GAME.topselling_free.util.UUID;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import standin.StartApp;
import standin.StoreStandIn;

/**
 * The chart screen, from MainActivity through ChartBuildReceiver and ChartService to the store
 * stand-in and back.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Context mApp = RuntimeEnvironment.getApplication();
    /**
     * A test may replace this with a server on other data; tearDown stops whichever one is
     * current.
     */
    private StoreStandIn mStandIn;

    @Before
    public void setUp() throws Exception {
        // These caches are static and live across the tests of one run.
        ReflectionHelpers.setStaticField(ChartService.class, "sCachedData", null);
        ReflectionHelpers.setStaticField(GooglePlaySetup.class, "mGooglePlayInfo", null);
        mStandIn = StartApp.useStandIn(StoreStandIn.DEFAULT_DATA);
    }

    @After
    public void tearDown() {
        mStandIn.stop();
    }

    @Test
    public void openingTheAppListsTheChartWithItsSponsoredEntry() throws Exception {
        ListAdapter rows = StartApp.chartList(StartApp.openApp().get()).getAdapter();

        // 24 apps on the first page, 6 on the second; the sponsored entry at rank 45 is skipped.
        assertEquals(30, rows.getCount());
        assertEquals("1. Sky Raiders\nNorthwind Games, rated 4.2", rows.getItem(0));
        assertEquals("2. Blade Rush\nBright Pixel, rated 4.8", rows.getItem(1));
        // The sponsored entry takes rank 3. Without the backend, a chart app holds that rank, as
        // the failing-backend test shows.
        assertEquals("3. Starfall Legends (Sponsored)\nOrbit Ads Games, rated 4.4", rows.getItem(2));
        // A card whose rating style holds no number.
        assertEquals("8. Pixel Commando\nRedstone Studio, rated 0.0", rows.getItem(7));
        // Rank 25 is the first app of the second page, so ranks continue across pages.
        assertEquals("25. Hero Tower\nKite Interactive, rated 3.7", rows.getItem(24));
        // The chart JSON is also saved to today's data file. The server's icon source ends in
        // "=w170-rw", and the stored icon URL ends in "=w170".
        ChartItem first = ChartItem.parseChartsJson(readFile(Misc.getTodayFileName())).get(0);
        assertEquals("https://icons.example/com.example.action.skyraiders=w170", first.iconUrl);
    }

    @Test
    public void openingAgainTheSameDayAsksTheStoreNothing() throws Exception {
        StartApp.openApp();
        // Baseline taken after the first open has already fetched and saved today's chart.
        int requests = mStandIn.chartRequests();

        ListAdapter fromMemory = StartApp.chartList(StartApp.openApp().get()).getAdapter();
        // With the memory cache cleared, the third open must read today's file.
        ReflectionHelpers.setStaticField(ChartService.class, "sCachedData", null);
        ListAdapter fromFile = StartApp.chartList(StartApp.openApp().get()).getAdapter();

        assertEquals(requests, mStandIn.chartRequests());
        assertEquals(30, fromMemory.getCount());
        assertEquals(30, fromFile.getCount());
    }

    @Test
    public void refreshFetchesAgainAndDeletesOtherDaysFiles() throws Exception {
        MainActivity main = StartApp.openApp().get();
        int requests = mStandIn.chartRequests();
        // The first file has the data extension but another day's name, so it should be pruned.
        // The second has no data extension and must survive.
        File oldDay = new File(mApp.getFilesDir(), "2016-01-01.bs_data");
        File unrelated = new File(mApp.getFilesDir(), "notes.txt");
        assertTrue(oldDay.createNewFile() && unrelated.createNewFile());

        Menu menu = new RoboMenu(mApp);
        main.onCreateOptionsMenu(menu);
        assertEquals(mApp.getString(R.string.refresh), menu.getItem(0).getTitle());
        // Selecting refresh only sends the forced build request; runChartBuild then performs it.
        main.onOptionsItemSelected(menu.getItem(0));
        StartApp.runChartBuild();

        assertTrue(mStandIn.chartRequests() > requests);
        assertFalse(oldDay.exists());
        assertTrue(unrelated.exists());
        assertTrue(new File(mApp.getFilesDir(), Misc.getTodayFileName()).exists());
    }

    @Test
    public void tappingAnAppSendsAClickHitAndOpensItsStorePage() throws Exception {
        // Lets the GA library's debug lines be recorded, so that awaitHit can find the hit.
        ShadowLog.setLoggable("GAv4", Log.DEBUG);
        MainActivity main = StartApp.openApp().get();
        ListView list = StartApp.chartList(main);

        shadowOf(list).performItemClick(0);
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("market://details?id=com.example.action.skyraiders", view.getDataString());
        // Position 2 is the sponsored row, so its package comes from the sponsored data.
        shadowOf(list).performItemClick(2);
        assertEquals("market://details?id=com.example.sponsored.starfall",
                shadowOf(main).getNextStartedActivity().getDataString());

        // The package name goes in ea and the rank in el; the sponsored hit also carries the
        // category in cd2.
        awaitHit("t=event", "ec=AppClicks", "ea=com.example.action.skyraiders", "el=1");
        awaitHit("t=event", "ec=SponsoredAppClicks", "cd2=GAME_ACTION", "ea=com.example.sponsored.starfall", "el=3");
    }

    @Test
    public void resumingAScreenSendsAScreenView() throws Exception {
        ShadowLog.setLoggable("GAv4", Log.DEBUG);
        Robolectric.buildActivity(ErrorActivity.class).setup();
        // The client id comes from UUID.id, and av carries the app version.
        awaitHit("t=screenview", "cid=" + UUID.id(mApp), "av=500");
    }

    @Test
    public void storeFailuresShowTheGeneralError() throws Exception {
        // The new server's data holds only another chart, so the chart request gets a 404 and the
        // build fails.
        mStandIn.stop();
        File otherChart = File.createTempFile("apps", ".tsv");
        Files.write(otherChart.toPath(), Collections.singletonList("GAME_PUZZLE.topselling_free\tcom.example.p\tP\tD\t80.0\t"));
        mStandIn = StartApp.useStandIn(otherChart.getPath());
        assertErrorShown(StartApp.openApp().get(), R.string.error_message);

        // Now nothing answers and the store info cache is empty, so the setup request itself
        // fails. The test still expects the general error, not the no-network one.
        mStandIn.stop();
        ReflectionHelpers.setStaticField(GooglePlaySetup.class, "mGooglePlayInfo", null);
        assertErrorShown(StartApp.openApp().get(), R.string.error_message);
    }

    @Test
    public void aFailingSponsoredBackendLeavesTheChartUnsponsored() {
        // Only the sponsored backend is removed; chart pages are still served.
        mStandIn.stopBackend();
        ListAdapter rows = StartApp.chartList(StartApp.openApp().get()).getAdapter();
        assertEquals(30, rows.getCount());
        assertEquals("3. Neon Drift\nRedstone Studio, rated 4.7", rows.getItem(2));
    }

    @Test
    public void offlineShowsNoNetworkAndRetryOpensTheChartAgain() {
        // A null active network makes Misc.isNetworkConnected false before any request is made.
        shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        ErrorActivity error = assertErrorShown(StartApp.openApp().get(), R.string.no_network);
        // Retry starts MainActivity again and finishes the error screen.
        error.findViewById(R.id.retry).performClick();

        assertEquals(MainActivity.class.getName(),
                shadowOf(error).getNextStartedActivity().getComponent().getClassName());
        assertTrue(error.isFinishing());
    }

    private ErrorActivity assertErrorShown(MainActivity main, int message) {
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ErrorActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(main.isFinishing());
        // Built from the very intent MainActivity started, so the error type extra reaches it.
        ErrorActivity error = Robolectric.buildActivity(ErrorActivity.class, intent).setup().get();
        assertEquals(mApp.getString(message), ((TextView) error.findViewById(R.id.error_message)).getText().toString());
        return error;
    }

    /** Waits for the GA library to log the delivery of a hit holding all the given parameters. */
    private static void awaitHit(String... parameters) throws InterruptedException {
        // Up to 100 rounds of 50 ms, about five seconds, before failing.
        for (int i = 0; i < 100; i++) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv4")) {
                if (item.msg.startsWith("Hit delivery requested") && containsAll(item.msg, parameters)) {
                    return;
                }
            }
            Thread.sleep(50);
        }
        fail("No hit with " + Arrays.toString(parameters));
    }

    private static boolean containsAll(String hit, String... parameters) {
        for (String parameter : parameters) {
            // The trailing comma stops a prefix match; for example, "el=1" would otherwise also
            // match a hit with "el=12".
            if (!hit.contains(parameter + ",")) {
                return false;
            }
        }
        return true;
    }

    private String readFile(String name) throws Exception {
        return new String(Files.readAllBytes(new File(mApp.getFilesDir(), name).toPath()), StandardCharsets.UTF_8);
    }
}
