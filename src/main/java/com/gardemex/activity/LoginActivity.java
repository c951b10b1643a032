/*
 * Sign-in screen. It checks that both fields are filled, shows the progress dialog and sends the
 * credentials through GardeMexServiceClient.authenticate. The response handler decodes an account
 * type from the password and the response. A known type is saved to VpnAccount and the menu opens
 * in a fresh task; an unknown type shows an invalid-credentials alert. Links on the screen open
 * the password reset page in a browser or the signup screen.
 */
package com.gardemex.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.gardemex.android.VpnAccount;
import com.gardemex.common.Utils;
import com.gardemex.gardemex.R;
import com.gardemex.service.GardeMexServiceClient;

/**
 * Login activity
 * Handles account credentials check. 
 */
public class LoginActivity extends BaseActivity
{

    boolean			    _needToFinishPreviousPurchase;
    // UI
    Button			    _btnLogin;
    EditText		    _etUsername;
    EditText		    _etPassword;
    TextView		    _resetPassword;

    /**
     * Both callbacks read the text fields when the response arrives, not when the request was
     * sent.
     */
    AsyncHttpResponseHandler loginResponseHandler = new AsyncHttpResponseHandler() {
	
	public void onSuccess(String response) 
	{
	    dismissProgressDialog();
	    String pwd = _etPassword.getText().toString();
	    Log.i("LoginActivity", response);
	    VpnAccount.AccountType accountType = Utils.decodeAccountResponse(pwd, response);

	    // AT_Unknown is the only result that counts as a rejected login.
	    if (accountType != VpnAccount.AccountType.AT_Unknown) {
		final String userName = _etUsername.getText().toString();
		VpnAccount.getInstance().saveSettings(LoginActivity.this, userName, pwd, accountType);
		openAccountActivity();
	    } else
		Utils.showAlert(LoginActivity.this, getString(R.string.message_invalid_username_or_password));
	}
	
	// A network failure only closes the dialog and logs the error; the user sees no alert.
	public void onFailure(Throwable error, String content)
	{
	    dismissProgressDialog();
	    Log.e("Login response", String.valueOf(error.getLocalizedMessage()));

	}
    };
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_login);

	_btnLogin = (Button) findViewById(R.id.btnLogin);
	_etUsername = (EditText) findViewById(R.id.etLoginUsername);
	_etPassword = (EditText) findViewById(R.id.etLoginPasswrod);
	_resetPassword = (TextView) findViewById(R.id.forgot_password);

	_btnLogin.setOnClickListener(new View.OnClickListener()
	{
	    @Override
	    public void onClick(View v)
	    {
		onLoginButton();
	    }
	});

	// The clickable span calls onResetButton; its clicks reach the span only because of the
	// LinkMovementMethod set below.
	Spannable span = Spannable.Factory.getInstance().newSpannable(getString(R.string.login_text_forgot_password));
	span.setSpan(new ClickableSpan()
	{

	    @Override
	    public void onClick(View widget)
	    {
		onResetButton();
	    }

	}, 0, 16 /* length of forgot password string */, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	
    _resetPassword.setText(span);
	_resetPassword.setMovementMethod(LinkMovementMethod.getInstance());
	
	TextView signUp = (TextView) findViewById(R.id.signUp);
	signUp.setClickable(true);
	signUp.setOnClickListener(new View.OnClickListener()
	{
	    @Override
	    public void onClick(View v)
	    {
		onSignUp();
	    }
	});

    }

    private void onSignUp()
    {
	Intent intent = new Intent(this, SignupFreemiumActivity.class);
	startActivity(intent);
    }

    private void onResetButton()
    {
	Uri uriUrl = Uri.parse("https://secure.vpnprovider.example/member/pwdreset/");

	Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);

	startActivity(launchBrowser);
    }
    
    private void onLoginButton()
    {
	// Empty fields are rejected locally, before any network request or dialog.
	if (Utils.isEmptyEditText(_etUsername) || Utils.isEmptyEditText(_etPassword)) {
	    Utils.showAlert(LoginActivity.this, getString(R.string.message_empty_username_or_passwrod));
	    return;
	}
	showProgressDialog();
	GardeMexServiceClient.authenticate(_etUsername.getText().toString(), _etPassword.getText().toString(), loginResponseHandler);
    }

    private void openAccountActivity()
    {
	Intent intent = new Intent(this, MenuActivity.class);
	// Clearing the task means Back from the menu does not return to the login screen.
	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
		| Intent.FLAG_ACTIVITY_CLEAR_TASK);
	startActivity(intent);
    }
}
