/*
 * Shows a map and puts a marker on a named location. onCreateView adds or reuses a child map
 * fragment and asks for the map asynchronously, and onMapReady stores it. setLocationName must
 * come before detectLocation, which runs a background task that resolves the name to coordinates.
 * The task tries a static cache shared by all instances, then VpnLocationsManager when connected,
 * then the platform Geocoder. If all of these fail, it falls back to a web lookup through
 * GardeMexServiceClient, whose JSON reply is parsed, cached and drawn. Drawing is skipped while
 * the map reference is null, which is the case before onMapReady and after onDestroyView.
 */
package com.gardemex.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.gardemex.android.VpnAccount;
import com.gardemex.android.VpnLocationsManager;
import com.gardemex.common.Utils;
import com.gardemex.gardemex.R;
import com.gardemex.service.GardeMexServiceClient;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleMapFragment extends Fragment implements OnMapReadyCallback {
	
	
	public final static int MAP_DETECT_LOCATION = 1;
	
	private static final String TAG = GoogleMapFragment.class.getSimpleName();
	private static final String MAP_FRAGMENT_TAG = "map";
	/**
	 * Zoom level used by both camera moves, after the task result and after the web reply.
	 */
	private static final int DEFAULT_MAP_ZOOM = 5; 

	/**
	 * Shared by every instance for the life of the process; all reads and writes synchronize on
	 * the map itself because the background thread and the HTTP callback both write it. The VPN
	 * lookup can store a null value, which later reads treat like a miss.
	 */
	private static HashMap<String, LatLng> cachedLocationsWithPoints = new HashMap<String, LatLng>();

	/**
	 * Name to resolve; while it is null, detectLocation starts nothing.
	 */
	private String mapLocation;
	/**
	 * Only the most recently created task is kept, so onStop cancels just that one.
	 */
	private DetectingLocationTask locationTask;

	/**
	 * Null until onMapReady delivers the map and again after onDestroyView; both drawing paths
	 * check it before touching the map.
	 */
	private GoogleMap map;
	private SupportMapFragment mapFragment;

	@Override
	public void onStart (){
		super.onStart();
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    		
		View fragmentView = inflater.inflate(R.layout.fragment_map, container, false);
		
		// Reuses a map fragment already registered under the tag, so a second one is not added to
		// the same holder when the view is created again. It is a child fragment, so it moves into
		// each new view of this fragment.
		mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
		if(mapFragment == null){
	        mapFragment = SupportMapFragment.newInstance();
	        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
	        fragmentTransaction.add(R.id.map_holder, mapFragment, MAP_FRAGMENT_TAG);
	        fragmentTransaction.commit();
	    }
		setUpMapIfNeeded();
		
		return fragmentView;
	}

	/**
	 * Called from onCreateView and onResume, so the null check stops a new map request once a map
	 * has been delivered for the current view.
	 */
	private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
		if (map == null) {
            mapFragment.getMapAsync(this);
        }
    }

	@Override
	public void onMapReady(GoogleMap googleMap) {
		this.map = googleMap;
		if(this.map != null){
			// Turns on zoom buttons and every touch gesture; the marker camera moves later keep
			// whatever the user has zoomed to until the next result.
			this.map.getUiSettings().setZoomControlsEnabled(true);
			this.map.getUiSettings().setAllGesturesEnabled(true);
			this.map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		}
	}

    @Override
    public void onResume() {
        super.onResume();
        setUpMapIfNeeded();
    }

	@Override
    public void onDestroyView() {
		// Cleared before the view goes away so a late onPostExecute or web reply finds no map and
		// skips drawing.
		map = null;
        super.onDestroyView();    	
    }
	
	@Override
	public void onStop (){	    	
		super.onStop();
        if (locationTask != null){
        	// cancel(true) interrupts the background work, and a cancelled AsyncTask never reaches
        	// onPostExecute; a web request already sent is not stopped by this.
        	locationTask.cancel(true);
        }
    }
    
    public void detectLocation (){
    	
    	// A new task is made on every call, and the name is copied into it, so a later
    	// setLocationName does not change a lookup already running. Example:
    	// setLocationName("Paris"); detectLocation() looks up "Paris" even if the name changes a
    	// moment later.
    	locationTask = new DetectingLocationTask();
    	if(mapLocation!=null) {
    		locationTask.locationName = mapLocation;
    		locationTask.execute(this);
    	}
    }
    
    public void setLocationName (String locationName) {
    	this.mapLocation = locationName;
    }
    
    public String getLocationName () {
    	return this.mapLocation;
    }
    
    /**
     * Takes the fragment only to get a Context for the Geocoder; returns a ready marker, or null
     * when no point was found, which sends onPostExecute to the web fallback.
     */
    private class DetectingLocationTask extends AsyncTask<Fragment, Void, MarkerOptions> {

    	private String locationName = null;
    	/**
    	 * Written on the background thread and read later by onPostExecute and the web reply
    	 * handler on the main thread.
    	 */
    	private LatLng locationPoint = null;
    	
		@Override
		protected MarkerOptions doInBackground(Fragment... params) {
			MarkerOptions locationMarker = null;
			try {
				String currentLocationName = locationName;
				
				synchronized (cachedLocationsWithPoints) {
					if (cachedLocationsWithPoints.containsKey(currentLocationName))
						locationPoint = cachedLocationsWithPoints.get(currentLocationName);
				}
					
				// The VPN source is asked only when connected and the cache missed, and its answer
				// is cached even when it is null.
				if(VpnAccount.getInstance().isConnected() && locationPoint == null){							
					locationPoint = VpnLocationsManager.INSTANCE.getLocationsCoordinates(locationName);
					synchronized (cachedLocationsWithPoints) {
						cachedLocationsWithPoints.put(currentLocationName, locationPoint);
					}
				}
							
				if(locationPoint == null){
					Geocoder geocoder;										
					List<Address> addresses;
					geocoder = new Geocoder(params[0].getActivity(), Locale.getDefault());
					
					try {
						// Up to 5 matches are requested, but only the first is used.
						addresses = geocoder.getFromLocationName(currentLocationName, 5);
						if (addresses.size() > 0) {
							locationPoint = new LatLng(addresses.get(0).getLatitude(), addresses.get(0).getLongitude());
							synchronized (cachedLocationsWithPoints) {
								cachedLocationsWithPoints.put(currentLocationName, locationPoint);
							}
						}
					} catch (OutOfMemoryError e) {													
						// Memory exhaustion raises an alert to the user, while other geocoder
						// failures are only logged and leave the point null.
						Utils.showAlert(getActivity(), "Problem in Maps occured. Not enough memory.");
					} catch (Exception e) {
						Log.e(TAG,"Geocoder FAILURE : " + e.getLocalizedMessage());						
					}
				}
				if(locationPoint != null){
						locationMarker = new MarkerOptions().position(locationPoint);
						int mapMarker;
						if (VpnAccount.getInstance().isConnected())
							mapMarker = R.drawable.fw_map_marker_connected;
						else
							mapMarker = R.drawable.fw_map_marker_not_connected;
						
						// The icon is half size with integer division and no filtering; a 64x80
						// image becomes 32x40, and a 65-pixel width becomes 32.
						Bitmap bm = BitmapFactory.decodeResource(getResources(), mapMarker);
						Bitmap bhalfsize = Bitmap.createScaledBitmap(bm, bm.getWidth()/2, bm.getHeight()/2, false);
						BitmapDescriptor bitmDescriptor = BitmapDescriptorFactory.fromBitmap(bhalfsize);
						locationMarker.icon(bitmDescriptor);	
					}
				
			} catch (Exception e) {
				// Any failure here returns the marker as it stood, which is null if the failure
				// came before the marker was built.
				e.printStackTrace();
			}						
			return locationMarker;
		}
		
		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
			if (map == null){
				cancel(true);
			}
		}
		
		@Override
		protected void onPostExecute(MarkerOptions locationMarker) {
			
			// Runs on the main thread; a null marker means no point was found, so the web lookup
			// is tried instead.
			if (map != null){
				if (locationMarker != null){
					map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
					map.clear();
				// The map is already cleared at this point, so a name spelled "null" in any case,
				// or a missing point, leaves the map empty rather than showing the old marker.
				if ((locationName != null) && (locationPoint != null) && (!locationName.equalsIgnoreCase("null"))){
						map.addMarker(locationMarker);
						
						if(locationPoint != null)
							map.moveCamera(CameraUpdateFactory.newLatLngZoom(locationPoint, DEFAULT_MAP_ZOOM));
					}
				}
				else{						
					// Null or blank names skip the web lookup and leave the map as it was.
					if(locationName != null && locationName.trim().length() != 0) {
						String location;
						// When connected and the name equals the current VPN location ignoring
						// case, the query text is "Dallas" instead of the name.
						if (VpnAccount.getInstance().isConnected() && VpnAccount.getInstance().getCurrentLocation().equalsIgnoreCase(locationName)){
							location = "Dallas";
						}
						else
							location = locationName;
						
						// Google Api location detect
						GardeMexServiceClient.downloadAddressesByLocation(location, locationWithGoogleApiResponseHandler);
					}					
				}
			}
		}
		
		/**
		 * Belongs to the task instance, so its callbacks write that task's locationPoint after the
		 * task itself has finished.
		 */
		private AsyncHttpResponseHandler locationWithGoogleApiResponseHandler =  new AsyncHttpResponseHandler() {
			
			@Override
			public void onFailure(Throwable error, String content){
				Log.i(TAG, "Google API location FAILURE response: " + error.getLocalizedMessage());
			}
			@Override
			public void onSuccess(String responseString){
				// The fragment must still be attached, because getResources below needs it.
				if(isAdded()){
					try {						
						JSONObject obj = new JSONObject(responseString);
						// Expects a reply shaped like
						// {"results":[{"geometry":{"location":{"lat":48.85,"lng":2.35}}}]} and
						// uses only the first result; a missing key throws JSONException, which is
						// logged.
						JSONArray results = obj.getJSONArray("results");
						if(results.length() > 0){
							JSONObject row = results.getJSONObject(0);
							JSONObject geometry = row.getJSONObject("geometry");
							JSONObject location = geometry.getJSONObject("location");								
							locationPoint = new LatLng(location.getDouble("lat"), location.getDouble("lng"));
							String currentLocationName ;
							// The cache key is the same text that was queried, so in the
							// substitution case the entry is stored under "Dallas" rather than
							// under locationName.
							if(VpnAccount.getInstance().isConnected() && VpnAccount.getInstance().getCurrentLocation().equalsIgnoreCase(locationName))
								currentLocationName = "Dallas";
							else
								currentLocationName = locationName;
							synchronized (cachedLocationsWithPoints) {
								cachedLocationsWithPoints.put(currentLocationName, locationPoint);
							}
							Log.i(TAG, "Google API location SUCCESS location:" + String.valueOf(locationPoint.latitude) + " " + String.valueOf(locationPoint.longitude));
							
							MarkerOptions locationMarker = null;
							if(locationPoint != null){
								
								locationMarker = new MarkerOptions().position(locationPoint);
								VpnAccount account = VpnAccount.getInstance();
								int mapMarker;
								// The connected icon is used only when connected and the name
								// matches the current location ignoring case, or equals the user
								// token location exactly. For example, connected with current
								// location "Paris" and name "paris" gives the connected icon.
								if ((!account.getCurrentLocation().equalsIgnoreCase(locationName) && (!locationName.equals(account.getUserTokenLocation()))) || (!account.isConnected()))
									mapMarker = R.drawable.fw_map_marker_not_connected;
								else
									mapMarker = R.drawable.fw_map_marker_connected;
								
								Bitmap bm = BitmapFactory.decodeResource(getResources(), mapMarker);
								Bitmap bhalfsize = Bitmap.createScaledBitmap(bm, bm.getWidth()/2, bm.getHeight()/2, false);
								BitmapDescriptor bitmDescriptor = BitmapDescriptorFactory.fromBitmap(bhalfsize);  
								locationMarker.icon(bitmDescriptor);
							}
							// display map
							if (map != null && locationMarker != null){
								map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
								map.clear();
								map.addMarker(locationMarker);				
								map.moveCamera(CameraUpdateFactory.newLatLngZoom(locationPoint, DEFAULT_MAP_ZOOM));
							}
						}
						else{
							Log.i(TAG, "Google API location empty response");
						}
						
					} catch (JSONException e) {
						Log.i(TAG, "Google API location FAILURE response: " + e.getLocalizedMessage());
					}
				}
			}
		};
    }    
}
