// Stand-in for Google Play billing's IabHelper: written for this app, only what it calls.
// There is no Play store here. Setup succeeds, the inventory lists a title and a price for each
// asked product (worked out from its SKU) and no purchase, and a purchase flow fails: the store is
// unpaid. Only test code can make it sell, through the package-private "paid" switch below.
// Results are posted to the main looper, as the store answers after the call returns (callers
// attach their listeners right after starting setup).
package com.android.vending.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class IabHelper {

	static final int RESPONSE_OK = 0;
	static final int RESPONSE_ERROR = 6;

	/**
	 * Set by test code only (a test in this package): while true a purchase flow succeeds, with a
	 * new token, and adds its SKU to owned. Nothing in the app sets it.
	 */
	static boolean paid;
	/**
	 * SKUs bought while paid was set; queryInventoryAsync reports them as purchases.
	 */
	static final Set<String> owned = new HashSet<String>();

	// Monthly prices in cents before any discount: the full plan and the Android device plan.
	private static final int FULL_MONTH_CENTS = 999;
	private static final int DEVICE_MONTH_CENTS = 499;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	private final Handler handler = new Handler(Looper.getMainLooper());

	// The purchase flow that has not reported yet, if any.
	private int flowRequestCode;
	private String flowSku;
	private OnIabPurchaseFinishedListener flowListener;
	private Runnable flowEnd;

	/**
	 * The key would check the store's signatures; the stand-in signs nothing.
	 */
	public IabHelper(Context context, String base64PublicKey) {
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onIabSetupFinished(new IabResult(RESPONSE_OK, "Setup successful"));
			}
		});
	}

	public boolean subscriptionsSupported() {
		return true;
	}

	/**
	 * Lists each asked SKU the store can price (see listing) and the SKUs owned now.
	 */
	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, final QueryInventoryFinishedListener listener) {
		Map<String, SkuDetails> details = new HashMap<String, SkuDetails>();
		if (querySkuDetails && moreSkus != null) {
			for (String sku : moreSkus) {
				SkuDetails listing = listing(sku);
				if (listing != null) {
					details.put(sku, listing);
				}
			}
		}
		final Inventory inventory = new Inventory(details, new HashSet<String>(owned));
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onQueryInventoryFinished(new IabResult(RESPONSE_OK, "Inventory refreshed"), inventory);
			}
		});
	}

	/**
	 * Starts a flow that reports on the main looper, or earlier when handleActivityResult gets its
	 * request code. Unpaid, it reports failure (RESPONSE_ERROR, "Purchase not paid").
	 */
	public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		flowRequestCode = requestCode;
		flowSku = sku;
		flowListener = listener;
		flowEnd = new Runnable() {
			@Override
			public void run() {
				endPurchaseFlow();
			}
		};
		handler.post(flowEnd);
	}

	/**
	 * True when the request code is that of the running purchase flow, which then ends.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (flowListener == null || requestCode != flowRequestCode) {
			return false;
		}
		handler.removeCallbacks(flowEnd);
		endPurchaseFlow();
		return true;
	}

	/**
	 * Drops every result not yet delivered, the running purchase flow's included.
	 */
	public void dispose() {
		handler.removeCallbacksAndMessages(null);
		flowListener = null;
		flowSku = null;
		flowEnd = null;
	}

	private void endPurchaseFlow() {
		OnIabPurchaseFinishedListener listener = flowListener;
		String sku = flowSku;
		flowListener = null;
		flowSku = null;
		flowEnd = null;
		if (listener == null) {
			return;
		}
		if (paid) {
			owned.add(sku);
			listener.onIabPurchaseFinished(new IabResult(RESPONSE_OK, "Purchase successful"),
					new Purchase(sku, UUID.randomUUID().toString()));
		} else {
			listener.onIabPurchaseFinished(new IabResult(RESPONSE_ERROR, "Purchase not paid"), null);
		}
	}

	/**
	 * The store's listing of a SKU named like "com.gardemex.vpn[.android].<N>month[.<discount>]":
	 * the device plan when an "android" part is present, else the full plan; N months at the
	 * plan's monthly price, less the discount percent. Null for a SKU without a "<N>month" part.
	 */
	private static SkuDetails listing(String sku) {
		String[] parts = sku.split("\\.");
		boolean device = false;
		int months = 0;
		int discount = 0;
		for (int i = 0; i < parts.length; i++) {
			if (parts[i].equals("android")) {
				device = true;
			} else if (parts[i].matches("[0-9]+month")) {
				months = Integer.parseInt(parts[i].substring(0, parts[i].length() - "month".length()));
				if (i + 1 < parts.length && parts[i + 1].matches("[0-9]+")) {
					discount = Integer.parseInt(parts[i + 1]);
				}
			}
		}
		if (months == 0) {
			return null;
		}
		long cents = Math.round((device ? DEVICE_MONTH_CENTS : FULL_MONTH_CENTS) * (long) months * (100 - discount) / 100.0);
		String title = "GardeMex VPN" + (device ? " for Android " : " ") + months + (months == 1 ? " month" : " months")
				+ (discount > 0 ? " (" + discount + "% off)" : "");
		String price = String.format(Locale.US, "$%d.%02d", cents / 100, cents % 100);
		return new SkuDetails(sku, title, price);
	}
}
