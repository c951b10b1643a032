/*
 * Keeps one shared catalogue of VPN server locations, parsed from XML text that is passed in or
 * read from an asset file, and a separate map from location names to map coordinates.
 * prepareLocationsFile must run before the lookup methods. It parses into mLocations, moves the
 * entry named "Trial" (any case) out into its own field, and rebuilds the name lists from the
 * entries that remain. prepareCoordinatesFile fills the coordinate map that
 * getLocationsCoordinates reads. Lookups match names exactly, except that getLocation checks the
 * trial name before the list.
 */
package com.gardemex.android;

import com.google.android.gms.maps.model.LatLng;
import com.gardemex.GardeMexApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class VpnLocationsManager {

    /**
     * Parsed locations with the trial entry removed; null until a parse succeeds.
     */
    private List<Location> mLocations;
    private List<String> mLocationsNames;
    /**
     * Names of locations whose isFreeLocation is true; isFreeLocation(String) tests membership by
     * exact string.
     */
    private List<String> mFreeLocationsNames;
    private Location mTrialLocation;
    private HashMap<String, LatLng> mCoordinates;

    public static final String TRIAL_LOCATION_KEY = "Trial";

    public static final String LOCATIONS_COORDINATES = "coordinates.xml";

    public boolean isFreeLocation(String locationName) {
        return mFreeLocationsNames.contains(locationName);
    }

    public List<Location> getLocations() {
        return mLocations;
    }

    /**
     * Paid types match an entry that is neither free nor freemium, a free account matches a free
     * entry, and freemium matches a freemium entry. Any other type returns the trial location on
     * the first pass of the loop, so with an empty list it gets null instead.
     */
    public Location getFirstLocationByAccountType(VpnAccount.AccountType accType) {
        if (mLocations != null) {
            for (Location l : mLocations) {
                if (accType == VpnAccount.AccountType.AT_PaidAccount
                        || accType == VpnAccount.AccountType.AT_PaidAndroidOnly) {
                    if (!l.isFreeLocation() && !l.isFreemiumLocation()) {
                        return l;
                    }
                } else if (accType == VpnAccount.AccountType.AT_FreeAccount) {
                    if (l.isFreeLocation()) {
                        return l;
                    }
                } else if (accType == VpnAccount.AccountType.AT_Freemium) {
                    if (l.isFreemiumLocation()) {
                        return l;
                    }
                } else {
                    // The trial location is kept outside of the locations list
                    return getTrialLocation();
                }
            }

            return null;
        } else {
            return null;
        }
    }

    public List<String> getLocationsNames() {
        return mLocationsNames;
    }

    public Location getTrialLocation() {
        return mTrialLocation;
    }

    /**
     * The trial name is compared before the list because configLocationsList has removed the trial
     * entry from the list. Returns null when no name matches or before any parse.
     */
    public Location getLocation(String locName) {
        if (locName == null) {
            return getDefaultLocation();
        } else if (getTrialLocation() != null && locName.equals(getTrialLocation().getName())) {
            return getTrialLocation();
        } else if (mLocations != null) {
            for (Location l : mLocations) {
                if (l.getName().equals(locName)) {
                    return l;
                }
            }
        }

        return null;
    }

    /**
     * Needs a successful parse that left at least one location.
     */
    public Location getDefaultLocation() {
        return mLocations.get(0);
    }

    public void prepareLocationsFile(String contents) {
        handleLocations(contents);
    }

    private void handleLocations(String contents) {
        // A null argument means the bundled asset LOCATIONS_FILE_NAME is read instead.
        if (contents == null) {
            // Get the contents from the file in the assets folder
            contents = readFileContents(LOCATIONS_FILE_NAME);
        }

        LocationsParser locParser = new LocationsParser();

        try {
            // Copied into an ArrayList so configLocationsList can remove from it; on a parse error
            // the previous list and name lists are kept.
            mLocations = new ArrayList<>(locParser.parse(new StringReader(contents)));

            configLocationsList();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void configLocationsList() {
        if (mLocations != null) {

            // The last entry is tried first and the whole list is scanned only if it is not the
            // trial; for names [US, UK, Trial] the first check hits, while for [Trial, US] the
            // scan finds index 0.
            mTrialLocation = mLocations.get(mLocations.size() - 1);
            if (!mTrialLocation.getName().equalsIgnoreCase(TRIAL_LOCATION_KEY)) {
                mTrialLocation = null;
                for (Location l : mLocations) {
                    if (l.getName().equalsIgnoreCase(TRIAL_LOCATION_KEY)) {
                        mTrialLocation = l;
                        break;
                    }
                }
            }

            if (mTrialLocation != null) {
                // Taking the trial out keeps it out of the name lists and out of the scan in
                // getFirstLocationByAccountType.
                mLocations.remove(mTrialLocation);
            }

            // Rebuilt on every parse, so the lists follow only the latest file.
            mLocationsNames = new ArrayList<>();
            mFreeLocationsNames = new ArrayList<>();

            for (Location l : mLocations) {
                mLocationsNames.add(l.getName());
                if (l.isFreeLocation()) {
                    mFreeLocationsNames.add(l.getName());
                }
            }
        }
    }

    private String readFileContents(String locationsFileName) {
        String fileContents = null;

        try {
            InputStream fis = GardeMexApplication.getInstance().getAssets().open(locationsFileName);

            BufferedReader br = new BufferedReader(new InputStreamReader(fis));

            StringBuilder sb = new StringBuilder();
            String line;
            // readLine drops line terminators, so the lines are joined with no separators.
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            br.close();

            fileContents = sb.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return fileContents;
    }

    public void prepareCoordinatesFile(String contents) {
        if (contents == null) {
            contents = readFileContents(LOCATIONS_COORDINATES);
        }

        if (contents != null) {
            CoordinatesParser coordParser = new CoordinatesParser();

            try {
                mCoordinates = coordParser.parse(new StringReader(contents));
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public LatLng getLocationsCoordinates(String locationName) {
        // Exact-name lookup that gives null for names missing from the map.
        return mCoordinates.get(locationName);
    }

    /**
     * Shared instance used by callers such as VpnStarter.
     */
    public static final VpnLocationsManager INSTANCE = new VpnLocationsManager();
    public static final String LOCATIONS_FILE_NAME = "locations-v3.xml";
}
