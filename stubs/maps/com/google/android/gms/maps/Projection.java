/* Stand-in for the Google Maps SDK (play-services-maps), which draws with Google Play services that this
 * host lacks: only the members that BusLocationActivity uses. Nothing is drawn; it keeps what it is given. */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

/** A flat projection of a SIZE x SIZE view centred on the camera: 256 * 2^zoom pixels per 360 degrees. */
public final class Projection {
    static final int SIZE = 1000;
    private final CameraPosition camera;
    private final double pixelsPerDegree;

    Projection(CameraPosition camera) {
        this.camera = camera;
        pixelsPerDegree = 256 * Math.pow(2, camera.zoom) / 360;
    }

    public Point toScreenLocation(LatLng latLng) {
        return new Point((int) Math.round(SIZE / 2.0 + (latLng.longitude - camera.target.longitude) * pixelsPerDegree),
                (int) Math.round(SIZE / 2.0 - (latLng.latitude - camera.target.latitude) * pixelsPerDegree));
    }

    public LatLng fromScreenLocation(Point point) {
        return new LatLng(camera.target.latitude - (point.y - SIZE / 2.0) / pixelsPerDegree,
                camera.target.longitude + (point.x - SIZE / 2.0) / pixelsPerDegree);
    }
}
