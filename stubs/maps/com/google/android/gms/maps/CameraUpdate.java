/* Stand-in for the Google Maps SDK (play-services-maps), which draws with Google Play services that this
 * host lacks: only the members that BusLocationActivity uses. Nothing is drawn; it keeps what it is given. */
package com.google.android.gms.maps;

public final class CameraUpdate {
    final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }
}
