// Stand-in for Google Play billing's Purchase: written for this app, only what it calls.
package com.android.vending.util;

/**
 * A bought product and the token the store issued for it.
 */
public class Purchase {

	private final String sku;
	private final String token;

	Purchase(String sku, String token) {
		this.sku = sku;
		this.token = token;
	}

	public String getSku() {
		return sku;
	}

	public String getToken() {
		return token;
	}

	@Override
	public String toString() {
		return "Purchase:" + sku + " token " + token;
	}
}
