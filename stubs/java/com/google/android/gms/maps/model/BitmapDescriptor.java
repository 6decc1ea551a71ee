// Stand-in for Google Maps' BitmapDescriptor: a marker image, here the hue of the default marker.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }

    /** The stand-in's way to read the colour a marker was given. */
    public float getHue() {
        return hue;
    }
}
