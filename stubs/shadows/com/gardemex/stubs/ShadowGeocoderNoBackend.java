package com.gardemex.stubs;

import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric shadow standing in for a device without a geocoding backend. Robolectric has no
 * location service, so Geocoder's blocking lookup would wait a minute for an answer that never
 * comes; here it fails at once, as Android's Geocoder does when no backend is present.
 */
@Implements(Geocoder.class)
public class ShadowGeocoderNoBackend {

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
        throw new IOException("Service not Available");
    }
}
