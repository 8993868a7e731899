/* Stand-in for the Google Maps SDK (play-services-maps), which draws with Google Play services that this
 * host lacks: only the members that BusLocationActivity uses. Nothing is drawn; it keeps what it is given. */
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
