package com.gardemex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.gardemex.BillingEntity;
import com.gardemex.android.VpnAccount;
import com.gardemex.android.VpnLocationsManager;
import com.gardemex.common.GardeMexConstants;
import com.gardemex.common.Utils;
import com.gardemex.gardemex.R;
import com.gardemex.service.GardeMexServiceClient;

/**
 * Launcher activity. It loads the account, the locations and their coordinates, checks the store
 * for a purchase and retries a purchase whose verification failed before. The menu opens once
 * SPLASH_SLEEP_TIME has passed and the purchase check has finished.
 */
public class SplashActivity extends FragmentActivity implements BillingEntity.OnBillingFragmentListener {

    private static final String TAG = "SplashActivity";

    private boolean showTrialAsFreemium;
    private boolean sleepFinished = false;
    private boolean billingCheckFinished = false;
    private BillingEntity billingEntity;

    /**
     * Told by BillingEntity whether any license has been purchased. A purchase found for an
     * account that is not paid is kept as an uncompleted purchase.
     */
    public class BillingBlockHandler {
        public void blockHandler(boolean state) {
            VpnAccount account = VpnAccount.getInstance();
            if (state && !account.isFullPaid() && !account.isAndroidOnlyPaid()) {
                account.setAndSaveUncompletedState(SplashActivity.this, true);
            }
            billingCheckFinished = true;
            openMenuWhenReady();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        VpnAccount account = VpnAccount.getInstance();
        showTrialAsFreemium = account.loadSettings(this);
        // A stored trial or unknown type, or none at all, becomes freemium, as after logout.
        if (showTrialAsFreemium || account.getAccountType() == null) {
            account.setAccountType(VpnAccount.AccountType.AT_Freemium);
        }

        // null reads the bundled files.
        VpnLocationsManager.INSTANCE.prepareLocationsFile(null);
        VpnLocationsManager.INSTANCE.prepareCoordinatesFile(null);

        billingEntity = new BillingEntity(this, new BillingBlockHandler());

        retryPurchaseVerification();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                sleepFinished = true;
                openMenuWhenReady();
            }
        }, GardeMexConstants.SPLASH_SLEEP_TIME);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        billingEntity.clearState();
    }

    /**
     * A purchase whose verification failed (see BillingFragment) is sent to the server again.
     * "0" makes the account paid and clears the failed flag; any other reply leaves it set.
     */
    private void retryPurchaseVerification() {
        String prefsFile = getString(R.string.preference_file_key);
        boolean verificationFailed = Utils.getBoolFromPrefs(this, prefsFile, getString(R.string.verification_failed));
        String token = Utils.getStringFromPrefs(this, prefsFile, getString(R.string.purchase_token));
        String sku = Utils.getStringFromPrefs(this, prefsFile, getString(R.string.product_sku));
        if (!verificationFailed || token == null || sku == null) {
            return;
        }

        // Only the two device SKUs belong to the device plan; all others are full plans.
        boolean isFull = !GardeMexConstants.SUBSCRIPTION_ANNUAL_SKU_DEVICE.equals(sku)
                && !GardeMexConstants.SUBSCRIPTION_MONTLY_SKU_DEVICE.equals(sku);
        GardeMexServiceClient.verifyPurchase(sku, token, isFull, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                Log.i(TAG, "verifyPurchase response: '" + response + "'");
                if ("0".equals(response.trim())) {
                    Utils.storeBoolInPrefs(SplashActivity.this, prefsFile, true,
                            getString(R.string.is_paid_account));
                    VpnAccount.getInstance().setAccountType(VpnAccount.AccountType.AT_PaidAccount);
                    VpnAccount.getInstance().setAndSaveUncompletedState(SplashActivity.this, false);
                }
            }
        });
    }

    private void openMenuWhenReady() {
        if (sleepFinished && billingCheckFinished) {
            Intent intent = new Intent(this, MenuActivity.class);
            intent.putExtra(MenuActivity.SHOW_TRIAL_AS_FREEMIUM, showTrialAsFreemium);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Required by BillingEntity; the purchase check never makes a purchase, so nothing calls it.
     */
    @Override
    public void onPurchaseFinished(boolean success) {
    }
}
