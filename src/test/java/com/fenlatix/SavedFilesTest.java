/*
 * Robolectric tests that check the file-backed stores directly, calling their static methods
 * against the application context instead of going through the screen. Each test saves through
 * those methods or Screen.write, then checks the file text with Screen.read or checks the objects
 * read back. The files covered are: station rows with their header, the favourites list, the map
 * bounds of a station list, the cities file with its defaults and merge, and the only-active, user
 * name and cycle track preferences.
 */
package com.fenlatix;

import static com.fenlatix.Screen.*;
import static org.junit.Assert.*;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** The rules of the app's files: SavedStations, SavedCities, SavedPreferences. */
@RunWith(RobolectricTestRunner.class)
public class SavedFilesTest {
    /**
     * Robolectric gives each test a fresh application, which is why the first reads below find no
     * saved files.
     */
    private final Context ctx = app();

    /**
     * Joins the ids with spaces, giving for example "7 5 7", so order and repeats can be checked
     * in one string.
     */
    private static String ids(List<SavedStations> list) {
        StringBuilder out = new StringBuilder();
        for (SavedStations s : list) out.append(s.getId()).append(' ');
        return out.toString().trim();
    }

    @Test
    public void bikeStatesAreCountedSlotBySlot() {
        // All counts come from the slot string alone. The two out-of-order counts, 1 and 1, add up
        // to the getOutOfOrder total of 2, and the positions of available bikes come back as
        // strings.
        SavedStations s = new SavedStations(1, "C", 2, "N", "D", 0, 45, 7, "04415x0");
        assertEquals(2, s.getFreeSpots());
        assertEquals(2, s.getBikeAvailable());
        assertEquals(1, s.getOutOfOrderWithoutBike());
        assertEquals(1, s.getOutOfOrderWithBike());
        assertEquals(2, s.getOutOfOrder());
        assertEquals(Arrays.asList("2", "3"), s.getAvailableBikesPositions());
    }

    @Test
    public void stationRowsWithoutNineFieldsAreSkippedOnRead() {
        // Only stations 1 and 4 are read back: the row whose name holds a | and the row with an
        // empty slot string are dropped, while station 4, with an empty address, keeps its state 3
        // and latitude 45.0.
        List<SavedStations> saved = Arrays.asList(
                new SavedStations(1000, "Torino", 1, "Good", "Via A", 0, 45.1, 7.6, "40"),
                new SavedStations(1000, "Torino", 2, "Bad|Name", "Via B", 0, 45.2, 7.7, "40"),
                new SavedStations(1000, "Torino", 3, "No slots", "Via C", 2, 45.3, 7.8, ""),
                new SavedStations(1300, "Grugliasco", 4, "Other", "", 3, 45.0, 7.5, "1"));
        assertTrue(SavedStations.saveAllSavedStations(ctx, saved, true));
        List<SavedStations> read = SavedStations.readAllSavedStations(ctx);
        assertEquals("1 4", ids(read));
        assertEquals(3, read.get(1).getState());
        assertEquals(45.0, read.get(1).getLatitude(), 0);
        assertTrue(SavedStations.getLastUpdate(ctx).matches("\\d{1,2}:\\d\\d:\\d\\d \\d{1,2}/\\d\\d/\\d{4}\\|\\d+"));
        String header = SavedStations.getLastUpdate(ctx);
        // Saving with false leaves the header exactly as it was.
        SavedStations.saveAllSavedStations(ctx, saved, false);
        assertEquals(header, SavedStations.getLastUpdate(ctx));
        // A null list is refused, and the method returns false.
        assertFalse(SavedStations.saveAllSavedStations(ctx, null, true));
        // Once the file is deleted, the read gives an empty list, not an exception.
        ctx.deleteFile("savedstationdata.txt");
        assertTrue(SavedStations.readAllSavedStations(ctx).isEmpty());
    }

    @Test
    public void favouritesAppendRemoveEveryOccurrenceAndFollowTheFileOrder() throws Exception {
        List<SavedStations> all = Arrays.asList(new SavedStations(1, "C", 5, "A", "", 0, 0, 0, ""),
                new SavedStations(1, "C", 6, "B", "", 0, 0, 0, ""), new SavedStations(1, "C", 7, "C", "", 0, 0, 0, ""));
        // Each save appends one line without checking anything, so station 7 twice and 99, which
        // no station has, all land in the file.
        SavedStations.SavePreferitiStation(ctx, 7);
        SavedStations.SavePreferitiStation(ctx, 99);
        SavedStations.SavePreferitiStation(ctx, 5);
        SavedStations.SavePreferitiStation(ctx, 7);
        assertEquals("7\n99\n5\n7\n", read("preferiti.txt"));
        // Favourites follow the file order and repeat a station that is listed twice; 99 matches
        // no station and is skipped.
        List<SavedStations> favourites = SavedStations.getPreferitiStations(ctx, all);
        assertEquals("7 5 7", ids(favourites));
        // The favourite entries are not the same objects as those in the list passed in.
        assertNotSame(all.get(2), favourites.get(0));
        // Removing 7 drops both of its lines and keeps the others in order.
        SavedStations.RemovePreferitiStation(ctx, 7);
        assertEquals("99\n5\n", read("preferiti.txt"));
    }

    @Test
    public void boundsAreFixedBelowTwoStationsElseComputed() {
        // With a single station, its coordinates (10, 20) are ignored and a fixed box is returned.
        LatLngBounds fixed = SavedStations.getStationsBounds(Arrays.asList(new SavedStations(1, "C", 1, "A", "", 0, 10, 20, "")));
        assertEquals(new LatLng(44.945847, 7.4528), fixed.southwest);
        assertEquals(new LatLng(45.185909, 7.837958), fixed.northeast);
        // With two stations, southwest takes the smallest latitude and longitude, and northeast
        // the largest, even when they come from different stations, such as 45.0 from one and 7.5
        // from the other.
        LatLngBounds b = SavedStations.getStationsBounds(Arrays.asList(new SavedStations(1, "C", 1, "A", "", 0, 45.2, 7.5, ""),
                new SavedStations(1, "C", 2, "B", "", 0, 45.0, 7.7, "")));
        assertEquals(new LatLng(45.0, 7.5), b.southwest);
        assertEquals(new LatLng(45.2, 7.7), b.northeast);
    }

    @Test
    public void citiesDefaultWhenMissingSkipMalformedLinesAndMergeOnlySwitchesOn() throws Exception {
        // With no cities.txt, the read writes six default cities, all enabled, and returns them.
        List<SavedCities> defaults = SavedCities.readAllSavedCities(ctx);
        assertEquals(6, defaults.size());
        assertEquals("1000|Torino|true\n1300|Grugliasco|true\n1600|Alpignano|true\n1500|Venaria Reale|true\n1400|Collegno|true\n1700|Druento|true\n",
                read("cities.txt"));
        // Only two of the four lines are kept, the first enabled and the second not, and no bad
        // line makes the read throw.
        write("cities.txt", "1|A|true\nbroken line\n2|B|TRUE|x\n3|C|yes\n");
        List<SavedCities> read = SavedCities.readAllSavedCities(ctx);
        assertEquals(2, read.size());
        assertTrue(read.get(0).getEnabled());
        assertFalse(read.get(1).getEnabled());
        List<SavedCities> target = Arrays.asList(new SavedCities(1, "A", false), new SavedCities(3, "C", true), new SavedCities(4, "D", false));
        // The merge only ever turns a city on: city 1 goes on from the source, city 3 stays on
        // although the source has it off, city 4 has no counterpart and stays off, and city 9 is
        // not added, leaving two enabled.
        SavedCities.addEnableFromSavedCitiesList(target, Arrays.asList(new SavedCities(1, "A", true), new SavedCities(3, "C", false), new SavedCities(9, "Z", true)));
        assertTrue(target.get(0).getEnabled());
        assertTrue(target.get(1).getEnabled());
        assertFalse(target.get(2).getEnabled());
        assertEquals(2, SavedCities.getEnableCities(target).size());
    }

    @Test
    public void preferencesRoundTripAndCycleTracksReadLongitudeFirst() throws Exception {
        // Without a saved file, only-active reads as false.
        assertFalse(SavedPreferences.readOnlyActivePreference(ctx));
        SavedPreferences.saveOnlyActivePreference(ctx, true);
        assertTrue(SavedPreferences.readOnlyActivePreference(ctx));
        SavedPreferences.saveOnlyActivePreference(ctx, false);
        assertFalse(SavedPreferences.readOnlyActivePreference(ctx));
        assertEquals("", SavedPreferences.getUserName(ctx));
        // Only the first line of the saved name comes back.
        SavedPreferences.SaveUserName(ctx, "Marta\nsecond line");
        assertEquals("Marta", SavedPreferences.getUserName(ctx));

        assertTrue(SavedPreferences.getCycleTracks(ctx).isEmpty());
        // Tracks are split on semicolons and newlines, giving three. Each point is longitude then
        // latitude, so 7.6,45.0 becomes LatLng(45.0, 7.6). Parts that are not two numbers, such as
        // bad and 7.7,45.1,1, are skipped, and x, y and z give no point, which leaves track y
        // empty.
        SavedPreferences.SaveCycleTracks(ctx, "x|7.6,45.0|bad|7.7,45.1,1|7.8,45.2;y|nothing\nz|8.0,46.0");
        List<List<LatLng>> tracks = SavedPreferences.getCycleTracks(ctx);
        assertEquals(3, tracks.size());
        assertEquals(Arrays.asList(new LatLng(45.0, 7.6), new LatLng(45.2, 7.8)), tracks.get(0));
        assertTrue(tracks.get(1).isEmpty());
        assertEquals(Arrays.asList(new LatLng(46.0, 8.0)), tracks.get(2));
    }
}
