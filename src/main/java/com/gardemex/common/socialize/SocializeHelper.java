/*
 * Runs the Twitter OAuth flow and keeps the resulting session for posting statuses. authorize
 * fetches a request token in the background and opens a TwitterDialog on the authorization URL;
 * the value that dialog reports on completion goes to processToken, which extracts the verifier,
 * exchanges it for an access token, verifies it and stores it through SessionMetadata. The
 * consumer and provider objects hold the request token between these steps, so the same instance
 * must handle both. Outcomes reach the caller through the listener set with setListener, and both
 * background tasks show a progress dialog on the hosting BaseActivity.
 */
package com.gardemex.common.socialize;

import android.content.Context;
import android.os.AsyncTask;

import com.gardemex.activity.BaseActivity;
import com.gardemex.gardemex.R;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

import oauth.signpost.OAuthProvider;
import oauth.signpost.basic.DefaultOAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;

public class SocializeHelper {
	public static String TWITTER_CALLBACK = "twitterapp://connect";
	private static final String TWITTER_REQUEST_URL = "https://api.twitter.com/oauth/request_token";
	private static final String TWITTER_ACCESS_TOKEN_URL = "https://api.twitter.com/oauth/access_token";	
	private static final String TWITTER_AUTHORZE_URL = "https://api.twitter.com/oauth/authorize";
	/**
	 * mSession and twitter are static, so constructing another helper replaces both for every
	 * existing instance.
	 */
	private static SessionMetadata mSession;
	private AccessToken accessToken;
	private final CommonsHttpOAuthConsumer mHttpOauthConsumer;
    private final OAuthProvider mHttpOauthprovider;
	private static Twitter twitter;
	private final String CONSUMER_KEY;
	private final String CONSUMER_SECRET;
	private TwitterDialogListener mListener;
	private Context context;
	
	public SocializeHelper(Context context) {
		this.CONSUMER_KEY = context.getString(R.string.twitter_consumer_key);
		this.CONSUMER_SECRET = context.getString(R.string.twitter_consumer_secret);
		
		mSession =  new SessionMetadata(context);
		twitter = new TwitterFactory().getInstance();	
		// Loads a token saved by an earlier login, so hasAccessToken and getTwitter work without
		// authorizing again.
		accessToken = mSession.getAccessToken();
		
		mHttpOauthConsumer = new CommonsHttpOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
		mHttpOauthprovider = new DefaultOAuthProvider(
        		TWITTER_REQUEST_URL,
        		TWITTER_ACCESS_TOKEN_URL,
        		TWITTER_AUTHORZE_URL);
		this.context = context;
		// Must follow loading the saved token; when none is stored, the Twitter client is left
		// without credentials.
		configureToken();
	}
	
	private void configureToken() {
	    if (accessToken != null) {
	    	// The consumer key and secret are set together with the access token, because OAuth
	    	// 1.0a signs each request with both pairs.
	    	twitter.setOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
			twitter.setOAuthAccessToken(accessToken);
		}
	}	

	/**
	 * Set the twitter dialog listener
	 * @param listener
	 */
	public void setListener(TwitterDialogListener listener) {
		mListener = listener;
	}
	
	/**
	 * Get instance of twitter api4j
	 * @return Twitter
	 */
	public Twitter getTwitter() {
		return twitter;
	}
	
	/**
	 * Check if user is authorized or not 
	 * @return boolean
	 */
	public boolean hasAccessToken() {
	    // Reflects the in-memory token only: true after a stored token was loaded or a login
	    // succeeded, false after resetAccessToken.
	    return (accessToken == null) ? false : true;
	}
	
	/**
	 * Remove access token from shared preference
	 */
	public void resetAccessToken() {
	    if (accessToken != null) {
	    	mSession.resetAccessToken();
	    	
	        accessToken = null;
	    }
	}
	
	/**
	 * Get user name of authorized user
	 * @return String
	 */
	public String getUsername() {
		return mSession.getUsername();
	}

	/**
	 * Update status to twitter
	 * @param message
	 * @throws TwitterException
	 */
	public void updateStatus(String message) throws Exception {
		try {
		    twitter.updateStatus(message);
		} catch (TwitterException e) {
	        throw e;
		}
	}

	public void authorize() {	
		AuthorizeAsyncTask aTask = new AuthorizeAsyncTask();
		aTask.execute();
	}
	
	/**
	 * Get verifier key from given url 
	 * @param callbackUrl
	 * @return String
	 */
	private String getVerifier(String callbackUrl) {
		// Stays empty when the URL has no oauth_verifier parameter or fails to parse.
		String verifier = "";
		try {
			callbackUrl = callbackUrl.replace("twitterapp", "https");
			
			URL url = new URL(callbackUrl);
			String query = url.getQuery();
			
			String array[] = query.split("&");
			
			for (String parameter : array) {
				String v[] = parameter.split("=");
				
				if (URLDecoder.decode(v[0]).equals("oauth_verifier")) {
					verifier = URLDecoder.decode(v[1]);
					break;
				}
			}		
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		return verifier;
	}
	
	/**
	 * Retrieve access token using the verifier from the callback URL
	 */
	private class ProcessTokenAsyncTask extends AsyncTask<String, Void, Boolean>{

		private String verifier;
		private String callbackUrl;
		
		private void setCallback(String callbackUrl) {
			this.callbackUrl = callbackUrl;
		}
		
		@Override
		protected void onPreExecute() {
			((BaseActivity) context).showProgressDialog();
			// Runs on the UI thread before doInBackground, so the verifier is ready when the
			// exchange starts.
			this.verifier = getVerifier(this.callbackUrl);
		}

		@Override
		protected Boolean doInBackground(String... args) {	
			boolean isSuccess = false;
			try {
				// Uses the request token that AuthorizeAsyncTask left in the shared consumer;
				// afterwards the consumer holds the access token and its secret.
				mHttpOauthprovider.retrieveAccessToken(mHttpOauthConsumer, verifier);
				accessToken = new AccessToken(mHttpOauthConsumer.getToken(), mHttpOauthConsumer.getTokenSecret());
				
				// The new token is set on the Twitter client before verifyCredentials, which both
				// confirms it and supplies the name that is stored.
				configureToken();
				User user = twitter.verifyCredentials();
				mSession.storeAccessToken(accessToken, user.getName());
				isSuccess = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return isSuccess;
		}
		
		@Override
		protected void onPostExecute(Boolean isSuccess) {
			((BaseActivity) context).dismissProgressDialog();
			
			if (mListener != null) {
				if (isSuccess) {
					// Success passes an empty string; callers get the name through getUsername.
					mListener.onComplete("");
				}
				else {
					mListener.onError(context.getString(R.string.twitter_error_access_token));
				}	
			}		
		}
	};
	
	/**
	 * Authorize twitter: retrieve request token and show login dialog
	 */
	private class AuthorizeAsyncTask extends AsyncTask<String, Void, String> {
		/**
		 * Set in doInBackground and read in onPostExecute, which AsyncTask runs afterwards on the
		 * UI thread; it tells a failed fetch apart from a returned URL.
		 */
		private boolean isSuccessRetrive = false;
		
		@Override
		protected void onPreExecute() {
			((BaseActivity) context).showProgressDialog();
		}

		@Override
		protected String doInBackground(String... args) {		
			String oauthUrl = "";
	        try {
	             // Returns the authorization URL the user must open; the request token itself
	             // stays in mHttpOauthConsumer for ProcessTokenAsyncTask.
	             oauthUrl = mHttpOauthprovider.retrieveRequestToken(mHttpOauthConsumer, TWITTER_CALLBACK);
	             isSuccessRetrive = true;
	        } catch (OAuthMessageSignerException e) {
	            e.printStackTrace();
	        } catch (OAuthNotAuthorizedException e) {
	            e.printStackTrace();
	        } catch (OAuthExpectationFailedException e) {
	            e.printStackTrace();
	        } catch (OAuthCommunicationException e) {
	            e.printStackTrace();
	        }
	        
			return oauthUrl;
		}

		@Override
		protected void onPostExecute(String oauthUrl) {
			((BaseActivity) context).dismissProgressDialog();
			
			if (this.isSuccessRetrive) {
				showLoginDialog(oauthUrl);
			}
			else if (mListener != null) {
				mListener.onError(context.getString(R.string.twitter_error_request_token));
			}
		}
	};
	
	/**
	 * Process token with callback url
	 * @param callbackUrl
	 */
	public void processToken(String callbackUrl) {	
		ProcessTokenAsyncTask aTask = new ProcessTokenAsyncTask();
		aTask.setCallback(callbackUrl);
		aTask.execute();
	}
	
	/**
	 * Show login dialog
	 * @param url
	 */
	private void showLoginDialog(String url) {
		final String failedOpeningDescription = context.getString(R.string.twitter_error_failed_opening);
		// Wraps the caller's listener. The dialog's completion value is treated as the callback
		// URL and sent to processToken, and any dialog error is reported with the generic
		// failed-opening message rather than the dialog's own text.
		final TwitterDialogListener listener = new TwitterDialogListener() {
			@Override
			public void onComplete(String value) {
				processToken(value);
			}

			@Override
			public void onError(String value) {
				mListener.onError(failedOpeningDescription);	
			}
		};
		new TwitterDialog(context, url, listener).show();
	}
	
	//interface
	public interface TwitterDialogListener {
		public abstract void onComplete(String value);
		public abstract void onError(String value);
	}
}
