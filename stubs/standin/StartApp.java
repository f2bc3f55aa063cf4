package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.solvero.charts.GAME.topselling_free.Config;
import com.solvero.charts.GAME.topselling_free.service.ChartService;
import com.solvero.charts.GAME.topselling_free.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app: MainActivity under Robolectric, which plays Android's part, against the store
 * stand-in, and prints the chart it lists. The data file is the system property "data", or the
 * default one: mvn -q test -Dtest=StartApp [-Ddata=FILE]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        StoreStandIn standIn = useStandIn(System.getProperty("data", StoreStandIn.DEFAULT_DATA));
        try {
            ListAdapter rows = chartList(openApp().get()).getAdapter();
            for (int i = 0; rows != null && i < rows.getCount(); i++) {
                System.out.println(rows.getItem(i));
            }
        } finally {
            standIn.stop();
        }
    }

    /** The list that MainActivity sets as its content. */
    public static ListView chartList(Activity activity) {
        return (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Starts the stand-in and points the app's proxy setting at it. */
    public static StoreStandIn useStandIn(String dataFile) throws Exception {
        StoreStandIn standIn = new StoreStandIn(dataFile);
        Config.PROXY_HOST = standIn.host();
        Config.PROXY_PORT = standIn.port();
        return standIn;
    }

    /** Launches MainActivity and runs the chart build it asks for. */
    public static ActivityController<MainActivity> openApp() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        runChartBuild();
        return controller;
    }

    /**
     * Delivers the broadcast to ChartBuildReceiver, starts the ChartService it asked for, and lets
     * the service's worker and then the main looper, where its broadcast arrives, run.
     */
    public static void runChartBuild() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ChartService service = Robolectric.buildService(ChartService.class, intent).create().startCommand(0, 1).get();
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
