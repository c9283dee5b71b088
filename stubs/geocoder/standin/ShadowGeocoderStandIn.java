// Stand-in for the geocoding service behind Android's Geocoder, as a Robolectric shadow (registered
// in src/test/resources/robolectric.properties). It answers the bounded getFromLocationName call,
// which Robolectric itself does not, from the address table named by standin.addresses
// (stubs/geocoder/addresses.txt): the addresses whose name holds every word of the text, inside
// the box, at most maxResults.
package standin;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@Implements(Geocoder.class)
public class ShadowGeocoderStandIn {

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults,
            double lowerLeftLatitude, double lowerLeftLongitude,
            double upperRightLatitude, double upperRightLongitude) throws IOException {
        if (locationName == null) throw new IllegalArgumentException("locationName == null");
        List<Address> found = new ArrayList<>();
        String[] words = locationName.toLowerCase(Locale.ROOT).trim().split("\\s+");
        for (String line : Files.readAllLines(Paths.get(System.getProperty("standin.addresses",
                "stubs/geocoder/addresses.txt")), StandardCharsets.UTF_8)) {
            String[] f = line.split("\\|");
            if (f.length != 3 || found.size() >= maxResults) continue;
            double lat = Double.parseDouble(f[1]), lon = Double.parseDouble(f[2]);
            boolean all = true;
            for (String w : words) all &= f[0].toLowerCase(Locale.ROOT).contains(w);
            if (all && lat >= lowerLeftLatitude && lat <= upperRightLatitude
                    && lon >= lowerLeftLongitude && lon <= upperRightLongitude) {
                Address a = new Address(Locale.getDefault());
                a.setAddressLine(0, f[0]);
                a.setLatitude(lat);
                a.setLongitude(lon);
                found.add(a);
            }
        }
        return found;
    }
}
