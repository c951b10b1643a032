// Stand-in for Google Maps (Play services) UiSettings: written for this app, only what it calls.
package com.google.android.gms.maps;

/**
 * The map's controls. The text map of the stand-in has neither buttons nor gestures, so the
 * settings are only kept.
 */
public final class UiSettings {

	private boolean zoomControlsEnabled;
	private boolean allGesturesEnabled;

	UiSettings() {
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
	}

	public void setAllGesturesEnabled(boolean enabled) {
		allGesturesEnabled = enabled;
	}
}
