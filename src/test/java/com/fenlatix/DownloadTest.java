/*
 * Runs MainActivity under Robolectric against prepared app files and, in one test, StandInServer.
 * The tests cover start-up from saved stations, the resume download with its progress text, an
 * update where one city fails, and adding a city from the dialog. They also cover the news dialog
 * and what it saves, and the age text and red tint of the last update. Most tests open through
 * StartApp and wait with StartApp.settle for the update button or a dialog before asserting.
 * downloadedNews reaches the news parse of NewsAndMessagesManager by reflection, so broken items
 * can be tested without a screen.
 */
package com.fenlatix;

import static com.fenlatix.Screen.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import standin.StandInServer;
import start.StartApp;

/** Opening, downloading stations, selecting cities, news. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /** What the parse that downloadNews hands to InternetAdapter keeps of an answer that came with no error. */
    private static List<?> downloadedNews(String answer) throws Exception {
        NewsAndMessagesManager manager = new NewsAndMessagesManager(app(), null);
        // Tries the anonymous classes $1, $2 and so on in order, and uses the first one that
        // extends implementedMethods. The loop ends only by returning, or by Class.forName
        // throwing when no class is left.
        for (int i = 1; ; i++) {
            Class<?> c = Class.forName(NewsAndMessagesManager.class.getName() + "$" + i);
            if (!InternetAdapter.implementedMethods.class.isAssignableFrom(c)) continue;
            // The constructor of an anonymous inner class takes the outer instance, so
            // newInstance(manager) binds the callback to this manager. The empty message stands
            // for an answer that came with no error.
            java.lang.reflect.Constructor<?> k = c.getDeclaredConstructors()[0];
            k.setAccessible(true);
            ((InternetAdapter.implementedMethods) k.newInstance(manager)).onBackgroundExecution(answer, "");
            // The parse leaves its list in this private field, which is read back here.
            java.lang.reflect.Field f = NewsAndMessagesManager.class.getDeclaredField("myDownloadedNews");
            f.setAccessible(true);
            return (List<?>) f.get(manager);
        }
    }

    @Test
    public void opensWithTheStationsSavedInTheAppsFiles() throws Exception {
        // The files are written before the activity is created, so it starts from them.
        write("cities.txt", "1000|Torino|true\n");
        // After the first line, each station line is city id|city|station
        // id|name|description|0|latitude|longitude|slots. "4400" gives 2 bikes and 2 free, and "0"
        // gives 0 bikes and 1 free. preferiti.txt makes station 8 the favourite.
        write("savedstationdata.txt", "9:00:00 1/12/2026|1764579600000\n"
                + "1000|Torino|7|Saved One|Via A|0|45.07|7.68|4400\n"
                + "1000|Torino|8|Saved Two|Via B|0|45.08|7.69|0\n");
        write("preferiti.txt", "8\n");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).create().get();
        ListView drawer = a.findViewById(R.id.ListView_Drawer);
        StartApp.settle(() -> drawer.getAdapter() != null);
        // No location is known, so every distance reads "not available".
        assertEquals("[Favourites: 1, Saved Two | not available | Bikes: 0 | Free: 1, Stations: 2, "
                + "Saved One | not available | Bikes: 2 | Free: 2, Saved Two | not available | Bikes: 0 | Free: 1]",
                StartApp.rows(drawer).toString());
        assertEquals(2, StartApp.map(a).getMarkers().size());
    }

    @Test
    public void resumeDownloadsTheEnabledCitiesWithProgressAndSavesThem() throws Exception {
        StandInServer.start();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).create().start();
        MainActivity a = c.get();
        TextView progress = a.findViewById(R.id.progress_bar_text), last = a.findViewById(R.id.last_update);
        c.resume();
        Set<String> seen = new LinkedHashSet<>();
        // Runs main looper tasks one at a time, for up to 30 seconds, and records each pair of
        // progress and last-update text. A state that lasts only one task is still seen.
        long end = System.currentTimeMillis() + 30000;
        while (a.findViewById(R.id.update_button).getVisibility() != View.VISIBLE && System.currentTimeMillis() < end) {
            if (!shadowOf(Looper.getMainLooper()).isIdle()) shadowOf(Looper.getMainLooper()).runOneTask();
            seen.add(progress.getText() + " " + last.getText());
        }
        // 0% appears with the first city and 83% with a later one, so progress is shown city by
        // city.
        assertTrue(seen.toString(), seen.contains("0% Torino"));
        assertTrue(seen.toString(), seen.contains("83% Druento"));
        StartApp.settleFirstRedraw(a);
        assertEquals(13, StartApp.map(a).getMarkers().size());
        // The downloaded stations are written back in the same line format that the start-up test
        // reads.
        assertTrue(read("savedstationdata.txt").contains("1000|Torino|2|Porta Nuova|Corso Vittorio Emanuele II|0|45.0624|7.6783|44444444444400"));
        assertTrue(last.getText().toString().startsWith("Last update: "));
        // Right after a download the tint has no red, only the alpha.
        assertEquals(0x7F000000, ((ColorDrawable) last.getBackground()).getColor());
    }

    @Test
    public void updateKeepsTheStationsOfAFailedCityToastsItAndDrawsTheCycleTracks() throws Exception {
        // Atlantis is not a city the server knows, so its download fails.
        write("cities.txt", "1000|Torino|true\n9999|Atlantis|true\n");
        // The Atlantis station comes only from this file, whose first line is not a date.
        write("savedstationdata.txt", "!\n9999|Atlantis|900|Sunken|Deep|0|45.1|7.7|44\n");
        MainActivity a = StartApp.open(false).get();
        StartApp.settle(() -> a.findViewById(R.id.update_button).getVisibility() == View.VISIBLE);
        tap(a.findViewById(R.id.update_button));
        StartApp.settleFirstRedraw(a);
        // The toast names the failed city, yet that city's saved station stays in the file. The
        // cycle tracks are saved and drawn as two polylines.
        assertEquals("Atlantis: error during the download\n", toast());
        assertEquals(7, StartApp.map(a).getMarkers().size());
        assertTrue(read("savedstationdata.txt").contains("9999|Atlantis|900|Sunken"));
        assertTrue(read("cycletracks.txt").startsWith("1000 track|7.6852,45.0711"));
        assertEquals(2, StartApp.map(a).getPolylines().size());
    }

    @Test
    public void selectingACityAddsItsStationsAfterTheDialogCloses() throws Exception {
        MainActivity a = StartApp.open(false).get();
        StartApp.settle(() -> a.findViewById(R.id.update_button).getVisibility() == View.VISIBLE);
        tap(a.findViewById(R.id.Select_Cities_Button));
        settleOnDialogWithList();
        ListView cities = dialog().findViewById(R.id.list_view_dialog);
        assertEquals(12, cities.getAdapter().getCount());
        // Position 6 of the twelve cities is Rivoli, which starts unchecked, while Torino at
        // position 0 is checked.
        android.widget.CheckBox rivoli = (android.widget.CheckBox) cities.getAdapter().getView(6, null, cities);
        assertEquals("Rivoli", rivoli.getText().toString());
        assertFalse(rivoli.isChecked());
        assertTrue(((android.widget.CheckBox) cities.getAdapter().getView(0, null, cities)).isChecked());
        // The click writes cities.txt at once. The new stations come only after the dialog is
        // dismissed, which raises the marker count to 14.
        rivoli.performClick();
        assertTrue(read("cities.txt").contains("1800|Rivoli|true"));
        dialog().dismiss();
        idle();
        StartApp.settle(() -> a.findViewById(R.id.update_button).getVisibility() == View.VISIBLE && StartApp.map(a).getMarkers().size() == 14);
    }

    private static void settleOnDialogWithList() throws Exception {
        StartApp.settle(() -> dialog() != null && dialog().isShowing() && dialog().findViewById(R.id.list_view_dialog) != null);
    }

    @Test
    public void newNewsOpenTheDialogBySeenSavesThemAndTheButtonReopensIt() throws Exception {
        MainActivity a = StartApp.open(false).get();
        settleNews(a);
        assertTrue(dialogText(), dialogText().contains("New stations - 10-12-2026"));
        assertTrue(dialogText(), dialogText().contains("See them on the map."));
        ((android.support.v7.app.AlertDialog) dialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("2|New stations|10-12-2026|New stations in Collegno.\nSee them on the map.;1|Welcome|01-12-2026|Welcome to the new city bike map.",
                read("news.txt"));
        // The news button opens a fresh dialog rather than the one already shown.
        android.app.Dialog shown = dialog();
        tap(a.findViewById(R.id.news_from_developer_button));
        assertNotSame(shown, dialog());
        assertTrue(dialog().isShowing());
    }

    @Test
    public void lastUpdateAgeTextAndRedTint() throws Exception {
        MainActivity a = StartApp.open(false).get();
        StartApp.settle(() -> a.findViewById(R.id.update_button).getVisibility() == View.VISIBLE);
        TextView last = a.findViewById(R.id.last_update);
        long now = System.currentTimeMillis();
        // Each case gives an age in seconds, the expected suffix and the expected tint. Under a
        // minute there is no suffix. The red grows with age, 0x0A at 30 s and 0x64 at 300 s, and
        // is full from 5400 s on.
        Object[][] cases = {{30L, "", 0x7F0A0000}, {300L, " (5 min ago)", 0x7F640000}, {5400L, " (1 hour ago)", 0x7FFF0000},
                {9000L, " (2 hours ago)", 0x7FFF0000}, {90000L, " (1 day ago)", 0x7FFF0000},
                {86400L * 10, " (10 days ago)", 0x7FFF0000}, {86400L * 90, " (3 months ago)", 0x7FFF0000}};
        for (Object[] c : cases) {
            // The file holds text|milliseconds. Nothing is called after writing it, so settle
            // waits for the screen to pick up the new text.
            write("lastupdatedatetime.txt", "T|" + (now - (Long) c[0] * 1000) + "\n");
            StartApp.settle(() -> last.getText().toString().equals("Last update: T" + c[1]));
            // The ints are compared as doubles, and the delta of 0x10000 lets the red byte differ
            // by one.
            assertEquals((int) c[2], ((ColorDrawable) last.getBackground()).getColor(), 0x10000);
        }
        // A line with three fields instead of two reads as not available.
        write("lastupdatedatetime.txt", "T|1|2\n");
        StartApp.settle(() -> last.getText().toString().equals("Last update: not available"));
        write("lastupdatedatetime.txt", "T|" + now + "\n");
        StartApp.settle(() -> last.getText().toString().equals("Last update: T"));
        // A missing file also reads as not available, with a full red tint.
        app().deleteFile("lastupdatedatetime.txt");
        StartApp.settle(() -> last.getText().toString().equals("Last update: not available"));
        assertEquals(0x7FFF0000, ((ColorDrawable) last.getBackground()).getColor());
    }

    @Test
    public void noEnabledCityWarns() throws Exception {
        write("cities.txt", "1000|Torino|false\n");
        MainActivity a = StartApp.open(false).get();
        StartApp.settle(() -> a.findViewById(R.id.update_button).getVisibility() == View.VISIBLE);
        boolean warned = false;
        // The warning may not be the latest dialog, so every shown dialog is searched for its
        // message.
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            TextView m = d.findViewById(android.R.id.message);
            warned |= m != null && m.getText().toString().equals("There are no cities selected");
        }
        assertTrue(warned);
        // No city is enabled, so no marker is drawn.
        assertEquals(0, StartApp.map(a).getMarkers().size());
    }

    @Test
    public void onlyNewsWithUnknownIdsAreNewAndOnlySeenSaves() throws Exception {
        // Id 1 is already known, so only id 2 counts as new.
        write("news.txt", "1|Welcome|01-12-2026|Old text");
        MainActivity a = StartApp.open(false).get();
        settleNews(a);
        android.widget.ExpandableListView news = dialog().findViewById(R.id.expandable_view_dialog);
        assertTrue(news.isGroupExpanded(0)); // id 2, the new one, first
        // The known item is still listed but stays collapsed.
        assertFalse(news.isGroupExpanded(1));
        // Cancelling is not Seen, so the saved file is left unchanged.
        dialog().cancel();
        idle();
        assertEquals("1|Welcome|01-12-2026|Old text", read("news.txt"));

        // With both ids already known nothing is new, so no news dialog replaces the one shown.
        write("news.txt", "2|x|y|z;1|Welcome|01-12-2026|Old text");
        MainActivity again = StartApp.open(false).get();
        android.app.Dialog before = dialog();
        settleNews(again);
        assertSame(before, dialog());
    }

    @Test
    public void brokenNewsItemsAnEmptyAnswerAndAnEmptySavedFileAreSkipped() throws Exception {
        // An empty saved file must not stop the parse.
        write("news.txt", ""); // what Seen saves for an empty list
        // An item with a non-numeric id and an item with too few fields are dropped, so only id 3
        // is kept.
        assertEquals(1, downloadedNews("x|Bad id|a|b;7|Too few;3|Ok|01-12-2026|Text").size());
        assertEquals(0, downloadedNews("").size()); // <data></data>
    }
}
