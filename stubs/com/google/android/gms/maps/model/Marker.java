/*
 * Stand-in for the Google Maps client (it draws only through the Google Play services app, which
 * no machine here has): a plain replacement with the members the app calls and no drawing.
 */
package com.google.android.gms.maps.model;

public final class Marker {

    private LatLng position;

    public Marker(LatLng position) {
        this.position = position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }
}
