/*
 * Stand-in for the Google Maps client (it draws only through the Google Play services app, which
 * no machine here has): a plain replacement with the members the app calls and no drawing.
 * A camera move: the target and the zoom that animateCamera takes over.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
