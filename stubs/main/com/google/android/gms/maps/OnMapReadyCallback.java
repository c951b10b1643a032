// Stand-in for Google Maps (Play services) OnMapReadyCallback: written for this app, only what it calls.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
	void onMapReady(GoogleMap googleMap);
}
