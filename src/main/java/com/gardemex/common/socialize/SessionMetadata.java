/*
 * Persists an OAuth access token, its secret and the user's name in a private SharedPreferences
 * file named by a string resource, and rebuilds the token from there. A single editor is created
 * in the constructor and reused by both writing methods, each of which ends in a synchronous
 * commit.
 */
package com.gardemex.common.socialize;

import android.content.Context;
import android.content.SharedPreferences;

import com.gardemex.gardemex.R;

import twitter4j.auth.AccessToken;

public class SessionMetadata {
	private static final String TWEET_AUTH_KEY = "auth_key";
	private static final String TWEET_AUTH_SECRET_KEY = "auth_secret_key";
	private static final String TWEET_USER_NAME = "user_name";
	private final SharedPreferences sharedPref;
	private final SharedPreferences.Editor editor;

    public SessionMetadata(Context context) {
    	this.sharedPref =  context.getSharedPreferences (context.getString(R.string.twitter_prefernce_file_key), 
    	    	Context.MODE_PRIVATE);
    	this.editor = this.sharedPref.edit();
    }

    /**
     * Reset access token
     */
    public void resetAccessToken() {
    	// Writing null for a key removes it in SharedPreferences, so getAccessToken returns null
    	// afterwards.
    	this.editor.putString(TWEET_AUTH_KEY, null);
        this.editor.putString(TWEET_AUTH_SECRET_KEY, null);
        this.editor.putString(TWEET_USER_NAME, null);
        this.editor.commit();
    }

    /**
     * Store  access token in shared preference
     * @param accesstoken
     * @param username
     */
	public void storeAccessToken(AccessToken accesstoken, String username) {
		this.editor.putString(TWEET_AUTH_KEY, accesstoken.getToken());
        this.editor.putString(TWEET_AUTH_SECRET_KEY, accesstoken.getTokenSecret());
        this.editor.putString(TWEET_USER_NAME, username);
        this.editor.commit();
	}

    /**
     * Get user name of authorized user
     * @return String
     */
    public String getUsername() {
        // Returns an empty string when no user name is stored.
        return this.sharedPref.getString(TWEET_USER_NAME, "");
    }

    /**
     * Get access token from shared preference
     * @return Return access token
     */
	public AccessToken getAccessToken() {
		String token = this.sharedPref.getString(TWEET_AUTH_KEY, null);
        String secret =  this.sharedPref.getString(TWEET_AUTH_SECRET_KEY, null);
        
        // A token is returned only when both parts are stored; if either part is missing, the
        // result is null.
        if (token != null && secret != null) {
        	return new AccessToken(token, secret);
        }
        else {
        	return null;
        }
	}
}
