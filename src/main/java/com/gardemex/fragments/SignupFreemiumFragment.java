/*
 * Shows a sign-up form and hands a valid entry to the host activity. onAttach casts the activity
 * to OnSignupListener, so a host that does not implement it fails with ClassCastException. The
 * submit button checks fields in order and shows an alert for the first problem. If all checks
 * pass, it stores the user name and password as a temporary user and then calls onSignUp.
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

public class SignupFreemiumFragment extends Fragment {

	OnSignupListener mCallback;

    // Container Activity must implement this interface
    public interface OnSignupListener {
        public void onSignUp();
        public void onSignIn();
    }
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The listener is held only while attached and is cleared in onDetach, so onSubmitButton
        // relies on the fragment being attached when the button is pressed.
        mCallback = (OnSignupListener) activity;
    }
    
    @Override
    public void onDetach(){    	
        super.onDetach();
        mCallback = null;
    }
    
    EditText _etUsername;
    EditText _etPassword;
    Button _btnSubmit;
    
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    		
		View fragmentView = inflater.inflate(R.layout.fragment_signupfreemium, container, false);
		
		_etUsername=(EditText)fragmentView.findViewById(R.id.editTextUsername);
		_etPassword=(EditText)fragmentView.findViewById(R.id.editTextPassword);
		
		_btnSubmit=(Button)fragmentView.findViewById(R.id.btnSignUp);
		_btnSubmit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
					onSubmitButton();				
			}
		});			
		
		return fragmentView;
	}
	
	/**
	 * Checks run in order: an empty user name or password is reported first, then a user name that
	 * is not a valid email. Only when both pass are the credentials stored.
	 */
	private void onSubmitButton(){
		if(Utils.isEmptyEditText(_etUsername)
			|| Utils.isEmptyEditText(_etPassword))
		{
			Utils.showAlert(getActivity(), getString(R.string.message_empty_username_or_passwrod));								
		}
		else if(!Utils.isValidEmail(_etUsername.getText().toString())){
			Utils.showAlert(getActivity(), getString(R.string.message_incorrect_email));
		}
		else {
			// The credentials are stored before the callback, so the host can read them from
			// VpnAccount inside onSignUp.
			VpnAccount.getInstance().setTempUser(_etUsername.getText().toString(), _etPassword.getText().toString());
			mCallback.onSignUp();
		}
	}
}
