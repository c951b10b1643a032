/*
 * Keeps a single process-wide VPN account: credentials, tier, token location and bandwidth
 * counters. Login and sign-up credentials are persisted as preferences through Utils. loadSettings
 * must run first; it derives the device trial credentials and restores saved data, while
 * saveSettings, saveSignup and logout write or clear that data. getUserName and getPassword pick
 * one credential source by a fixed priority. canAccess and canConnectToVPN gate connections by
 * comparing the tier with a Location's type and bandwidth usage with the limit.
 */
package com.gardemex.android;

import android.content.Context;
import android.util.Log;

import com.gardemex.common.DeviceUUIDFactory;
import com.gardemex.common.Utils;
import com.gardemex.gardemex.R;

/* class VpnAccount stores the user account for VPN login
 * It also stores server location where
 * user can access with the account.
 */
public final class VpnAccount {

    static final String TAG = "VpnAccount";
    /**
     * Because this is true, logout sets AT_Freemium and isTrialAccountType tests for AT_Trial.
     */
    static final boolean Disable_Trial_Account = true;

    private static final VpnAccount INSTANCE = new VpnAccount();

    private String mUsername;
    private String mPassword;
    /**
     * These initializers read the fields while they are still null, so trial credentials stay
     * null, and isEmptyAccount stays true, until loadSettings sets them.
     */
    private String mTrialUsername = getGeneratedTrialUsername();
    private String mTrialPassword = getGeneratedTrialPassword();
    private String mSignupName;
    private String mSignupPassword;

    /**
     * These are the last fallback in getUserName and getPassword; only setTempUser sets them.
     */
    private String mTempUsername;
    private String mTempPassword;

    private String userToken;
    private AccountType mType;

    private String currentLocation;

    private String userTokenLocation;

    /**
     * getBandwidthUsageAsString divides this by 1,000,000 and labels the result MB, and
     * canConnectToVPN compares it with mBandwidthLimit in the same unit.
     */
    private long mBandwidthUsage; // for free user

    private long mBandwidthLimit;

    private boolean isPurchaseNotCompleted = false;

    private Boolean secure = false;

    public static synchronized VpnAccount getInstance() {
        return INSTANCE;
    }

    public enum AccountType {
        AT_Unknown,
        AT_FreeAccount,
        AT_PaidAccount,
        AT_PaidAndroidOnly,
        AT_Trial,
        AT_Freemium,
        AT_NewAccount,
        AT_Disabled;
    }

    public boolean isEmptyAccount() {
        return mTrialUsername == null;
    }

    public static boolean disableTrialAccount() {
        return Disable_Trial_Account;
    }

    /*
     * Save user account
     */
    public void saveSettings(Context context, String username, String password, AccountType type) {
        Utils.storeStringInPrefs(context, context.getString(R.string.preference_file_key),
                                 username, context.getString(R.string.username));
        Utils.storeStringInPrefs(context, context.getString(R.string.preference_file_key),
                                 password, context.getString(R.string.password));

        // The enum ordinal is stored, and loadSettings indexes AccountType.values() with it, so
        // reordering or inserting constants changes what saved accounts load as.
        Utils.storeIntInPrefs(context, context.getString(R.string.preference_file_key),
                               type.ordinal(), context.getString(R.string.account_type));
        // mType must be set before the next call, because isFullPaid and isAndroidOnlyPaid read it
        // to compute the stored paid flag.
        mType = type;
        //store whether it is paidaccount or not
        Utils.storeBoolInPrefs(context, context.getString(R.string.preference_file_key),
                               this.isFullPaid() || this.isAndroidOnlyPaid(), context.getString(R.string.is_paid_account));

       
        mUsername = username;
        mPassword = password;

    }

    public void saveSignup(Context context, String username, String password, AccountType type) {
        // The credentials go to both the main preference file and the sign-up file, and clearing
        // the main file leaves the sign-up copy.
        saveSettings(context, username, password, type);
        Utils.storeStringInPrefs(context, context.getString(R.string.sign_up_key),
                                 username, context.getString(R.string.username));
        Utils.storeStringInPrefs(context, context.getString(R.string.sign_up_key),
                                 password, context.getString(R.string.password));
        mSignupName =  username;
        mSignupPassword = password;
    }

    public void setTempUser(String username, String password) {
        mTempUsername = username;
        mTempPassword = password;
    }

    public String getTempUsername() {
        return mTempUsername;
    }

    public String getTempPassword() {
        return mTempPassword;
    }

    public String getSignupName() {
        return mSignupName;
    }

    public String getSignupPassword() {
        return mSignupPassword;
    }

    public boolean loadSettings(Context context) {
        boolean trial = false;

        // This block always runs. The trial username is the device UUID plus a fixed domain, and
        // the password is an HMAC-SHA1 of it under a constant key; the regex, a Java class union,
        // strips everything except ASCII letters and digits.
        if(true){
            DeviceUUIDFactory deviceUdidFactory = new DeviceUUIDFactory(context);
            mTrialUsername = deviceUdidFactory.getDeviceUuid().toString() + "@vpn-provider.example";
            mTrialPassword = Utils.hmacSha1(mTrialUsername, "YOUR_TRIAL_HMAC_KEY")
                                .replaceAll("[^[a-z][A-Z][0-9]]", "");            
        }

        //load user account from prefs
        String username = Utils.getStringFromPrefs(context,
                                        context.getString(R.string.preference_file_key),
                                        context.getString(R.string.username));
        // When no username is stored, the in-memory login and type are left as they were and the
        // method returns false.
        if (username == null || username.isEmpty()) {
            // do nothing
        }
        else {
            String password = Utils.getStringFromPrefs(context,
                                            context.getString(R.string.preference_file_key),
                                            context.getString(R.string.password));

            AccountType at = AccountType.values()[Utils.getIntFromPrefs(context,
                                            context.getString(R.string.preference_file_key),
                                            context.getString(R.string.account_type))];

            // The method reports true for a stored AT_Trial, since the trial-disable flag is on,
            // or for AT_Unknown.
            if ((at == AccountType.AT_Trial && disableTrialAccount()) || at == AccountType.AT_Unknown ) {
                trial = true;
            }
           
            boolean isPurchaseNotCompleted = Utils.getBoolFromPrefs(context,
                                                                    context.getString(R.string.preference_file_key),
                                                                    context.getString(R.string.verification_failed));
            
            mUsername = username;
            mPassword = password;
            mType = at;
            this.isPurchaseNotCompleted = isPurchaseNotCompleted;
        }

        // Sign-up data is restored whether or not a login was found; its password is read only
        // when the name is non-empty.
        mSignupName = Utils.getStringFromPrefs(context,
                                            context.getString(R.string.sign_up_key),
                                            context.getString(R.string.username));
        if(!(mSignupName == null || mSignupName.isEmpty())){
            mSignupPassword = Utils.getStringFromPrefs(context,
                                            context.getString(R.string.sign_up_key),
                                            context.getString(R.string.password));
        }

        Log.i("loadSetting", "username: \'" + username + "\'" +
                    "mSignupName: \'" + mSignupName + "\'"    );
        return trial;
    }

    public void logout(Context context) {
        Utils.clearPrefs(context, context.getString(R.string.preference_file_key));
        Log.i("VpnAccount.logout", "logout, reset account to null");
        mUsername = null;
        mPassword = null;
        // Only the main preference file is passed to clearPrefs. Sign-up entries and mSignupName
        // survive, so getUserName can still return the sign-up name.
        if(disableTrialAccount()){
            mType = AccountType.AT_Freemium;
        } else{
           mType = AccountType.AT_Trial;
        }
    }

    private String getGeneratedTrialUsername() {
        return mTrialUsername;
    }

    private String getGeneratedTrialPassword() {
        return mTrialPassword;
    }

    public void setUserName(String name) {
        mUsername = name;
    }

    public void setPassword(String pwd) {
        mPassword = pwd;
    }

    public void setAccountType(AccountType type) {
        mType = type;
    }

    public void setUserToken(String token) {
        userToken = token;
    }

    public void setUserTokenLocation(String location){
        userTokenLocation = location;
    }

    public String getCurrentLocation(){
        return currentLocation == null? "" : currentLocation;
    }

    public String getPaidUsername() {
        return mUsername;
    }

    public void setCurrentLocation(String name) {
       currentLocation = name;
    }

    public String getAdjustedTokenLocation(String tokenLocationName) {
        if (tokenLocationName == null) {
            return "";
        }

        // split drops trailing empty strings. "A, B" gives A, ", B" gives B, and "A, " splits to
        // one element and is returned unchanged, as is "A, B, C".
        String[] availableLocations = tokenLocationName.split(", ");
        if (availableLocations.length == 2) {
            if (availableLocations[0] == null || availableLocations[0].equals("")) {
                tokenLocationName = availableLocations[1];
            }
            else {
                tokenLocationName = availableLocations[0];
            }
        }
        return tokenLocationName;
    }

    public void setConnectedToVPN(Boolean flag){
    	this.secure = flag;
    }

    public void setAndSaveUncompletedState(Context context, boolean state) {
        isPurchaseNotCompleted = state;
        Utils.storeBoolInPrefs(context, context.getString(R.string.preference_file_key), state,
                               context.getString(R.string.verification_failed));

    }

    public String getUserName() {
        // The priority is the login name, then the sign-up name, then the trial name, then the
        // temp name, each skipped when null or empty.
        return (mUsername == null || mUsername.isEmpty())?
                ( (mSignupName == null || mSignupName.isEmpty())?
                        (mTrialUsername == null || mTrialUsername.isEmpty()? mTempUsername: mTrialUsername)
                        :mSignupName )
                :mUsername;
    }

    public String getPassword() {
        // The branches test the same name fields as getUserName, not the passwords, so the
        // returned password always belongs to the returned name's source.
        return (mUsername == null || mUsername.isEmpty())?
                 ( (mSignupName == null || mSignupName.isEmpty())?
                      (mTrialUsername == null || mTrialUsername.isEmpty()? mTempPassword: mTrialPassword)
                      :mSignupPassword )
                :mPassword;
    }

    public AccountType getAccountType() {
        return mType;
    }

    public String getTrialUserName() {
        return mTrialUsername;
    }

    public String getTrialPassword() {
        return mTrialPassword;
    }

    public String getUserToken() {
        return userToken;
    }

    public String getUserTokenLocation() {
        return userTokenLocation;
    }

    public boolean isPurchaseNotCompleted() {
        return isPurchaseNotCompleted;
    }

    public boolean isFullPaid() {
        return mType == AccountType.AT_PaidAccount;
    }

    public boolean isUUIDAccount(Context context) {
        DeviceUUIDFactory deviceUdidFactory = new DeviceUUIDFactory(context);
        // This rebuilds the name with the same UUID-plus-domain scheme as loadSettings and
        // compares it with the effective username, ignoring case.
        String uudiAccount = deviceUdidFactory.getDeviceUuid().toString() + "@vpn-provider.example";
        String name = getUserName();
        return name != null? name.equalsIgnoreCase(uudiAccount):false;
    }

    public boolean isAndroidOnlyPaid() {
        return mType == AccountType.AT_PaidAndroidOnly;
    }
    
    public boolean isAnyPaid() {
        // Unlike canAccess, this also counts an unfinished purchase as paid.
        return this.isFullPaid() || this.isAndroidOnlyPaid() || this.isPurchaseNotCompleted;
    }

    public boolean isFreemium() {
        return getAccountType() == VpnAccount.AccountType.AT_Freemium;
    }

    public boolean isDisabled() {
        return getAccountType() == VpnAccount.AccountType.AT_Disabled;
    }

    public boolean isFree() {
        // Freemium counts as free here, but canAccess grants Free_Location only to AT_FreeAccount.
        return getAccountType() == VpnAccount.AccountType.AT_FreeAccount ||
                getAccountType() == VpnAccount.AccountType.AT_Freemium;
    }

    public boolean isActiveUserAccount() {
        return mType != AccountType.AT_Unknown && mType!= AccountType.AT_NewAccount;
    }

    public boolean isTrialAccountType() {
        // With the flag on, only AT_Trial qualifies; otherwise AT_Freemium is treated as the trial
        // tier.
        if (disableTrialAccount()) { 
            return mType == AccountType.AT_Trial;
        } else {
            return mType == AccountType.AT_Freemium;
        }
    }

    public boolean isBandWidthTrackedUser() {
        return  mType == AccountType.AT_Trial ||
                mType == AccountType.AT_Freemium;
    }

    public void updateBandwidthUsage(long used) {
        mBandwidthUsage += used;
    }

	public Boolean isConnected() {
		return secure;
	}

    public Boolean canAccess(Location loc) {

        // Each location type maps to specific account types. For example, an AT_Freemium account
        // reaches Freemium_Location but not Free_Location or Paid_Location, and
        // isPurchaseNotCompleted grants nothing here.
        Boolean accessable = false;

        Location.Location_Type ltype = loc.getType();
        if (ltype == Location.Location_Type.Free_Location && this.getAccountType() == AccountType.AT_FreeAccount) {
            accessable = true;
        }
        else if (ltype == Location.Location_Type.Freemium_Location &&
                (this.getAccountType() == AccountType.AT_Freemium || this.getAccountType() == AccountType.AT_NewAccount)) {
            accessable = true;
        }
        else if (ltype == Location.Location_Type.Paid_Location &&
                (this.getAccountType() == AccountType.AT_PaidAccount
                        || this.getAccountType() == AccountType.AT_PaidAndroidOnly)) {
            accessable = true;

        }
        else if (ltype == Location.Location_Type.Trial_Location && this.isTrialAccountType()) {
            accessable = true;
        }
        return accessable;
    }

    //set/get/convert bandwidth usage
    public void setBandwidthUsage(long usage) {
        this.mBandwidthUsage = usage;
    }

    public long getBandwidthUsage() {
        return mBandwidthUsage;
    }

    public String getBandwidthUsageAsString() {
        // For example, 2,500,000 gives "2.500 MB". String.format uses the default locale, so the
        // decimal separator can differ.
        return String.format("%.3f MB",1.0* mBandwidthUsage/(1000*1000));
    }


    //set/get bandwidth limit
    public void setBandwidthLimit(long limit) {
        this.mBandwidthLimit = limit;
    }

    public long getBandwidthLimit() {
        return mBandwidthLimit;
    }

    public Boolean canConnectToVPN() {
        boolean canConnect = true;
        long limit = getBandwidthLimit();
        // Only Trial and Freemium accounts are capped, and a limit of zero or less means no cap.
        // With a limit of 500 and usage of 500, connecting is refused.
        if (isBandWidthTrackedUser() && limit > 0) {
            if (limit <= getBandwidthUsage()) {
                canConnect = false;
                Log.i("bandwidth", "limit :" + getBandwidthLimit() + ", usage: "+ getBandwidthUsage());
            }
        } else if (isDisabled()) {
            canConnect = false;
        }
        return canConnect;
    }
}
