package com.android.vending.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;

import org.apache.http.conn.util.InetAddressUtils;

public class NetworkUtils {

	private static final String TAG = NetworkUtils.class.getSimpleName();
	// For 3G: rmnet0, rmnet1, rmnet2, rmnet3, rmnet4, rmnet5, rmnet6
	private static final String CELLULAR_NETWORK_NAME_PREFIX = "rmnet"; 
			
	public static String getWiFiIPAddress(Context context) {
		
		// Access connectivity manager.
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifiInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		String ipAddrStr;
		// Check connection 
		if(mWifiInfo != null && mWifiInfo.isConnected()) {
			
			// Connected: get WiFi IP address.
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			int ipAddrInt = wifiInfo.getIpAddress();
			ipAddrInt = Integer.reverseBytes(ipAddrInt); // Handle Little Endian systems.
			byte[] ipAddrByteArray = BigInteger.valueOf(ipAddrInt).toByteArray();
			try {
				// Get IPv4 address.
				InetAddress ipAddr = InetAddress.getByAddress(ipAddrByteArray);
				ipAddrStr = ipAddr.getHostAddress();
				// Upper-casing only changes the hex letters of IPv6 text and leaves dotted IPv4
				// unchanged, so the IPv4 check below still matches.
				ipAddrStr = ipAddrStr.toUpperCase();
				// Check address.
				if (ipAddr.isLoopbackAddress() || !InetAddressUtils.isIPv4Address(ipAddrStr)) {
					ipAddrStr = "0.0.0.0";
				}
				Log.d(TAG, "Wi-Fi IP address: " + ipAddrStr);
			}
			catch (UnknownHostException ex) {
				Log.d(TAG, ex.toString() + ", Wi-Fi IP address: 0.0.0.0");
				ipAddrStr = "0.0.0.0";
			}
		}
		else {
			Log.d(TAG, "Wi-Fi isn't connected, IP address: 0.0.0.0");
			ipAddrStr = "0.0.0.0";
		}
		return ipAddrStr;
	}
	
	public static String getCellularIPAddress(Context context) {
		
		// Access Cellular connection manager.
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mCellInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		String ipAddrStr;
		// Check connection 
		if(mCellInfo != null && mCellInfo.isConnected()) {
			
			try {
				
				// Connected: get Cellular IP address.
				List<NetworkInterface> intfs = Collections.list(NetworkInterface.getNetworkInterfaces());
				for (NetworkInterface intf : intfs) {
					// Get rmnet0-N interface.
					if (intf.getName().startsWith(CELLULAR_NETWORK_NAME_PREFIX)) {
						List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
						for (InetAddress addr : addrs) {
							// Get IPv4 address, skip localhost
							if (!addr.isLoopbackAddress()) {
								ipAddrStr = addr.getHostAddress().toUpperCase();
								// IPv6 addresses on the same interface are passed over, so the
								// loop keeps looking for an IPv4 one.
								if (InetAddressUtils.isIPv4Address(ipAddrStr)) { 
									Log.d(TAG, "Mobile network IP address: " + ipAddrStr);
									return ipAddrStr;
								}
							}
						}
					}
				}
				Log.d(TAG, "Mobile network is not found, IP address: 0.0.0.0");
			}
			catch (SocketException ex) {
				Log.d(TAG, ex.toString() + ", Mobile network IP address: 0.0.0.0");
			}
			// Reached only after the loops find no match or the listing throws, because a
			// successful lookup has already returned.
			ipAddrStr = "0.0.0.0";
		}
		else {
			Log.d(TAG, "Mobile network isn't connected, IP address: 0.0.0.0");
			ipAddrStr = "0.0.0.0";
		}
		return ipAddrStr;
	}
	
	/**
	 * Logs the interface name and address of each non-loopback IPv4 address, for every interface,
	 * and returns nothing.
	 */
	public static void listIPAddresses(boolean useIPv4, Context context) {

		try {
			List<NetworkInterface> intfs = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface intf : intfs) {
				List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
				for (InetAddress addr : addrs) {
					if (!addr.isLoopbackAddress()) {
						// IPv4 is used only.
						String sAddr = addr.getHostAddress().toUpperCase();
						if (InetAddressUtils.isIPv4Address(sAddr)) { 
							// Print all IPv4 addresses.
							Log.d(TAG, "Name: " + intf.getName() + ", IPv4 address: " + sAddr);
						}
					}
				}
			}
		} catch (Exception ex) {
			// Any failure, including a SocketException from the listing, is only logged.
			Log.d(TAG, "Exception: " + ex);
	    }
	}
}
