package com.gardemex.service;

import java.util.HashMap;
import java.util.Map;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * Requests to the vendor's API server and Google's geocoding server, all through one client.
 * The system properties "gardemex.api.url" and "gardemex.geocode.url" name the servers; they are
 * read on every call and default to the production addresses.
 */
public class GardeMexServiceClient {

    private static final String API_URL = "https://api.safetunnel.example/";
    private static final String GEOCODE_URL = "https://maps.googleapis.com/maps/api/geocode/json";

    private static final AsyncHttpClient client = new AsyncHttpClient();

    /**
     * The reply is hmacSha1 of the account type's ordinal keyed by the password, or "-1".
     */
    public static void authenticate(String user, String password, AsyncHttpResponseHandler handler) {
        sendRequest("mobile_app/common/authenticate.php", credentials(user, password), handler);
    }

    private static Map<String, String> credentials(String user, String password) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("username", user);
        params.put("password", password);
        return params;
    }

    public static void get(ClientRequestFormatter request, RequestParams params, AsyncHttpResponseHandler handler) {
        client.get(request.getUrl(), params, handler);
    }

    /**
     * POSTs the params as a form to the API base + path.
     */
    public static void sendRequest(String path, Map<String, String> params, AsyncHttpResponseHandler handler) {
        client.post(System.getProperty("gardemex.api.url", API_URL) + path, new RequestParams(params), handler);
    }

    /**
     * Replies "0" created, "-2" the user exists, "-1" bad input.
     */
    public static void createFreemiumUser(String user, String password, AsyncHttpResponseHandler handler) {
        sendRequest("mobile_app/common/create_freemium_user.php", credentials(user, password), handler);
    }

    /**
     * Replies "0" verified, otherwise a negative error code (GardeMexConstants.ERROR_PURCHASE_*).
     */
    public static void verifyPurchase(String productId, String token, boolean isFull, AsyncHttpResponseHandler handler) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("product_id", productId);
        params.put("token", token);
        params.put("is_full", String.valueOf(isFull));
        sendRequest("updater/inapp_purchase/verify_purchase.php", params, handler);
    }

    /**
     * Replies the discount ("10%", "15%", "20%", "40%"), "0" expired or "-1" unknown.
     */
    public static void validateCouponCode(String code, AsyncHttpResponseHandler handler) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("coupon_code", code);
        sendRequest("updater/inapp_purchase/validate_coupon.php", params, handler);
    }

    /**
     * Google geocoding: the reply's results[0].geometry.location holds lat and lng.
     */
    public static void downloadAddressesByLocation(String location, AsyncHttpResponseHandler handler) {
        client.get(System.getProperty("gardemex.geocode.url", GEOCODE_URL), new RequestParams("address", location), handler);
    }
}
