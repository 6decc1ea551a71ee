// Stand-in for Google Maps' Marker: a marker kept by its GoogleMap, with an id "m0", "m1", ... in the order added.
package com.google.android.gms.maps.model;

public final class Marker {
    /** Tells the map which marker's info window is open (only one at a time). */
    public interface InfoWindowHost {
        void setShownInfoWindow(Marker marker);

        Marker getShownInfoWindow();
    }

    private final String id;
    private final InfoWindowHost host;
    private LatLng position;
    private String title;
    private String snippet;
    private BitmapDescriptor icon;
    private boolean visible;

    public Marker(String id, MarkerOptions options, InfoWindowHost host) {
        this.id = id;
        this.host = host;
        position = options.getPosition();
        title = options.getTitle();
        snippet = options.getSnippet();
        icon = options.getIcon() != null ? options.getIcon() : BitmapDescriptorFactory.defaultMarker();
        visible = options.isVisible();
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        if (!visible && host.getShownInfoWindow() == this) {
            host.setShownInfoWindow(null);
        }
    }

    /** Opens this marker's info window (closing any other); a hidden or untitled marker shows none. */
    public void showInfoWindow() {
        if (visible && title != null) {
            host.setShownInfoWindow(this);
        }
    }

    public boolean isInfoWindowShown() {
        return host.getShownInfoWindow() == this;
    }

    @Override
    public String toString() {
        return "Marker{" + id + " " + position + " " + title + " " + snippet + "}";
    }
}
