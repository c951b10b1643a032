/*
 * Container for the signup fragment and target of its callbacks. onSignUp takes the temporary
 * username and password from VpnAccount and, when both are set, asks the service to create a free
 * account. Both the success and the failure callback pass their body to freemiumAccountCreated.
 * There, "0" saves the signup and shows a dialog whose OK button opens the menu in a cleared task,
 * "-2" reports an existing account, and any other body gives a generic failure alert.
 */
package com.gardemex.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.gardemex.android.VpnAccount;
import com.gardemex.common.Utils;
import com.gardemex.fragments.SignupFreemiumFragment;
import com.gardemex.gardemex.R;
import com.gardemex.service.GardeMexServiceClient;

/**
 * SignUp activity (actually the activity container for SignupFreemiumFragment)
 * Handles account creation mechanism
 */

public class SignupFreemiumActivity extends BaseActivity implements SignupFreemiumFragment.OnSignupListener {

    private static final String TAG_SIGNUP_FRAGMENT = "TAG_SIGNUP_FRAGMENT";

    private static final String TAG = "SignupWithFreemium";
    
    /**
     * Only Account_Create_Success and Account_Already_Exists are checked in
     * freemiumAccountCreated; the other codes, and any other body, get the generic failure
     * message.
     */
    private static final String Account_Already_Exists = "-2";

    private static final String Account_Create_Failure = "-3";

    private static final String INVALID_SIGNAUTRE = "-4";

    private static final String INVALID_INPUT = "-1";

    private static final String Account_Create_Success = "0";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_signupfreemium);

        SignupFreemiumFragment signupFragment = new SignupFreemiumFragment();

        addFragment(R.id.fragment_container, signupFragment, TAG_SIGNUP_FRAGMENT);
    }

    @Override
    public void onSignUp() {
        VpnAccount acct = VpnAccount.getInstance();

        String username = acct.getTempUsername();
        String password = acct.getTempPassword();

        // If either temporary value is null, nothing happens and no dialog or alert appears.
        if (username != null && password != null) {

            showProgressDialog(getString(R.string.creating_free_user));
            GardeMexServiceClient.createFreemiumUser(username, password, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(String response) {
                    freemiumAccountCreated(response);
                    Log.i(TAG, "account created verified");
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    // On failure the error body is matched like a normal response; a null body
                    // matches no code and gives the generic failure alert.
                    freemiumAccountCreated(content);
                    Log.e(TAG, "failed to create an account");
                }
            });
        }
    }

    @Override
    public void onSignIn() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
    }

    private void freemiumAccountCreated(String response) {
        dismissProgressDialog();
        // The whole body must equal "0"; a body such as "0 " with extra whitespace counts as a
        // failure.
        if (Account_Create_Success.equalsIgnoreCase(response)) {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Only the positive button opens the menu; closing the dialog any other way
                    // leaves the user on the signup screen.
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            switchToMenuActivity();
                            break;

                        default:
                            break;
                    }
                }
            };

            VpnAccount account = VpnAccount.getInstance();
            // The signup is saved before the dialog is shown, so it is stored as AT_NewAccount
            // even if OK is never tapped.
            account.saveSignup(this, account.getTempUsername(),
                         account.getTempPassword(), VpnAccount.AccountType.AT_NewAccount);

            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
            builder.setMessage(R.string.message_account_created_successfully)
                    .setPositiveButton(R.string.ok, dialogClickListener);

            builder.show();
        }
        else if (Account_Already_Exists.equalsIgnoreCase(response)) {
            Utils.showAlert(this, getString(R.string.message_account_exists));
        }
        else {
            Utils.showAlert(this, getString(R.string.message_account_creation_failed));
        }
    }

    private void switchToMenuActivity() {
        Intent intent = new Intent(this, MenuActivity.class);
        // Clearing the task means Back from the menu does not return to signup.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
}
