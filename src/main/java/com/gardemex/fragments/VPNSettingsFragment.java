/*
 * Lets the user pick a location and port, starts a VPN connection through the VpnStarter activity
 * and stops it through a bound OpenVpnService. OpenVpn state callbacks are forwarded to the UI
 * thread, where they swap the connect and disconnect buttons and move a progress value. A
 * background thread posts that value to the progress bar each second until it reaches 100 or the
 * thread is let go. In trial mode the fragment fixes the location, shows an upgrade notice,
 * listens for a trial-limit broadcast and asks the service to watch usage. setFreeMode and
 * setTrialMode have to be called before onCreateView, which reads them.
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.gardemex.android.VpnAccount;
import com.gardemex.android.VpnLocationsManager;
import com.gardemex.android.VpnStarter;
import com.gardemex.common.Utils;
import com.gardemex.openvpn.OpenVpn;
import com.gardemex.openvpn.OpenVpnService;
import com.gardemex.gardemex.R;

import java.util.List;

/**
 * Added as an OpenVpn state listener in onCreateView and removed in onDestroy, so updateState
 * reaches it between those two calls.
 */
public class VPNSettingsFragment extends Fragment implements OpenVpn.StateListener {

	private final static String TAG = "VPNSettingsFragment";

	/**
	 * Location name handed to VpnStarter. The location spinner's listener sets it, trial mode
	 * seeds it with the trial location name, and it is null when the spinner reports nothing
	 * selected.
	 */
	private String mStrSelectedLocation;
	/**
	 * Port spinner position, sent to VpnStarter as is; it is -1 when nothing is selected.
	 */
	private int portIndex = 0;

	private Spinner mSpinnerLocation;
	private Spinner mSpinnerPort;
	private Button mBtnConnect;
	private Button mBtnDisconnect;
	private TextView mTxtViewSelectLocation;
	private TextView mTxtViewTitle;
	private LinearLayout mLayoutSettingsContainer;

	/**
	 * Set once the bind from onCreateView completes and cleared by onServiceDisconnected;
	 * disconnect checks it for null before stopping the connection.
	 */
	protected OpenVpnService mService;
	/**
	 * Ranges from 0 to 100. setProgressBarStatus writes it on the UI thread and the polling thread
	 * reads it; 100 means connected and ends the polling.
	 */
	private int progressBarStatus = 0;
	/**
	 * Posts to the looper of the thread that created the fragment; the polling thread uses it to
	 * reach the progress bar.
	 */
	private Handler progressBarHandler = new Handler();
	/** The polling thread of the current connect; cleared when it is to end. */
	private volatile Thread progressThread;
	ProgressBar progressBar;
	private TextView statusView;

	private OnVPNSettingsListener mListener;
	private OnVPNTrialListener mTrialListener;

	public interface OnVPNSettingsListener {
		public void onUpgrade();
	}

	public interface OnVPNTrialListener {
		public void onShowUpgradeOption();
		public void onCancelUpgradeOption();
	}

	public void setListener(OnVPNSettingsListener listener) {
		mListener = listener;
	}

	public void setTrialListener(OnVPNTrialListener listener) {
		mTrialListener = listener;
	}

	/**
	 * isFreeMode locks the location spinner, and isTrialMode is read at create, resume, bind and
	 * destroy. isConnected becomes true on a SUCCESS log message and false in
	 * updateDisconnectState.
	 */
	private boolean isFreeMode = false;
	private boolean isTrialMode = false;
	private boolean isConnected = false;

	public void setFreeMode(boolean freeMode) {
		isFreeMode = freeMode;
	}
	
	public void setTrialMode(boolean trialMode) {
		isTrialMode = trialMode;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View fragmentView = inflater.inflate(R.layout.fragment_vpnsettings, container, false);

		mSpinnerLocation = (Spinner) fragmentView.findViewById(R.id.spinner_location);
		mSpinnerPort = (Spinner) fragmentView.findViewById(R.id.spinner_port);
		mBtnConnect = (Button) fragmentView.findViewById(R.id.connect_btn);
		mBtnDisconnect = (Button) fragmentView.findViewById(R.id.disconnect_btn);
		mTxtViewSelectLocation = (TextView) fragmentView.findViewById(R.id.txtViewSelectLocation);
		mTxtViewTitle = (TextView) fragmentView.findViewById(R.id.txtViewTitle);

		progressBar = (ProgressBar) fragmentView.findViewById(R.id.progressBar1);
		progressBar.setVisibility(View.GONE);
		statusView = (TextView) fragmentView.findViewById(R.id.status);
		statusView.setVisibility(View.GONE);
		mLayoutSettingsContainer =  (LinearLayout) fragmentView.findViewById(R.id.layoutSettingsContainer);

		// Trial mode fixes the location to the trial location and hides the settings container.
		if (isTrialMode) {
			mTxtViewSelectLocation.setText(getActivity().getString(R.string.trial_available_location));
			mTxtViewTitle.setVisibility(View.VISIBLE);
			setTextViewHTML(mTxtViewTitle, "gardeMex Trial mode is limited to 250 MB of usage. After you exceed this level of usage, you will need to <a href='http://google.com'>upgrade</a> in order to enjoy our service");
			mStrSelectedLocation = VpnLocationsManager.INSTANCE.getTrialLocation().getName();
			mLayoutSettingsContainer.setVisibility(View.GONE);
		} else {
			// Outside trial mode, stored credentials are copied into VpnAccount.
			loadCurrentUser();
		}
		
		// Free mode still lists every location but locks the spinner.
		mSpinnerLocation.setEnabled(!isFreeMode);
		List<String> locationNames = VpnLocationsManager.INSTANCE.getLocationsNames();
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
				getActivity(), 
				android.R.layout.simple_spinner_dropdown_item, 
				locationNames.toArray(new String[locationNames.size()]));
		mSpinnerLocation.setAdapter(spinnerArrayAdapter);
		mSpinnerLocation.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				mStrSelectedLocation = (String) mSpinnerLocation.getItemAtPosition(position);
				Log.i(TAG, mStrSelectedLocation);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				mStrSelectedLocation = null;
			}
		});


		// Stores the selected position as the port index.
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
			public void onClick(View btn) {
				onConnectVPN();
			}
		});

		mBtnDisconnect.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onDisconnectVPN();
			}
		});

		// BIND_AUTO_CREATE creates the service if needed. mService arrives asynchronously through
		// mConnection, so it can still be null when connect is first tapped.
		Intent serviceIntent = new Intent(getActivity(), OpenVpnService.class);
		serviceIntent.setAction(OpenVpnService.START_SERVICE);
		getActivity().bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
		OpenVpn.addStateListener(this);
		
		// onDestroy unregisters under the same flag, so isTrialMode must not change between the
		// two calls.
		if (isTrialMode) {
			getActivity().registerReceiver(trialLimitReceiver, new IntentFilter("com.gardemex.TRIAL_LIMIT"));
		}

		return fragmentView;
	}
	
	BroadcastReceiver trialLimitReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onReceiveTrialLimit();
		}
	};
	
	/**
	 * Only restores the idle buttons and clears the bar; it does not stop the connection.
	 */
	private void onReceiveTrialLimit() {
		mBtnDisconnect.setVisibility(View.GONE);
		mBtnConnect.setVisibility(View.VISIBLE);
		
		progressBar.setProgress(0);
	}
	
	@Override
	public void onResume() {
		
		super.onResume();
		
		// On every resume in trial mode, the stored limit flag decides whether the dialog appears.
		// Cancel is the positive button and Upgrade the negative one; both go to mTrialListener.
		if (isTrialMode) {
			boolean trialLimited = Utils.getBoolFromPrefs(getActivity(), 
					getString(R.string.preference_file_key), 
					"PREF_KEY_TRIAL_LIMITED");
			
			if (trialLimited) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);
				builder.setMessage(getString(R.string.message_trial_limit_notification));
				builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						mTrialListener.onCancelUpgradeOption();
					}
				});
				builder.setNegativeButton(R.string.upgrade, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						mTrialListener.onShowUpgradeOption();
					}
				});
				builder.create().show();
			}
		}
	}

	@Override
	public void onDestroy() {
		// Nulling progressThread lets the polling thread leave its loop at its next check, within
		// about a second.
		super.onDestroy();
		mListener = null;
		mTrialListener = null;
		OpenVpn.removeStateListener(this);
		getActivity().unbindService(mConnection);
		progressThread = null;
		
		if (isTrialMode) {
			getActivity().unregisterReceiver(trialLimitReceiver);
		}
	}

	private ServiceConnection mConnection  = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {	

			// The local binder gives direct access to the service object.
			OpenVpnService.LocalBinder binder = (OpenVpnService.LocalBinder) service;
			mService = binder.getService();

			// Trial usage watching starts as soon as the service is reachable.
			if (isTrialMode) {
				mService.startTrialLimitListening();
			}
			
		}

		public void onServiceDisconnected(ComponentName arg0) {
			// With mService null, disconnect skips stopVPNConnection.
			mService = null;
		}
	};

	/**
	 * Reads mSpinnerLocation, so the view must already exist.
	 */
	public void upgradeToPaidVersion() {
		isFreeMode = false;
		mSpinnerLocation.setEnabled(!isFreeMode);
	}

	private void onConnectVPN() {
		// The connectivity check comes first. The buttons swap and polling begins before the
		// connection actually starts.
		if (false == isOnline()) {
			Utils.showAlert(getActivity(), getString(R.string.no_active_network));
		} else {
			mBtnConnect.setVisibility(View.GONE);
			mBtnDisconnect.setVisibility(View.VISIBLE);
			connectVPN();
			setProgressBar();
		}
	}

	private void onDisconnectVPN() {
		disconnect();
		mBtnDisconnect.setVisibility(View.GONE);
		mBtnConnect.setVisibility(View.VISIBLE);
		
		progressBar.setProgress(0);
	}

	private void connectVPN() {

		// The connection is started by the VpnStarter activity; this fragment learns its progress
		// only through updateState.
		Intent startVPN = new Intent(getActivity(), VpnStarter.class);
		startVPN.putExtra(VpnStarter.EXTRA_LOCATION, mStrSelectedLocation);
		startVPN.putExtra(VpnStarter.EXTRA_PORT, portIndex);
		startVPN.setAction(Intent.ACTION_MAIN);
		startActivity(startVPN);

		Log.i(TAG, "ConnectVPN()");
	}

	private void loadCurrentUser() {
		SharedPreferences sharedPref = getActivity().getSharedPreferences(
				getString(R.string.preference_file_key), Context.MODE_PRIVATE);
		String user = sharedPref.getString(getString(R.string.username), "");
		String pwd = sharedPref.getString(getString(R.string.password), "");

		// Both values must be non-empty: with a stored username but an empty password, VpnAccount
		// is left untouched. When both are present, the account type is reset to AT_Unknown.
		if (!user.isEmpty() && !pwd.isEmpty()) {
			VpnAccount.getInstance().setAccountType(VpnAccount.AccountType.AT_Unknown);

			VpnAccount.getInstance().setUserName(user);
			VpnAccount.getInstance().setPassword(pwd);
		}
	}

	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) 
				getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// A network that is still connecting counts as online; with no active network netInfo is
		// null and the result is false.
		return  netInfo != null && netInfo.isConnectedOrConnecting();
	}

	private void setProgressBar() {

		progressBar.setProgress(0);
		progressBar.setMax(100);

		progressBar.setVisibility(View.VISIBLE);
		progressBarStatus = 0;

		// The worker thread ends once progressBarStatus reaches 100, or once disconnect, onDestroy or
		// a newer connect has cleared or replaced progressThread. Each second it posts the current
		// value to the UI thread, since the bar may only be touched there.
		progressThread = new Thread(new Runnable() {
			public void run() {
				while (progressBarStatus < 100 && progressThread == Thread.currentThread()) {
					try {
						// An interrupt is only printed and the loop goes on, so the thread ends
						// only through the loop condition.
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

	/**
	 * Runs on the UI thread for every state change and moves progressBarStatus, which the polling
	 * thread from setProgressBar reads until it reaches 100 or the thread is let go.
	 */
	private void setProgressBarStatus(OpenVpn.ConnectionStatus status) {

		// NOTCONNECTED after reaching 100 means a connected session dropped, so the UI is cleared
		// before the switch resets the value to 0.
		if (progressBarStatus == 100 
				&& status == OpenVpn.ConnectionStatus.STATUS_NOTCONNECTED) {
			updateDisconnectState();
		}

		switch(status) {
		// Increments only while below 60, so from 0 the value goes 15, 30, 45, 60 and then stays.
		case STATUS_CONNECTING_NO_SERVER_REPLY_YET:
			if (progressBarStatus < 60) {
				progressBarStatus += 15;
			}
			break;
		// disconnect clears progressThread, so polling stops with the bar left at its last posted
		// value.
		case STATUS_AUTH_FAILED:
			progressBarStatus = 10;

			disconnect();

			Utils.showAlert(getActivity(), "Incorrect username or password.");

			break;
		case STATUS_CONNECTED:
			// Reaching 100 ends the polling loop.
			progressBarStatus = 100;
			break;
		case STATUS_CONNECTING_SERVER_REPLIED:
			// Increments only while below 85, so this step can reach at most 99 and never ends
			// polling by itself. From 50, for example, it goes 65, 80, 95.
			if (progressBarStatus < 85) {
				progressBarStatus += 15;
			}
			break;
		case STATUS_NONETWORK:
			progressBarStatus = 10;
			break;
		case STATUS_NOTCONNECTED:
			progressBarStatus = 0;
			break;
		case STATUS_WAITING_FOR_USER_INPUT:
			progressBarStatus = 50;
			break;
		default:
			break;
		}
	}

	/**
	 * Clears the bar and status text and records the disconnected state in VpnAccount.
	 */
	private void updateDisconnectState() {

		progressBar.setProgress(0);
		statusView.setText("");
		statusView.setVisibility(View.GONE);
		isConnected = false;
		VpnAccount.getInstance().setConnectedToVPN(isConnected);
	}

	public boolean isConnected() {
		return isConnected;
	}

	/**
	 * Returns true in every case. The service is stopped only when it is bound and getManagement
	 * returns non-null.
	 */
	public boolean disconnect() {

		if(mService != null && mService.getManagement() != null) {
			mService.stopVPNConnection();
		}
		progressThread = null;

		updateDisconnectState();

		return true;
	}

	@Override
	public void updateState(String state, final String logmessage, int localizedResId, final OpenVpn.ConnectionStatus status) {

		// The views may only be touched on the UI thread, and getActivity must be non-null when a
		// state arrives.
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				// Any status other than NOTCONNECTED counts as connecting or connected for the
				// buttons.
				if (status != OpenVpn.ConnectionStatus.STATUS_NOTCONNECTED) {
					mBtnDisconnect.setVisibility(View.VISIBLE);
					mBtnConnect.setVisibility(View.GONE);
				} else {
					mBtnDisconnect.setVisibility(View.GONE);
					mBtnConnect.setVisibility(View.VISIBLE);
				}

				setProgressBarStatus(status);

				// A successful connection message carries the server name as its second field
				if (logmessage.indexOf("SUCCESS") != -1) {
					// For a message such as "SUCCESS,host", tokens[1] is "host"; a message without
					// a comma changes nothing.
					String tokens[] = logmessage.split(",");
					if (tokens.length >= 2) {
						statusView.setText(getString(R.string.connected_to, tokens[1]));
						progressBar.setVisibility(View.GONE);
						statusView.setVisibility(View.VISIBLE);
						isConnected = true;
					}
				} 
			}
		});

	}

	/**
	 * Puts a ClickableSpan over the URLSpan's range with the same flags and then removes the
	 * URLSpan. A tap then calls mListener.onUpgrade instead of opening the address.
	 */
	protected void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span) {
		int start = strBuilder.getSpanStart(span);
		int end = strBuilder.getSpanEnd(span);
		int flags = strBuilder.getSpanFlags(span);
		ClickableSpan clickable = new ClickableSpan() {
			public void onClick(View view) {
				Log.i(TAG, "Upgrade is clicked");
				mListener.onUpgrade();  
			}
		};
		strBuilder.setSpan(clickable, start, end, flags);
		strBuilder.removeSpan(span);
	}

	/**
	 * LinkMovementMethod is what delivers taps to the spans; without it the converted links would
	 * not react.
	 */
	protected void setTextViewHTML(TextView text, String html) {
		text.setLinksClickable(true);
		text.setMovementMethod(LinkMovementMethod.getInstance());
		CharSequence sequence = Html.fromHtml(html);
		SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
		// Collects every URLSpan produced by the HTML parse so each can be converted before the
		// text is shown.
		URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
		for(URLSpan span : urls) {
			makeLinkClickable(strBuilder, span);
		}
		text.setText(strBuilder);
	}
}
