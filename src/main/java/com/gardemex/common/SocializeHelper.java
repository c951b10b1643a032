/*
 * Signs the user in to Twitter through OAuth with twitter4j and AsyncTasks, then offers a tweet
 * dialog. shareByTwitter starts TokenGet, which fetches a request token on the shared static
 * client and loads its authorization URL in a WebView dialog. When a finished page URL contains
 * oauth_verifier, AccessTokenGet trades the request token and verifier for an access token, saves
 * token, secret, user name and profile image URL to private preferences, and shows the tweet
 * dialog. PostTweet posts the dialog's text with a client rebuilt from the stored token. Instance
 * fields carry the tokens, verifier and dialogs from one task to the next.
 */
package com.gardemex.common;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.gardemex.activity.BaseActivity;
import com.gardemex.gardemex.R;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class SocializeHelper {
	/**
	 * Shared by every instance and built only once by the first constructor; TokenGet and
	 * AccessTokenGet run on this one client, so their OAuth state carries across instances.
	 */
	private static Twitter twitter;
	private static String CONSUMER_KEY;
	private static String CONSUMER_SECRET;
	private static String TWITTER_CALLBACK = "http://vpnvendor.example";

	private static final String TWITTER_ACCESS_TOKEN = "TWITTER_ACCESS_TOKEN";
	private static final String TWITTER_ACCESS_TOKEN_SECRET = "TWITTER_ACCESS_TOKEN_SECRET";

	private static final String TWITTER_NAME = "TWITTER_NAME";
	private static final String TWITTER_IMAGE_URL = "TWITTER_IMAGE_URL";

	/**
	 * Private preferences file that AccessTokenGet fills and PostTweet reads for the token and
	 * secret.
	 */
	private SharedPreferences preferenceForTwitter;

	private String oauthUrl;

	private String oauthVerifier;

	private Dialog tweetDialog;

	private Dialog authDialog;

	private WebView web;

	/**
	 * Set by TokenGet and exchanged, together with oauthVerifier from the WebView callback, by
	 * AccessTokenGet; the tasks only work in that order.
	 */
	private RequestToken requestToken;

	private AccessToken accessToken;

	private Context context;

	/**
	 * The context must be a BaseActivity, since the tasks cast it to show and dismiss the progress
	 * dialog.
	 */
	public SocializeHelper(Context context) {

		if (twitter == null) {

			ConfigurationBuilder builder = new ConfigurationBuilder();
			CONSUMER_KEY = context.getString(R.string.twitter_consumer_key);
			CONSUMER_SECRET = context
					.getString(R.string.twitter_consumer_secret);

			builder.setOAuthConsumerKey(CONSUMER_KEY);
			builder.setOAuthConsumerSecret(CONSUMER_SECRET);

			Configuration configuration = builder.build();

			TwitterFactory factory = new TwitterFactory(configuration);
			twitter = factory.getInstance();
		}

		this.context = context;
		preferenceForTwitter = context.getSharedPreferences(
				context.getString(R.string.twitter_prefernce_file_key),
				Context.MODE_PRIVATE);
	}


	public void shareByTwitter() {
		new TokenGet().execute();
	}

	private class AccessTokenGet extends AsyncTask<String, String, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			((BaseActivity) context).showProgressDialog();
		}

		@Override
		protected Boolean doInBackground(String... args) {

			try {

				// Exchanges the request token and the verifier captured from the callback URL; if
				// this or showUser throws, commit is never reached and nothing is stored.
				accessToken = twitter.getOAuthAccessToken(requestToken,
						oauthVerifier);

				Editor editor = preferenceForTwitter.edit();

				editor.putString(TWITTER_ACCESS_TOKEN, accessToken.getToken());
				editor.putString(TWITTER_ACCESS_TOKEN_SECRET,
						accessToken.getTokenSecret());

				User user = twitter.showUser(accessToken.getUserId());
				user.getOriginalProfileImageURL();

				editor.putString(TWITTER_NAME, user.getName());
				editor.putString(TWITTER_IMAGE_URL, user.getOriginalProfileImageURL());
				editor.commit();

			} catch (TwitterException e) {
				e.printStackTrace();
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean response) {
			((BaseActivity) context).dismissProgressDialog();

			// The tweet dialog is built on the UI thread after the exchange, and PostTweet later
			// reads its text field through tweetDialog.
			tweetDialog = new Dialog(context);
			tweetDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			tweetDialog.setContentView(R.layout.dialog_tweet);

			Button tweetButton = (Button) tweetDialog
					.findViewById(R.id.twitter_share_button);

			tweetButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
				}
			});

			tweetDialog.show();
			
			if (response) {
			}

		}

	}

	private class PostTweet extends AsyncTask<String, String, String> {

		private String tweetText;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			((BaseActivity) context).showProgressDialog();
			// The text is read here because views may only be touched on the UI thread;
			// doInBackground runs on a worker thread.
			tweetText = ((EditText) tweetDialog
					.findViewById(R.id.twitter_edit_text)).getText().toString();
		}

		@Override
		protected String doInBackground(String... args) {

			String response = null;

			if (!"".equals(tweetText)) {

				// A separate client carrying the stored token is built, so the shared static
				// client's access token is left as it is.
				ConfigurationBuilder builder = new ConfigurationBuilder();
				builder.setOAuthConsumerKey(CONSUMER_KEY);
				builder.setOAuthConsumerSecret(CONSUMER_SECRET);

				String token = preferenceForTwitter.getString(
						TWITTER_ACCESS_TOKEN, "");
				String tokenSecret = preferenceForTwitter.getString(
						TWITTER_ACCESS_TOKEN_SECRET, "");

				AccessToken accessToken = new AccessToken(token, tokenSecret);

				TwitterFactory factory = new TwitterFactory(builder.build());
				Twitter twitter = factory.getInstance(accessToken);

				try {
					// A fixed mention is appended after the user's text before posting.
					twitter4j.Status status = twitter
							.updateStatus(tweetText + " @exampleuser ");
					response = status.toString();
				} catch (TwitterException e) {
					e.printStackTrace();
				}
			}

			return response;

		}

		@Override
		protected void onPostExecute(String res) {
			((BaseActivity) context).dismissProgressDialog();
			int resId = R.string.tweet_posted;
			// Picks the message: a non-null result gives tweet_posted; null with empty text gives
			// tweet_message_empty; null otherwise, meaning the post threw, gives tweet_error.
			if (res == null) {
				resId = "".equals(tweetText) ? R.string.tweet_message_empty
						: R.string.tweet_error;
			}

			Toast.makeText(context,
					context.getString(resId), Toast.LENGTH_SHORT).show();
			tweetDialog.dismiss();

		}

	}

	private class TokenGet extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... args) {
			try {

				// The static client keeps the access token of an earlier authorization, and a client
				// with one refuses to ask for a request token.
				twitter.setOAuthAccessToken(null);
				requestToken = twitter.getOAuthRequestToken(TWITTER_CALLBACK);

				// A missing request token, or an exception on a first attempt while oauthUrl is
				// still null, ends with a null result and the error toast.
				if (requestToken == null) {
					return null;
				} else
					oauthUrl = requestToken.getAuthorizationURL();

			} catch (TwitterException e) {
				e.printStackTrace();
			}
			return oauthUrl;
		}

		@Override
		protected void onPostExecute(String oauthUrl) {

			if (oauthUrl != null) {

				authDialog = new Dialog(context);
				authDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				authDialog.setContentView(R.layout.activity_webview);
				web = (WebView) authDialog.findViewById(R.id.webView);
				web.getSettings().setJavaScriptEnabled(true);
				web.loadUrl(oauthUrl);

				web.setWebViewClient(new WebViewClient() {
					// Guards against starting AccessTokenGet more than once if a page carrying the
					// verifier finishes loading again.
					boolean authComplete = false;

					@Override
					public void onPageStarted(WebView view, String url,
							Bitmap favicon) {
						super.onPageStarted(view, url, favicon);
					}

					@Override
					public void onPageFinished(WebView view, String url) {
						super.onPageFinished(view, url);

						// The callback page carries the verifier once the user has authorized the app
						if (url.contains("oauth_verifier") && authComplete == false) {

							authComplete = true;
							Uri uri = Uri.parse(url);
							oauthVerifier = uri.getQueryParameter("oauth_verifier");
							authDialog.dismiss();
							new AccessTokenGet().execute();
						} else if (url.contains("denied")) {
							// A URL containing denied closes the dialog without any token
							// exchange.
							authDialog.dismiss();
							Toast.makeText(context, "Sorry !, Permission Denied",
									Toast.LENGTH_SHORT).show();
						}
					}
				});

				authDialog.show();
				authDialog.setCancelable(true);
			} else {
				Toast.makeText(context,
						"Sorry !, Network Error or Invalid Credentials",
						Toast.LENGTH_SHORT).show();
			}
		}

	}

}
