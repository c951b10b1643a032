/*
 * Activity with no layout of its own that starts a VPN connection for a location name and port
 * index passed as intent extras. onCreate reads the extras, or restores them from saved state, and
 * onStart, for ACTION_MAIN, builds a VpnLocation from VpnLocationsManager and calls startVPN.
 * startVPN can run root commands chosen in preferences, then asks the system for VPN permission;
 * when permission is already held it calls onActivityResult directly. When permission is granted,
 * a background thread copies the ABI-specific binary into the cache directory, starts the service
 * from the location's intent and finishes the activity. When it is refused, the state is reported
 * and the activity finishes.
 */
package com.gardemex.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.gardemex.openvpn.OpenVpn;
import com.gardemex.gardemex.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class VpnStarter extends Activity {

    /**
     * Request code that onActivityResult checks to pick out the VPN permission result.
     */
    private static final int START_VPN = 10;
    public static final String EXTRA_ACTION = "com.finalwave.gardemex.action";
    public static final String EXTRA_LOCATION = "com.finalwave.gardemex.location";
    public static final String EXTRA_PORT = "com.finalwave.gardemex.port";
    public static final String EXTRA_HIDELOG = "com.finalwave.gardemex.showNoLogWindow";
    private String action;
    private String location;
    private VpnLocation mLocation;
    /**
     * Index handed to VpnLocation.setPort; 0 when the extra is missing.
     */
    private int port_index;
    private boolean mhideLog = false;
    /**
     * Set by executeSUcmd when any command exits with status 0; once set, startVPN skips the chown
     * command.
     */
    private boolean mCmfixed = false;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // A null bundle means a fresh launch, so values come from the intent; otherwise they come
        // from onSaveInstanceState and survive recreation of the activity.
        if (icicle == null) {
            Intent i = getIntent();
            action = i.getAction();
            location = i.getStringExtra(EXTRA_LOCATION);
            port_index = i.getIntExtra(EXTRA_PORT, 0);
            mhideLog = i.getBooleanExtra(EXTRA_HIDELOG, false);
        } else {
            action = icicle.getString(EXTRA_ACTION, "");
            location = icicle.getString(EXTRA_LOCATION, "");
            port_index = icicle.getInt(EXTRA_PORT, 0);
            mhideLog = icicle.getBoolean(EXTRA_HIDELOG, false);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys reuse the extra names so onCreate reads them back with the same constants.
        outState.putString(EXTRA_ACTION, action);
        outState.putString(EXTRA_LOCATION, location);
        outState.putInt(EXTRA_PORT, port_index);
        outState.putBoolean(EXTRA_HIDELOG, mhideLog);
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (Intent.ACTION_MAIN.equals(action)) {
            // A null name resolves to the default location through getLocation.
            mLocation = new VpnLocation(VpnLocationsManager.INSTANCE.getLocation(location));
            if (mLocation != null) {
                mLocation.setPort(port_index);
            }
            startVPN();
        }
    }


    @Override
    protected void onActivityResult(int request, int result,
                                    Intent data) {
        Log.i(getLocalClassName(), "VpnStarter.onActivityResult()");
        super.onActivityResult(request, result, data);
        if (request == START_VPN) {
            Log.i(getLocalClassName(), "VpnStarter.onActivityResult(), request code == START_VPN");
            if (result == RESULT_OK) {
                // The preference defaults to true when it was never set.
                boolean showlogwindow = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("showlogwindow", true);

                if (!mhideLog && showlogwindow) {
                }
                // The file copy and service start run off the main thread, and the thread finishes
                // the activity when they are done.
                new startOpenVpnThread().start();
            } else if (result == RESULT_CANCELED) {
                // The user declined the permission dialog, so the status is set to not connected.
                OpenVpn.updateStateString("USER_VPN_PERMISSION_CANCELLED", "",
                        R.string.state_user_vpn_permission_cancelled, OpenVpn.ConnectionStatus.STATUS_NOTCONNECTED);
                finish();
            }
        }
    }

    void showLogWindow() {
        Log.i(getLocalClassName(), "VpnStarter.showLogWindow()");
        Intent startLW = new Intent(getBaseContext(), LogWindow.class);
        // REORDER_TO_FRONT brings a log window that already exists to the front instead of
        // stacking a new one.
        startLW.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(startLW);
    }

    private class startOpenVpnThread extends Thread {
        @Override
        public void run() {

            startOpenVpn(mLocation, getBaseContext());
            finish();
        }
    }

    private void startVPN() {
        // Returns null when the app already holds VPN permission, otherwise an intent for the
        // consent dialog.
        Intent intent = VpnService.prepare(this);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean usecm9fix = prefs.getBoolean("useCM9Fix", false);
        // Both preferences default to false, so no root commands run unless they are turned on.
        boolean loadTunModule = prefs.getBoolean("loadTunModule", false);

        // Let's do some checks
        if (loadTunModule)
            executeSUcmd("insmod /system/lib/modules/tun.ko");


        if (usecm9fix && !mCmfixed)
            executeSUcmd("chown system /dev/tun");


        if (intent != null) {
            OpenVpn.updateStateString("USER_VPN_PERMISSION", "", R.string.state_user_vpn_password,
                    OpenVpn.ConnectionStatus.STATUS_WAITING_FOR_USER_INPUT);
            // Ask the user for the VPN permission
            try {
                startActivityForResult(intent, START_VPN);
            } catch (ActivityNotFoundException ane) {
                // The system image has no VPN support
                OpenVpn.logError(R.string.no_vpn_support_image);
                showLogWindow();
            }
        } else {
            // With permission already held, the approval branch runs at once on the main thread,
            // with no dialog.
            onActivityResult(START_VPN, RESULT_OK, null);
        }
    }

    private void executeSUcmd(String command) {
        // Runs the command through su -c and blocks until it exits; only the exit status is used,
        // and I/O errors or interruption are only printed.
        ProcessBuilder pb = new ProcessBuilder("su", "-c", command);
        try {
            Process p = pb.start();
            int ret = p.waitFor();
            if (ret == 0)
                mCmfixed = true;

        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Copies the ABI-specific binary from assets, named VPN_EXEC plus "." plus the ABI, into the
     * cache directory and marks it executable. Returns false when no ABI has an asset, on an I/O
     * failure or when the executable bit cannot be set.
     */
    private static boolean writeVPN_Exec(Context context) {
        // The binary always goes to the same cache path, so each call overwrites the previous
        // copy.
        final File outputFile = new File(context.getCacheDir(), VpnLocation.VPN_EXEC);
        IOException tmpException = null;
        InputStream inputStream = null;
        try {
            if (android.os.Build.VERSION.SDK_INT >= 21) {
                Log.i("writeVPN binary", "build 21");
                // The loop takes the first ABI that has an asset, in SUPPORTED_ABIS order; with
                // [arm64-v8a, armeabi-v7a] and only an armeabi-v7a asset, the second one is used.
                for (String cpu_abi : android.os.Build.SUPPORTED_ABIS) {
                    Log.i("use vpn binary", cpu_abi);
                    try {

                        inputStream = context.getAssets().open(VpnLocation.VPN_EXEC + "." + cpu_abi);
                        break;
                    } catch (IOException e) {
                        OpenVpn.logInfo("Failed getting assets for archicture " + cpu_abi);
                    }

                }
                // No ABI has an asset.
                if (inputStream == null) {
                    return false;
                }
            } else {
                try {

                    // Older devices try CPU_ABI, then CPU_ABI2; if the second open also throws,
                    // the outer catch logs both errors.
                    inputStream = context.getAssets().open(VpnLocation.VPN_EXEC + "." + android.os.Build.CPU_ABI);

                } catch (IOException errabi) {
                    OpenVpn.logInfo("Failed getting assets for archicture " + android.os.Build.CPU_ABI);
                    tmpException = errabi;
                    // Fall back to the secondary ABI
                    inputStream = context.getAssets().open(VpnLocation.VPN_EXEC + "." + android.os.Build.CPU_ABI2);


                }


            }
            FileOutputStream fout = new FileOutputStream(outputFile);
            byte buf[] = new byte[4096];
            // Copies in 4096-byte chunks until read returns a count that is not positive.
            int lenread = inputStream.read(buf);
            while (lenread > 0) {
                fout.write(buf, 0, lenread);
                lenread = inputStream.read(buf);
            }
            fout.close();
            inputStream.close();

            // Returns false when the executable permission cannot be set on the copied file.
            if (!outputFile.setExecutable(true)) {
                OpenVpn.logMessage(0, "", "cannot execute " + VpnLocation.VPN_EXEC);
                return false;
            }
            return true;
        } catch (IOException e) {
            if (tmpException != null)
                OpenVpn.logMessage(0, "", tmpException.getLocalizedMessage());
            OpenVpn.logMessage(0, "", e.getLocalizedMessage());
            e.printStackTrace();

            return false;
        }
    }

    /**
     * Returns without starting anything if the binary copy fails; otherwise it starts the intent
     * from prepareIntent as a service, and a null intent starts nothing.
     */
    public static void startOpenVpn(VpnLocation loc, Context context) {
        Log.i("VpnStarter", "VpnStarter.startOpenVpn()");
        if (!writeVPN_Exec(context)) {
            OpenVpn.logMessage(0, "", "Cannot copy VPN binary");
            return;
        }

        OpenVpn.logMessage(0, "", context.getString(R.string.building_configration));
        Intent startVPN = loc.prepareIntent(context);
        if (startVPN != null)
            context.startService(startVPN);

    }


}
