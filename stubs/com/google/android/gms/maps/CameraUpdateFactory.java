/*
 * Stand-in for the Google Maps client (it draws only through the Google Play services app, which
 * no machine here has): a plain replacement with the members the app calls and no drawing.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    /**
     * Unlike the real factory, this works before the maps library is initialized.
     */
    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom);
    }
}
