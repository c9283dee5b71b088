package com.fenlatix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import start.StartApp;

/** What the tests read off the screen and the app's files, and how they tap. */
final class Screen {
    private Screen() {}

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static void write(String file, String text) throws IOException {
        try (FileOutputStream out = app().openFileOutput(file, Context.MODE_PRIVATE)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    static String read(String file) throws IOException {
        return new String(Files.readAllBytes(app().getFileStreamPath(file).toPath()), StandardCharsets.UTF_8);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void tap(View v) {
        v.performClick();
        idle();
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static String dialogText() {
        Dialog d = dialog();
        return d == null ? "" : StartApp.texts(d.getWindow().getDecorView());
    }

    static String message() {
        return ((android.widget.TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    static String toast() {
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    static void tapRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    static void pressRow(ListView list, int position) {
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        idle();
    }

    /** Opens the app and waits until its first download and redraw, and the news download they start, end; closes the news. */
    static MainActivity openSettled(boolean location) throws Exception {
        MainActivity a = StartApp.open(location).get();
        settleNews(a);
        if (dialog() != null) dialog().dismiss();
        return a;
    }

    /** Waits until the first download and redraw end, then until the news download they start ends and enables its button. */
    static void settleNews(MainActivity a) throws Exception {
        StartApp.settleFirstRedraw(a);
        StartApp.settle(() -> a.findViewById(R.id.news_from_developer_button).isEnabled());
    }

    static com.google.android.gms.maps.model.Marker marker(com.google.android.gms.maps.GoogleMap map, int stationId) {
        for (com.google.android.gms.maps.model.Marker m : map.getMarkers())
            if (m.getTag() instanceof SavedStations && ((SavedStations) m.getTag()).getId() == stationId) return m;
        return null;
    }

    /** Waits, running the main looper, until a new dialog shows or until done holds. */
    static void settleOnDialog(Dialog before) throws Exception {
        StartApp.settle(() -> dialog() != before && dialog() != null && dialog().isShowing());
    }
}
