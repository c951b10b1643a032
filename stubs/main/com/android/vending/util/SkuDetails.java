// Stand-in for Google Play billing's SkuDetails: written for this app, only what it calls.
package com.android.vending.util;

/**
 * The store's listing of one product: its title and its formatted price.
 */
public class SkuDetails {

	private final String sku;
	private final String title;
	private final String price;

	SkuDetails(String sku, String title, String price) {
		this.sku = sku;
		this.title = title;
		this.price = price;
	}

	public String getSku() {
		return sku;
	}

	public String getTitle() {
		return title;
	}

	public String getPrice() {
		return price;
	}

	@Override
	public String toString() {
		return "SkuDetails:" + sku + " " + title + " " + price;
	}
}
