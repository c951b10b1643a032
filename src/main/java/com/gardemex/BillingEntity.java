/*
 * Wraps in-app subscription billing for an activity through IabHelper, against a fixed list of
 * four SKUs. The store constructors chain setup, an inventory query and a UI update that passes
 * localized prices and titles to an OnUpdateStoreUIListener. The check-only constructor chains
 * setup and a query, then tells a splash handler whether any SKU is owned. A purchase runs the
 * subscription flow and then sends the token to the server through GardeMexServiceClient. A reply
 * of 0 saves the account as paid and tells the activity true; anything else shows an error, stores
 * the failed purchase in preferences and tells the activity false. The activity must implement
 * OnBillingFragmentListener and extend BaseActivity, because both casts are done on it.
 */
package com.gardemex;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.android.vending.util.IabHelper;
import com.android.vending.util.IabResult;
import com.android.vending.util.Inventory;
import com.android.vending.util.Purchase;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.gardemex.activity.BaseActivity;
import com.gardemex.activity.MenuActivity;
import com.gardemex.activity.SplashActivity;
import com.gardemex.android.VpnAccount;
import com.gardemex.common.Utils;
import com.gardemex.gardemex.R;
import com.gardemex.service.GardeMexServiceClient;

import java.util.ArrayList;
import java.util.HashMap;

public class BillingEntity {


	private static final String TAG = "BillingFragment";

	private FragmentActivity activity;

	/**
	 * Latest inventory, written by both query listeners and read by updateStoreUI; it is null
	 * until a query succeeds.
	 */
	Inventory mInventory;


	/**
	 * SKUs in a fixed order: updateStoreUI reads indexes 0 and 1 for full accounts and 3 and 2
	 * otherwise, so reordering the adds in constructorInitializer changes which prices are shown.
	 */
	ArrayList<String> mProductsSKUList;
	/**
	 * Set only by a successful purchase callback; purchaseVerificationFailed reads its token and
	 * SKU to store them.
	 */
	Purchase currentPurchaseInfo;
	
	public static enum PurchaseStoreUIElements {
		UI_1_MONTH_PRICE,
		UI_1_MONTH_TITLE,
		UI_12_MONTH_PRICE,
		UI_12_MONTH_TITLE
	}

	/**
	 * constructorInitializer casts the activity to this type, so an activity that doesn't
	 * implement it throws ClassCastException during construction.
	 */
	public interface OnBillingFragmentListener {
		public void onPurchaseFinished(boolean success);
	}
	private OnBillingFragmentListener mCallback;
	
	public interface OnUpdateStoreUIListener {
		public void updateStoreUI(HashMap<PurchaseStoreUIElements, String> data);
	}
	private OnUpdateStoreUIListener mUIUpdateListener;
	
	IabHelper mIabHelper;
	/**
	 * On success it keeps the purchase and starts server verification, which opens a new progress
	 * dialog after this callback has closed the current one.
	 */
	IabHelper.OnIabPurchaseFinishedListener mIabPurchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase info) {
			dissmissProgressDialog();
			if (result.isFailure()) {
				// -1005 error code is Exception which happens if user cancels.
				if (result.getResponse() != -1005) {
					Log.e(TAG, "Error making purchase");
					Utils.showAlert(activity, "Error making purchase"); 
				}
				return;
			}
			Log.i(TAG, "The purchase has been made successfully");
			Log.i(TAG, "" + info.toString());
			currentPurchaseInfo = info;
			verifyPurchase(info.getSku(), info.getToken());			
		}
	};
	
	/**
	 * On failure it shows an alert whose button opens MenuActivity; on success it queries
	 * inventory with the store-UI listener, which closes the progress dialog itself.
	 */
	IabHelper.OnIabSetupFinishedListener mIabSetupListener = new IabHelper.OnIabSetupFinishedListener() {
		@Override
		public void onIabSetupFinished(IabResult result) {
			// Check.
			if (result.isFailure()) {
				Log.e(TAG, "Can't setup billing");
				Utils.showAlert(activity, "Can't setup billing", false, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Return to menu screen.
						Intent intent = new Intent(activity, MenuActivity.class);
						// NEW_TASK together with CLEAR_TASK starts MenuActivity in a new task and
						// clears the activities of the current task, so Back does not return to
						// the failed store screen.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						activity.startActivity(intent);
						dialog.dismiss();
					}
				});
				dissmissProgressDialog();
			}
			else {
				// Get products details.
				queryProductDetails(mQueryInventoryListener);
			}
		}
	};
	/**
	 * The UI is filled before the dialog is closed, and a failed query closes the dialog before
	 * the alert is shown.
	 */
	IabHelper.QueryInventoryFinishedListener mQueryInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inv) {
			if (result.isFailure()) {
				Log.e(TAG, "Can't query product details");
				dissmissProgressDialog();
				Utils.showAlert(activity, "Can't handle products details");
				return;
			}
			// Save products details.
			mInventory = inv;
			updateStoreUI();
			dissmissProgressDialog();
		}
	};

	// Setup listener used only for the purchase check.
	IabHelper.OnIabSetupFinishedListener mIabSetupListenerForCheck=new IabHelper.OnIabSetupFinishedListener() {
		@Override
		public void onIabSetupFinished(IabResult result) {
			// A setup failure is reported to the handler as false, the same as owning no license.
			if (result.isFailure()) {
				if(handler!=null){
					handler.blockHandler(false);
				}				


			} else {
				queryProductDetails(mQueryInventoryListenerForCheck);
			}
		}
	};

	// Checks whether any of the licenses has been purchased.
	IabHelper.QueryInventoryFinishedListener mQueryInventoryListenerForCheck = new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inv) {
			if (result.isFailure()) {
				if(handler!=null)
					handler.blockHandler(false);
				return;
			}
			// Save products details.
			mInventory = inv;

			// Walks the SKUs in list order and stops at the first owned one, so a non-null handler
			// gets exactly one call: true on a match, false otherwise. For example, owning only
			// the third SKU logs the first two, then reports true.
			boolean state=false;
			for (String productSku : mProductsSKUList) {
				Log.d("SKU_CHECK",productSku + " " + mInventory.getSkuDetails(productSku) );
				if(	mInventory.hasPurchase(productSku)){
					if(handler!=null){

						state=true;
						handler.blockHandler(state);
					}				
					break;
				}
			}
			if(state==false){
				if(handler!=null){

					handler.blockHandler(state);
				}				
			}
		}
	};
	/**
	 * Store constructor for a non-full account, which shows the device SKUs at indexes 3 and 2.
	 */
	public BillingEntity(FragmentActivity activity){
		this(activity, false);
	}
	
	/**
	 * isFull selects which SKU pair updateStoreUI shows, and it is also sent to the server when a
	 * purchase is verified.
	 */
	public BillingEntity(FragmentActivity activity, boolean isFull){
		this.isFull=isFull;
		constructorInitializer(activity);

		if (mIabHelper != null) {
			mIabHelper.startSetup(mIabSetupListener);
		}

	}
	//purchase check only: handler is told whether any license has been purchased.
	public BillingEntity(FragmentActivity activity, SplashActivity.BillingBlockHandler handler){
		// Check-only path: setup uses the check listeners, so no store UI is filled and only the
		// handler receives a result.
		constructorInitializer(activity);
		this.handler=handler;
		mIabHelper.startSetup(mIabSetupListenerForCheck);
	}
	private boolean isFull;
	/**
	 * Shared by every constructor: builds the SKU list, keeps the activity as both context and
	 * OnBillingFragmentListener, and creates a helper whose setup the caller starts.
	 */
	private void constructorInitializer(FragmentActivity activity) {
		// Create products list (all possible licenses).
		mProductsSKUList = new ArrayList<String>();
		mProductsSKUList.add("com.gardemex.vpn.1month");
		mProductsSKUList.add("com.gardemex.vpn.12month"); 
		mProductsSKUList.add("com.gardemex.vpn.android.12month"); 
		mProductsSKUList.add("com.gardemex.vpn.android.1month"); 


		this.activity=activity;
		this.mCallback=(OnBillingFragmentListener) activity;
		initialIabHelper();
	}
	/**
	 * Replaces mIabHelper with a new helper built from the activity and the key string; it does
	 * not start setup.
	 */
	private void initialIabHelper(){
		String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
		mIabHelper = new IabHelper(activity, base64EncodedPublicKey);
	}
	//release billing helper and handler.
	public void clearState(){
		// Nulling handler makes the check listeners skip it, because each of them tests for null
		// before calling it.
		if (mIabHelper != null)	mIabHelper.dispose();
		mIabHelper = null;				
		handler=null;

	}
	//handler type to set a flag signaling if billing is finished or not
	private SplashActivity.BillingBlockHandler handler;
	

	//purchase item from google billing service.
	public void purchaseItem(String itemSKU) {
		// The dialog shown here is closed by mIabPurchaseListener when the purchase flow reports
		// back.
		showProgressDialog();
		if (mIabHelper == null) initialIabHelper();
		if (mIabHelper != null || mIabHelper.subscriptionsSupported()) {
			mIabHelper.launchSubscriptionPurchaseFlow(activity, itemSKU, 1001, mIabPurchaseListener);
		}
	}

	//verify purchase via request to vpn server.
	private void verifyPurchase(String productId, String purchaseToken) {
		// The server replies with a plain-text integer code. "-6" is handled first as a bad token,
		// and 0 approves the purchase. Any other number, and any text that isn't a number (it
		// keeps the default 1), goes to purchaseErrorMessage. For example, " -4 " trims to -4 and
		// shows the wrong-signature message.
		Log.i("verifyPurchase", "productId: "+productId);
		showProgressDialog();
		GardeMexServiceClient.verifyPurchase(productId, purchaseToken,isFull, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(String response) {
				Log.i("verifyPurchase", "response: '"+response+"'");
				BillingEntity.this.dissmissProgressDialog();
				if(response.trim().equalsIgnoreCase("-6")){
					Utils.showAlert(BillingEntity.this.activity, BillingEntity.this.activity.getString(R.string.error_invalid_purchase_token));
					return;
				}else{
					// Because the default is 1, an unparsable reply maps to the
					// unknown-server-exception message.
					int responseValue=1;
					try{
						responseValue=Integer.parseInt(response.trim());
					}catch(NumberFormatException e){}
					if( responseValue == 0){ // succes with code 0 is the only case we can consider an approve
						//Save account username and password to prefs
						VpnAccount acct = VpnAccount.getInstance();
						String userName = acct.getTrialUserName();
						String password = acct.getTrialPassword();
						
						//for a full account purchase, use the full account logins instead of the trial ones
						if(isFull){ 
							userName= acct.getUserName();
							password = acct.getPassword();
						}
						
						// The credentials are saved with the Android-only paid type, and
						// purchaseVerified then sets the account type in memory to the general
						// paid type.
						acct.saveSettings(BillingEntity.this.activity, userName, password, VpnAccount.AccountType.AT_PaidAndroidOnly);
						purchaseVerified(); //call activity for changing active account to paid
						Log.i("BillingFragment", "purchase verified");
					}else{ 	// any code distinct from 0 is an error: show its message
						String errorMessage = purchaseErrorMessage(responseValue);
						Utils.showAlert(BillingEntity.this.activity, errorMessage);
						purchaseVerificationFailed(); //notify activity that purchase wasn't verified
					}
				}
			}
			
			@Override
			public void onFailure(Throwable error, String content) {
				BillingEntity.this.dissmissProgressDialog();
				// The connection-error string is used only when the throwable carries no message
				// of its own.
				String errorMessage = BillingEntity.this.activity.getString(R.string.message_connection_error);
				if (error.getMessage() != null) errorMessage = error.getMessage();
				Log.e("BillingFragment", "failed to verify purchase: "+ errorMessage);
				Utils.showAlert(BillingEntity.this.activity, errorMessage);
				purchaseVerificationFailed(); //notify activity that it wasn't verified
			}
		});
	}
	//return string for given code via error_* strings values.
	private String purchaseErrorMessage(int responseValue) {
		// Maps server codes to error strings. Code 0 is handled before this call, and so is -6 in
		// the normal path; unlisted codes such as -2 give the generic unknown error.
		String message;
		switch(responseValue){
		case 1:
			message = activity.getString(R.string.error_unknown_server_exception);
			break;
		case -1:
			message = activity.getString(R.string.error_missing_parameters);
			break;
		case -3:
			message = activity.getString(R.string.error_invalid_whcms_product_id);
			break;
		case -4:
			message = activity.getString(R.string.error_wrong_signature);
			break;
		case -5:
			message = activity.getString(R.string.error_invalid_product_id);
			break;
		case -6:
			message = activity.getString(R.string.error_invalid_purchase_token);
			break;
		default:
			message = activity.getString(R.string.error_unknown);
			break;
		}
		return message;
	}
	//update current info about current purchase. and notify.
	private void purchaseVerificationFailed() {
		// Records the failure flag together with the token and SKU in the app's preference file;
		// it reads currentPurchaseInfo, so it needs a purchase to have completed in this instance.
		Utils.storeBoolInPrefs(activity, activity.getString(R.string.preference_file_key), true, activity.getString(R.string.verification_failed));
		Utils.storeStringInPrefs(activity, activity.getString(R.string.preference_file_key), currentPurchaseInfo.getToken(), activity.getString(R.string.purchase_token));
		Utils.storeStringInPrefs(activity, activity.getString(R.string.preference_file_key), currentPurchaseInfo.getSku(), activity.getString(R.string.product_sku));
		mCallback.onPurchaseFinished(false);
	}
	
	//notify about success verification.
	private void purchaseVerified(){
		// Marks the account as paid both in preferences and in the VpnAccount singleton before
		// telling the activity.
		Utils.storeBoolInPrefs(activity, activity.getString(R.string.preference_file_key), true, activity.getString(R.string.is_paid_account));
		VpnAccount.getInstance().setAccountType(VpnAccount.AccountType.AT_PaidAccount);
		mCallback.onPurchaseFinished(true);
	}
	
	/**
	 * Both dialog helpers cast the activity to BaseActivity, so it must extend that class.
	 */
	private void showProgressDialog() {
		((BaseActivity)activity).showProgressDialog();
	}
	
	private void dissmissProgressDialog() {
		((BaseActivity)activity).dismissProgressDialog();
	}
	
	/**
	 * The parameter shadows the field of the same name, so whichever listener the caller passes
	 * gets the result; the SKU list is passed so that getSkuDetails can return its entries in
	 * updateStoreUI.
	 */
	private void queryProductDetails(IabHelper.QueryInventoryFinishedListener mQueryInventoryListener) {
		if (mIabHelper == null) {
			initialIabHelper();
		}
		mIabHelper.queryInventoryAsync(true, mProductsSKUList, mQueryInventoryListener);

	}
	
	/**
	 * Full accounts use index 0 as monthly and index 1 as annual; the others use index 3 as
	 * monthly and index 2 as annual, because the device pair is stored annual-first. The four
	 * entries are dropped if no UI listener is set.
	 */
	private void updateStoreUI() {
		String priceMonthly, titleMonthly;
		String priceAnnually, titleAnnually;
		String monthSKU = mProductsSKUList.get(0);
		String annualSKU = mProductsSKUList.get(1);
		String deviceAnnualSKU = mProductsSKUList.get(2);
		String deviceMonthSKU = mProductsSKUList.get(3);
		if(isFull){
			priceMonthly = mInventory.getSkuDetails(monthSKU).getPrice();
			titleMonthly = mInventory.getSkuDetails(monthSKU).getTitle(); 
			priceAnnually = mInventory.getSkuDetails(annualSKU).getPrice();
			titleAnnually = mInventory.getSkuDetails(annualSKU).getTitle();
		}else{
			priceMonthly = mInventory.getSkuDetails(deviceMonthSKU).getPrice();
			titleMonthly = mInventory.getSkuDetails(deviceMonthSKU).getTitle(); 
			priceAnnually = mInventory.getSkuDetails(deviceAnnualSKU).getPrice();
			titleAnnually = mInventory.getSkuDetails(deviceAnnualSKU).getTitle();
		}
		HashMap<PurchaseStoreUIElements, String> storeUIData = new HashMap<BillingEntity.PurchaseStoreUIElements, String>();
		storeUIData.put(PurchaseStoreUIElements.UI_1_MONTH_PRICE, priceMonthly);
		storeUIData.put(PurchaseStoreUIElements.UI_1_MONTH_TITLE, titleMonthly);
		storeUIData.put(PurchaseStoreUIElements.UI_12_MONTH_PRICE, priceAnnually);
		storeUIData.put(PurchaseStoreUIElements.UI_12_MONTH_TITLE, titleAnnually);
		if (mUIUpdateListener != null) {
			mUIUpdateListener.updateStoreUI(storeUIData);
		}
	}
	
	/**
	 * Only one UI listener is held, so setting a new one replaces the old one.
	 */
	public void setUIUpdateListener(OnUpdateStoreUIListener listener) {
		mUIUpdateListener = listener;
	}
	public void removeUIUpdateListener() {
		mUIUpdateListener = null;
	}
//get initialized mIabHelper
	public IabHelper getMIabHelper() {
		return mIabHelper;
	}
	
}
