// Stand-in for Google Maps (Play services) Marker: written for this app, only what it calls.
package com.google.android.gms.maps.model;

/**
 * The handle GoogleMap.addMarker returns for the marker it drew at a position.
 */
public final class Marker {

	private final LatLng position;

	public Marker(LatLng position) {
		this.position = position;
	}
}
