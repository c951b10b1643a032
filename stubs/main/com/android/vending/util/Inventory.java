// Stand-in for Google Play billing's Inventory: written for this app, only what it calls.
package com.android.vending.util;

import java.util.Map;
import java.util.Set;

/**
 * What a queryInventoryAsync found: the listings of the asked products and the products owned at
 * that time.
 */
public class Inventory {

	private final Map<String, SkuDetails> details;
	private final Set<String> purchased;

	Inventory(Map<String, SkuDetails> details, Set<String> purchased) {
		this.details = details;
		this.purchased = purchased;
	}

	/**
	 * Null for a product the store does not list or that was not asked for.
	 */
	public SkuDetails getSkuDetails(String sku) {
		return details.get(sku);
	}

	public boolean hasPurchase(String sku) {
		return purchased.contains(sku);
	}
}
