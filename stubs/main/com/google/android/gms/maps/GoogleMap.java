// Stand-in for Google Maps (Play services) GoogleMap: written for this app, only what it calls.
// It draws no map: it keeps the markers and the camera zoom and writes them as text into the
// TextView of its SupportMapFragment, e.g. "Marker 40.7128, -74.0060 zoom 5".
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class GoogleMap {

	public static final int MAP_TYPE_NORMAL = 1;

	private final UiSettings uiSettings = new UiSettings();
	private final List<LatLng> markerPositions = new ArrayList<LatLng>();
	private int mapType = MAP_TYPE_NORMAL;
	// Null until the camera is first moved.
	private Float zoom;
	// The view of the SupportMapFragment while it exists, else null.
	private TextView view;

	GoogleMap() {
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setMapType(int type) {
		mapType = type;
	}

	/**
	 * Removes every marker; the camera stays where it is.
	 */
	public void clear() {
		markerPositions.clear();
		render();
	}

	public Marker addMarker(MarkerOptions options) {
		markerPositions.add(options.getPosition());
		render();
		return new Marker(options.getPosition());
	}

	public void moveCamera(CameraUpdate update) {
		zoom = update.zoom;
		render();
	}

	void attach(TextView view) {
		this.view = view;
		render();
	}

	void detach() {
		view = null;
	}

	/**
	 * One line per marker ("No marker" without any), the zoom after the last line once the
	 * camera has been moved.
	 */
	String describe() {
		StringBuilder text = new StringBuilder();
		for (LatLng position : markerPositions) {
			if (text.length() > 0) {
				text.append('\n');
			}
			text.append(String.format(Locale.US, "Marker %.4f, %.4f", position.latitude, position.longitude));
		}
		if (text.length() == 0) {
			text.append("No marker");
		}
		if (zoom != null) {
			float z = zoom;
			text.append(" zoom ").append(z == Math.rint(z) ? String.valueOf((int) z) : String.valueOf(z));
		}
		return text.toString();
	}

	private void render() {
		if (view != null) {
			view.setText(describe());
		}
	}
}
