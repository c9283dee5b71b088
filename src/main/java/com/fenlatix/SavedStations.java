/*
 * Models one station (city, ID, position, name, description, state and a string with one character
 * per slot) and counts its free, occupied and out-of-order slots from that string when it is
 * built. Static helpers write a list of stations to savedstationdata.txt as pipe-separated lines
 * under a date header, which is also written alone to lastupdatedatetime.txt, and read the list
 * back in the same field order. A separate file, preferiti.txt, holds one station ID per line;
 * helpers append to it, rewrite it without an ID, and resolve its IDs against a loaded list. Other
 * helpers filter by city ID and compute map bounds.
 */
package com.fenlatix;

import android.content.Context;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SavedStations {

    private int cityId;
    private String city;
    private int id;
    private double lat;
    private double lon;
    private String name;
    /**
     * Raw per-slot string as read from or written to the data file; the four counters below are
     * derived from it only by the parsing constructor.
     */
    private String bikeState;
    private int bikeAvailable;
    private int freeSpots;
    private int outOfOrderWithoutBike;
    private int outOfOrderWithBike;
    private String description;
    private int state;
    /**
     * Map markers are attached from outside through the setters; they are never written to or read
     * from any file, so they start null after loading.
     */
    private MarkerOptions bikeAvailableMarker;
    private MarkerOptions freeSpotsMarker;


    /**
     * Empty station with all numbers zero, strings empty and both markers null.
     */
    public SavedStations() {
        this.cityId = 0;
        this.city = "";
        this.id = 0;
        this.lat = 0;
        this.lon = 0;
        this.name = "";
        this.bikeState = "";
        this.bikeAvailable = 0;
        this.freeSpots = 0;
        this.outOfOrderWithoutBike = 0;
        this.outOfOrderWithBike = 0;
        this.description = "";
        this.state = 0;
    }

    /**
     * Example: bikeState "04150" gives freeSpots 2, bikeAvailable 1, outOfOrderWithoutBike 1 and
     * outOfOrderWithBike 1; any other character is counted nowhere.
     */
    public SavedStations(int cityId, String city, int id, String name, String description, int state, double lat, double lon, String bikeState) {
        this.cityId = cityId;
        this.city = city;
        this.id = id;
        this.lat = lat;
        this.lon = lon;
        this.name = name;
        this.bikeState = bikeState;
        this.bikeAvailable = 0;
        this.freeSpots = 0;
        this.outOfOrderWithoutBike = 0;
        this.outOfOrderWithBike = 0;
        // One char per slot: '0' free, '4' bike, '1' broken without bike, '5' broken with bike
        for (int i = 0; i < bikeState.length(); i++) {
            if (bikeState.charAt(i) == '0') {
                this.freeSpots += 1;
            } else if (bikeState.charAt(i) == '4') {
                this.bikeAvailable += 1;
            } else if (bikeState.charAt(i) == '1') {
                this.outOfOrderWithoutBike += 1;
            } else if (bikeState.charAt(i) == '5') {
                this.outOfOrderWithBike += 1;
            }
        }
        this.description = description;
        this.state = state;
    }


    /**
     * Copies the data fields through the getters, so the counters are copied rather than
     * recounted; the markers are not copied and stay null in the new object.
     */
    public SavedStations(SavedStations savedStations) {
        this.cityId = savedStations.getCityId();
        this.city = savedStations.getCity();
        this.id = savedStations.getId();
        this.lat = savedStations.getLatitude();
        this.lon = savedStations.getLongitude();
        this.name = savedStations.getName();
        this.bikeState = savedStations.getBikeState();
        this.bikeAvailable = savedStations.getBikeAvailable();
        this.freeSpots = savedStations.getFreeSpots();
        this.outOfOrderWithoutBike = savedStations.getOutOfOrderWithoutBike();
        this.outOfOrderWithBike = savedStations.getOutOfOrderWithBike();
        this.description = savedStations.getDescription();
        this.state = savedStations.getState();
    }

    public int getCityId() {
        return cityId;
    }

    public String getCity() {
        return city;
    }

    public int getId() {
        return id;
    }

    public double getLatitude() {
        return lat;
    }

    public double getLongitude() {
        return lon;
    }

    public String getName() {
        return name;
    }

    public String getBikeState() {
        return bikeState;
    }

    public int getBikeAvailable() {
        return bikeAvailable;
    }

    public int getFreeSpots() {
        return freeSpots;
    }

    /**
     * Sum of both broken kinds, so "04150" yields 2.
     */
    public int getOutOfOrder() {
        return outOfOrderWithoutBike + outOfOrderWithBike;
    }

    public int getOutOfOrderWithoutBike() {
        return outOfOrderWithoutBike;
    }

    public int getOutOfOrderWithBike() {
        return outOfOrderWithBike;
    }

    public String getDescription() {
        return description;
    }

    public int getState() {
        return state;
    }

    public MarkerOptions getBikeAvailableMarker() {
        return bikeAvailableMarker;
    }

    public MarkerOptions getFreeSpotsMarker() {
        return freeSpotsMarker;
    }

    public void setBikeAvailableMarker(MarkerOptions bikeAvailableMarker) {
        this.bikeAvailableMarker = bikeAvailableMarker;
    }

    public void setFreeSpotsMarker(MarkerOptions freeSpotsMarker) {
        this.freeSpotsMarker = freeSpotsMarker;
    }

    /**
     * Returns the 1-based slot numbers holding a bike ('4'), as strings; for example "0404" gives
     * ["2", "4"], and a string with no '4' gives an empty list.
     */
    public List<String> getAvailableBikesPositions() {
        List<String> availabilities = new ArrayList<>();
        for (int i = 0; i < this.bikeState.length(); i++) {
            if (this.bikeState.charAt(i) == '4') {
                availabilities.add(i + 1 + "");
            }
        }
        return availabilities;
    }

    /**
     * Reads only the first line of lastupdatedatetime.txt; an empty file gives "", and any
     * IOException, including the file not existing yet, gives "!", which saveAllSavedStations may
     * then write back as the header.
     */
    static String getLastUpdate(Context context) {
        String stringa = "";
        FileInputStream fis = null;
        try {
            fis = context.openFileInput("lastupdatedatetime.txt");
            InputStreamReader isr = new InputStreamReader(fis);
            BufferedReader bufferedReader = new BufferedReader(isr);
            stringa = bufferedReader.readLine();
            if (stringa == null) {
                stringa = "";
            }
        } catch (IOException e) {
            stringa = "!";
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    stringa = "!";
                }
            }
        }
        return stringa;
    }

    /**
     * Each line of preferiti.txt is parsed as an integer ID and matched to the first station with
     * that ID; IDs with no match are skipped, and an ID listed twice yields two copies.
     */
    public static List<SavedStations> getPreferitiStations(Context context, List<SavedStations> savedStationsList) {
        List<SavedStations> preferitiStations = new ArrayList<>();
        FileInputStream fis = null;
        try {
            fis = context.openFileInput("preferiti.txt");
            InputStreamReader isr = new InputStreamReader(fis);
            BufferedReader bufferedReader = new BufferedReader(isr);
            String inputString;
            while ((inputString = bufferedReader.readLine()) != null) {
                int id = Integer.parseInt(inputString);
                for (SavedStations s : savedStationsList) {
                    if (s.getId() == id) {
                        // A copy is added, so markers set on the returned stations do not touch
                        // the list passed in, and the copies start without markers.
                        preferitiStations.add(new SavedStations(s));
                        break;
                    }
                }
            }
        } catch (IOException e) {
            // A read failure, including a missing file, discards partial results and returns an
            // empty list.
            preferitiStations = new ArrayList<>();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    preferitiStations = new ArrayList<>();
                }
            }
        }
        return preferitiStations;
    }

    /**
     * Opens in append mode, so every call adds one line even if the ID is already present.
     */
    static void SavePreferitiStation(Context context, int idStation) {
        String str = idStation + "\n";
        FileOutputStream fos = null;
        try {
            fos = context.openFileOutput("preferiti.txt", Context.MODE_APPEND);
            fos.write(str.getBytes());
        } catch (IOException e) {
            Toast.makeText(context, "ERROR IN FILE SAVING", Toast.LENGTH_LONG).show();
        } finally {
            if (fos != null) {
                try {
                    fos.flush();
                    fos.close();
                } catch (IOException e) {
                    Toast.makeText(context, "ERROR IN FILE SAVING", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Keeps every line whose ID differs, so all duplicate lines for this ID are dropped together.
     */
    static void RemovePreferitiStation(Context context, int idStation) {
        String str = "";
        FileOutputStream fos = null;
        FileInputStream fis = null;
        try {
            fis = context.openFileInput("preferiti.txt");
            InputStreamReader isr = new InputStreamReader(fis);
            BufferedReader bufferedReader = new BufferedReader(isr);
            String inputString;
            while ((inputString = bufferedReader.readLine()) != null) {
                if (Integer.parseInt(inputString) != idStation)
                    str += inputString + "\n";
            }
        } catch (IOException e) {
            // If the read fails, str is empty and the rewrite below leaves the favourites file
            // empty.
            str = "";
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    str = "";
                }
            }
        }
        try {
            // MODE_PRIVATE truncates the file, replacing its whole content with the kept lines.
            fos = context.openFileOutput("preferiti.txt", Context.MODE_PRIVATE);
            fos.write(str.getBytes());
        } catch (IOException e) {
            Toast.makeText(context, "ERROR IN FILE SAVING", Toast.LENGTH_LONG).show();
        } finally {
            if (fos != null) {
                try {
                    fos.flush();
                    fos.close();
                } catch (IOException e) {
                    Toast.makeText(context, "ERROR IN FILE SAVING", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Returns false when the list or context is null, or when opening or writing either file
     * fails; a failure on the first file returns before the station file is touched, while a
     * failure only on flush or close shows a toast but still returns true.
     */
    public static boolean saveAllSavedStations(Context context, List<SavedStations> savedStationsList, boolean modifyDateTime) {
        StringBuilder sb = new StringBuilder();
        if (savedStationsList != null && context != null) {
            if (modifyDateTime) {
                Calendar c = Calendar.getInstance();
                // Header has the form "H:mm:ss D/MM/YYYY|millis"; Calendar months start at 0,
                // hence the +1, so 9:05:03 on day 7 of the third month prints "9:05:03 7/03/"
                // followed by the year.
                sb.append(String.valueOf(c.get(Calendar.HOUR_OF_DAY)) + ":" + pad(c.get(Calendar.MINUTE)) + ":" +
                        pad(c.get(Calendar.SECOND)) + " " + String.valueOf(c.get(Calendar.DAY_OF_MONTH)) + "/" +
                        pad(c.get(Calendar.MONTH) + 1) + "/" + String.valueOf(c.get(Calendar.YEAR)) + "|" + c.getTimeInMillis());
                sb.append("\n");
            } else {
                // Reuses the stored header so a save of changed station data keeps the previous
                // update time.
                String lastUpdate = getLastUpdate(context);
                sb.append(lastUpdate + "\n");
            }
            FileOutputStream fos = null;
            try {
                fos = context.openFileOutput("lastupdatedatetime.txt", Context.MODE_PRIVATE);
                fos.write(sb.toString().getBytes());
            } catch (IOException e) {
                Toast.makeText(context, "ERROR IN FILE SAVING", Toast.LENGTH_LONG).show();
                return false;
            } finally {
                if (fos != null) {
                    try {
                        fos.flush();
                        fos.close();
                    } catch (IOException e) {
                        Toast.makeText(context, "ERROR IN FILE SAVING", Toast.LENGTH_LONG).show();
                    }
                }
            }
            // The station file starts with the same date line as a header
            for (SavedStations station : savedStationsList) {
                sb.append(station.getCityId());
                sb.append("|");
                sb.append(station.getCity());
                sb.append("|");
                sb.append(station.getId());
                sb.append("|");
                sb.append(station.getName());
                sb.append("|");
                sb.append(station.getDescription());
                sb.append("|");
                sb.append(station.getState());
                sb.append("|");
                sb.append(station.getLatitude());
                sb.append("|");
                sb.append(station.getLongitude());
                sb.append("|");
                // bikeState is the last field and the counters are not saved; they are recomputed
                // by the parsing constructor on reading.
                sb.append(station.getBikeState());
                sb.append("\n");
            }
            try {
                fos = context.openFileOutput("savedstationdata.txt", Context.MODE_PRIVATE);
                fos.write(sb.toString().getBytes());
            } catch (IOException e) {
                Toast.makeText(context, "ERROR IN FILE SAVING", Toast.LENGTH_LONG).show();
                return false;
            } finally {
                if (fos != null) {
                    try {
                        fos.flush();
                        fos.close();
                    } catch (IOException e) {
                        Toast.makeText(context, "ERROR IN FILE SAVING", Toast.LENGTH_LONG).show();
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Zero-pads values below 10 to two digits, so 5 becomes "05" and 12 stays "12".
     */
    private static String pad(int c) {
        if (c < 10)
            return "0" + String.valueOf(c);
        else
            return String.valueOf(c);
    }

    public static List<SavedStations> readAllSavedStations(Context context) {
        List<SavedStations> savedStationsList = new ArrayList<>();
        FileInputStream fis = null;
        try {
            fis = context.openFileInput("savedstationdata.txt");
            InputStreamReader isr = new InputStreamReader(fis);
            BufferedReader bufferedReader = new BufferedReader(isr);
            String inputString;
            // Skip the date header line
            inputString = bufferedReader.readLine();
            if (inputString != null) {
                // An empty file or one with only the header gives an empty list.
                while ((inputString = bufferedReader.readLine()) != null) {
                    String[] substrings = inputString.split("\\|");
                    // String.split drops trailing empty fields, so a line whose bikeState is empty
                    // yields 8 parts and is skipped, as is any line with a different number of
                    // parts.
                    if (substrings.length == 9)
                        savedStationsList.add(new SavedStations(Integer.parseInt(substrings[0]), substrings[1], Integer.parseInt(substrings[2]), substrings[3],
                                substrings[4], Integer.parseInt(substrings[5]), Double.parseDouble(substrings[6]), Double.parseDouble(substrings[7]), substrings[8]));
                }
            }
        } catch (IOException e) {
            // An IOException, including a missing file, discards any stations already parsed.
            savedStationsList = new ArrayList<>();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    savedStationsList = new ArrayList<>();
                }
            }
        }
        return savedStationsList;
    }

    /**
     * With zero or one station a fixed default box is returned instead of a degenerate one.
     */
    public static LatLngBounds getStationsBounds(List<SavedStations> savedStationsList) {
        if (savedStationsList.size() < 2)
            return new LatLngBounds(new LatLng(44.945847, 7.4528), new LatLng(45.185909, 7.837958));
        // Starting each bound at the opposite extreme of the valid range lets the first station
        // set all four values; for stations at (45.0, 7.6) and (45.1, 7.7) the result is southwest
        // (45.0, 7.6) and northeast (45.1, 7.7).
        double minLat = 90;
        double maxLat = -90;
        double minLon = 180;
        double maxLon = -180;
        for (SavedStations s : savedStationsList) {
            if (s.getLatitude() > maxLat) {
                maxLat = s.getLatitude();
            }
            if (s.getLatitude() < minLat) {
                minLat = s.getLatitude();
            }
            if (s.getLongitude() > maxLon)
                maxLon = s.getLongitude();
            if (s.getLongitude() < minLon)
                minLon = s.getLongitude();
        }
        return new LatLngBounds(new LatLng(minLat, minLon), new LatLng(maxLat, maxLon));
    }

    /**
     * Returns the same instances, not copies, so markers set on the result also show on the source
     * list; no match gives an empty list.
     */
    public static List<SavedStations> getStationsByCityId(List<SavedStations> savedStationsList, int cityId) {
        List<SavedStations> cityStations = new ArrayList<>();
        for (SavedStations s : savedStationsList) {
            if (s.getCityId() == cityId)
                cityStations.add(s);
        }
        return cityStations;
    }

}
