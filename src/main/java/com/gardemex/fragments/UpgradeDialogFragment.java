/*
 * Shows a dialog with two upgrade buttons that each open UpgradeAccountActivity. Each button label
 * joins two resource strings with a line break and colours a fixed character range light green. A
 * tap passes EXTRA_UPGRADE_TAG as "DEVICE_UPGRADE" or "FULL_UPGRADE", starts the activity from the
 * stored context and dismisses the dialog. The context comes from setContext or, if that was never
 * called, from the host activity when the view is created.
 */
package com.gardemex.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.gardemex.activity.UpgradeAccountActivity;
import com.gardemex.gardemex.R;

public class UpgradeDialogFragment extends DialogFragment implements View.OnClickListener{

	Button button_android_sync;
	Button button_computer_sync;
	private Context context;
	
	/**
	 * Called before the dialog is shown. A dialog that the system recreates, after a rotation say,
	 * gets no call and uses its activity.
	 */
	public void setContext(Context cx) {
		this.context = cx;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		// Falls back to the activity so the colour lookups and startActivity calls below always
		// have a context.
		if (context == null) {
			context = getActivity();
		}
		View view = inflater.inflate(R.layout.fragment_dialog_upgrade, container);
		getDialog().setTitle("Upgrade to Premium");
		
		final Resources res = getActivity().getResources(); 
		Spannable text_android_sync = new SpannableString(res.getString(R.string.android_sync) + "\n" + res.getString(R.string.save_up_to_6));
		// The span covers characters 19 to 33 of the joined text; setSpan throws
		// IndexOutOfBoundsException if the combined strings are shorter than the end index.
		text_android_sync.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.LightGreen)), 19, 33, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		Spannable text_computer_sync = new SpannableString(res.getString(R.string.android_computer_sync) + "\n" + res.getString(R.string.save_up_to_45));
		// Covers characters 35 to 50 of the joined text, with the same length requirement on the
		// resource strings.
		text_computer_sync.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.LightGreen)), 35, 50, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);		
		button_android_sync = (Button)view.findViewById(R.id.btn_upgr_dialog_android_sync);
		button_android_sync.setText(text_android_sync);
		button_computer_sync = (Button)view.findViewById(R.id.btn_upgr_dialog_computer_sync);
		button_computer_sync.setText(text_computer_sync);
		
		button_android_sync.setOnClickListener(this);
		button_computer_sync.setOnClickListener(this);
		
		return view;	
	}		
	
	@Override
	public void onClick(View v) {
		// Ids other than the two buttons fall through and do nothing, leaving the dialog open.
		switch(v.getId()){
			case R.id.btn_upgr_dialog_android_sync:{
		        Intent upgradeAcccountIntentForAndroid = new Intent(context, UpgradeAccountActivity.class);
		        // The receiving activity reads this extra to tell the device-only upgrade from the
		        // full upgrade that also covers a computer.
		        upgradeAcccountIntentForAndroid.putExtra("EXTRA_UPGRADE_TAG", "DEVICE_UPGRADE");		        
				context.startActivity(upgradeAcccountIntentForAndroid);
				this.getDialog().dismiss();
	        	break;
			}
			case R.id.btn_upgr_dialog_computer_sync:{
		        Intent upgradeAcccountIntent = new Intent(context, UpgradeAccountActivity.class);
		        upgradeAcccountIntent.putExtra("EXTRA_UPGRADE_TAG", "FULL_UPGRADE");		        
				context.startActivity(upgradeAcccountIntent);
				this.getDialog().dismiss();
	        	break;
			}
		}
	}
	
	@Override
	public void onDismiss (DialogInterface dialog) {
		super.onDismiss(dialog);
	}

	@Override
	public void onCancel (DialogInterface dialog) {
		super.onCancel(dialog);
	}
}
