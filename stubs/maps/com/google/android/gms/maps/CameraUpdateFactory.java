/* Stand-in for the Google Maps SDK (play-services-maps), which draws with Google Play services that this
 * host lacks: only the members that BusLocationActivity uses. Nothing is drawn; it keeps what it is given. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(new CameraPosition(latLng, zoom));
    }

    /** Centres the bounds and takes the largest zoom at which they fit the map's view, less the padding. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        double span = Math.max(bounds.northeast.latitude - bounds.southwest.latitude, bounds.northeast.longitude - bounds.southwest.longitude);
        float zoom = span <= 0 ? 21 : (float) Math.min(21, Math.log((Projection.SIZE - 2 * padding) * 360 / (256 * span)) / Math.log(2));
        return new CameraUpdate(new CameraPosition(new LatLng((bounds.northeast.latitude + bounds.southwest.latitude) / 2,
                (bounds.northeast.longitude + bounds.southwest.longitude) / 2), zoom));
    }
}
