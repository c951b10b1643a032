/*
 * Main screen of a VPN client. It shows connection state, public IP and location, account type and
 * data usage in two list views (the main list and a side drawer), a location spinner, and a switch
 * that connects or disconnects. onCreate builds the views and lists and binds to OpenVpnService.
 * onStart rebuilds the lists, fills their texts through VPNUpdated, registers for byte counts and,
 * when not connected, asks the server for client status; the JSON reply updates the VpnAccount
 * singleton that the rest of the screen reads. Connecting goes through connectVPN. VPN state
 * changes arrive in updateState and are applied by updateUIState, which uses
 * selected_location_index, prev_status, reconnect_after_disconnect and mUserDisconnect to decide
 * what a dropped connection means.
 */
package com.gardemex.activity;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.gardemex.android.Location;
import com.gardemex.android.LogWindow;
import com.gardemex.android.VpnAccount;
import com.gardemex.android.VpnAccount.AccountType;
import com.gardemex.android.VpnLocationsManager;
import com.gardemex.android.VpnStarter;
import com.gardemex.common.Utils;
import com.gardemex.common.adapters.CustomMenuAdapter;
import com.gardemex.common.adapters.MenuContentItem;
import com.gardemex.common.socialize.TweetSharingManger;
import com.gardemex.fragments.GoogleMapFragment;
import com.gardemex.openvpn.OpenVpn;
import com.gardemex.openvpn.OpenVpnService;
import com.gardemex.gardemex.R;
import com.gardemex.service.ClientRequestFormatter;
import com.gardemex.service.GardeMexServiceClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own listener for VPN byte counts, share clicks from CustomMenuAdapter, the
 * connect switch and VPN state changes.
 */
public class MenuActivity extends BaseActivity implements OpenVpn.ByteCountListener,CustomMenuAdapter.OnShareClickListener,CompoundButton.OnCheckedChangeListener,OpenVpn.StateListener {
	
	/**
	 * Preference key in the "gardemex" file that holds the name of the last location connectVPN
	 * started; populateVpnLocationList reads it back to restore the spinner.
	 */
	private static final String LOCATION_KEY = "selected_location";
	private static final String TAG_GOOGLE_MAP_FRAGMENT = "TAG_GOOGLE_MAP_FRAGMENT";
	/**
	 * Static, so it outlives a single activity instance; holds the IP from the last client-status
	 * reply and is shown as the public IP while not connected. It is empty until a reply arrives.
	 */
	private static String currentIp="";

	private Menu menu;
	private UiLifecycleHelper uiHelper;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ListView mMainListView;
    private ActionBarDrawerToggle mDrawerToggle;

    private CharSequence mDrawerTitle;
    private CharSequence mTitle;

    private CustomMenuAdapter adapter;
    private List<MenuContentItem> dataList;
    private CustomMenuAdapter sideMenuAdapter;
    private List<MenuContentItem> sideMenuDatalist;
    protected OpenVpnService mService;
    private List<String> location_name_list;
    private GoogleMapFragment mapFragment;
    /**
     * Created by initCellsContainers only for non-paid accounts with tracked bandwidth;
     * updateDataUsageMenuItem checks it for null before writing the usage text.
     */
    private MenuContentItem dataUsageMenuItem;
    /**
     * Cumulative byte counters seen on the previous updateByteCount call; updateUIState resets
     * both to 0 on any status other than connected, so a new session is counted from zero.
     */
    private long last_in;
    private long last_out;
    /**
     * Intent extra key; when true, onStart shows the trial-converted dialog.
     */
    public static final String       SHOW_TRIAL_AS_FREEMIUM             = "ShowTrialConverted";
    private boolean showTrialAccountConverted = false;
    /**
     * Position in location_name_list, not in the full location list; -1 means no choice, and
     * getSelectedLocation then falls back to the first location for the account type.
     */
    private int selected_location_index = -1;
    /**
     * Set by connectToLocation when it disconnects in order to switch location; updateUIState
     * consumes it on the next connected-to-not-connected transition and reconnects.
     */
    private boolean reconnect_after_disconnect = false;
    /**
     * True after disconnectVPN, false after connectVPN starts a connection; lets updateUIState
     * tell a requested disconnect from a dropped connection, which triggers the data limit check.
     */
    private boolean mUserDisconnect = false;
    /**
     * Status from the previous updateUIState call, used to detect the transition from connected to
     * not connected.
     */
    private OpenVpn.ConnectionStatus prev_status = OpenVpn.ConnectionStatus.STATUS_NOTCONNECTED;

    /**
     * Recomputes every display string from VpnAccount and writes it into the list items matched by
     * action identifier, then notifies both adapters. It needs initCellsContainers and the map
     * fragment in place first. It is called from onStart, after a client-status reply, and from
     * updateUIState on connect and disconnect transitions.
     */
    @Override
    public void VPNUpdated() {
    	super.VPNUpdated();
        // update menu values 
        Log.i("VPNUpdated", "Update UI after vpn state changes");

        
        VpnAccount currentAccount       = VpnAccount.getInstance();

        // UUID accounts have a generated user name, so a fixed label is shown instead, chosen by
        // whether the account is paid.
        String currentUserName = currentAccount.getUserName();
        if (currentAccount.isUUIDAccount(this)) {
            if (currentAccount.isAnyPaid()) {
                currentUserName = getString(R.string.android_username);
            } else {
                currentUserName = getString(R.string.free_trial_username);
            }
        }

        // While connected, the token set from the VPN SUCCESS message is shown; otherwise the last
        // IP from the client-status reply is shown.
        String currentToken = (VpnAccount.getInstance().isConnected())?
        		 VpnAccount.getInstance().getUserToken() : currentIp;
        String currentUserTokenLocation = (currentAccount.isConnected())?
        		currentAccount.getUserTokenLocation() : currentAccount.getCurrentLocation();
        String currentSecureState       = (currentAccount.isConnected())
                ? getString(R.string.secure)
                : getString(R.string.not_secure);
        // The first matching test wins in the order paid, trial, freemium, disabled, then free;
        // for example an account that is both trial and disabled shows the trial label.
        String currentAccountType       = (currentAccount.isAnyPaid())
                ? getString(R.string.premium)
                : (currentAccount.isTrialAccountType())
                    ? getString(R. string.trial)
                    : (currentAccount.isFreemium())
                        ? getString(R.string.freemium)
                            : (currentAccount.isDisabled())
                                    ? getString(R.string.disabled)
                                    : getString(R.string.free);
        	
        String currentPublicLocation    = currentAccount.getAdjustedTokenLocation(currentUserTokenLocation);

        // Re-runs map detection only when the location name differs, case-insensitively, from what
        // the map already shows, so repeated refreshes don't repeat the lookup.
        if(!currentUserTokenLocation.equalsIgnoreCase(mapFragment.getLocationName())){
        	mapFragment.setLocationName(currentUserTokenLocation);
        	mapFragment.detectLocation();
        }

        PackageManager manager = getPackageManager();
        PackageInfo info;
        
        for (MenuContentItem item : dataList) {
            switch (item.getActionIdentifier()) {
                case NONE_ACTION_PUBLIC_IP:
                    item.setItemText(currentToken);
                    break;

                case NONE_ACTION_CONNECTION:
                    item.setItemText(currentSecureState);
                    break;

                case NONE_ACTION_PUBLIC_LOCATION:
                    // A token location of "Trial" in any letter case is shown as the literal
                    // "Trial" instead of the adjusted location.
                    item.setItemText("Trial".equalsIgnoreCase(currentAccount.getUserTokenLocation()) ? "Trial" : currentPublicLocation);
                    break;
                    
                case NONE_ACTION_APP_VERSION:
                	// currentSecureState is reused here as scratch; this relies on the connection
                	// item coming before the version item in dataList, as initCellsContainers adds
                	// them. Any exception from the package lookup leaves the text "undefined".
                	info = null;
					try {
						info = manager.getPackageInfo(getPackageName(), 0);
					} catch (Exception e) {
					} 
                	currentSecureState = "undefined";
                	if (info != null) {
                	    currentSecureState = info.versionName;
                	    
                	}
                	
                	item.setItemText(currentSecureState);
                    break;
            }
        }

        for (MenuContentItem sideItem : sideMenuDatalist) {
            switch (sideItem.getActionIdentifier()) {
                case NONE_ACTION_ACCOUNT:
                    sideItem.setItemText(currentAccountType);
                    break;
                case NONE_ACTION_USERNAME:
                    sideItem.setItemText(currentUserName);
                    break;
            }
        }
        // The items were edited in place, so both adapters must be told to redraw.
        adapter.notifyDataSetChanged();
        sideMenuAdapter.notifyDataSetChanged();
    }
    
    /**
     * Refreshes the switch label from the current account state. menu is null until
     * onCreateOptionsMenu has run, and any exception from the menu lookups is swallowed.
     */
    protected void onResume() {
        super.onResume();
        uiHelper.onResume();
        Switch connectButton = (Switch) findViewById(R.id.vpn_connect_switch);
        connectButton.setText(VpnAccount.getInstance().isConnected()?R.string.disconnect_from_gardemex:R.string.connect_to_gardemex);
        try {
	        if (menu != null) {
		       // Logout is offered only to named accounts and login only to UUID accounts.
		       menu.findItem(R.id.menu_item_logout).setVisible(!VpnAccount.getInstance().isUUIDAccount(this));
		       menu.findItem(R.id.menu_item_login).setVisible(VpnAccount.getInstance().isUUIDAccount(this));
	        }
        } catch (Exception e) {}
    }

    @Override
    public void onPause() {
        super.onPause();
        uiHelper.onPause();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        uiHelper.onSaveInstanceState(outState);
    }

    public void onDestroy() {
        super.onDestroy();
        uiHelper.onDestroy();
        // Releases the binding made at the end of onCreate.
        if (mConnection != null) unbindService(mConnection);
    }
    
    @Override
    protected void onStart() {
    	super.onStart();

        // Lists are rebuilt before VPNUpdated fills them, because the account may have changed
        // since onCreate, for example after logging in on another screen.
        initCellsContainers();
        VPNUpdated();

        // Register to receive any changes in the number of bytes received
        OpenVpn.addByteCountListener(this);

        VpnAccount currentAccount = VpnAccount.getInstance();
        // Server status is queried only when not connected and a user name exists; the reply is
        // handled by locationWithIpResponseHandler.
        if (!currentAccount.isConnected() && currentAccount.getUserName() != null) {
           queryClientStatus(currentAccount);
        }
        if (showTrialAccountConverted) {
            // Shown at most once per install, guarded by a stored preference flag.
            showTrialAccountUpgraded();
        }

    }

	/**
	 * Sends a GET to the client-status endpoint with the user name as the only attribute.
	 */
	private void queryClientStatus(VpnAccount currentAccount) {
		ClientRequestFormatter crf = new ClientRequestFormatter("https://api.safetunnel.example/", "mobile_app/common/client_status.php");
        crf.addAttribute("username", currentAccount.getUserName());
		Log.i("queryClientStatus", currentAccount.getUserName());

        GardeMexServiceClient.get(crf, null,
        		locationWithIpResponseHandler);
	}
    
    @Override
    protected void onStop() {
    	super.onStop();
    	// Unregister from receiving byte counts
    	OpenVpn.removeByteCountListener(this);
    }
    
    /**
     * Rebuilds both lists from scratch and attaches new adapters to the drawer and the main list.
     * Which items appear depends on whether the account is paid, trial or tracked. Texts for
     * status items are placeholders until VPNUpdated runs. If there is no VpnAccount instance,
     * nothing is rebuilt.
     */
    private void initCellsContainers() {

        VpnAccount currentAccount = VpnAccount.getInstance();

        if (currentAccount != null) {

            sideMenuDatalist = new ArrayList<MenuContentItem>();

            // The sign-in entry is offered to every account that is not paid.
            if (!currentAccount.isAnyPaid()) {
                sideMenuDatalist.add(new MenuContentItem(
                        getString(R.string.login_btn_login_text),
                        null,
                        true,
                        MenuContentItem.ActionIdentifiers.SIGN_IN
                ));
            }

            String currentUserName = currentAccount.getUserName();
            if (currentAccount.isUUIDAccount(this)) {
                if (currentAccount.isAnyPaid()) {
                    currentUserName = getString(R.string.android_username);
                } else {
                    currentUserName = getString(R.string.free_trial_username);
                }
            }

            sideMenuDatalist.add(new MenuContentItem(
                    getString(R.string.username_capitalize),
                    currentUserName,
                    false,
                    MenuContentItem.ActionIdentifiers.NONE_ACTION_USERNAME
            ));
            // The account item starts with the trial text; VPNUpdated replaces it with the real
            // account type.
            sideMenuDatalist.add(new MenuContentItem(
                    getString(R.string.gardemex_account_title),
                    getString(R.string.trial),
                    true,
                    MenuContentItem.ActionIdentifiers.NONE_ACTION_ACCOUNT
            ));
            // The data usage item exists only for non-paid accounts whose bandwidth is tracked,
            // and it starts with the usage known at this moment.
            if (!currentAccount.isAnyPaid() ) {
            	if (currentAccount.isBandWidthTrackedUser()) {
            		String usage = currentAccount.getBandwidthUsageAsString();
					dataUsageMenuItem = new MenuContentItem(
                            getString(R.string.data_usage),
                            usage ,
                            true,
                            MenuContentItem.ActionIdentifiers.NONE_ACTION_BYTECOUNT
                    );
					sideMenuDatalist.add(dataUsageMenuItem);
            	}

            }
            // Upgrade offers appear only for accounts that are not paid.
            if (!VpnAccount.getInstance().isAnyPaid()) {
                sideMenuDatalist.add(new MenuContentItem(getString(R.string.gardemex_premium)));

                sideMenuDatalist.add(new MenuContentItem(
                        getString(R.string.android_computer_sync),
                        getString(R.string.save_up_to_45),
                        false,
                        MenuContentItem.ActionIdentifiers.UPGRADE_FOR_ANDROID_AND_PC_ACTION
                ));
                sideMenuDatalist.add(new MenuContentItem(
                        getString(R.string.android_sync),
                        getString(R.string.save_up_to_6),
                        false,
                        MenuContentItem.ActionIdentifiers.UPGRADE_FOR_ANDROID_ACTION
                ));
                sideMenuDatalist.add(new MenuContentItem(getString(R.string.gardemex_provides)));
            }
            sideMenuDatalist.add(new MenuContentItem(" "));
            sideMenuDatalist.add(new MenuContentItem(
                    getString(R.string.support),
                    null,
                    true,
                    MenuContentItem.ActionIdentifiers.SUPPORT_ACTION
            ));
            sideMenuDatalist.add(new MenuContentItem(
                    getString(R.string.bug_report),
                    null,
                    true,
                    MenuContentItem.ActionIdentifiers.REPORT_A_BUG_ACTION
            ));
          sideMenuDatalist.add(new MenuContentItem(
		            getString(R.string.service_terms),
                  null,
                  true, 
                  MenuContentItem.ActionIdentifiers.TERM_OF_SERVICE_ACTION
          ));
          sideMenuDatalist.add(new MenuContentItem(
		            getString(R.string.privacy_policy),
              null,
		            true, 
              MenuContentItem.ActionIdentifiers.PRIVACY_POLICY_ACTION
          ));
	        sideMenuDatalist.add(new MenuContentItem(
		            getString(R.string.share),
	                null,
		            true, 
	                MenuContentItem.ActionIdentifiers.SHARE_ACTION
	        ));
	        
	        // The adapter is also the click listener, so item actions are handled inside
	        // CustomMenuAdapter by action identifier.
	        sideMenuAdapter = new CustomMenuAdapter(this, R.layout.custom_menu_item,sideMenuDatalist);
	        mDrawerList.setAdapter(sideMenuAdapter);
	        mDrawerList.setOnItemClickListener(sideMenuAdapter);

            dataList = new ArrayList<MenuContentItem>();

            // The complete-purchase entry appears only for trial accounts whose purchase is not
            // completed.
            if (VpnAccount.getInstance().isPurchaseNotCompleted() && VpnAccount.getInstance().isTrialAccountType()) {
                dataList.add(new MenuContentItem(
                        getString(R.string.complete_purchase),
                        null,
                        true,
                        MenuContentItem.ActionIdentifiers.COMPLETE_PURCHASE_ACTION
                ));
                dataList.add(new MenuContentItem(" "));
            }

            if (!VpnAccount.getInstance().isAnyPaid()) {
                dataList.add(new MenuContentItem(getString(R.string.upgrade_now)));

                dataList.add(new MenuContentItem(
                        getString(R.string.android_computer_sync),
                        getString(R.string.save_up_to_45),
                        false,
                        MenuContentItem.ActionIdentifiers.UPGRADE_FOR_ANDROID_AND_PC_ACTION
                ));
                dataList.add(new MenuContentItem(
                        getString(R.string.android_sync),
                        getString(R.string.save_up_to_6),
                        false,
                        MenuContentItem.ActionIdentifiers.UPGRADE_FOR_ANDROID_ACTION
                ));
    
                dataList.add(new MenuContentItem(getString(R.string.gardemex_enjoy)));
            }
            // These four status items start empty and are filled by VPNUpdated, which finds them
            // by identifier.
            dataList.add(new MenuContentItem(
                    getString(R.string.connection),
                    "",
                    true,
                    MenuContentItem.ActionIdentifiers.NONE_ACTION_CONNECTION
            ));
            dataList.add(new MenuContentItem(
                    getString(R.string.public_location),
                    "",
                    true,
                    MenuContentItem.ActionIdentifiers.NONE_ACTION_PUBLIC_LOCATION
            ));
            dataList.add(new MenuContentItem(
                    getString(R.string.public_ip),
                    "",
                    true,
                    MenuContentItem.ActionIdentifiers.NONE_ACTION_PUBLIC_IP
            ));
            dataList.add(new MenuContentItem(
		            getString(R.string.app_version),
		            "",
		            true, 
		            MenuContentItem.ActionIdentifiers.NONE_ACTION_APP_VERSION
	        ));

            adapter = new CustomMenuAdapter(this, R.layout.custom_menu_item, dataList);
            mMainListView.setAdapter(adapter);
            mMainListView.setOnItemClickListener(adapter);
        }
    }

    /**
     * Order matters here: the layout must be set before any findViewById. mapFragment must exist
     * before VPNUpdated reads it in onStart. The service binding is made last; mService stays null
     * until onServiceConnected.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main_menu);

        // Defaults to false, and is set only when the launching intent carries
        // SHOW_TRIAL_AS_FREEMIUM.
        showTrialAccountConverted       = false;
        Intent intent                   = getIntent();
        if (intent != null) {
            Bundle bundle               = intent.getExtras();
            if (bundle != null) {
                showTrialAccountConverted   = bundle.getBoolean(SHOW_TRIAL_AS_FREEMIUM);
            }
        }

        // Set up facebook activity
        uiHelper = new UiLifecycleHelper(this, null);
        // Each lifecycle method of this activity forwards to uiHelper so the share dialogs started
        // in shareClickedWithType can track their state.
        uiHelper.onCreate(savedInstanceState);

        // Add a fragment for the google map
        mapFragment = new GoogleMapFragment();
        addFragment(R.id.menu_fragment_container, mapFragment, TAG_GOOGLE_MAP_FRAGMENT);

        // Both titles start as the activity title; the drawer toggle switches between them on open
        // and close.
        mTitle 		= mDrawerTitle 	= getTitle();
        mDrawerLayout 	= (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList 	= (ListView) findViewById(R.id.left_drawer);
        mMainListView 	= (ListView) findViewById(R.id.main_drawer);
        
        Switch vpn_switch = (Switch) findViewById(R.id.vpn_connect_switch);
        vpn_switch.setOnCheckedChangeListener(this);
        
        // Filling the spinner here restores the saved location before the user can interact with
        // it.
        populateVpnLocationList();
        

        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);


        
        initCellsContainers();
        
        // On open and close the toggle swaps the action bar title and invalidates the options menu
        // so it is rebuilt.
        mDrawerToggle = new ActionBarDrawerToggle(
                this,                  
                mDrawerLayout,         
                R.drawable.ic_drawer,  
                R.string.drawer_open,  
                R.string.drawer_close  
        ) {
            public void onDrawerClosed(View view) {
                getActionBar().setTitle(mTitle);
                invalidateOptionsMenu();       
            }

            
            public void onDrawerOpened(View drawerView) {
                getActionBar().setTitle(mDrawerTitle);
                invalidateOptionsMenu();
            }
        };

        mDrawerLayout.setDrawerListener(mDrawerToggle);


        // Enabling the home button sends icon taps to onOptionsItemSelected, whose default branch
        // hands them to the drawer toggle.
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setDisplayShowCustomEnabled(true);

	     // Bind to OpenVpnService
	    Intent service_intent = new Intent(this, OpenVpnService.class);
	    service_intent.setAction(OpenVpnService.START_SERVICE);
	    
	    // BIND_AUTO_CREATE creates the service if it is not running; the START_SERVICE action is
	    // passed along with the bind.
	    bindService(service_intent, mConnection, Context.BIND_AUTO_CREATE);
	    
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_account, menu);
        // Kept so onResume and the logout dialog can change item visibility later.
        this.menu = menu;
       
        try {
	       menu.findItem(R.id.menu_item_logout).setVisible(!VpnAccount.getInstance().isUUIDAccount(this));
	       menu.findItem(R.id.menu_item_login).setVisible(VpnAccount.getInstance().isUUIDAccount(this));
        } catch (Exception e) {}


        return true;
    }
    
    @Override
    public void setTitle(CharSequence title) {
        // Stored so that closing the drawer restores this title rather than the original one.
        mTitle = title;
        getActionBar().setTitle(mTitle);
    }
    
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggls
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    AsyncHttpResponseHandler locationWithIpResponseHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(String response) {

			Log.i("MenuActivity.location", response);

            VpnAccount account = VpnAccount.getInstance();

        	try {
        		JSONObject jsonObject = new JSONObject(response);
        		JSONObject loc = jsonObject.getJSONObject(account.getUserName());
        		account.setUserToken(loc.getString("ip"));
        		account.setUserTokenLocation(loc.getString("location"));
        		account.setCurrentLocation(loc.getString("location"));
        		long usage = loc.getLong("usage"); 
        		long limit = loc.getLong("limit");
        		Log.i("client_status", "bandwith usage: " + usage);
        		account.setBandwidthUsage(usage);
        		account.setBandwidthLimit(limit);
                // The usage text is updated before VPNUpdated notifies the adapters, so the drawer
                // shows the new figure.
                updateDataUsageMenuItem();
        		currentIp = account.getUserToken();
                // May show the upgrade prompt and disable the switch and spinner if the account
                // can no longer connect.
                checkDataUsage();
        	} catch (JSONException e) {
        		e.printStackTrace();
        	}


            // VPNUpdated touches views and adapters, so it is posted to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MenuActivity.this.VPNUpdated();
                }
            });
          
        }

        @Override
        public void onFailure(Throwable error, String content) {
        	
        }
    };    

    /**
     * Handles the authentication that connectVPN starts for new accounts. The reply is decoded
     * with the stored password; only the freemium, paid and Android-only paid types count as
     * valid. A valid account is saved, the lists and spinner are rebuilt for the new type, and
     * connectVPN is called again with the chosen location, so it re-checks the account type.
     * Otherwise an alert is shown.
     */
    AsyncHttpResponseHandler loginResponseHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(String response) {
            boolean account_is_valid = false;
            String password = VpnAccount.getInstance().getPassword();
            AccountType accountType = Utils.decodeAccountResponse(password, response);
            if (accountType == AccountType.AT_Freemium
                    || accountType == AccountType.AT_PaidAccount
                    || accountType == AccountType.AT_PaidAndroidOnly) {
                account_is_valid = true;
            }
            if (account_is_valid) {
                String username = VpnAccount.getInstance().getUserName();
                VpnAccount.getInstance().saveSettings(getApplicationContext(),
                        username,
                        password, accountType);
                initCellsContainers();
                populateVpnLocationList();
                connectVPN(MenuActivity.this.selected_location_index);
            } else {
                Utils.showAlert(MenuActivity.this, getString(R.string.message_account_needs_activation));
                // Only the label and background are reset; the switch's checked state is left
                // unchanged.
                updateVpnSwitch(false);
            }

        }

        @Override
        public void onFailure(Throwable error, String content) {
            Utils.showAlert(MenuActivity.this, getString(R.string.message_unable_to_receive_account_type));
            // String.valueOf keeps a null reply body from breaking the log call.
            Log.i("loginResponse", String.valueOf(content));

        }
    };

    /**
     * Fills the spinner with the locations this account may use and restores the stored choice by
     * name. The listener is removed first so that setting a new adapter and selection cannot
     * trigger connectToLocation.
     */
    void populateVpnLocationList() {
        VpnAccount currentAccount = VpnAccount.getInstance();
        if (currentAccount != null) {
            String selectedLocation = Utils.getStringFromPrefs(this, "gardemex", LOCATION_KEY);
        	Spinner vpnSpinner = (Spinner)findViewById(R.id.vpn_location_spinner);
            vpnSpinner.setOnItemSelectedListener(null);
        	List<Location> locations = VpnLocationsManager.INSTANCE.getLocations();

            location_name_list = new ArrayList<String>();
        	if (locations != null) {

        		for(int i = 0; i < locations.size(); i++) {
        			Location loc = locations.get(i);
                    if (currentAccount.canAccess(loc)) {
                        location_name_list.add(loc.getName());
                        // The index is taken from the filtered list; for example with locations A,
                        // B, C, where B is not accessible, and a stored name "c", the index is 1.
                        // If no name matches, selected_location_index keeps its previous value.
                        if (selectedLocation != null && selectedLocation.equalsIgnoreCase(loc.getName())) {
                            selected_location_index = location_name_list.size() -1;
                        }
                    }
        		}
                // Accounts that are neither paid nor free get a trial entry appended last;
                // getSelectedLocation looks it up by name and falls back to the first location for
                // the account type if the lookup returns null.
                if (!VpnAccount.getInstance().isAnyPaid() && !VpnAccount.getInstance().isFree()) {
                    location_name_list.add(getString(R.string.trial));
                }

	        	// Create an ArrayAdapter using the string array and a spinner layout
	        	ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
	        			android.R.layout.simple_spinner_item, location_name_list);
	        	// Specify the layout to use when the list of choices appears
	        	dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        	// Apply the adapter to the spinner
	        	vpnSpinner.setAdapter(dataAdapter);
	        }

            // A reconnect is started only when the picked position differs from the recorded one,
            // so reselecting the current location does nothing.
            AdapterView.OnItemSelectedListener location_select_listener = new AdapterView.OnItemSelectedListener()
            {

                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    if (i != MenuActivity.this.selected_location_index) {
                        MenuActivity.this.selected_location_index = i;
                        connectToLocation(i);
                    }
                    MenuActivity.this.selected_location_index = i;
                }

                @Override
                public void onNothingSelected( AdapterView<?> arg0) {
                    // Clearing the choice makes getSelectedLocation fall back to the first
                    // location for the account type.
                    MenuActivity.this.selected_location_index = -1;
                }
            };

            if (selectedLocation != null) {
                // Selects the position matched from the stored name above, before the listener is
                // attached.
                vpnSpinner.setSelection(MenuActivity.this.selected_location_index);
            }
            // The spinner reports its current selection once laid out; that is no choice of the user.
            MenuActivity.this.selected_location_index = vpnSpinner.getSelectedItemPosition();
            // Because the current position was recorded first, the spinner's initial report of
            // that same position fails the inequality check in onItemSelected.
            vpnSpinner.setOnItemSelectedListener(location_select_listener);
        }
    }
    
    /**
     * Writes the current usage text into the drawer item but does not notify the adapter; callers
     * either notify it themselves or run VPNUpdated.
     */
    public void updateDataUsageMenuItem() {
        VpnAccount acct = VpnAccount.getInstance();
		String usageStr = acct.getBandwidthUsageAsString();
		
	    if (dataUsageMenuItem != null) {
			dataUsageMenuItem.setItemText(usageStr);
		}
	}
    /** Called when a menu item is selected */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_item_inbox:
        	Intent inboxIntent = new Intent(this, InboxActivity.class);
        	startActivity(inboxIntent);
        	return true;
        case R.id.menu_item_logout: 
        	AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme); 
        	builder.setMessage(R.string.message_confirm_logout)
        		.setPositiveButton(R.string.yes_uc, new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int id) {
						// After logout, menu visibility is set from isFullPaid rather than from
						// the UUID check used in onResume.
						logout();
						// update UI
				        menu.findItem(R.id.menu_item_logout).setVisible(VpnAccount.getInstance().isFullPaid());
				        menu.findItem(R.id.menu_item_login).setVisible(!VpnAccount.getInstance().isFullPaid());
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int id) {
					}
				});
	        builder.show();
        	return true;
        case R.id.menu_item_login: 
        	Intent intent = new Intent(this, LoginActivity.class);
        	startActivity(intent);
        	return true;
        case R.id.menu_item_log:
            Intent startLW = new Intent(getBaseContext(), LogWindow.class);
            startLW.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(startLW);
            return true;
        default:
            // Pass the event to ActionBarDrawerToggle, which reports
            // whether it has handled the app icon touch event
            return mDrawerToggle.onOptionsItemSelected(item);
        }
    }
    
    /**
     * Clears the account through VpnAccount.logout and then opens the login screen; this activity
     * is not finished here.
     */
    private void logout(){
    	VpnAccount accnt = VpnAccount.getInstance();
    	accnt.logout(this);

    	Intent intent = new Intent(this, LoginActivity.class);
    	startActivity(intent);
    }

    /**
     * The in and out values are cumulative totals, so the bytes since the last call are their
     * increase; a total that went down, as after a new session, adds 0 for that direction. For
     * example last_in 1000, in 1500, last_out 200, out 260 gives 560. Usage is charged only for
     * tracked accounts once the drawer adapter exists.
     */
    public void updateByteCount(long in, long out, long diffin, long diffout) {
    	VpnAccount currentAccount = VpnAccount.getInstance();
    	long totalBytes = 0;

    	if (in >= last_in) totalBytes = (in - last_in);
    	if (out >= last_out) totalBytes += (out - last_out);
    	
    	last_in = in; last_out = out;
    	if (currentAccount.isBandWidthTrackedUser() && sideMenuAdapter != null) {
	            currentAccount.updateBandwidthUsage(totalBytes);
	            updateDataUsageMenuItem();

	            // use runOnUiThread to update in UI thread
	            runOnUiThread(new Runnable() { 
	                public void run() {
	                    synchronized (sideMenuAdapter) {
	                            sideMenuAdapter.notifyDataSetChanged();
	                    }
	                }
	            });
	            Log.i("MenuActivity.Bytes", "total bytes: "+totalBytes);
	    	}
    }

    /**
     * Forwards results to uiHelper so a share dialog that returned here completes; the callback
     * only logs the outcome.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
            @Override
            public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
                Log.e("Activity", String.format("Error: %s", error.toString()));
            }

            @Override
            public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
                Log.i("Activity", "Success!");
            }
        });
    }

	/**
	 * Index 1 shares to Facebook and index 2 to Twitter; any other index does nothing. For
	 * Facebook, the native share dialog is used when it can be shown, otherwise a web feed dialog
	 * built on the active session.
	 */
	@Override
	public void shareClickedWithType(int index) {

        switch (index) {
            case 1:
                if (FacebookDialog.canPresentShareDialog(getApplicationContext(),
                        FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
                    FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(this)
                            .setLink("https://www.safetunnel.example/")
                            .build();
                    uiHelper.trackPendingDialogCall(shareDialog.present());

                } else {
                    // Fallback. For example, publish the post using the Feed Dialog
                    Bundle params = new Bundle();
                    params.putString("name", "SafeTunnel");
                    params.putString("caption", "VPN provider");
                    params.putString("description", "If you're looking for a VPN provider, I've found a great service that I'm recommending to you.");
                    params.putString("link", "https://www.safetunnel.example/");

                    WebDialog feedDialog = (
                            new WebDialog.FeedDialogBuilder(this,
                                    Session.getActiveSession(),
                                    params))
                            .setOnCompleteListener(new WebDialog.OnCompleteListener() {

                                @Override
                                public void onComplete(Bundle values,
                                                       FacebookException error) {
                                    // Outcomes: no error with a post id means posted, no error
                                    // without one or a cancel exception means cancelled, and any
                                    // other error shows a failure toast.
                                    if (error == null) {
                                        // When the story is posted, echo the success
                                        final String postId = values.getString("post_id");
                                        if (postId != null) {
                                            Toast.makeText(getApplicationContext(),
                                                    "Publish posted",
                                                    Toast.LENGTH_SHORT).show();
                                        } else {
                                            // User clicked the Cancel button
                                            Toast.makeText(getApplicationContext(),
                                                    "Publish cancelled",
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    } else if (error instanceof FacebookOperationCanceledException) {
                                        // User clicked the "x" button
                                        Toast.makeText(getApplicationContext(),
                                                "Publish cancelled",
                                                Toast.LENGTH_SHORT).show();
                                    } else {
                                        // Generic, ex: network error
                                        Toast.makeText(getApplicationContext(),
                                                "Error posting story",
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }

                            })
                            .build();
                    feedDialog.show();
                }
                break;

            case 2:
                TweetSharingManger twitt = new TweetSharingManger(this);
                twitt.shareToTwitter(getString(R.string.twitter_default_message));
                break;
        }
    }

    /**
     * Keeps a reference to the bound service; for trial accounts it also has the service start
     * listening for the trial limit. mService becomes null when the service disconnects, and
     * disconnectVPN checks for that.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, 
                IBinder service) {
        	VpnAccount acct = VpnAccount.getInstance();
            OpenVpnService.LocalBinder binder = (OpenVpnService.LocalBinder) service;
            mService = binder.getService();
            Boolean isTrail = acct.isTrialAccountType();
            if (isTrail) {
            	mService.startTrialLimitListening();
            }
            Log.i("MenuActivity", "binding vpn service");

        }
        public void onServiceDisconnected(ComponentName arg0) {
            mService = null;
        } 
    };
    
    private boolean isConnected() {
    	return VpnAccount.getInstance().isConnected();
    }
    
    /**
     * Checking while already connected only dismisses the progress dialog. Unchecking always calls
     * disconnectVPN, which does nothing unless the service and its management are present.
     */
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
    	final Boolean connected = isConnected();

    	if (checked) {
    		// user wants to connect
    		if (connected) {
                dismissProgressDialog();
            } else {
    			connectVPN(selected_location_index);    			
    		}
    	} 
    	else {
    		// user wants to disconnect
    		disconnectVPN();    		
    	}
    }

    /**
     * Called when the user picks a new spinner position. While connected, it disconnects and sets
     * the reconnect flag; updateUIState then reconnects using selected_location_index, which the
     * spinner listener has already updated. While not connected, paid accounts confirm in a dialog
     * before connecting; other accounts only keep the new index for the next connect.
     */
    public void connectToLocation(final int loc_index) {
        if (isConnected()) {
            disconnectVPN();
            reconnect_after_disconnect = true;
        } else {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // connect to the selected location...
                            connectVPN(loc_index);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:

                            break;
                    }
                }
            };

            VpnAccount acct = VpnAccount.getInstance();

            if (acct.isAnyPaid()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
                // The name comes from getSelectedLocation, so an unmatched index shows the
                // fallback location.
                String loc_name = getSelectedLocation(loc_index).getName();
                builder.setMessage("Connect to SafeTunnel at " + loc_name + "?")
                        .setNegativeButton(R.string.no_uc, dialogClickListener)
                        .setPositiveButton(R.string.yes_uc, dialogClickListener);
                builder.show();
            }
        }
    }

    /**
     * Opens the upgrade screen with the tag for a full upgrade.
     */
    private void upgradeToPaidAccount() {
        Intent upgradeAcccountIntent = new Intent(this, UpgradeAccountActivity.class);
        upgradeAcccountIntent.putExtra("EXTRA_UPGRADE_TAG",
                "FULL_UPGRADE");
        startActivity(upgradeAcccountIntent);

    }

    /**
     * Warns that the data limit is exceeded; "yes" opens the upgrade screen and "no" just closes
     * the dialog.
     */
    public void promptToUpgrade(Context context) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        // upgrade to full account
                        upgradeToPaidAccount();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:

                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
        builder.setMessage(R.string.data_limit_exceeded);
        builder.setTitle(R.string.data_limit_exceeded_title);
        builder.setNegativeButton(R.string.no_uc, dialogClickListener)
                .setPositiveButton(R.string.yes_uc, dialogClickListener);
        builder.show();

    }

    /**
     * The stored flag is set right after the dialog is shown, so it appears only once.
     */
    private void showTrialAccountUpgraded() {
        boolean showTrialConvertedToFreemium = Utils.getBoolFromPrefs(this, this.getString(R.string.preference_file_key),
                this.getString(R.string.showTrialConvertedToFreemium));
        if (!showTrialConvertedToFreemium) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
            builder.setMessage(R.string.trial_upgraded_to_freemium)
                    .setPositiveButton(R.string.yes_uc, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            builder.show();
            Utils.storeBoolInPrefs(this, this.getString(R.string.preference_file_key), true,
                    this.getString(R.string.showTrialConvertedToFreemium));
        }
    }

    /**
     * A new account is authenticated first and loginResponseHandler connects afterwards. An
     * account allowed to connect starts VpnStarter with the location name and port 0, and the name
     * is saved so the spinner restores it next time. An account that may not connect is left as
     * is.
     */
    private void connectVPN(int index) {
        	VpnAccount acct = VpnAccount.getInstance();
            if (acct.getAccountType() == AccountType.AT_NewAccount) {
                GardeMexServiceClient.authenticate(acct.getUserName(),
                        acct.getPassword(),
                        loginResponseHandler);
            } else if (VpnAccount.getInstance().canConnectToVPN()) {
                mUserDisconnect = false;
                Location loc = getSelectedLocation(index);
                Intent intent = new Intent(this, VpnStarter.class);
                intent.putExtra(VpnStarter.EXTRA_LOCATION, loc.getName());
                intent.putExtra(VpnStarter.EXTRA_PORT, 0);
                intent.setAction(Intent.ACTION_MAIN);
                // The value argument comes before the key here; it is read back with the key
                // LOCATION_KEY in populateVpnLocationList.
                Utils.storeStringInPrefs(this, "gardemex", loc.getName(), LOCATION_KEY);
                startActivity(intent);
                // Dismissed by updateUIState on connected, auth failed, no network or TUN errors,
                // or by onCheckedChanged.
                showProgressDialog("Connecting...", "Please wait");
            }
    }
    
    public void disconnectVPN() {
        // Set even when the service is not bound, so the next connected-to-not-connected
        // transition is treated as requested and no upgrade check runs.
        mUserDisconnect = true;
    	// Disconnect the vpn connection
    	if ((mService != null) && (mService.getManagement() != null)) {
    		mService.stopVPNConnection();
    	}
    }

    /**
     * An index of -1, or a name the manager doesn't know, yields the first location for the
     * account's type.
     */
    private Location getSelectedLocation(int index) {
        VpnAccount acct = VpnAccount.getInstance();
    	VpnLocationsManager locMgr = VpnLocationsManager.INSTANCE;
    	
    	Location loc = null;
        if (index != -1) {
            String loc_name = location_name_list.get(index);
            loc = locMgr.getLocation(loc_name);
        }
    	if (loc == null) {
            loc = locMgr.getFirstLocationByAccountType(acct.getAccountType());
        }

        return loc;
    }

    @Override
    public void updateState(String state, String logmessage, int localizedResId, final OpenVpn.ConnectionStatus status) {
    	runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
                if (logmessage.contains("SUCCESS")) {
                    String tokens[] = logmessage.split(",");
                    if (tokens.length >= 2) {
                        if (!VpnAccount.getInstance().isConnected()) {
                            VpnAccount.getInstance().setUserToken(tokens[1]);
                            VpnAccount.getInstance().setConnectedToVPN(true);
                        }
                    }
                }
                updateUIState(status);
    		}
    	});

    }



    /**
     * Dismisses the progress dialog for final statuses and alerts on auth and TUN failures, then
     * updates the switch. It handles the transition from connected to not connected (reconnect, or
     * a data-limit check after a drop) and records connection state in VpnAccount. It ends by
     * storing the status in prev_status.
     */
    private void updateUIState(OpenVpn.ConnectionStatus status) {
        switch (status) {
            case STATUS_AUTH_FAILED:
                dismissProgressDialog();
                // A failed authentication also stops the connection attempt, which sets
                // mUserDisconnect.
                disconnectVPN();
                Utils.showAlert(this, "VPN Authentication failed.");
                break;
            case STATUS_CONNECTED:
                dismissProgressDialog();
                break;
            case STATUS_NONETWORK:
                dismissProgressDialog();
                break;
            case STATUS_CANNOT_OPEN_TUN:
                dismissProgressDialog();
                Utils.showAlert(this, getString(R.string.tun_cant_open));
                break;
            default:
                break;
        }
        // update switch
        Boolean isConnected = status == OpenVpn.ConnectionStatus.STATUS_CONNECTED;
        Switch vpn_switch   = updateVpnSwitch(isConnected);
        if (prev_status == OpenVpn.ConnectionStatus.STATUS_CONNECTED
                && (status == OpenVpn.ConnectionStatus.STATUS_NOTCONNECTED)) {
            // A location switch reconnects at once with the newly selected index.
            if (reconnect_after_disconnect) {
                reconnect_after_disconnect = false;
                connectVPN(selected_location_index);
            } else if (!mUserDisconnect){
                // For a drop the user did not ask for, the prompt is re-armed and the limit
                // re-checked. Unchecking the switch with its listener attached runs
                // onCheckedChanged, which calls disconnectVPN and sets mUserDisconnect.
                mShowUpgradePrompt = true;
                checkDataUsage();
                vpn_switch.setChecked(false);
            }
            VpnAccount.getInstance().setConnectedToVPN(false);
            VPNUpdated();
        }
        else if (status == OpenVpn.ConnectionStatus.STATUS_CONNECTED) {
            if (!vpn_switch.isChecked()) {
                // The listener is detached while checking so this programmatic change does not
                // call connectVPN.
                vpn_switch.setOnCheckedChangeListener(null);
            	vpn_switch.setChecked(true);
                vpn_switch.setOnCheckedChangeListener(this);
            }
            Location loc = getSelectedLocation(selected_location_index);
            if (loc != null) {
              // The connected location is recorded from the spinner choice, or from its fallback.
              VpnAccount.getInstance().setUserTokenLocation(loc.getName());
            }
            VpnAccount.getInstance().setConnectedToVPN(true);
            VPNUpdated();

        }
        if (!isConnected) {
        	last_in = 0; last_out = 0;
        }
        // Stored last so the next call compares against this status.
        prev_status = status;
    }

    /**
     * Sets only the label and background and returns the switch, so the caller can change its
     * checked state.
     */
    @NonNull
    private Switch updateVpnSwitch(Boolean isConnected) {
        Switch vpn_switch   = (Switch) findViewById(R.id.vpn_connect_switch);
        vpn_switch.setText(isConnected?R.string.disconnect_from_gardemex:R.string.connect_to_gardemex);
        vpn_switch.setBackgroundResource(isConnected ? R.drawable.button_connect_bg : R.drawable.button_disconnect_bg);
        return vpn_switch;
    }

    /**
     * Limits the upgrade prompt to once until updateUIState re-arms it after a dropped connection.
     */
    private boolean mShowUpgradePrompt = true;
    /**
     * When the account may no longer connect, it prompts once and disables the switch and spinner;
     * otherwise it enables them again.
     */
    private void checkDataUsage() {
        VpnAccount currentAccount = VpnAccount.getInstance();
        currentAccount.getBandwidthLimit();
        if (!currentAccount.canConnectToVPN()) {
            if (mShowUpgradePrompt) {
                promptToUpgrade(this);
                mShowUpgradePrompt = false;
            }
            enableVpnConnect(false);
        } else {
            enableVpnConnect(true);
        }
    }

    /**
     * The switch is only made clickable or not, while the spinner is also enabled or disabled.
     */
    private void enableVpnConnect(boolean enable) {
        Switch vpn_switch   = (Switch) findViewById(R.id.vpn_connect_switch);
        vpn_switch.setClickable(enable);
        Spinner vpnSpinner = (Spinner)findViewById(R.id.vpn_location_spinner);
        vpnSpinner.setClickable(enable);
        vpnSpinner.setEnabled(enable);
    }
}
