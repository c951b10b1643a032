/*
 * Hosts a two-step flow in one container. The billing fragment is added under a tag so that later
 * callbacks can find it again. Only a verified purchase replaces it with the signup fragment.
 * Finishing signup leaves through the inherited openMenu.
 */
package com.gardemex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.gardemex.fragments.BillingFragment;
import com.gardemex.fragments.SignupWithSubscriptionFragment;
import com.gardemex.gardemex.R;

/**
 * Complete purchase activity (the activity container for BillingFragment, then
 * SignupWithSubscriptionFragment once the purchase is verified)
 */
public class SignupWithSubscriptionActivity extends BaseActivity
        implements BillingFragment.OnBillingFragmentListener, SignupWithSubscriptionFragment.OnSignupListener {

    /**
     * Each tag lets the fragment manager find its fragment again, as onActivityResult does for
     * billing.
     */
    private static final String TAG_BILLING_FRAGMENT = "TAG_BILLING_FRAGMENT";

    private static final String TAG_SIGNUP_FRAGMENT = "TAG_SIGNUP_FRAGMENT";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_signupfreemium);

        BillingFragment billingFragment = new BillingFragment();

        addFragment(R.id.fragment_container, billingFragment, TAG_BILLING_FRAGMENT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The purchase flow is started for the activity, so its result is passed on to the
        // billing fragment.
        Fragment billingFragment = getSupportFragmentManager().findFragmentByTag(TAG_BILLING_FRAGMENT);
        // No fragment may be attached under that tag, so the result is dropped rather than
        // forwarded to null.
        if (billingFragment != null) {
            billingFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onPurchaseFinished(boolean purchaseVerified) {
        // An unverified purchase changes nothing: the billing fragment stays in the container.
        if (purchaseVerified) {
            replaceFragment(R.id.fragment_container, new SignupWithSubscriptionFragment(), TAG_SIGNUP_FRAGMENT);
        }
    }

    @Override
    public void onSignUp() {
        openMenu();
    }
}
