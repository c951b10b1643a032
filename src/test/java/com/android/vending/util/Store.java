package com.android.vending.util;

/**
 * The tests' hand on the billing stand-in's switch: only test code makes the store sell.
 */
public final class Store {

    private Store() {
    }

    /** While paid, a purchase flow succeeds and its SKU is owned from then on. */
    public static void setPaid(boolean paid) {
        IabHelper.paid = paid;
    }

    /** A purchase made before, on this store account. */
    public static void own(String sku) {
        IabHelper.owned.add(sku);
    }

    public static void reset() {
        IabHelper.paid = false;
        IabHelper.owned.clear();
    }
}
