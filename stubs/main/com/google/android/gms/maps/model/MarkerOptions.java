// Stand-in for Google Maps (Play services) MarkerOptions: written for this app, only what it calls.
package com.google.android.gms.maps.model;

/**
 * What GoogleMap.addMarker draws: a position and an icon. The setters return this for chaining.
 */
public final class MarkerOptions {

	private LatLng position;
	private BitmapDescriptor icon;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	public LatLng getPosition() {
		return position;
	}
}
