/*
 * Android fragment with VPN connect and disconnect buttons, a port spinner, a progress bar and a
 * status line. On view creation it binds to OpenVpnService and registers itself as an OpenVpn
 * state listener; in trial mode it also listens for a trial-limit broadcast and has the bound
 * service start trial-limit listening. A connect click launches the VpnStarter activity with the
 * chosen location and port and starts a thread that pushes progressBarStatus to the bar every
 * second. updateState callbacks, run on the UI thread, advance that status and swap the buttons;
 * on a success log message they record a token and location in the VpnAccount singleton. The start
 * and finish flags must be set before onResume, which acts on each of them once.
 */
package com.gardemex.fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.gardemex.activity.BaseActivity;
import com.gardemex.android.VpnAccount;
import com.gardemex.android.VpnLocationsManager;
import com.gardemex.android.VpnStarter;
import com.gardemex.common.Utils;
import com.gardemex.openvpn.OpenVpn;
import com.gardemex.openvpn.OpenVpnService;
import com.gardemex.gardemex.R;

public class ExtendedVPNSettingsFragment extends Fragment implements OpenVpn.StateListener {
	private static final String TAG = "VPNSettingsFragment";
	
	/**
	 * Static, so getConnectLocation works without an instance and every instance shares it; it
	 * holds the selected location from a connect click until a disconnect sets it to null.
	 */
	private static String mStrConnectLocation;
	/**
	 * Only set in trial mode (the trial location name) or through the setter; a connect copies
	 * whatever it holds, including null.
	 */
	private String mStrSelectedLocation;
	private Spinner mSpinnerPort;
	/**
	 * Spinner position sent as VpnStarter.EXTRA_PORT; it starts at 0 and is -1 when the spinner
	 * reports nothing selected.
	 */
	private int portIndex = 0;
	
	private Button mBtnConnect;
	private Button mBtnDisconnect;
	private TextView mTxtViewTitle;
	
	ProgressBar progressBar;
	/**
	 * Ranges from 0 to 100. setProgressBarStatus writes it on the UI thread and the polling thread
	 * reads it; 100 ends the poll loop and marks the connected state that a later
	 * STATUS_NOTCONNECTED is checked against.
	 */
	private int progressBarStatus = 0;
    /**
     * Created when the fragment is constructed, so it posts the poller's bar updates to that
     * thread's looper.
     */
    private Handler progressBarHandler = new Handler();
    /** The polling thread of the current connect; cleared when it is to end. */
    private volatile Thread progressThread;
    /**
     * Read and reset to false in onResume, which then schedules one disconnect.
     */
    private boolean finishConnectionImmidiately;
    private boolean startConnectionImmidiately;
    
    private LinearLayout mLayoutSettingsContainer;
    private TextView statusView;
    
   

	public boolean isFinishConnectionImmidiately() {
		return finishConnectionImmidiately;
	}

	public void setFinishConnectionImmidiately(boolean finishConnectionImmidiately) {
		this.finishConnectionImmidiately = finishConnectionImmidiately;
	}
	
	public void setStartConnectionImmidiately(boolean startConnectionImmidiately) {
		this.startConnectionImmidiately = startConnectionImmidiately;
	}

	/**
	 * Decides the layout in onCreateView, the dialog in onResume, trial listening on bind and
	 * receiver removal in onDestroy, so it has to be set before the view is created.
	 */
	private boolean isTrialMode = false;
	/**
	 * Becomes true on the first success message while the account is not yet connected, and false
	 * in updateDisconnectState.
	 */
	private boolean isConnected = false;
	
	public static String getConnectLocation() {
		return mStrConnectLocation;
	}
	
	public void setFreeMode(boolean isFree) {
	}
	
	public void setTrialMode(boolean isTrial) {
		isTrialMode = isTrial;
	}
	
	/**
	 * Assigned asynchronously when binding completes and null until then or after the service
	 * drops, which is why disconnect checks it.
	 */
	protected OpenVpnService mService;
	
	/**
	 * Receives the button choice from the trial-limit dialog shown in onResume.
	 */
	public interface OnVPNTrialListener {
		public void onCancelUpgradeOption();
		public void onShowUpgradeOption();
	}
	
	/**
	 * Called when the link in the trial notice is tapped; see makeLinkClickable.
	 */
	public interface OnVPNSettingsListener {
		public void onUpgrade();
	}
	
	private OnVPNSettingsListener mListener;
	private OnVPNTrialListener mTrialListener;
	
	public void setListener(OnVPNSettingsListener listener) {
		mListener = listener;
	}
	
	public void setTrialListener(OnVPNTrialListener listener) {
		mTrialListener = listener;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View fragmentView = inflater.inflate(R.layout.fragment_extended_vpnsettings, container, false);
		
		mSpinnerPort = (Spinner)fragmentView.findViewById(R.id.extended_spinner_port);
		mBtnConnect = (Button)fragmentView.findViewById(R.id.extended_connect_btn);
		mBtnDisconnect = (Button)fragmentView.findViewById(R.id.extended_disconnect_btn);
		mTxtViewTitle = (TextView)fragmentView.findViewById(R.id.extended_txtViewTitle);
		
		progressBar = (ProgressBar)fragmentView.findViewById(R.id.extended_progressBar);
        progressBar.setVisibility(View.GONE);
        
        statusView = (TextView)fragmentView.findViewById(R.id.extended_status);
        statusView.setVisibility(View.GONE);
        
        mLayoutSettingsContainer = (LinearLayout)fragmentView.findViewById(R.id.extended_layoutSettingsContainer); 
        
		// Trial mode shows a notice with a tappable link, fixes the location to the trial location
		// and hides the settings container; otherwise saved credentials are loaded into the
		// account singleton.
		if (isTrialMode) {
			mTxtViewTitle.setVisibility(View.VISIBLE);
			setTextViewHTML(mTxtViewTitle, "gardeMex Trial mode is limited to 250 MB of usage. After you exceed this level of usage, you will need to <a href='http://google.com'>upgrade</a> in order to enjoy our service");
			mStrSelectedLocation = VpnLocationsManager.INSTANCE.getTrialLocation().getName();
			mLayoutSettingsContainer.setVisibility(View.GONE);
		} else {
			loadCurrentUser();
		}
		
		mSpinnerPort.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				portIndex = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
				portIndex = -1;
				
			}
			
		});
		
		mBtnConnect.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View btn) {
				onConnectVPN();
				
			}
			
		});
		
		mBtnDisconnect.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onDisconnectVPN();
			}
			
		});
		
		// BIND_AUTO_CREATE creates the service if it isn't running, and mService is filled in
		// later by mConnection.
		Intent intent = new Intent(getActivity(), OpenVpnService.class); 
        intent.setAction(OpenVpnService.START_SERVICE);    
        getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        
        // Registers for updateState; onDestroy removes this listener again.
        OpenVpn.addStateListener(this);
        
        if (isTrialMode) {
        	// Registered only in trial mode, matching the equally conditional unregistration in
        	// onDestroy.
        	getActivity().registerReceiver(trialLimitReceiver, new IntentFilter("com.gardemex.TRIAL_LIMIT"));
        }
		
		return fragmentView;
	};
	
	BroadcastReceiver trialLimitReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onReceiveTrialLimit();
		}		
	};
	
	/**
	 * Resets only the buttons and the bar; the service itself is not stopped here.
	 */
	private void onReceiveTrialLimit(){
		mBtnDisconnect.setVisibility(View.GONE);
    	mBtnConnect.setVisibility(View.VISIBLE);
    	progressBar.setProgress(0);
	};
	
	@Override
	public void onResume() {
		super.onResume();
		if (isTrialMode) {
			// Checked on every resume, so the dialog reappears each time while the preference
			// stays true.
			boolean trialLimited = Utils.getBoolFromPrefs(getActivity(), getString(R.string.preference_file_key), "PREF_KEY_TRIAL_LIMITED");
			if (trialLimited) {
				 AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);
				 builder.setMessage(getString(R.string.message_trial_limit_notification));
				 
				 // The positive button carries the cancel label and calls onCancelUpgradeOption;
				 // the negative button below carries the upgrade label.
				 builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int id) {
                    	 	dialog.dismiss();
                    	 	if (mTrialListener != null) {
                    	 		mTrialListener.onCancelUpgradeOption();
                    	 	}
                     }
                 });
				 
				 builder.setNegativeButton(R.string.upgrade, new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int id) {
                    	 dialog.dismiss();
                    	 if (mTrialListener != null) {
                    		 mTrialListener.onShowUpgradeOption();
                    	 }
                     }
                 });
				 
				 AlertDialog alertDialog = builder.create();
	    		 alertDialog.show();
			}
			
		}
		
		// The flag is cleared before posting so a later resume does not connect again; the buttons
		// swap at once and the connect runs 1000 ms later.
		if (startConnectionImmidiately) {
			 mBtnConnect.setVisibility(View.GONE);
        	 mBtnDisconnect.setVisibility(View.VISIBLE);
	       	 startConnectionImmidiately = false;
	       	 new Handler().postDelayed(new Runnable() {
                 @Override
                 public void run() {
               	  onConnectVPN();
                 }
           }, 1000L);
		}
		
		// Same one-shot pattern as above, swapping back to the connect button and disconnecting
		// after 1000 ms.
		if (finishConnectionImmidiately) {
			mBtnConnect.setVisibility(View.VISIBLE);
        	mBtnDisconnect.setVisibility(View.GONE);
	        finishConnectionImmidiately = false;
	        new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
              	  onDisconnectVPN();
                }
            }, 1000L);
		}
	}

	private ServiceConnection mConnection = new ServiceConnection() {

	    @Override
	    public void onServiceConnected(ComponentName className, 
	            IBinder service) {
	        // Bound to OpenVpnService, cast the IBinder and get the service instance
	        OpenVpnService.LocalBinder binder = (OpenVpnService.LocalBinder) service;
	        mService = binder.getService();
	        
	        if (isTrialMode) {
	        	// Trial-limit listening can start only here, once the service instance exists.
	        	mService.startTrialLimitListening();
			} 
	    }

	    @Override
	    public void onServiceDisconnected(ComponentName arg0) {
	       mService = null;
	    }
	};
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		mListener = null;
		mTrialListener = null;
		// Removing the listener and unbinding mirror the setup in onCreateView; clearing
		// progressThread makes the poll loop exit at its next check.
		OpenVpn.removeStateListener(this);
		getActivity().unbindService(mConnection);
		progressThread = null;
		if (isTrialMode) {
			getActivity().unregisterReceiver(trialLimitReceiver);
        }
	}

	public void upgradeToPaidVersion() {
	}
	
	/**
	 * Needs an active network. It returns silently when there is no account or the account refuses
	 * to connect; otherwise it fixes the connect location, swaps the buttons, launches VpnStarter
	 * and starts polling.
	 */
	private void onConnectVPN() {
		if (isOnline()){
			// Execute connection
			final VpnAccount acct = VpnAccount.getInstance();
			if (acct == null || !acct.canConnectToVPN()) {
				return;
			}
			mStrConnectLocation = mStrSelectedLocation;
			mBtnConnect.setVisibility(View.GONE);
		    mBtnDisconnect.setVisibility(View.VISIBLE);
			connectVPN();
			setProgressBar();
		} else {
			Utils.showAlert(getActivity(), getString(R.string.no_active_network));
		}
	}
	private void onDisconnectVPN() {
		
		// Clearing the location first means getConnectLocation already returns null while
		// disconnect runs.
		mStrConnectLocation=null;
		
		disconnect();
		mBtnDisconnect.setVisibility(View.GONE);
        mBtnConnect.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);
	}
	
	private void connectVPN(){
		// VpnStarter is launched as an activity, and it receives the location and port index as
		// extras.
		Intent startVPN = new Intent(getActivity(), VpnStarter.class);
		startVPN.putExtra(VpnStarter.EXTRA_LOCATION, mStrConnectLocation);  
		startVPN.putExtra(VpnStarter.EXTRA_PORT, portIndex);   
		startVPN.setAction(Intent.ACTION_MAIN);
		startActivity(startVPN);
        Log.i(TAG, "ConnectVPN()");
	}
	
	private void loadCurrentUser(){
		
		SharedPreferences settings = getActivity().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
		String user = settings.getString(getString(R.string.username), "");
		String pwd = settings.getString(getString(R.string.password), "");
		// The account type is stored as an enum ordinal; 0 picks the first constant, and a stored
		// value past the last constant throws ArrayIndexOutOfBoundsException.
		VpnAccount.AccountType accountType = VpnAccount.AccountType.values()[settings.getInt(getString(R.string.account_type), 0)];
		
		// Both values must be non-empty; otherwise the singleton keeps whatever it already holds.
		if(!user.isEmpty() && !pwd.isEmpty())
		{
			VpnAccount.getInstance().setAccountType(accountType);
			VpnAccount.getInstance().setUserName(user);
			VpnAccount.getInstance().setPassword(pwd);
		}
		
	}
	
	/**
	 * Returns false when the fragment is detached or there is no active network, and true while a
	 * network is connected or still connecting.
	 */
	public boolean isOnline() {
		if(getActivity() != null)
		{
			ConnectivityManager cm =
					(ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			if (netInfo != null && netInfo.isConnectedOrConnecting()) {
				return true;
			}
		}
	   
	    return false;
	}
	
	/**
	 * Each call starts a thread that posts progressBarStatus to the bar every second. It ends once
	 * the status reaches 100, which only STATUS_CONNECTED sets, or once disconnect, onDestroy or a
	 * newer call has cleared or replaced progressThread.
	 */
	private void setProgressBar(){
		progressBar.setProgress(0);
        progressBar.setMax(100);
        progressBar.setVisibility(View.VISIBLE);
        progressBarStatus = 0;

        progressThread = new Thread(new Runnable() {
          public void run() {
            // The reference check comes before the sleep, so a cleared thread can still post one
            // more update before it exits.
            while (progressBarStatus < 100 && progressThread == Thread.currentThread()) {

              try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
              // Update the progress bar
              progressBarHandler.post(new Runnable() {
                  public void run() {
                    progressBar.setProgress(progressBarStatus);
                }
            });
          }
        }
      });
        progressThread.start();
	}
	
	private void setProgressBarStatus(OpenVpn.ConnectionStatus status){
		// Reaching STATUS_NOTCONNECTED from 100 means an established connection dropped, so the
		// account state is reset before the switch sets the status to 0.
		if(progressBarStatus == 100 && status == OpenVpn.ConnectionStatus.STATUS_NOTCONNECTED){
			updateDisconnectState();
        }
        switch (status)
        {
        case STATUS_NONETWORK:
            progressBarStatus = 10;
        	break;
        // Leaves the status unchanged and only alerts.
        case STATUS_CANNOT_OPEN_TUN:
        	Utils.showAlert(getActivity(), getString(R.string.tun_cant_open));
        	break;
        case STATUS_AUTH_FAILED:
        	// disconnect also clears progressThread, so the bar stops polling at 10.
        	progressBarStatus = 10;
        	disconnect();
        	Utils.showAlert(getActivity(), "Incorrect username or password.");
             break;
        case STATUS_CONNECTED:
        	progressBarStatus= 100;
        	break;
        // Steps of 15 stop once 60 is reached: 0 goes to 15, 30, 45, 60. A server reply then
        // continues 60 to 75 to 90 and stops there, because 90 is not below 85.
        case STATUS_CONNECTING_NO_SERVER_REPLY_YET:
            if (progressBarStatus < 60)
                progressBarStatus = progressBarStatus + 15;
            break;
        case STATUS_CONNECTING_SERVER_REPLIED:
            if (progressBarStatus < 85)
                progressBarStatus = progressBarStatus + 15;
            break;
        case STATUS_NOTCONNECTED:
        	 progressBarStatus= 0;
        	break;
          
        // The last case, so no break is needed; any status not listed leaves the value unchanged.
        case STATUS_WAITING_FOR_USER_INPUT:
        	progressBarStatus = 50;
            
        }
	}

	/**
	 * Clears the token and token location in the singleton and marks it disconnected; the bar is
	 * reset but stays visible.
	 */
	private void updateDisconnectState() {
		progressBar.setProgress(0);
    	statusView.setText("");
    	statusView.setVisibility(View.GONE);
    	isConnected = false;
    	VpnAccount.getInstance().setUserToken(null);
    	VpnAccount.getInstance().setUserTokenLocation(null);
    	VpnAccount.getInstance().setConnectedToVPN(isConnected);
	}
	
	public boolean isConnected(){
		return isConnected;
	}

	/**
	 * Stops the VPN only when the service is bound and has management; the local reset happens
	 * either way, and the method returns true in every case.
	 */
	public boolean disconnect() {
        if (mService != null && mService.getManagement() != null) {
            mService.stopVPNConnection();
        }
        progressThread = null;

        updateDisconnectState();
        
        return true;
    }

	@Override
	public void updateState(final String state, final String logmessage,
			int localizedResId, final OpenVpn.ConnectionStatus status) {
		// Callbacks may arrive off the UI thread, so all view and state work is posted to it.
		getActivity().runOnUiThread(new Runnable() {
            public void run() {
            	
            	// Any status other than STATUS_NOTCONNECTED counts as active and shows the
            	// disconnect button.
            	if (status != OpenVpn.ConnectionStatus.STATUS_NOTCONNECTED)
            	{
            		mBtnDisconnect.setVisibility(View.VISIBLE);
            		mBtnConnect.setVisibility(View.GONE);
            	}
            	else
            	{
            		mBtnDisconnect.setVisibility(View.GONE);
            		mBtnConnect.setVisibility(View.VISIBLE);
            	}
            	
            	
            	setProgressBarStatus(status);
        		// A message containing SUCCESS is split on commas and its second field is used,
        		// for example "SUCCESS,a,b" gives "a"; with fewer than two fields nothing else
        		// happens.
        		if (logmessage.indexOf("SUCCESS")!=-1) {
        			String[] tokens = logmessage.split(",");

        			if (tokens.length >= 2)  {
        				// The token and location are recorded only on the first success; later
        				// ones just refresh the status text.
        				if (!VpnAccount.getInstance().isConnected())
        				{
        					VpnAccount.getInstance().setUserToken(tokens[1]);
        					VpnAccount.getInstance().setUserTokenLocation(mStrConnectLocation);
        					isConnected = true;
        					VpnAccount.getInstance().setConnectedToVPN(isConnected);
        				}
	        			statusView.setText(getString(R.string.connected_to, tokens[1]));
	        			progressBar.setVisibility(View.GONE);
	        			statusView.setVisibility(View.VISIBLE);
	        			// Assumes the host activity is a BaseActivity and tells it the VPN state
	        			// changed.
	        			BaseActivity baseActivity = (BaseActivity)getActivity();
	        			if (baseActivity != null) {
	        				baseActivity.VPNUpdated();
	        			}
        			}
        		}
            }
        });
	}
	
	/**
	 * Puts a ClickableSpan over the URL span's range with the same flags and removes the URL span,
	 * so a tap calls mListener.onUpgrade instead of opening the link; setListener must have been
	 * called before any tap.
	 */
	protected void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span)
    {
	    int start = strBuilder.getSpanStart(span);
	    int end = strBuilder.getSpanEnd(span);
	    int flags = strBuilder.getSpanFlags(span);
	    ClickableSpan clickable = new ClickableSpan() {
	    	
	        public void onClick(View view) {
	        	Log.i("VPNSettingsFragment", "Upgrade is clicked");
	        	mListener.onUpgrade();
	        }
	    };
	    strBuilder.setSpan(clickable, start, end, flags);
	    strBuilder.removeSpan(span);
    }

	protected void setTextViewHTML(TextView text, String html)
    {
	    // LinkMovementMethod is what routes taps to the clickable spans.
	    text.setLinksClickable(true);
	    text.setMovementMethod(LinkMovementMethod.getInstance());
	    CharSequence sequence = Html.fromHtml(html);
	    SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
	    // Every link in the parsed HTML is converted, so none of them opens its URL.
	    URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
	    for (URLSpan span : urls) {
	        makeLinkClickable(strBuilder, span);
	    }
	    text.setText(strBuilder);
    }
	
	public String getmStrSelectedLocation() {
		return mStrSelectedLocation;
	}

	public void setmStrSelectedLocation(String mStrSelectedLocation) {
		this.mStrSelectedLocation = mStrSelectedLocation;
	};

}
