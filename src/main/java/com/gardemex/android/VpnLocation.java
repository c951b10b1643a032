/*
 * Builds the OpenVPN launch for one Location. It assembles the command line, writes a config file
 * into the app cache directory, and wraps both in an Intent for OpenVpnService. The config holds
 * management-socket options, one or more remote lines built from the location IP and the port
 * table, then a raw template resource whose cipher lines take the location's cipher. Each new
 * instance becomes the static current location, and setPort picks which single port, or all of
 * them, goes into the remote lines.
 */
package com.gardemex.android;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.util.Log;

import com.gardemex.openvpn.OpenVpnService;
import com.gardemex.gardemex.R;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;

public final class VpnLocation {

    /**
     * getRemote and setPort index this table, so its order sets both the order of remote lines and
     * the meaning of port numbers 1 to 3.
     */
    public static final int[] Ports = {443, 80, 8080};
	public static final String VPN_EXEC; 

    public static final String OVPNCONFIGFILE = "gardemex.ovpn";
    private int _port_index = -1;
    private Location _loc;

    private static VpnLocation s_current_location;

    static {
        VPN_EXEC = Build.VERSION.SDK_INT >= 20 ? "gardemex" : "nonpievpn";
    }

    public VpnLocation(Location l) {
        _loc = l;
        // The most recently constructed instance replaces any earlier one as the value
        // getCurrentLocation returns.
        s_current_location = this;
    }

    public Location location() {
        return _loc;
    }

    public static VpnLocation getCurrentLocation() {
        return s_current_location;
    }

    public static String getRemote(Location loc, int default_port_index) {

        StringBuffer buffer = new StringBuffer();
        int p;
        String ip = loc.getIp();
        // An index of -1 writes one line per port in table order, such as "remote <ip> 443 udp",
        // then 80, then 8080. Any other index must be 0 to 2, or the array access throws.
        if (default_port_index == -1) {
            for (int i = 0; i < Ports.length; i++) {
                buffer.append("remote ");
                buffer.append(ip);
                buffer.append(" ");
                p = Ports[i];
                buffer.append(p);
                buffer.append(" udp\n");
            }
        }
        else {
            buffer.append("remote ");
            buffer.append(ip);
            buffer.append(" ");
            p = Ports[default_port_index];
            buffer.append(p);
            buffer.append(" udp\n");
        }
        return buffer.toString();
    }

    private static String getMgmtSocketOption(Context context) {
        File cacheDirectory = context.getCacheDir();
        String configString = "";
        String mgmtsock = context.getResources().getString(R.string.mgmt_sock);

        configString += "# Enables connection to GUI\n";
        configString += "management ";
        // The management socket is a unix socket in the cache directory. With management-hold,
        // OpenVPN waits for the management client before connecting, and
        // management-query-passwords sends credential prompts over the socket.
        configString += cacheDirectory.getAbsolutePath() + "/" + mgmtsock;
        configString += " unix\n";
        configString += "management-client\n";
        configString += "management-query-passwords\n";
        configString += "management-hold\n\n";

        configString += "route 0.0.0.0 0.0.0.0 vpn_gateway\n";

        return configString;
    }

    public static String[] buildOpenvpnArgv(File cacheDir) {

        String cachePath = cacheDir.getAbsolutePath();
        // The executable and config paths both point into the cache directory, so they must match
        // where create_config_file writes OVPNCONFIGFILE.
        String[] argv = {cachePath + "/" + VPN_EXEC,
						 "--config", cachePath + "/" + OVPNCONFIGFILE};
        return argv;
    }

    /**
     * prepareIntent() creates an intent for OpenVpnService carrying the OpenVPN
     * command line and native library folder, and writes the config file.
     * @param context Context used to build the intent.
     * @return Intent
     */
    public Intent prepareIntent(Context context) {
        
        Log.i("VpnLocation", "VpnLocation.prepareIntent()");
        
        String packageName = context.getPackageName();
        File cacheDirectory = context.getCacheDir();

        Intent intent = new Intent(context, OpenVpnService.class);

        intent.putExtra(packageName + ".ARGV", buildOpenvpnArgv(cacheDirectory));
        ApplicationInfo info = context.getApplicationInfo();
        intent.putExtra(packageName + ".nativelib", info.nativeLibraryDir);
        // The config file is written as a side effect before the Intent is returned, using the
        // port chosen by setPort.
        create_config_file(context, _loc, _port_index);
        return intent;
    }
 
    public static void create_config_file(Context context, Location loc, int port_index) {

        Log.i("VpnLocation", "creating vpn config file");

        // write config file to a cache directory
        File cacheDirectory = context.getCacheDir();
        FileWriter cfg = null;

        try {
            cfg = new FileWriter(cacheDirectory.getAbsolutePath() + "/" + OVPNCONFIGFILE);
            InputStream in_s = context.getResources().openRawResource(R.raw.gardemex_ny);

            cfg.write(getMgmtSocketOption(context));
            // The management block and the remote lines come before the template text.
            cfg.write(getRemote(loc, port_index));

            // read input file
            byte[] b = new byte[in_s.available()];
            in_s.read(b);
            in_s.close();
            String cacheString = new String(b);
            // Splitting on any line-ending style and rewriting with "\n" normalizes all line
            // endings.
            String[] textStr = cacheString.split("\\r\\n|\\n|\\r");
            for (int i = 0; i < textStr.length; i++) {
                // replace with location cipher if exists
                if (textStr[i].indexOf("cipher") != -1 || textStr[i].indexOf("keysize") != -1) {
                    String cipher = loc.getCipher();
                    if (cipher != null) {
                        if (!cipher.equals("auto")) {
                            cfg.write("cipher ");
                            cfg.write(cipher);
                        }
                    }
                    else {
                        cfg.write(textStr[i]);
                    }
                }
                else cfg.write(textStr[i]);
                cfg.write("\n");
             }
            cfg.flush();
            cfg.close();
        }
        catch (IOException e) {
            // Failures are only logged, so the file may be missing or partly written while
            // prepareIntent still returns its Intent.
            e.printStackTrace();
            Log.e("VpnLocation", "Failed to create a vpn config file");
        }
    }

    public void setPort(int portNum) {
        // Port numbers are 1-based: 1 selects index 0 (443), and 0 sets -1, meaning all ports.
        // Values outside 0 to 3 are ignored.
        if (portNum >= 0 && portNum <= Ports.length) {
            _port_index = portNum - 1;
        }
    }
}
