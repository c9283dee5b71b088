// Stand-in for Google Play services' GoogleMap (a renderer, not rebuilt here). It keeps what the app
// adds (markers, circles, polylines, camera, listeners) so that it can be read back, calls the
// info-window adapter when a marker's window is shown, and passes the user's taps on to the app's
// listeners through the perform... methods.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private InfoWindowAdapter infoWindowAdapter;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnMapClickListener mapClickListener;
    private OnMapLongClickListener mapLongClickListener;
    private Marker infoWindowMarker;
    private View infoWindowContents;
    private CameraUpdate camera;
    private boolean myLocationEnabled;

    public UiSettings getUiSettings() { return uiSettings; }

    public void setMyLocationEnabled(boolean enabled) { myLocationEnabled = enabled; }

    public void setPadding(int left, int top, int right, int bottom) {}

    public void moveCamera(CameraUpdate update) { camera = update; }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        camera = update;
        if (callback != null) callback.onFinish();
    }

    /** The stand-in has no tiles to wait for: the map counts as loaded on the next main-loop turn. */
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        if (callback != null) new Handler(Looper.getMainLooper()).post(callback::onMapLoaded);
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) { infoWindowAdapter = adapter; }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener l) { infoWindowClickListener = l; }

    public void setOnMapClickListener(OnMapClickListener l) { mapClickListener = l; }

    public void setOnMapLongClickListener(OnMapLongClickListener l) { mapLongClickListener = l; }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(this, options);
        circles.add(circle);
        return circle;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(this, options);
        polylines.add(polyline);
        return polyline;
    }

    // ---- what a device would show, read back by the start and the tests ----

    public List<Marker> getMarkers() { return new ArrayList<>(markers); }

    public List<Circle> getCircles() { return new ArrayList<>(circles); }

    public List<Polyline> getPolylines() { return new ArrayList<>(polylines); }

    public CameraUpdate getCamera() { return camera; }

    public boolean isMyLocationEnabled() { return myLocationEnabled; }

    /** The contents the adapter gave for the open info window (null: the default window). */
    public View getInfoWindowContents() { return infoWindowMarker == null ? null : infoWindowContents; }

    // ---- the user's gestures ----

    public void performMapClick(LatLng point) {
        if (mapClickListener != null) mapClickListener.onMapClick(point);
    }

    public void performMapLongClick(LatLng point) {
        if (mapLongClickListener != null) mapLongClickListener.onMapLongClick(point);
    }

    public void performInfoWindowClick(Marker marker) {
        if (infoWindowClickListener != null) infoWindowClickListener.onInfoWindowClick(marker);
    }

    // ---- called by the model stand-ins ----

    public void showInfoWindow(Marker marker) {
        infoWindowMarker = marker;
        infoWindowContents = null;
        if (infoWindowAdapter != null && infoWindowAdapter.getInfoWindow(marker) == null)
            infoWindowContents = infoWindowAdapter.getInfoContents(marker);
    }

    public void hideInfoWindow(Marker marker) {
        if (infoWindowMarker == marker) infoWindowMarker = null;
    }

    public boolean isInfoWindowShown(Marker marker) { return infoWindowMarker == marker; }

    public void remove(Object shape) {
        if (shape == infoWindowMarker) infoWindowMarker = null;
        markers.remove(shape);
        circles.remove(shape);
        polylines.remove(shape);
    }
}
