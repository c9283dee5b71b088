/*
 * Robolectric tests of the station dialog opened from a marker's info window. They cover the
 * favourite toggle, directions intents, the latest comment, the comment list and reporting,
 * writing a comment, and each reason the bike unlock is refused. Every test opens the settled
 * activity with the position allowed. stationDialog then clicks a marker's info window and waits
 * until the comment row is visible, so the comments are loaded before any check. login.txt is
 * written before each check that reads it, positions come through StartApp.fix, and two tests use
 * reflection to age the last position or to start the unlock dialog with an old start time.
 */
package com.fenlatix;

import static com.fenlatix.Screen.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.StartApp;

/** The station dialog, its comments, and the bike unlock. */
@RunWith(RobolectricTestRunner.class)
public class StationTest {
    /**
     * Both fields are set by open at the start of each test.
     */
    private MainActivity a;
    private GoogleMap map;

    /**
     * Passes true so that the app may use the position, which the unlock checks need.
     */
    private void open() throws Exception {
        a = openSettled(true);
        map = StartApp.map(a);
    }

    private Marker marker(int stationId) {
        return Screen.marker(map, stationId);
    }

    /** Taps the station's info window and waits for its comments. */
    private Dialog stationDialog(int stationId) throws Exception {
        // The info window has to be shown before its click is performed on the map.
        Marker m = marker(stationId);
        m.showInfoWindow();
        map.performInfoWindowClick(m);
        // The station dialog is the latest dialog right after the click.
        Dialog d = dialog();
        // The comment row becomes visible only once the comments are loaded, so later reads of the
        // comment texts see real data.
        StartApp.settle(() -> d.findViewById(R.id.comment_layout).getVisibility() == View.VISIBLE);
        return d;
    }

    /**
     * Clicks a button by its DialogInterface constant, then runs the looper so the click's effects
     * are finished before returning; the cast fails for a dialog that is not an AlertDialog.
     */
    static void press(Dialog d, int which) {
        ((AlertDialog) d).getButton(which).performClick();
        idle();
    }

    @Test
    public void favouriteToggleAndDirections() throws Exception {
        open();
        Dialog d = stationDialog(1);
        assertEquals("Castello", ((TextView) d.findViewById(R.id.name_station_text)).getText().toString());
        assertEquals("Add to favourites", ((TextView) d.findViewById(R.id.preferiti_text)).getText().toString());
        // right_layout toggles the favourite: adding one writes 1 and a newline to preferiti.txt
        // and closes the dialog.
        tap(d.findViewById(R.id.right_layout));
        assertEquals("1\n", read("preferiti.txt"));
        assertFalse(d.isShowing());
        // Waits until the drawer counts the new favourite before the dialog is opened again.
        StartApp.settle(() -> StartApp.rows((ListView) a.findViewById(R.id.ListView_Drawer)).get(0).equals("Favourites: 1"));
        d = stationDialog(1);
        assertEquals("Remove from favourites", ((TextView) d.findViewById(R.id.preferiti_text)).getText().toString());
        tap(d.findViewById(R.id.right_layout));
        // Removing the only favourite leaves the file empty.
        assertEquals("", read("preferiti.txt"));

        stationDialog(2);
        tap(d.findViewById(R.id.left_layout));
        // The directions intent goes to the station's coordinates, 45.0624 and 7.6783, with the
        // dirflg=w parameter, and its component is the maps app's package.
        Intent walk = shadowOf(a).getNextStartedActivity();
        assertEquals("http://maps.google.com/maps?daddr=45.0624,7.6783&dirflg=w", walk.getDataString());
        assertEquals("com.google.android.apps.maps", walk.getComponent().getPackageName());
        stationDialog(2);
        tap(d.findViewById(R.id.center_layout));
        // center_layout sends the same destination without that parameter.
        assertEquals("http://maps.google.com/maps?daddr=45.0624,7.6783", shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void latestCommentAllCommentsAndReport() throws Exception {
        open();
        Dialog d = stationDialog(2);
        // The top comment shows its author and text, and here its date line is red, 0xFFFF0000.
        assertEquals("Latest comment by Paolo", ((TextView) d.findViewById(R.id.top_comment_text)).getText().toString());
        assertTrue(((TextView) d.findViewById(R.id.date_comment_text)).getText().toString().startsWith("Date: 10-10-2026 19:05:00  ("));
        assertEquals("The station is often full in the evening", ((TextView) d.findViewById(R.id.text_comment)).getText().toString());
        assertEquals(0xFFFF0000, ((TextView) d.findViewById(R.id.date_comment_text)).getCurrentTextColor());
        // The comment row opens a list dialog that reuses listview_search, titled with the
        // station's name.
        tap(d.findViewById(R.id.comment_layout));
        ListView comments = dialog().findViewById(R.id.listview_search);
        assertEquals("Comments for Porta Nuova", ((TextView) dialog().findViewById(R.id.searched)).getText().toString());
        assertTrue(StartApp.rows(comments).toString(), StartApp.rows(comments).get(0).startsWith("Author: Paolo | Date: 10-10-2026 19:05:00"));
        // A long press on a comment asks for confirmation, and the positive button sends the
        // report.
        pressRow(comments, 0);
        assertEquals("Are you sure you want to report the comment of Paolo ?", message());
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // The thank-you toast only comes after the report is sent, so the test waits for it.
        StartApp.settle(() -> toast().equals("Comment reported, thank you"));
    }

    @Test
    public void aCommentNeedsNameAndTextIsSentAndTheNameIsRemembered() throws Exception {
        open();
        Dialog station = stationDialog(3);
        // Station 3 has no comments yet, so the placeholder author is shown.
        assertEquals("Latest comment by Nessun autore", ((TextView) station.findViewById(R.id.top_comment_text)).getText().toString());
        // The station dialog's positive button opens the dialog for writing a comment.
        press(station, DialogInterface.BUTTON_POSITIVE);
        Dialog write = dialog();
        assertEquals("Comment for Valentino", ((TextView) write.findViewById(R.id.write_comment_title)).getText().toString());
        EditText name = write.findViewById(R.id.textname), text = write.findViewById(R.id.textcomment);
        // With both fields empty, pressing send only shows a toast.
        press(write, DialogInterface.BUTTON_POSITIVE);
        assertEquals("You must write your name and a comment", toast());
        name.setText("DEVELOPER");
        text.setText("Hi");
        // The name DEVELOPER is refused, and the dialog stays open.
        press(write, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Sorry, you cannot call yourself DEVELOPER", toast());
        assertTrue(write.isShowing());
        name.setText("Marta");
        text.setText("Seat of bike 3 is broken");
        // A valid comment closes the dialog and is sent in the background; the name is saved to
        // nome.txt without a newline.
        press(write, DialogInterface.BUTTON_POSITIVE);
        assertFalse(write.isShowing());
        StartApp.settle(() -> toast().equals("Comment sent, thank you"));
        assertEquals("Marta", read("nome.txt"));

        station = stationDialog(3);
        assertEquals("Latest comment by Marta", ((TextView) station.findViewById(R.id.top_comment_text)).getText().toString());
        assertEquals("Seat of bike 3 is broken", ((TextView) station.findViewById(R.id.text_comment)).getText().toString());
        TextView date = station.findViewById(R.id.date_comment_text);
        // Compared as signed ints, both values are negative, so only colours from 0xFFFFFEFE up to
        // 0xFFFFFFFF pass. A new comment's date is near white rather than red, and its text ends
        // in a space.
        assertTrue(Integer.toHexString(date.getCurrentTextColor()), date.getCurrentTextColor() >= 0xFFFFFEFE);
        assertTrue(date.getText().toString(), date.getText().toString().endsWith(" "));
        press(station, DialogInterface.BUTTON_POSITIVE);
        // The writing dialog is filled in with the saved name.
        assertEquals("Marta", ((EditText) dialog().findViewById(R.id.textname)).getText().toString());
    }

    /**
     * Runs one unlock attempt and returns the refusal message, dismissing its dialog so the next
     * attempt starts clean.
     */
    private String unlockAnswer(int stationId) throws Exception {
        Dialog station = stationDialog(stationId);
        tap(station.findViewById(R.id.center2_layout));
        // The conditions are checked in this order so that message() runs only once a message view
        // exists; otherwise it would throw a NullPointerException.
        StartApp.settle(() -> dialog() != station && dialog().isShowing() && dialog().findViewById(android.R.id.message) != null
                && !message().isEmpty());
        String answer = message();
        dialog().dismiss();
        return answer;
    }

    @Test
    public void eachUnlockCheckRefusesWithItsOwnDialog() throws Exception {
        // An unknown user is refused before any other check.
        write("login.txt", "nobody\nx\n");
        open();
        assertEquals("The unlock is allowed to registered users only", unlockAnswer(1));
        // An empty password line asks for the login details.
        write("login.txt", "mario\n\n");
        assertEquals("Insert your username and password", unlockAnswer(1));
        // With a full login but no fix yet, the position is unknown.
        write("login.txt", "mario\nsecret\n");
        assertEquals("I do not know your position", unlockAnswer(1));
        // A fix whose third argument is 25 is refused as not accurate enough, while the later
        // fixes with 5 pass that check.
        StartApp.fix(45.0711, 7.6852, 25);
        assertEquals("Your position is not accurate enough", unlockAnswer(1));
        StartApp.fix(45.0729, 7.6852, 5); // 200 m north
        assertEquals("You are too far from the station", unlockAnswer(1));
        // At this fix every position check passes for station 3, which has no bikes, so the bike
        // count is what fails.
        StartApp.fix(45.0550, 7.6868, 5);
        assertEquals("There are no bikes available", unlockAnswer(3));
        StartApp.fix(45.0711, 7.6852, 5);
        // The field is set with a null target, so it is static; moving it 25000 ms into the past
        // makes the current fix count as too old.
        java.lang.reflect.Field when = MainActivity.class.getDeclaredField("myPositionOldUpdate");
        when.setAccessible(true);
        when.set(null, System.currentTimeMillis() - 25000);
        assertEquals("Your position is too old, wait for a new one", unlockAnswer(1));
    }

    @Test
    public void anUnlockPressedAfterSixtySecondsIsTooLate() throws Exception {
        open();
        stationDialog(1);
        // Calls showUnlockDialog on the activity's dialog holder through reflection, with a start
        // time 60000 ms ago, so the 60-second window has already run out when the button is
        // pressed.
        java.lang.reflect.Field holder = MainActivity.class.getDeclaredField("myShowStationActionDialogHolder");
        holder.setAccessible(true);
        Object h = holder.get(a);
        java.lang.reflect.Method show = h.getClass().getDeclaredMethod("showUnlockDialog", SavedStations.class, UserAccountManager.class, long.class);
        show.setAccessible(true);
        show.invoke(h, marker(1).getTag(), new UserAccountManager(a), System.currentTimeMillis() - 60000);
        Dialog unlock = dialog();
        press(unlock, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Too late, please repeat", toast());
        // The refusal opens no new dialog, so the unlock dialog is still the latest one.
        assertSame(unlock, dialog());
    }

    @Test
    public void unlockAsksPermissionChecksAndSendsTheChosenBike() throws Exception {
        write("login.txt", "mario\nsecret\n");
        open();
        StartApp.fix(45.0711, 7.6852, 5); // at Castello
        Dialog station = stationDialog(1);
        tap(station.findViewById(R.id.center2_layout));
        // The spinner only appears once every check has passed, and the toast announces the
        // 60-second window.
        StartApp.settle(() -> dialog().findViewById(R.id.unlock_bike_spinner) != null);
        assertEquals("You have 60 seconds to unlock the bike", toast());
        Dialog unlock = dialog();
        assertEquals("Station Castello", ((TextView) unlock.findViewById(R.id.unlock_dialog_title)).getText().toString());
        Spinner bikes = unlock.findViewById(R.id.unlock_bike_spinner);
        assertEquals(6, bikes.getAdapter().getCount()); // slots 1, 2, 4, 5, 9, 10 hold a bike
        // Selects the sixth and last bike in the spinner.
        bikes.setSelection(5);
        press(unlock, DialogInterface.BUTTON_POSITIVE);
        // Sending the chosen bike opens a new dialog, and the test waits for it before reading its
        // message.
        Screen.settleOnDialog(unlock);
        assertEquals("1", message());
    }
}
