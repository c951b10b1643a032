/*
 * Gathers app-wide constants: request and timing values, a preference key, links, subscription
 * SKUs with an enum indexing them, the trial data cap, push registration keys, and coupon and
 * purchase result codes.
 */
package com.gardemex.common;

public class GardeMexConstants {
    
	public static final int  PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	
	public static final int  SPLASH_SLEEP_TIME = 1500;
	
	public static final String PREF_KEY_TRIAL_LIMITED = "PREF_KEY_TRIAL_LIMITED";

	public static final String SUPPORT_LINK = "https://support.vpnvendor.example";
	
	public static final String SUBSCRIPTION_TEST          = "com.gardemex.vpn.1month";
	
	public static final String SUBSCRIPTION_MONTLY_SKU = "com.gardemex.vpn.1month";
	public static final String SUBSCRIPTION_ANNUAL_SKU = "com.gardemex.vpn.12month";
	
	/**
	 * These device SKUs are not in ProductsSKUValues, so no ProductSKU value reaches them.
	 */
	public static final String SUBSCRIPTION_ANNUAL_SKU_DEVICE = "com.gardemex.vpn.android.12month";
	public static final String SUBSCRIPTION_MONTLY_SKU_DEVICE = "com.gardemex.vpn.android.1month";
	
	/**
	 * Entries come in monthly/annual pairs per discount tier, so position alone fixes the meaning:
	 * reordering or inserting here changes what every ProductSKU value selects.
	 */
	public static final String[] ProductsSKUValues = new String[] { SUBSCRIPTION_MONTLY_SKU, SUBSCRIPTION_ANNUAL_SKU,
	                                                                "com.gardemex.vpn.1month.10",  "com.gardemex.vpn.12month.10",
	                                                                "com.gardemex.vpn.1month.15",  "com.gardemex.vpn.12month.15",
	                                                                "com.gardemex.vpn.1month.20",  "com.gardemex.vpn.12month.20",
	                                                                "com.gardemex.vpn.1month.40",  "com.gardemex.vpn.12month.40"};
	
	// Each value is the index of the matching SKU in ProductsSKUValues
	public enum ProductSKU{
		/**
		 * Each value equals the constant's ordinal; for example SKU_ANNUAL_15OFF.value() is 5,
		 * which selects com.gardemex.vpn.12month.15. A new SKU needs a matching entry at the same
		 * index in the array.
		 */
		SKU_MONTLY(0), SKU_ANNUAL(1), SKU_MONTLY_10OFF(2), SKU_ANNUAL_10OFF(3), SKU_MONTLY_15OFF(4), SKU_ANNUAL_15OFF(5), SKU_MONTLY_20OFF(6), SKU_ANNUAL_20OFF(7),  SKU_MONTLY_40OFF(8), SKU_ANNUAL_40OFF(9);

		private int sku;

		private ProductSKU(int sku) {
			this.sku = sku;
		}

		public int value() {
			return sku;
		}
	}

    /**
     * The product is computed in int and then widened: 250 * 1024 * 1024 = 262,144,000 bytes (250
     * MiB), well under Integer.MAX_VALUE; a limit of 2048 MiB or more would overflow before
     * widening unless one factor is made long.
     */
    public static final long TRIAL_BYTES_LIMIT = 250 * 1024 * 1024;
    
    public static final String SIGNATURE_KEY = "YOUR_SIGNATURE_KEY";
    
    public static final String PROPERTY_APP_VERSION = "app_version";
    public static final String PROPERTY_REG_ID = "registration_id";
    public static final String SENDER_ID = "YOUR_SENDER_ID";
    
    public static final String RESET_PASSWORD_LINK = "https://secure.vpnvendor.example/member/pwdreset/";
    public static final String PRIVACY_POLICY_LINK = "https://secure.vpnvendor.example/privacy.php";
    public static final String TERMS_OF_SERVICE_LINK = "https://secure.vpnvendor.example/terms.php";
    
    public static final int ERROR_SUCCESS = 0;    
    public static final int ERROR_UNKNOWN_SERVER_ERROR = 1;
    public static final int ERROR_INVALID_COUPON_CODE = -1;
    public static final int ERROR_COUPON_CODE_EXPIRED = 0;

    public static final int ERROR_PURCHASE_MISSING_PARAMETER = -1;
    public static final int ERROR_PURCHASE_INVALID_WHCMS_PRODUCT_ID = -3;
    public static final int ERROR_PURCHASE_INVALID_PRODUCT_ID = -5;
    public static final int ERROR_PURCHASE_WRONG_SIGNATURE  = -4;
    public static final int ERROR_PURCHASE_INVALID_TOKEN  = -6;
}
