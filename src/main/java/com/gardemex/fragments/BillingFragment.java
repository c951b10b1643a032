package com.gardemex.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.vending.util.IabHelper;
import com.android.vending.util.IabResult;
import com.android.vending.util.Inventory;
import com.android.vending.util.Purchase;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.gardemex.activity.BaseActivity;
import com.gardemex.android.VpnAccount;
import com.gardemex.common.GardeMexConstants;
import com.gardemex.common.Utils;
import com.gardemex.gardemex.R;
import com.gardemex.service.GardeMexServiceClient;

import java.util.ArrayList;

/**
 * Handles the billing and updates UI with products detail and purchase buttons
 * <p/>
 * All purchase updates are reported back to the Activity
 * by implementing {@link OnBillingFragmentListener}.
 */
public class BillingFragment extends Fragment {

    private static final String TAG = "BillingFragment";

    // UI Elements
    TextView mTxtProductTitleMonthly;
    Button mBtnPurchaseProductMonthly;
    TextView mTxtProductTitleAnnually;
    Button mBtnPurchaseProductAnnually;
    Button mBtnCouponCode;

    // array holds products' SKU
    ArrayList<String> mProductsSKUList;

    // this callback will be calling when purchase is done
    OnBillingFragmentListener mCallback;
    // holds products price details
    Inventory mInventory;
    // used to handle billing
    IabHelper mIabHelper;
    // keeps purchase details
    Purchase currentPurchaseInfo;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement OnBillingFragmentListener; otherwise this cast throws
        // ClassCastException on attach.
        mCallback = (OnBillingFragmentListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to a detached activity.
        mCallback = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initialize products SKU values
        mProductsSKUList = new ArrayList<String>();
        // Order matters: index 0 is monthly and index 1 is annual. The buy buttons and
        // updateStoreUI read these positions, and the coupon path replaces both entries in the
        // same order.
        mProductsSKUList
                .add("com.gardemex.vpn.1month");
        mProductsSKUList
                .add("com.gardemex.vpn.12month");

        // Google Play license key, split into three parts
        String publicKeyPart1 = "YOUR_LICENSE_KEY_PART_1";
        String publicKeyPart2 = "YOUR_LICENSE_KEY_PART_2";
        String publicKeyPart3 = "YOUR_LICENSE_KEY_PART_3";

        // setup billing
        mIabHelper = new IabHelper(getActivity(), publicKeyPart1 + publicKeyPart2 + publicKeyPart3);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");

        // inflate layout
        View fragmentView = inflater.inflate(R.layout.fragment_billing, container, false);

        // add UI elements
        mTxtProductTitleMonthly = (TextView) fragmentView.findViewById(R.id.txtProductTitleMonthly);
        mBtnPurchaseProductMonthly = (Button) fragmentView
                .findViewById(R.id.btnPurchaseItemMonthly);
        mTxtProductTitleAnnually = (TextView) fragmentView
                .findViewById(R.id.txtProductTitleAnnually);
        mBtnPurchaseProductAnnually = (Button) fragmentView
                .findViewById(R.id.btnPurchaseItemAnnually);
        mBtnCouponCode = (Button) fragmentView.findViewById(R.id.btnAddCoupon);

        // add onclick listeners to buttons
        mBtnPurchaseProductMonthly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                purchaseItem(mProductsSKUList.get(0));
            }
        });

        mBtnPurchaseProductAnnually.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                purchaseItem(mProductsSKUList.get(1));
            }
        });

        mBtnCouponCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddCouponDialog();
            }
        });

        // This dialog is dismissed by whichever step ends the chain: setup failure, query failure
        // or query success.
        showProgressDialog();

        // start setup
        mIabHelper.startSetup(mIabSetupListener);

        return fragmentView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Setting the helper to null makes a later onActivityResult log the missing helper instead
        // of using a disposed one.
        if (mIabHelper != null) {
            mIabHelper.dispose();
        }
        mIabHelper = null;
    }

    /**
     * method to verify purchase via server
     *
     * @param productId     - id of selected product
     * @param purchaseToken - purchase token
     */
    private void verifyPurchase(String productId, String purchaseToken) {
        Log.i("verifyPurchase", "productId: " + productId);
        GardeMexServiceClient.verifyPurchase(productId, purchaseToken, true,
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(String response) {

                        Log.i("verifyPurchase", "response: '" + response + "'");

                        dissmissProgressDialog();

                        // The server answers either with the text "invalid receipt" or with an
                        // integer code. Zero means verified, and the negative codes are mapped in
                        // purchaseErrorMessage.
                        if (response.trim().equalsIgnoreCase("invalid receipt")) {
                            // Handle invalid receipt error
                            Utils.showAlert(getActivity(), getString(R.string.error_invalid_purchase_token));
                        } else {

                            int responseValue = Integer.parseInt(response.trim());
                            if (responseValue == 0) {
                                // purchase successfully verified
                                purchaseVerified();
                                Log.i(TAG, "purchase verified");
                            } else {
                                // server reported an error, show its message
                                String errorMessage = purchaseErrorMessage(responseValue);
                                Utils.showAlert(getActivity(), errorMessage);
                                purchaseVerificationFailed();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Throwable error, String content) {

                        // A network failure takes the same retry path as a server rejection, so
                        // the purchase details are saved for another attempt.
                        dissmissProgressDialog();

                        String errorMessage = getString(R.string.message_connection_error);

                        // if there is specific error message returned use it otherwise use connection error
                        if (error.getMessage() != null) {
                            errorMessage = error.getMessage();
                        }

                        Utils.showAlert(getActivity(), errorMessage);
                        Log.e(TAG, "failed to verify purchase");
                        purchaseVerificationFailed();
                    }
                });
    }

    /**
     * Maps the known server codes -1, -3, -4, -5 and -6 to messages. Every other value, such as -2
     * or a positive number, gets error_unknown.
     */
    private String purchaseErrorMessage(int responseValue) {

        String errorMessage;

        switch (responseValue) {
            case -1:
                errorMessage = getString(R.string.error_missing_parameters);
                break;
            case -3:
                errorMessage = getString(R.string.error_invalid_whcms_product_id);
                break;
            case -4:
                errorMessage = getString(R.string.error_wrong_signature);
                break;
            case -5:
                errorMessage = getString(R.string.error_invalid_product_id);
                break;
            case -6:
                errorMessage = getString(R.string.error_invalid_purchase_token);
                break;
            default:
                errorMessage = getString(R.string.error_unknown);
                break;
        }

        return errorMessage;
    }

    /**
     * if verification failed, store needed details in Preferences
     * all this data will be used to attempt again to verify purchase when app restarts next time
     */
    private void purchaseVerificationFailed() {
        // storing details and notify Activity
        Utils.storeBoolInPrefs(getActivity(), getString(R.string.preference_file_key), true,
                getString(R.string.verification_failed));
        // This relies on currentPurchaseInfo being set in the purchase listener before
        // verifyPurchase is called.
        Utils.storeStringInPrefs(getActivity(), getString(R.string.preference_file_key),
                currentPurchaseInfo.getToken(), getString(R.string.purchase_token));
        Utils.storeStringInPrefs(getActivity(), getString(R.string.preference_file_key),
                currentPurchaseInfo.getSku(), getString(R.string.product_sku));
        // invoking callback to notify Activity that purchase has been finished
        mCallback.onPurchaseFinished(false);
    }

    /**
     * if verification finished successfully, store boolean flag in Preferences
     * this flag will be used when app restarts again to identify whether to show this fragment or not
     */
    private void purchaseVerified() {
        // The paid flag and the account type are set before the callback, so the activity already
        // sees the paid state when it is notified.
        Utils.storeBoolInPrefs(getActivity(), getString(R.string.preference_file_key), true,
                getString(R.string.is_paid_account));
        // changing account type
        VpnAccount.getInstance().setAccountType(VpnAccount.AccountType.AT_PaidAccount);
        // invoking callback to notify Activity that purchase has been finished
        mCallback.onPurchaseFinished(true);
    }

    /**
     * method starts query product details task (Google Play Billing)
     */
    private void queryProductDetails() {
        // Queries whatever the list holds at call time, so after a coupon it fetches details for
        // the discounted SKUs.
        mIabHelper.queryInventoryAsync(true, mProductsSKUList, mQueryInventoryListener);
    }

    /**
     * Call back for method {@link BillingFragment#queryProductDetails()}
     */
    IabHelper.QueryInventoryFinishedListener mQueryInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
            if (result.isFailure()) {
                // Handle failure here
                Log.e(TAG, "Can't query product details");
                dissmissProgressDialog();
                Utils.showAlert(getActivity(), "Can't handle products details");
                return;
            } else {

                // Kept for updateStoreUI. The UI is filled before the progress dialog is
                // dismissed.
                mInventory = inv;
                updateStoreUI();
                dissmissProgressDialog();
            }
        }
    };

    /**
     * updating store by showing price and name of product between buttons
     */
    private void updateStoreUI() {
        // using static knowledge of the products count and order to update the UI
        // just for simplicity

        String monthSKU = mProductsSKUList.get(0);
        String annualSKU = mProductsSKUList.get(1);

        // The formatted price from Google Play is shown as the monthly button's label.
        String priceMonthly = mInventory.getSkuDetails(monthSKU).getPrice();
        String titleMonthly = mInventory.getSkuDetails(monthSKU).getTitle();
        // update price
        mBtnPurchaseProductMonthly.setText(priceMonthly);
        // update title
        mTxtProductTitleMonthly.setText(titleMonthly);

        String priceAnnually = mInventory.getSkuDetails(annualSKU).getPrice();
        String titleAnnually = mInventory.getSkuDetails(annualSKU).getTitle();
        // update price
        mBtnPurchaseProductAnnually.setText(priceAnnually);
        // update title
        mTxtProductTitleAnnually.setText(titleAnnually);
    }

    /**
     * method to purchase item by using selected SKU
     *
     * @param itemSKU - item sku name
     */
    private void purchaseItem(String itemSKU) {
        showProgressDialog();
        // 1001 is the request code for this flow. onActivityResult passes the result to the
        // helper, which ends the flow. Progress stays shown until the purchase fails or
        // verification finishes.
        mIabHelper.launchSubscriptionPurchaseFlow(getActivity(), itemSKU, 1001,
                mIabPurchaseListener);
    }

    /**
     * Method to show progress dialog on BillingFragment attached activity
     */
    private void showProgressDialog() {
        ((BaseActivity) getActivity()).showProgressDialog();
    }

    /**
     * Method to dismiss progress dialog in BillingFragment attached activity
     */
    private void dissmissProgressDialog() {
        ((BaseActivity) getActivity()).dismissProgressDialog();
    }

    /**
     * Call back for method {@link BillingFragment#purchaseItem(String)}
     */
    IabHelper.OnIabPurchaseFinishedListener mIabPurchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase info) {

            if (result.isFailure()) {
                dissmissProgressDialog();
                // Handle error
                Log.e(TAG, "Error making purchase");
                Utils.showAlert(getActivity(), "Error making purchase");
                return;
            } else {
                // successful purchase
                Log.i(TAG, "The purchase has been made successfully");
                Log.i(TAG, info.toString());
                // Stored before verification because purchaseVerificationFailed saves the token
                // and SKU from this object.
                currentPurchaseInfo = info;
                verifyPurchase(info.getSku(), info.getToken());
            }
        }
    };

    /**
     * Call back for method {@link IabHelper#startSetup(IabHelper.OnIabSetupFinishedListener)}
     * for IAB Helper
     */
    IabHelper.OnIabSetupFinishedListener mIabSetupListener = new IabHelper.OnIabSetupFinishedListener() {
        @Override
        public void onIabSetupFinished(IabResult result) {
            if (!result.isFailure()) {
                queryProductDetails();
            } else {
                Log.e(TAG, "Can't setup billing");
                Utils.showAlert(getActivity(), "Can't setup billing");
                dissmissProgressDialog();
            }
        }
    };

    /**
     * show AlertDialog to input coupon code
     */
    private void showAddCouponDialog() {

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);
        alert.setTitle(getString(R.string.add_coupon_code));

        final EditText editText = new EditText(getActivity());
        alert.setView(editText);

        alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String value = editText.getText().toString();

                // Empty input sends nothing to the server.
                if (value != null && !value.equals("")) {
                    dialog.dismiss();
                    validateCouponCode(value);
                }
            }
        });

        alert.show();
    }

    /**
     * validate coupon code via server
     *
     * @param couponCode - coupon code
     */
    private void validateCouponCode(String couponCode) {

        showProgressDialog();
        GardeMexServiceClient.validateCouponCode(couponCode, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                dissmissProgressDialog();

                // Coupon replies: "0" means expired, "-1" means invalid, and "10%", "15%", "20%"
                // or "40%" select a discount tier. Any other reply is an unknown coupon.
                String responseValue = response.trim();
                String errorInvalidCode = Integer.toString(-1);
                String errorCodeExpired = Integer.toString(0);

                if (responseValue.equals(errorCodeExpired)) {
                    Utils.showAlert(getActivity(), getString(R.string.message_coupon_code_expired));
                    return;
                }

                if (responseValue.equals(errorInvalidCode)) {
                    Utils.showAlert(getActivity(), getString(R.string.message_invalid_coupon_code));
                    return;
                }

                if (responseValue.equals("10%")) {

                    // Both SKUs are replaced with monthly at index 0 and annual at index 1, so the
                    // existing buttons now buy the discounted products.
                    mProductsSKUList.clear();
                    mProductsSKUList
                            .add(GardeMexConstants.ProductsSKUValues[GardeMexConstants.ProductSKU.SKU_MONTLY_10OFF
                                    .value()]);
                    mProductsSKUList
                            .add(GardeMexConstants.ProductsSKUValues[GardeMexConstants.ProductSKU.SKU_ANNUAL_10OFF
                                    .value()]);

                } else if (responseValue.equals("15%")) {
                    mProductsSKUList.clear();
                    mProductsSKUList
                            .add(GardeMexConstants.ProductsSKUValues[GardeMexConstants.ProductSKU.SKU_MONTLY_15OFF
                                    .value()]);
                    mProductsSKUList
                            .add(GardeMexConstants.ProductsSKUValues[GardeMexConstants.ProductSKU.SKU_ANNUAL_15OFF
                                    .value()]);

                } else if (responseValue.equals("20%")) {

                    mProductsSKUList.clear();
                    mProductsSKUList
                            .add(GardeMexConstants.ProductsSKUValues[GardeMexConstants.ProductSKU.SKU_MONTLY_20OFF
                                    .value()]);
                    mProductsSKUList
                            .add(GardeMexConstants.ProductsSKUValues[GardeMexConstants.ProductSKU.SKU_ANNUAL_20OFF
                                    .value()]);
                } else if (responseValue.equals("40%")) {

                    mProductsSKUList.clear();
                    mProductsSKUList
                            .add(GardeMexConstants.ProductsSKUValues[GardeMexConstants.ProductSKU.SKU_MONTLY_40OFF
                                    .value()]);
                    mProductsSKUList
                            .add(GardeMexConstants.ProductsSKUValues[GardeMexConstants.ProductSKU.SKU_ANNUAL_40OFF
                                    .value()]);
                } else {

                    // unknown coupon (neither 10%, 15%, 20% nor 40%)
                    // handle it as error
                    Utils.showAlert(getActivity(), getString(R.string.error_unknown_coupon));
                    return;
                }

                // show progress and query product details
                showProgressDialog();
                queryProductDetails();
            }

            @Override
            public void onFailure(Throwable error, String content) {
                // A network failure only closes the progress dialog; no message is shown.
                dissmissProgressDialog();
            }
        });
    }

    /**
     * interface to call parent activity by attached fragment
     */
    public static interface OnBillingFragmentListener {
        /**
         * callback will be calling when purchase is done
         *
         * @param purchaseVerified - boolean to check with on server everything is ok or not
         */
        public abstract void onPurchaseFinished(boolean purchaseVerified);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (mIabHelper == null) {
            Log.e(TAG, "onActivityResult: mIabHelper is null");
        } else if (!mIabHelper.handleActivityResult(requestCode, resultCode, data)) {

            Log.e(TAG, "onActivityResult: mIabHelper is not able to handle activity result");
            // not handled, so handle it ourselves (here's where you'd
            // perform any  handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.e(TAG, "onActivityResult is handled by mIabHelper");
        }
    }
}
