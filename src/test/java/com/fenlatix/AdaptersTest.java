/*
 * Checks the list adapters directly on a bare Robolectric activity, without the main screen. For
 * the drawer adapter it checks rows, colour bands, stars and distances. For the search adapter it
 * checks word-prefix matching and the mapping back to drawer positions. It also checks the text
 * and colour of comment ages, and the city list's cap of ten enabled cities with its writes to
 * cities.txt. Stations come from one helper that fixes the city and the longitude, so only the
 * latitude and the slot string vary.
 */
package com.fenlatix;

import static com.fenlatix.Screen.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.location.Location;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import start.StartApp;

/** The rules of the lists: drawer rows, search filter, comment ages, the city cap. */
@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    /**
     * Every station is in city 1000 at longitude 7.68. The expected rows count each '4' in the
     * slot string as a bike and each '0' as a free spot, so "00" is 0 bikes and 2 free.
     */
    private static SavedStations station(int id, String name, String description, double lat, String slots) {
        return new SavedStations(1000, "Torino", id, name, description, 0, lat, 7.68, slots);
    }

    @Test
    public void drawerRowsHeadersColourBandsAndDistances() {
        List<SavedStations> all = Arrays.asList(station(1, "Zero", "", 45.0, "00"), station(2, "Three", "", 45.02115, "444"),
                station(3, "Six", "", 45.0, "444444"), station(4, "Seven", "", 45.0, "4444444"));
        Location here = new Location("gps");
        here.setLatitude(45.0);
        here.setLongitude(7.68);
        // The location sits at the point of three of the stations, and the last argument true
        // selects the bike view. Station 4 is also passed as the only favourite.
        MenuListAdapter adapter = new MenuListAdapter(activity, all, Arrays.asList(station(4, "Seven", "", 45.0, "4444444")), here, true);
        // Seven rows: the favourites header, one favourite, the stations header and four stations.
        assertEquals(7, adapter.getCount());
        assertEquals(0, adapter.getItemViewType(0));
        assertEquals(2, adapter.getItemViewType(1));
        // Type 1 is the stations header, which cannot be selected. Position 3 is the first
        // station, so getItem(3) returns its name.
        assertEquals(1, adapter.getItemViewType(2));
        assertFalse(adapter.isEnabled(2));
        assertTrue(adapter.isEnabled(3));
        assertEquals("Zero", adapter.getItem(3));
        // The bands rise with the bike count, so 0, 3, 6 and 7 bikes give bands 0 to 3. Only the
        // favourite gets a star.
        assertArrayEquals(new int[]{0, 1, 2, 3}, adapter.getColorList());
        assertArrayEquals(new int[]{0, 0, 0, 1}, adapter.getStarList());
        assertEquals("0 meters", adapter.getSubTitleList()[0]);
        // 0.02115 degrees of latitude is about 2350 m, shown as whole kilometres plus the
        // remaining metres.
        assertEquals("2 km 350 meters", adapter.getSubTitleList()[1]);
        ListView list = new ListView(activity);
        list.setAdapter(adapter);
        assertEquals("[Favourites: 1, Seven | 0 meters | Bikes: 7 | Free: 0, Stations: 4, Zero | 0 meters | Bikes: 0 | Free: 2, "
                + "Three | 2 km 350 meters | Bikes: 3 | Free: 0, Six | 0 meters | Bikes: 6 | Free: 0, Seven | 0 meters | Bikes: 7 | Free: 0]",
                StartApp.rows(list).toString());
        // Without a location every subtitle reads "not available". With the last argument false
        // the bands follow free spots, so only "00" (2 free) gets band 1.
        MenuListAdapter freeSpots = new MenuListAdapter(activity, all, new ArrayList<>(), null, false);
        assertArrayEquals(new int[]{1, 0, 0, 0}, freeSpots.getColorList());
        assertEquals("not available", freeSpots.getSubTitleList()[0]);
        list.setAdapter(freeSpots);
        // With no favourites, the favourites header row still appears and reads "empty".
        assertEquals("Favourites: empty", StartApp.rows(list).get(0));
    }

    @Test
    public void searchMatchesWordPrefixesOfTitleAndDescription() {
        MenuListAdapter menu = new MenuListAdapter(activity, Arrays.asList(station(1, "Porta Nuova", "Corso Vittorio", 45, "4"),
                station(2, "Castello", "Via Po", 45, "4"), station(3, "Valentino", "Corso Massimo", 45, "4")), new ArrayList<>(), null, true);
        SearchListAdapter search = new SearchListAdapter(activity, menu);
        // "nuo" starts the word "Nuova", so there is one match.
        search.updateSearchList("nuo", true, false);
        assertEquals(1, search.getCount());
        // "ova" is inside "Nuova" but starts no word. The single row is therefore the disabled "No
        // results found" row.
        search.updateSearchList("ova", true, true);
        assertFalse(search.isEnabled(0));
        assertEquals(1, search.getCount());
        ListView list = new ListView(activity);
        assertEquals("No results found", ((TextView) search.getView(0, null, list)).getText().toString());
        // With the second flag false, "corso", which starts only description words, finds nothing.
        search.updateSearchList("corso", true, false);
        assertFalse(search.isEnabled(0));
        // Case is ignored and any one word is enough to match, so "CORSO po" shows all three
        // stations.
        search.updateSearchList("CORSO po", false, true);
        assertEquals(3, search.getCount());
        search.updateSearchList("massimo castello", true, true);
        assertEquals(2, search.getCount());
        // getRealPosition maps a result row back to its index in the menu's station list: here
        // Castello is at 1 and Valentino at 2.
        assertEquals(1, search.getRealPosition(0));
        assertEquals(2, search.getRealPosition(1));
        assertEquals("Valentino", search.getStationTitle(search.getRealPosition(1)));
        // An empty query lists every station again.
        search.updateSearchList("", false, false);
        assertEquals(3, search.getCount());
        // The array constructor works without a MenuListAdapter, and its rows still carry the
        // title view.
        SearchListAdapter bare = new SearchListAdapter(activity, new String[]{"Porta Nuova", "Castello"}, new String[]{"", ""},
                new String[]{"", ""}, new String[]{"", ""}, new int[]{0, 3}, new int[]{0, 1});
        bare.updateSearchList("cast", true, true);
        assertEquals("Castello", ((TextView) bare.getView(0, null, list).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void commentAgesAndTheirWhiteToRedColour() {
        // Each age in seconds is subtracted from now and formatted as the adapter reads it. The
        // extra last entry is not a real date.
        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH.mm.ss");
        long now = System.currentTimeMillis();
        long[] ages = {10, 800, 5400, 7200, 90000, 86400 * 5, 86400 * 60L};
        String[] dates = new String[ages.length + 1];
        for (int i = 0; i < ages.length; i++) dates[i] = df.format(new Date(now - ages[i] * 1000));
        dates[ages.length] = "00-00-0000 00.00.00";
        String[] names = new String[dates.length];
        Arrays.fill(names, "N");
        CommentListAdapter adapter = new CommentListAdapter(activity, names, names, dates, names, names);
        // Ages are cut down to whole units: 800 s is 13 min, 5400 s is 1 hour, 90000 s is 1 day
        // and 60 days is 2 months. At 10 s no age is shown.
        String[] suffix = {"", "(13 min ago)", "(1 hour ago)", "(2 hours ago)", "(1 day ago)", "(5 days ago)", "(2 months ago)"};
        for (int i = 0; i < ages.length; i++) {
            TextView date = adapter.getView(i, null, null).findViewById(R.id.datecommentlayout);
            assertTrue(date.getText().toString(), date.getText().toString().endsWith(" " + suffix[i]));
            // The colour goes from white towards red with age: 800 s is a light red, and 5400 s or
            // older is full red.
            if (i == 1) assertEquals(0xFFFF9B9B, date.getCurrentTextColor());
            if (i >= 2) assertEquals(0xFFFF0000, date.getCurrentTextColor());
        }
        TextView first = adapter.getView(0, null, null).findViewById(R.id.datecommentlayout);
        // At ten seconds the colour is still almost white.
        assertTrue(Integer.toHexString(first.getCurrentTextColor()), first.getCurrentTextColor() >= 0xFFFFFEFE);
        // A date that cannot be read shows "not available" instead of an age.
        assertEquals("Date: not available", ((TextView) adapter.getView(ages.length, null, null).findViewById(R.id.datecommentlayout)).getText().toString());
    }

    @Test
    public void theEleventhCityIsRefusedUndoneAndSaved() throws Exception {
        List<SavedCities> cities = new ArrayList<>();
        // Twelve cities are created with the first ten enabled, so enabling the eleventh breaks
        // the cap of ten.
        for (int i = 0; i < 12; i++) cities.add(new SavedCities(i, "City " + i, i < 10));
        ListView list = new ListView(activity);
        list.setAdapter(new CityListAdapter(activity, cities));
        CheckBox eleventh = (CheckBox) list.getAdapter().getView(10, null, list);
        // The refused click is undone on both the box and the city. The file is still written,
        // with that city off.
        eleventh.performClick();
        assertFalse(eleventh.isChecked());
        assertFalse(cities.get(10).getEnabled());
        assertEquals("Do not exaggerate: at most 10 cities", toast());
        assertTrue(read("cities.txt").contains("10|City 10|false"));
        CheckBox first = (CheckBox) list.getAdapter().getView(0, null, list);
        // Turning off the first city frees a slot, so the same eleventh click now succeeds and is
        // saved.
        first.performClick();
        assertTrue(read("cities.txt").startsWith("0|City 0|false"));
        eleventh = (CheckBox) list.getAdapter().getView(10, null, list);
        eleventh.performClick();
        assertTrue(eleventh.isChecked());
        assertTrue(read("cities.txt").contains("10|City 10|true"));
    }
}
