/*
 * Tests the private elaborateData of InternetAdapter without any network. parse sets by reflection
 * the method name that the adapter dispatches on and the city that station rows take. It then
 * calls elaborateData with a raw answer and keeps the result, while error picks up the message
 * left in responseStr. The cases cover each method's error prefix, malformed, cut-off and empty
 * answers, and well-formed XML answers. They also cover the comments answer and cycle tracks,
 * where a 404 means there is no file.
 */
package com.fenlatix;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** How InternetAdapter.elaborateData reads each of the server's answers. */
@RunWith(RobolectricTestRunner.class)
public class InternetAdapterTest {
    private final InternetAdapter adapter = new InternetAdapter(Screen.app());
    private String error;

    /**
     * responseStr is read after every call, so error always belongs to the latest answer. An empty
     * string means no error.
     */
    private Object parse(String calledMethod, String response) throws Exception {
        set("CalledMethod", calledMethod);
        set("mCity", new SavedCities(1000, "Torino", true));
        Method m = InternetAdapter.class.getDeclaredMethod("elaborateData", String.class);
        m.setAccessible(true);
        Object result = m.invoke(adapter, response);
        Field f = InternetAdapter.class.getDeclaredField("responseStr");
        f.setAccessible(true);
        error = (String) f.get(adapter);
        return result;
    }

    private void set(String field, Object value) throws Exception {
        Field f = InternetAdapter.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(adapter, value);
    }

    @Test
    public void everyAnswerFormatReportsWrongFormatsAndErrorCodes() throws Exception {
        // Each method's message prefix, which comes before the reason. getRandomKey and
        // getUserDataAPP share the login prefix.
        String[][] cases = {
                {"getCities", "Error during the cities update:"},
                {"getStationsInCity", "Error during the stations update:"},
                {"getRandomKey", "Error during the login:"},
                {"getUserDataAPP", "Error during the login:"},
                {"getStationComments", "Error while loading the comments:"},
                {"reportComment", "Error while reporting the comment:"},
                {"insertComment", "Error while sending the comment:"},
                {"getNews", "Error during the news download:"},
                {"askUnlockPermission", "Error while asking for permission:"},
                {"unlockBike", "Error while unlocking the bike:"},
        };
        for (String[] c : cases) {
            parse(c[0], "<html>nothing here</html>");
            assertEquals(c[0], c[1] + " Wrong data format!", error);
            // A leading '!' marks a transport error, whose text follows the prefix unchanged.
            parse(c[0], "!Error code: 500");
            assertEquals(c[0], c[1] + " Error code: 500", error);
        }
        // Answers cut off before their closing tag are also a wrong format.
        for (String[] c : new String[][]{{"getCities", "<string x=\"a\">\"1;A"}, {"getRandomKey", "<string x=\"x\">key"},
                {"getNews", "<data>1|a|b|c"}, {"unlockBike", "<int xmlns=\"x\">1"}}) {
            parse(c[0], c[1]);
            assertTrue(c[0], error.endsWith(" Wrong data format!"));
        }
        for (String m : new String[]{"getCities", "getStationsInCity", "getRandomKey", "getUserDataAPP", "getNews", "askUnlockPermission", "unlockBike"}) {
            // For these methods an empty answer is a wrong format. The comment methods report
            // "Response is empty" instead, as tested below.
            parse(m, ""); // an empty 200 answer
            assertTrue(m, error.endsWith(" Wrong data format!"));
        }
        parse("getEncData", "!Error code: 404");
        assertEquals("Error during the data download: Error code: 404", error);
    }

    @Test
    public void wellFormedAnswersAreParsed() throws Exception {
        // The value is taken from between the tags of the XML wrapper, and no error is left.
        assertEquals("k3y", parse("getRandomKey", "<string xmlns=\"http://h/x\">k3y</string>"));
        assertEquals("", error);
        assertEquals("-2", parse("unlockBike", "<int xmlns=\"http://h/x\">-2</int>"));
        // City entries are id;name pairs joined by '|' inside quotes, and new cities start
        // disabled.
        java.util.List<?> cities = (java.util.List<?>) parse("getCities", "<string xmlns=\"h\">\"1000;Torino|1300;Grugliasco\"</string>");
        assertEquals("Grugliasco", ((SavedCities) cities.get(1)).getCity());
        assertFalse(((SavedCities) cities.get(0)).getEnabled());
        // Station fields are separated by ';', and the XML entity and the escaped "\/" are undone.
        // The city id comes from mCity, and "0440" counts 2 bikes.
        java.util.List<?> stations = (java.util.List<?>) parse("getStationsInCity",
                "<string xmlns=\"h\">\"7;A &amp; B;Via \\/ C;0;45.1;7.6;0440\"</string>");
        SavedStations s = (SavedStations) stations.get(0);
        assertEquals("A & B", s.getName());
        assertEquals("Via / C", s.getDescription());
        assertEquals(1000, s.getCityId());
        assertEquals(2, s.getBikeAvailable());
        assertEquals("", parse("reportComment", "<data></data>"));
    }

    @Test
    public void commentsAnswerEmptyResponseAndEmptyData() throws Exception {
        parse("getStationComments", "");
        assertEquals("Error while loading the comments: Response is empty", error);
        // An empty data block becomes one placeholder comment row with the unreadable date, not an
        // error.
        assertEquals("Nessun autore|Nessun commento|00-00-0000 00.00.00|0|0", parse("getStationComments", "<data>\n</data>"));
        assertEquals("", error);
        parse("insertComment", "");
        assertEquals("Error while sending the comment: Response is empty", error);
    }

    @Test
    public void aMissingCycleTrackFileIsNoTrackButOtherErrorsFail() throws Exception {
        // A 404 means there is no track file, giving an empty result and no error. Any other code
        // gives null along with a message.
        assertEquals("", parse("getCycleTracks", "!Error code: 404"));
        assertEquals("", error);
        assertNull(parse("getCycleTracks", "!Error code: 500"));
        assertEquals("Error during the cycle tracks download", error);
        // Line breaks between tracks are removed, leaving the ';'-ended entries joined.
        assertEquals("a|1,2;b|3,4;", parse("getCycleTracks", "a|1,2;\nb|3,4;"));
        assertEquals("", parse("getCycleTracks", "")); // an empty track file
    }
}
