// The start: opens MainActivity in its host, Robolectric, as a user would (create, start, resume,
// the location permission granted), with the stand-in server running. With -Dstart.position=LAT,LON,
// once the first download is drawn, that position arrives as a GPS fix. It lets the app's tasks end
// (the redraw that the fix starts too), prints what the screen shows and writes a picture of the
// window to target/screen.png. It adds no behaviour of its own.
package start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlatix.MainActivity;
import com.fenlatix.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity activity = open(true).get();
        ListView drawer = activity.findViewById(R.id.ListView_Drawer);
        // The first download and its redraw end before the fix, so the redraw the fix starts is the last.
        settleFirstRedraw(activity);
        String position = System.getProperty("start.position", "");
        if (!position.isEmpty()) {
            String[] ll = position.split(",");
            resorted(drawer, () -> fix(Double.parseDouble(ll[0]), Double.parseDouble(ll[1]), 5));
        }
        System.out.println("Last update line: " + ((TextView) activity.findViewById(R.id.last_update)).getText());
        System.out.println("Drawer rows:");
        for (String row : rows(drawer)) System.out.println("  " + row);
        System.out.println("Markers on the map: " + map(activity).getMarkers().size());
        System.out.println("Picture of the window: " + picture(activity.getWindow().getDecorView(), "target/screen.png"));
    }

    /** Opens MainActivity through create, start and resume, after the stand-in server starts. */
    public static ActivityController<MainActivity> open(boolean grantLocation) throws Exception {
        StandInServer.start();
        Application app = RuntimeEnvironment.getApplication();
        if (grantLocation)
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * Runs the main looper, while the app's background tasks work and its animations go on, until
     * done holds (at most 30 s).
     */
    public static void settle(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if (done.call()) return;
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("the app did not settle in 30 s");
    }

    /** Waits until the app's first download and the redraw of the markers and lists that follows it end. */
    public static void settleFirstRedraw(Activity activity) throws Exception {
        settle(() -> activity.findViewById(R.id.update_button).getVisibility() == View.VISIBLE
                && activity.findViewById(R.id.get_or_left_bike).getVisibility() == View.VISIBLE);
    }

    /** Does what a user does, then waits until the drawer list is rebuilt. */
    public static void resorted(ListView drawer, Runnable action) throws Exception {
        Object before = drawer.getAdapter();
        action.run();
        settle(() -> drawer.getAdapter() != before);
    }

    /** A GPS fix, as the device's location service gives it. */
    public static Location fix(double lat, double lon, float accuracy) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(accuracy);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        Context ctx = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
        return l;
    }

    /** The map that the activity's MapFragment hands to the app. */
    public static GoogleMap map(Activity activity) {
        GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    /** The texts of each row of a list, as its adapter draws them. */
    public static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) out.add(texts(adapter.getView(i, null, list)));
        return out;
    }

    /** The visible texts of a view and its children, joined by " | ". */
    public static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder out = new StringBuilder();
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                if (g.getChildAt(i).getVisibility() != View.VISIBLE) continue;
                String t = texts(g.getChildAt(i));
                if (!t.isEmpty()) out.append(out.length() > 0 ? " | " : "").append(t);
            }
        }
        return out.toString();
    }

    /** Draws a laid-out view into a PNG file and returns its path. */
    public static String picture(View view, String path) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return path;
    }
}
