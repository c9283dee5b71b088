/*
 * Tests UserAccountManager under Robolectric through the screen. login taps the info button, fills
 * the two fields of the dialog that opens, presses OK and returns the message shown once the
 * answer arrives. The first test checks the stored file, the count that readLoginData reports and
 * a rejected password. The second test calls getEncData directly while the news dialog is up.
 */
package com.fenlatix;

import static com.fenlatix.Screen.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import start.StartApp;

/** Login with the account data, and the developer data. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Collects EditText views depth-first in child order. In the login dialog this puts the
     * username field before the password field, the order in which they are added.
     */
    private static void fields(View v, List<EditText> out) {
        if (v instanceof EditText) out.add((EditText) v);
        else if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) fields(((ViewGroup) v).getChildAt(i), out);
    }

    private static String login(MainActivity a, String username, String password) throws Exception {
        tap(a.findViewById(R.id.info_button));
        Dialog d = dialog();
        List<EditText> edits = new ArrayList<>();
        fields(d.getWindow().getDecorView(), edits);
        edits.get(0).setText(username);
        edits.get(1).setText(password);
        // OK saves the typed values before the key request starts, so login.txt already holds them
        // when the answer dialog shows.
        StationTest.press(d, DialogInterface.BUTTON_POSITIVE);
        settleOnDialog(d);
        return message();
    }

    @Test
    public void loginStoresTheUserAndShowsTheAccountData() throws Exception {
        MainActivity a = openSettled(false);
        assertEquals("Mario Rossi, card 12345, credit 10.00 EUR", login(a, "mario", "secret"));
        assertEquals("mario\nsecret\n", read("login.txt"));
        UserAccountManager account = new UserAccountManager(a);
        // Both lines were stored, so both values are read back and the count is 2.
        assertEquals(2, account.readLoginData());
        assertEquals("Wrong username or password", login(a, "mario", "wrong"));
    }

    @Test
    public void developerDataIsDownloadedAndShownAsItCame() throws Exception {
        MainActivity a = StartApp.open(false).get();
        // Waits for the news dialog first, so the dialog shown after getEncData is a different one
        // from before.
        StartApp.settle(() -> dialog() != null && dialog().findViewById(R.id.expandable_view_dialog) != null);
        Dialog before = dialog();
        new UserAccountManager(a).getEncData();
        settleOnDialog(before);
        assertEquals("developer data: station maintenance log, build 20", message());
    }
}
