/*
 * Base screen for the app's activities: it manages one shared progress dialog, wraps fragment add,
 * detach and replace transactions, and opens the menu in a cleared task. Between onStart and
 * onStop it is registered as an OpenVpn state listener. Each state update is moved to the UI
 * thread, where it dismisses the dialog, may record a session token and location in VpnAccount,
 * and then calls the VPNUpdated hook that subclasses override. onStart also sends the user to the
 * splash screen when the account is empty.
 */
package com.gardemex.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.gardemex.android.VpnAccount;
import com.gardemex.fragments.ExtendedVPNSettingsFragment;
import com.gardemex.openvpn.OpenVpn;
import com.gardemex.gardemex.R;

public class BaseActivity extends FragmentActivity implements OpenVpn.StateListener {

    /**
     * The single dialog used by every show and dismiss method here; null or not showing means a
     * new one may be created.
     */
    ProgressDialog _progressDialog;

    public void showProgressDialog(String message) {
        showProgressDialog(getString(R.string.message_loading), message);
    }

    public void showProgressDialog(String title, String message)
    {
        // If a dialog is already showing, the call does nothing, so the visible dialog keeps its
        // old title and message.
        if (_progressDialog == null || !_progressDialog.isShowing()) {
            _progressDialog = ProgressDialog.show(BaseActivity.this, title, message);
            // Back can cancel it; the field then still holds the dialog, but isShowing() is false,
            // so the next show call creates a new one.
            _progressDialog.setCancelable(true);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        VpnAccount account = VpnAccount.getInstance();
        // An empty account sends the user to the splash screen with the task cleared; onStart
        // still goes on to register the listener below.
        if (account.isEmptyAccount()) {
            Intent homepage = new Intent(this, SplashActivity.class);
            homepage.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                    | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(homepage);
        }

        // Paired with the removal in onStop, so only a started activity receives connection state
        // updates.
        OpenVpn.addStateListener(this);

    }

    @Override
    protected void onStop() {
        super.onStop();

        OpenVpn.removeStateListener(this);

    }


    public void showProgressDialog()
    {
        if (_progressDialog == null || !_progressDialog.isShowing()) {
            String message = getString(R.string.message_please_wait);
            showProgressDialog(message);
        }
    }

    public void dismissProgressDialog() {
        if (_progressDialog != null && _progressDialog.isShowing()) {
            _progressDialog.dismiss();
            // Clearing the field lets the next show call build a fresh dialog.
            _progressDialog = null;
        }
    }

    /**
     * Opens the menu in a fresh task, so Back does not return to the screens before it.
     */
    public void openMenu() {
        Intent intent = new Intent(this, MenuActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    public void addFragment(int containerViewId, Fragment fragment, String tag) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                .beginTransaction();
        fragmentTransaction.add(containerViewId, fragment, tag).commit();
    }

    public void detachFragment(Fragment fragment) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                .beginTransaction();
        fragmentTransaction.detach(fragment).commit();
    }

    public void replaceFragment(int containerViewId, Fragment fragment,
            String tag) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                .beginTransaction();
        fragmentTransaction.replace(containerViewId, fragment, tag).commit();
    }

    /**
     * Hook with no body here; updateState calls it on the UI thread after every state update, and
     * subclasses override it to refresh their views.
     */
    public synchronized void VPNUpdated()
    {

    }

    @Override
    public void updateState(String state, final String logmessage, final int localizedResId,
            final OpenVpn.ConnectionStatus level) {

        Log.d("STATUS_CONNECTION", level.name() + "  " + state);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Every state update first dismisses any progress dialog, including one a subclass
                // opened while waiting for the connection.
                dismissProgressDialog();
                if (logmessage.indexOf("SUCCESS") != -1) {
                    // For a message "SUCCESS,tok", tokens[1] is "tok", which becomes the user
                    // token; a message holding only "SUCCESS" has one field and stores nothing.
                    String tokens[] = logmessage.split(",");
                    // While the account already reports connected, later SUCCESS messages leave
                    // the stored token and location unchanged.
                    if (tokens.length >= 2 && !VpnAccount.getInstance().isConnected()) {
                        VpnAccount.getInstance().setUserToken(tokens[1]);
                        final String loc = ExtendedVPNSettingsFragment.getConnectLocation();
                        VpnAccount.getInstance().setUserTokenLocation(loc);
                        VpnAccount.getInstance().setConnectedToVPN(true);
                    }
                }
                else if(level == OpenVpn.ConnectionStatus.STATUS_NONETWORK)
                {
                    // The no-network state reopens a waiting dialog, which the next state update
                    // dismisses again at the top of this runnable.
                    showProgressDialog(getString(R.string.waiting),getString(R.string.waiting_connection));
                }
                VPNUpdated();
            }
        });

    }


}
