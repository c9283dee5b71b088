/*
 * Robolectric tests that drive MainActivity's map screen from start to finish. Each test first
 * calls open, which keeps the GoogleMap and the drawer ListView in fields. The test then taps
 * views, feeds position fixes through StartApp.fix and checks markers, circles, drawer rows,
 * toasts, dialogs and the app's files. Actions that reorder the drawer run inside
 * StartApp.resorted, so the rows read afterwards come from the finished sort. The flag passed to
 * open decides whether the app may use the position; with false, a toast reports that there is no
 * permission.
 */
package com.fenlatix;

import static com.fenlatix.Screen.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.List;

import start.StartApp;

/** Only active, take/leave toggle, drawer, map, position, search. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {
    /**
     * JUnit builds a new instance for each test method, so open fills these fields again in every
     * test.
     */
    private MainActivity a;
    private GoogleMap map;
    private ListView drawer;

    /**
     * Must run before any helper or assertion below, because map and drawer stay null until it has
     * run. Files and settings that the activity reads at start, such as preferiti.txt or disabled
     * location providers, have to be set before this call, as two tests do.
     */
    private void open(boolean location) throws Exception {
        a = openSettled(location);
        map = StartApp.map(a);
        drawer = a.findViewById(R.id.ListView_Drawer);
    }

    /**
     * Finds the marker whose tag is the station with this id; returns null if no marker carries
     * it, so a station hidden by a filter would fail with a NullPointerException rather than with
     * an assertion.
     */
    private Marker marker(int stationId) {
        return Screen.marker(map, stationId);
    }

    /** Lets the drawer slide open or shut, as the screen's frames do. */
    private void frames(boolean open) throws Exception {
        // Each settle pass draws the whole decor view, which moves the drawer's slide animation
        // forward one frame at a time.
        DrawerLayout layout = a.findViewById(R.id.drawer_layout);
        // A one-pixel bitmap is enough, because only the draw pass matters and the pixels are
        // never read.
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888));
        StartApp.settle(() -> {
            a.getWindow().getDecorView().draw(canvas);
            // Closing waits for the drawer to stop being visible, not merely to stop counting as
            // open, because it stays visible until it has slid fully out.
            return open ? layout.isDrawerOpen(Gravity.START) : !layout.isDrawerVisible(Gravity.START);
        });
        // Runs the tasks still queued on the main looper after the last frame, before the test
        // reads the screen.
        idle();
    }

    private void redrawn() throws Exception {
        // The take/leave button becoming visible is the sign, for these tests, that the redraw
        // after a setting change has ended.
        StartApp.settle(() -> a.findViewById(R.id.get_or_left_bike).getVisibility() == View.VISIBLE);
    }

    @Test
    public void onlyActiveKeepsStateZeroStationsAndIsSaved() throws Exception {
        open(false);
        // Ticking the checkbox turns only-active on, and the setting is saved to OnlyActive.txt as
        // true followed by a newline.
        tap(a.findViewById(R.id.Check_Only_Active));
        redrawn();
        assertEquals("true\n", read("OnlyActive.txt"));
        // With inactive stations hidden, 10 of the 13 stations stay on the map. With no favourites
        // saved, the stations header is the drawer's second row, and Politecnico, which is not
        // active, is missing from the rows.
        assertEquals(10, map.getMarkers().size());
        assertEquals("Stations: 10", StartApp.rows(drawer).get(1));
        assertFalse(StartApp.rows(drawer).toString().contains("Politecnico"));
    }

    @Test
    public void takeOrLeaveSwitchesMarkersListColoursAndArrow() throws Exception {
        open(false);
        assertNotNull(marker(3).getIcon().bitmap); // Valentino: 0 bikes, marker0.png
        // Subtracting 2 turns a drawer row into an index of getColorList, which has no entries for
        // the two header rows that come first when there are no favourites.
        int valentino = StartApp.rows(drawer).indexOf("Valentino | not available | Bikes: 0 | Free: 10") - 2;
        // In take mode Valentino, with 0 bikes, has colour 0; after the toggle its 10 free spots
        // count instead and it gets colour 3.
        assertEquals(0, ((MenuListAdapter) drawer.getAdapter()).getColorList()[valentino]);
        tap(a.findViewById(R.id.get_or_left_bike));
        redrawn();
        assertEquals(120f, marker(3).getIcon().hue, 0); // 10 free spots: past the icons, green
        assertEquals(3, ((MenuListAdapter) drawer.getAdapter()).getColorList()[valentino]);
        ImageView arrow = a.findViewById(R.id.get_or_left_bi_arrow);
        assertEquals(R.drawable.arrowbici2, shadowOf(arrow.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void drawerListsFavouritesAndStationsByDistanceTapCentresAndLongPressOpensTheDialog() throws Exception {
        // Station 2, Porta Nuova, is saved as a favourite before the activity opens, so the drawer
        // starts with a favourites section of one row.
        write("preferiti.txt", "2\n");
        open(true);
        // Running the fix inside resorted makes the rows read below come from the sort by distance
        // from this fix.
        StartApp.resorted(drawer, () -> StartApp.fix(45.0712, 7.6853, 5)); // at Castello
        tap(a.findViewById(R.id.toggle_list));
        frames(true);
        // Rows are: favourites header, favourite station, stations header, then every station by
        // distance; Castello is 13 meters from the fix, so it leads the stations part.
        List<String> rows = StartApp.rows(drawer);
        assertEquals("Favourites: 1", rows.get(0));
        assertTrue(rows.get(1), rows.get(1).startsWith("Porta Nuova | 1 km "));
        assertEquals("Stations: 13", rows.get(2));
        assertTrue(rows.get(3), rows.get(3).startsWith("Castello | 13 meters"));
        assertTrue(rows.get(4), rows.get(4).startsWith("Porta Nuova"));
        // Tapping Castello's row closes the drawer and centres the camera on the station's own
        // coordinates, 45.0711, 7.6852, not on the fix, 45.0712, 7.6853; it also opens marker 1's
        // info window.
        tapRow(drawer, 3);
        frames(false);
        assertEquals(new LatLng(45.0711, 7.6852), map.getCamera().target);
        assertTrue(marker(1).isInfoWindowShown());
        // A long press on row 1, the favourite, opens the station dialog for Porta Nuova.
        pressRow(drawer, 1);
        assertEquals("Porta Nuova", ((TextView) dialog().findViewById(R.id.name_station_text)).getText().toString());
    }

    @Test
    public void aTapWhileTheListsAreResortedCentresTheStationOfTheRowShown() throws Exception {
        open(true);
        StartApp.resorted(drawer, () -> StartApp.fix(45.0712, 7.6853, 5)); // Castello first
        // From here on, background AsyncTasks wait on a paused executor, so the test decides when
        // the next sort runs and the drawer does not change before the tap.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        StartApp.fix(45.0327, 7.6655, 5); // at Lingotto: a new sort starts
        background.runAll(); // it ends, and the drawer is not rebuilt yet
        // Row 2 still shows Castello from the earlier sort, and the tap has to centre on that
        // row's station, not on Lingotto, which the new sort put first.
        tapRow(drawer, 2);
        assertEquals(new LatLng(45.0711, 7.6852), map.getCamera().target);
    }

    @Test
    public void infoWindowShowsTheStationWithItsDistanceCircleAndBikeRows() throws Exception {
        open(true);
        // From this fix Vinzaglio is about 1.19 km away, which gives both the Distance: 1 km text
        // and the circle's radius of 1190 plus or minus 5 metres.
        StartApp.fix(45.0712, 7.6853, 5);
        marker(6).showInfoWindow(); // Vinzaglio: 24 bikes, 3 free, 2 out of order
        View w = map.getInfoWindowContents();
        assertEquals("Vinzaglio", ((TextView) w.findViewById(R.id.title)).getText().toString());
        assertEquals("Corso Vinzaglio angolo Via Cernaia", ((TextView) w.findViewById(R.id.description)).getText().toString());
        assertTrue(((TextView) w.findViewById(R.id.distanza)).getText().toString().startsWith("Distance: 1 km "));
        TextView bikes = w.findViewById(R.id.disponibili), free = w.findViewById(R.id.libere);
        assertEquals("24 Bikes", bikes.getText().toString());
        // Bike and free counts get their own text colours, 0xFF00B300 for 24 bikes and 0xFFB37400
        // for 3 free spots.
        assertEquals(0xFF00B300, bikes.getCurrentTextColor());
        assertEquals("3 Free", free.getText().toString());
        assertEquals(0xFFB37400, free.getCurrentTextColor());
        assertEquals("2 out of order", ((TextView) w.findViewById(R.id.fuori)).getText().toString());
        // The three bike lines hold 10 + 10 + 9 = 29 children, the same as 24 bikes + 3 free + 2
        // out of order.
        assertEquals(10, ((LinearLayout) w.findViewById(R.id.bicilayoutline1)).getChildCount());
        assertEquals(10, ((LinearLayout) w.findViewById(R.id.bicilayoutline2)).getChildCount());
        assertEquals(9, ((LinearLayout) w.findViewById(R.id.bicilayoutline3)).getChildCount());
        // No favourites are saved in this test, so the empty star drawable is shown.
        assertEquals(R.drawable.star2vuota, shadowOf(((ImageView) w.findViewById(R.id.starprefer)).getDrawable()).getCreatedFromResId());
        // The circle is centred on the fix, not on the station, and its radius is the distance
        // between the two.
        Circle circle = map.getCircles().get(0);
        assertEquals(new LatLng(45.0712, 7.6853), circle.getCenter());
        assertEquals(1190, circle.getRadius(), 5);
        // Showing a second marker updates the content view read earlier, adding the not-active
        // mark to the title, and replaces the first circle, so only one circle remains.
        marker(4).showInfoWindow();
        assertEquals("Politecnico\n(not active)", ((TextView) w.findViewById(R.id.title)).getText().toString());
        assertEquals(1, map.getCircles().size());
    }

    @Test
    public void mapTapsLongPressReferencePointAndBack() throws Exception {
        open(true);
        StartApp.resorted(drawer, () -> StartApp.fix(45.0712, 7.6853, 5));
        marker(1).showInfoWindow();
        // With an info window open, the first tap on the map closes it and removes its circle.
        map.performMapClick(new LatLng(45, 7));
        assertTrue(map.getCircles().isEmpty());
        // A second tap, with nothing open, only shows the hint toast.
        map.performMapClick(new LatLng(45, 7));
        assertEquals("Hold down on the map to set a reference point", toast());

        StartApp.resorted(drawer, () -> map.performMapLongClick(new LatLng(45.0327, 7.6655))); // at Lingotto
        // The reference point is taken to be the marker added last.
        Marker point = map.getMarkers().get(map.getMarkers().size() - 1);
        assertEquals("Reference point", point.getTitle());
        assertTrue(point.isInfoWindowShown());
        // The drawer now sorts from the reference point, so Lingotto, 13 meters away, is first.
        assertTrue(StartApp.rows(drawer).get(2).startsWith("Lingotto | 13 meters"));
        StartApp.fix(45.0712, 7.6853, 5); // GPS does not move the reference point
        assertTrue(StartApp.rows(drawer).get(2).startsWith("Lingotto"));
        // Clicking the reference point's info window removes its marker, and sorting goes back to
        // the last GPS fix, which puts Castello first.
        StartApp.resorted(drawer, () -> map.performInfoWindowClick(point));
        assertFalse(map.getMarkers().contains(point));
        assertTrue(StartApp.rows(drawer).get(2).startsWith("Castello"));

        marker(1).showInfoWindow();
        tap(a.findViewById(R.id.toggle_list));
        frames(true);
        // Back undoes one thing per press: first the drawer, leaving the info window open; then
        // the info window and its circle; only the third press finishes the activity.
        a.onBackPressed();
        frames(false);
        assertTrue(marker(1).isInfoWindowShown());
        a.onBackPressed();
        assertFalse(marker(1).isInfoWindowShown());
        assertTrue(map.getCircles().isEmpty());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void fixesMoveThePositionResortPastTenMetresAndMoveTheCircle() throws Exception {
        open(true);
        StartApp.resorted(drawer, () -> StartApp.fix(45.0712, 7.6853, 5)); // Castello
        assertTrue(StartApp.rows(drawer).get(2).startsWith("Castello"));
        // Marker 2's window stays open so that its circle follows each fix.
        marker(2).showInfoWindow();
        StartApp.resorted(drawer, () -> StartApp.fix(45.0327, 7.6655, 5)); // Lingotto
        assertTrue(StartApp.rows(drawer).get(2).startsWith("Lingotto"));
        // After the move the circle is recentred on the new fix, and its radius becomes the
        // distance from Lingotto to Porta Nuova, about 3420 metres, within 50.
        Circle circle = map.getCircles().get(0);
        assertEquals(new LatLng(45.0327, 7.6655), circle.getCenter());
        assertEquals(3420, circle.getRadius(), 50);
        StartApp.fix(45.03275, 7.66555, 5); // 7 m on: no new sort
        assertEquals(new LatLng(45.0327, 7.6655), circle.getCenter());
    }

    @Test
    public void withoutPermissionAToast() throws Exception {
        open(false);
        // A condition that is already true, used only so that settle makes its pass before the
        // checks.
        StartApp.settle(() -> true);
        assertFalse(map.isMyLocationEnabled());
        assertTrue(org.robolectric.shadows.ShadowToast.showedToast("No permission to use your position"));
    }

    @Test
    public void locationSettingsFailureAsksForResolutionAndADeclineAsksForGps() throws Exception {
        // Turning off both providers makes the location settings check fail, so the app asks for a
        // resolution with request code 0x10.
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        open(true);
        assertEquals(0x10, shadowOf(a).getLastIntentSenderRequest().requestCode);
        // Declining that request under the same code leads to the toast asking the user to turn on
        // the GPS.
        shadowOf(a).callOnActivityResult(0x10, Activity.RESULT_CANCELED, null);
        assertEquals("Please turn on the GPS to see your position", toast());
    }

    @Test
    public void searchFiltersStationsAndATapCentresTheStation() throws Exception {
        open(false);
        tap(a.findViewById(R.id.search_button));
        // The search dialog is built after the tap, so the test waits until the latest dialog
        // contains the search field.
        StartApp.settle(() -> dialog() != null && dialog().findViewById(R.id.search_text) != null);
        EditText text = dialog().findViewById(R.id.search_text);
        ListView list = dialog().findViewById(R.id.listview_search);
        // Each count is read straight after setText, with no looper run in between.
        text.setText("porta");
        assertEquals(1, list.getAdapter().getCount());
        text.setText("zzz");
        // When nothing matches, the list holds a single row with the no-results text, and it is
        // disabled so it cannot be chosen.
        assertEquals("No results found", StartApp.texts(list.getAdapter().getView(0, null, list)));
        assertFalse(list.getAdapter().isEnabled(0));
        text.setText("vitt emanuele");
        assertEquals(2, list.getAdapter().getCount());
        text.setText("abruzzi");
        assertEquals(1, list.getAdapter().getCount());
        // The only match for abruzzi is station 4, Politecnico. Choosing it centres the camera on
        // 45.0629, 7.6624, opens its info window and closes the search dialog.
        tapRow(list, 0);
        assertEquals(new LatLng(45.0629, 7.6624), map.getCamera().target);
        assertTrue(marker(4).isInfoWindowShown());
        assertFalse(dialog().isShowing());
    }

    @Test
    public void addressSearchListsResultsAndAChoiceBecomesTheReferencePoint() throws Exception {
        open(false);
        tap(a.findViewById(R.id.search_button));
        StartApp.settle(() -> dialog() != null && dialog().findViewById(R.id.search_text) != null);
        android.app.Dialog search = dialog();
        EditText text = search.findViewById(R.id.search_text);
        // With the field empty, the address button only shows a toast asking for an address.
        tap(search.findViewById(R.id.search_address_button));
        assertEquals("Write an address", toast());
        text.setText("via roma");
        tap(search.findViewById(R.id.search_address_button));
        ListView results = dialog().findViewById(R.id.listview_search);
        assertEquals("[Via Roma 1, 10121 Torino, Via Roma 300, 10123 Torino, Via Roma 5, 10095 Grugliasco]",
                StartApp.rows(results).toString());
        // Choosing the third result inside resorted makes that address the reference point, titled
        // with the address, and the drawer resorts around it, putting Grugliasco Centro first.
        StartApp.resorted(drawer, () -> tapRow(results, 2));
        Marker point = map.getMarkers().get(map.getMarkers().size() - 1);
        assertEquals("Via Roma 5, 10095 Grugliasco", point.getTitle());
        assertTrue(StartApp.rows(drawer).get(2).startsWith("Grugliasco Centro"));
        assertFalse(search.isShowing());
    }

    @Test
    public void addressSearchOfflineToasts() throws Exception {
        open(false);
        tap(a.findViewById(R.id.search_button));
        StartApp.settle(() -> dialog() != null && dialog().findViewById(R.id.search_text) != null);
        ((EditText) dialog().findViewById(R.id.search_text)).setText("via roma");
        // The network is removed only after the dialog is up, so the check fails at the address
        // lookup and shows the missing-connection toast.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        tap(dialog().findViewById(R.id.search_address_button));
        assertEquals("The internet connection is missing", toast());
    }
}
