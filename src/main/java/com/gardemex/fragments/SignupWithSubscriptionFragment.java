/*
 * Shows a paid-account sign-up form with user name, password and mobile number, and hands a valid
 * entry to the host activity. onAttach casts the activity to OnSignupListener, so a host without
 * it fails with ClassCastException. The submit button validates the form and shows an alert for
 * the first problem found. On success, it saves the credentials through VpnAccount.saveSettings as
 * a paid account and then calls onSignUp.
 */
package com.gardemex.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.gardemex.android.VpnAccount;
import com.gardemex.common.Utils;
import com.gardemex.gardemex.R;

public class SignupWithSubscriptionFragment extends Fragment {

	OnSignupListener mCallback;

    // Container Activity must implement this interface
    public interface OnSignupListener {
        public void onSignUp();
    }
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The callback is cleared in onDetach, so onSubmitButton needs the fragment to be attached
        // when the button is tapped.
        mCallback = (OnSignupListener) activity;
    }
    
    @Override
    public void onDetach(){    	
        super.onDetach();
        mCallback = null;
    }
    
    EditText _etUsername;
    EditText _etPassword;
    EditText _etMobileNumber;
    Button _btnSubmit;
    
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    		
		View fragmentView = inflater.inflate(R.layout.fragment_signupwithsubscription, container, false);
		_etUsername=(EditText)fragmentView.findViewById(R.id.editTextUsername);
		_etPassword=(EditText)fragmentView.findViewById(R.id.editTextPassword);
		_etMobileNumber=(EditText)fragmentView.findViewById(R.id.editTextMobilePhone);
		
		_btnSubmit=(Button)fragmentView.findViewById(R.id.btnSubmit);
		_btnSubmit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
					onSubmitButton();				
			}
		});			
		
		return fragmentView;
	}
	
	/**
	 * Check order matters for which alert appears. Empty user name or password comes first, then
	 * an empty mobile number, then an email check on the user name. For example, an empty password
	 * together with an empty phone shows only the credentials alert.
	 */
	private void onSubmitButton(){
		if(Utils.isEmptyEditText(_etUsername)
			|| Utils.isEmptyEditText(_etPassword))
		{
			Utils.showAlert(getActivity(), getString(R.string.message_empty_username_or_passwrod));								
		}
		else if(Utils.isEmptyEditText(_etMobileNumber))
		{
			Utils.showAlert(getActivity(), getString(R.string.message_empty_mobile_number));
		}
		else if(!Utils.isValidEmail(_etUsername.getText().toString())){
			Utils.showAlert(getActivity(), getString(R.string.message_incorrect_email));
		}
		else{
			
			// Settings are saved before onSignUp so the host sees the stored paid account when it
			// reacts.
			VpnAccount.getInstance().saveSettings(getActivity(), _etUsername.getText().toString(), _etPassword.getText().toString(), VpnAccount.AccountType.AT_PaidAccount);
			mCallback.onSignUp();
		}
	} 
}
