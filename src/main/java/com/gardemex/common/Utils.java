package com.gardemex.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Patterns;
import android.widget.EditText;

import com.gardemex.android.VpnAccount;
import com.gardemex.gardemex.R;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Small helpers shared by the screens: alerts, input checks, the HMAC used for account replies
 * and trial passwords, and preference access by file name.
 */
public class Utils {

    private static final String HMAC_SHA1 = "HmacSHA1";

    public static void showAlert(Context context, String message) {
        showAlert(context, message, true, null);
    }

    /**
     * The OK button runs the listener when one is given; without one it only closes the alert.
     */
    public static void showAlert(Context context, String message, boolean cancelable,
                                 DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
        builder.setMessage(message)
               .setCancelable(cancelable)
               .setPositiveButton(R.string.ok, listener);
        builder.show();
    }

    public static boolean isEmptyEditText(EditText editText) {
        return editText.getText().toString().trim().isEmpty();
    }

    public static boolean isValidEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Base64 (no line wrap) of the HMAC-SHA1 of value keyed with key.
     */
    public static String hmacSha1(String value, String key) {
        try {
            Mac mac = Mac.getInstance(HMAC_SHA1);
            mac.init(new SecretKeySpec(key.getBytes("UTF-8"), HMAC_SHA1));
            byte[] digest = mac.doFinal(value.getBytes("UTF-8"));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The server answers a good login with the HMAC of the account type's ordinal keyed with the
     * password. Any other reply is AT_Unknown.
     */
    public static VpnAccount.AccountType decodeAccountResponse(String password, String reply) {
        String trimmed = reply.trim();
        for (VpnAccount.AccountType type : VpnAccount.AccountType.values()) {
            if (hmacSha1(String.valueOf(type.ordinal()), password).equals(trimmed)) {
                return type;
            }
        }
        return VpnAccount.AccountType.AT_Unknown;
    }

    private static SharedPreferences getPrefs(Context context, String file) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    public static void storeStringInPrefs(Context context, String file, String value, String key) {
        getPrefs(context, file).edit().putString(key, value).commit();
    }

    public static void storeIntInPrefs(Context context, String file, int value, String key) {
        getPrefs(context, file).edit().putInt(key, value).commit();
    }

    public static void storeBoolInPrefs(Context context, String file, boolean value, String key) {
        getPrefs(context, file).edit().putBoolean(key, value).commit();
    }

    public static String getStringFromPrefs(Context context, String file, String key) {
        return getPrefs(context, file).getString(key, null);
    }

    public static int getIntFromPrefs(Context context, String file, String key) {
        return getPrefs(context, file).getInt(key, 0);
    }

    public static boolean getBoolFromPrefs(Context context, String file, String key) {
        return getPrefs(context, file).getBoolean(key, false);
    }

    public static void clearPrefs(Context context, String file) {
        getPrefs(context, file).edit().clear().commit();
    }
}
