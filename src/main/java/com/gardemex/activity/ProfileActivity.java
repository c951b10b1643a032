/*
 * Location screen that stacks a map fragment over either a VPN settings fragment or a purchase
 * fragment. The intent extras and the VpnAccount state decide which lower fragment is added. The
 * trial extra gives settings in trial mode. A trial account, or a free account at a location that
 * is not free, gives the purchase fragment. Every other case gives the normal settings fragment.
 * The map re-detects its location on each onStart and after each VPN state update through the
 * VPNUpdated hook, and onUpgrade opens the upgrade screen for free or trial accounts.
 */
package com.gardemex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import com.gardemex.android.VpnAccount;
import com.gardemex.android.VpnLocationsManager;
import com.gardemex.fragments.ExtendedVPNSettingsFragment;
import com.gardemex.fragments.GoogleMapFragment;
import com.gardemex.fragments.ProfilePurchaseFragment;
import com.gardemex.gardemex.R;

public class ProfileActivity extends BaseActivity implements ExtendedVPNSettingsFragment.OnVPNSettingsListener,
        ExtendedVPNSettingsFragment.OnVPNTrialListener {

    public static final String PROFILE_TAG_SETTING_FRAGMENT = "PROFILE_TAG_SETTING_FRAGMENT";
    public static final String EXTRA_LOACATION_NAME = "EXTRA_LOACATION_NAME";
    public static final String EXTRA_TRIAL_NAME = "EXTRA_TRIAL_NAME"; // To detect trial mode or not
    public static final String EXTRA_START_CONNECTION_IMMIDIATELY = "EXTRA_START_CONNECTION_IMMIDIATELY";
    public static final String EXTRA_FINISH_CONNECTION_IMMIDIATELY = "EXTRA_FINISH_CONNECTION_IMMIDIATELY";
    private static final String TAG_PROFILE_GOOGLE_MAP_FRAGMENT = "TAG_PROFILE_GOOGLE_MAP_FRAGMENT";

    /**
     * Created in onCreate, which runs before onStart and any state callback, so VPNUpdated can
     * rely on it.
     */
    private GoogleMapFragment		    mapFragment;
    private boolean isTrial;
    private ExtendedVPNSettingsFragment fragment;

    @Override
    public void VPNUpdated(){
        super.VPNUpdated();
        mapFragment.detectLocation();
    }
    @Override
    public void onStart(){
        super.onStart();
        // Called directly so the map refreshes on every start, not only when a connection state
        // update arrives.
        VPNUpdated();
    }
    @Override
    public void onStop(){
        super.onStop();
        
    }
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_profile);

	getActionBar().setDisplayHomeAsUpEnabled(true);

	Intent intent = getIntent();

	mapFragment = new GoogleMapFragment();
	// The intent must carry extras, since getExtras() is dereferenced without a check.
	String locationName = intent.getExtras().getString(EXTRA_LOACATION_NAME);
	// A missing name, or "Trial" in any letter case, falls back to the account's current location;
	// "trial" therefore shows the current location on the map.
	mapFragment.setLocationName(locationName != null && !"Trial".equalsIgnoreCase(locationName) ? locationName
		: VpnAccount.getInstance().getCurrentLocation());
        addFragment(R.id.profile_fragment_container, mapFragment, TAG_PROFILE_GOOGLE_MAP_FRAGMENT);

	// Rely on information stored within VpnAccount class in order to
	// determine whether the current selected location is shown with the
	// upgrade options layout or the ExtendedVPNSettings layout.
        
        final VpnAccount account = VpnAccount.getInstance();
        
        Bundle bundle = getIntent().getExtras();
        isTrial = bundle.getBoolean(EXTRA_TRIAL_NAME, false);
        TextView  textview = (TextView) findViewById(R.id.profile_location_title);
        // The title uses the raw extra, not the map's fallback, so without the trial flag a
        // missing name leaves the title empty.
        textview.setText(isTrial ? "Trial" : locationName);

        VpnAccount.AccountType accountType = account.getAccountType();

	// The trial extra takes priority over the account type, so trial mode shows settings even for
	// an account that would otherwise get the purchase fragment.
	if (isTrial) {
	    fragment = new ExtendedVPNSettingsFragment();
        fragment.setTrialMode(true);
	    fragment.setListener(this);
	    fragment.setStartConnectionImmidiately(bundle.getBoolean(
                EXTRA_START_CONNECTION_IMMIDIATELY, false));
	    fragment.setFinishConnectionImmidiately(bundle.getBoolean(
                EXTRA_FINISH_CONNECTION_IMMIDIATELY, false));
	    fragment.setTrialListener(this);
	    fragment.setmStrSelectedLocation(locationName);
        addFragment(R.id.profile_second_fragment_container, fragment, "TAG_SETTING_FRAGMENT");
        
	} else if (account.isTrialAccountType()
		   || (accountType == VpnAccount.AccountType.AT_FreeAccount &&
                       !VpnLocationsManager.INSTANCE.isFreeLocation(locationName))) {
	    // Reached for a trial account type, or a free account whose chosen location is not a free
	    // location.
	    ProfilePurchaseFragment fragment = new ProfilePurchaseFragment();
        addFragment(R.id.profile_second_fragment_container, fragment, "TAG_PROFILE_PURCHASE_FRAGMENT");
	} else {            
            fragment = new ExtendedVPNSettingsFragment();
            // Here isTrialAccountType() is always false, because the branch above takes every
            // trial account.
            fragment.setTrialMode(account.isTrialAccountType());
            fragment.setListener(this);
            fragment.setStartConnectionImmidiately(bundle.getBoolean(
                EXTRA_START_CONNECTION_IMMIDIATELY, false));
            fragment.setFinishConnectionImmidiately(bundle.getBoolean(
                EXTRA_FINISH_CONNECTION_IMMIDIATELY, false));
            fragment.setmStrSelectedLocation(locationName);
            fragment.setFreeMode(account.isFree());
            addFragment(R.id.profile_second_fragment_container, fragment, "TAG_SETTING_FRAGMENT");
       
	}
	

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

	switch (item.getItemId()) {

	case android.R.id.home:
	    // The action bar home button behaves like the Back key.
	    super.onBackPressed();
	    return true;
	default:
	    return super.onOptionsItemSelected(item);
	}
    }

    @Override
    public void onShowUpgradeOption()
    {

    }

    @Override
    public void onCancelUpgradeOption()
    {

    }

    @Override
    public void onUpgrade()
    {
        final VpnAccount account = VpnAccount.getInstance();
        
        // Paid accounts that are not trials return here without opening the upgrade screen.
        if(!account.isFree() && !account.isTrialAccountType()) return;

        Intent upgradeAcccountIntent = new Intent(this, UpgradeAccountActivity.class);
        // Notify that we should perform full upgrade for free account
        upgradeAcccountIntent.putExtra("EXTRA_UPGRADE_TAG", "FULL_UPGRADE");
        startActivity(upgradeAcccountIntent);
    }
}
