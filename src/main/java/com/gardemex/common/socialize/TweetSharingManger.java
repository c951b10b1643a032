/*
 * Posts a tweet made of a fixed text and a user-typed text, with the app icon attached as media.
 * shareToTwitter stores the fixed part, then opens the compose dialog at once if SocializeHelper
 * already holds an access token, or authorizes first and opens it from the listener's onComplete.
 * The dialog saves the typed part and starts PostTwittTask, which joins both parts and calls
 * sharePictureAndText off the UI thread. Both parts live in fields, so each must be set before the
 * task runs. Outcomes reach the user as toasts whose texts come from errorMessages.
 */
package com.gardemex.common.socialize;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.gardemex.activity.BaseActivity;
import com.gardemex.gardemex.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;

public class TweetSharingManger {

	private final SocializeHelper mTwitter;
	private final Activity activity;
	/**
	 * Keyed by the POSTING_* constants and filled from string resources in the constructor;
	 * doInBackground returns some of these texts as its result, and onPostExecute shows them as
	 * they are.
	 */
	private HashMap<String, String> errorMessages;
	private String twittConstantPart;
	private String twittEditablePart;
	private static final String POSTING_SUCCESS = "POSTING_SUCCESS";
	private static final String POSTING_FAILED = "POSTING_FAILED";
	private static final String POSTING_FAILED_DUPLICATE = "POSTING_FAILED_DUPLICATE";
	private static final String POSTING_FAILED_TO_UPDATE = "POSTING_FAILED_TO_UPDATE";

	public TweetSharingManger(Activity activity) {

		this.activity = activity;

		mTwitter = new SocializeHelper(activity);
		errorMessages = new HashMap<String, String>();
		errorMessages.put(POSTING_FAILED,
				activity.getString(R.string.twitter_posting_failed));
		errorMessages
				.put(POSTING_FAILED_DUPLICATE,
						activity.getString(R.string.twitter_posting_failed_duplicate_message));
		errorMessages.put(POSTING_SUCCESS,
				activity.getString(R.string.twitter_success_update));
		errorMessages
				.put(POSTING_FAILED_TO_UPDATE,
						activity.getString(R.string.twitter_failed_to_update));
	}

	public void shareToTwitter(String msg) {

		twittConstantPart = msg;
		// The listener is set before authorize, so a completed login goes on to the compose
		// dialog; a failed login resets the token on the UI thread instead.
		mTwitter.setListener(mTwLoginDialogListener);
		if (mTwitter.hasAccessToken()) {
			postingMessage();
		} else {
			mTwitter.authorize();
		}
	}

	private final SocializeHelper.TwitterDialogListener mTwLoginDialogListener = new SocializeHelper.TwitterDialogListener() {
		@Override
		public void onComplete(String value) {
			postingMessage();
		}

		@Override
		public void onError(String value) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					mTwitter.resetAccessToken();
				}
			});

		}

	};

	private void postingMessage() {
		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		dialog.setContentView(R.layout.dialog_tweet);
		final Button tweetButton = (Button) dialog
				.findViewById(R.id.twitter_share_button);
		tweetButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				EditText twitterText = (EditText) dialog
						.findViewById(R.id.twitter_edit_text);
				String tweetEditablePart = twitterText.getText().toString();
				// getText().toString() gives a string, so only the empty check matters here; on
				// empty input a toast is shown and the dialog stays open.
				if (tweetEditablePart != null
						&& !tweetEditablePart.equals("")) {
					// Stored before the task starts, because doInBackground reads this field
					// rather than taking an argument.
					twittEditablePart = tweetEditablePart;
					showTwittDialog();
					dialog.dismiss();
				} else {
					Toast.makeText(activity,
							activity.getString(R.string.twitter_message_is_empty),
							Toast.LENGTH_SHORT).show();
				}
			}

		});
		dialog.show();
	}

	private void showTwittDialog() {
		new PostTwittTask().execute();
	}

	void showToast(final String msg) {

		activity.runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Returns "success", or "fail" on a TwitterException that is no duplicate status; a duplicate
	 * and any other exception reach the caller, where PostTwittTask turns it into a message. Toasts
	 * are posted to the UI thread because this runs inside doInBackground.
	 */
	public String sharePictureAndText(String msg, Twitter twitter)
			throws Exception {

		String status;
		try {
			StatusUpdate st = new StatusUpdate(msg);
			// storeImageFromResources returns null when copying fails with an IOException, so the
			// tweet is then posted as text only.
			File imagePath = storeImageFromResources(R.drawable.icon);
			if (imagePath != null) {
				st.setMedia(imagePath);
			}
			twitter.updateStatus(st);

			activity.runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(activity, errorMessages.get(POSTING_SUCCESS), Toast.LENGTH_SHORT)
							.show();
				}
			});
			status = "success";
		} catch (TwitterException e) {
			// A duplicate status goes to PostTwittTask, which has its own message for it.
			if (String.valueOf(e.getMessage()).contains("duplicate")) {
				throw e;
			}
			status = "fail";
			Log.v("log_tag", "Pic Upload error" + e);

			activity.runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(activity, errorMessages.get(POSTING_FAILED_TO_UPDATE),
							Toast.LENGTH_SHORT).show();
				}
			});

		}
		return status;
	}

	private File storeImageFromResources(int file) {
		
		File resultFile = null;
		try {
			// The same cache file name is used on every call, so each share overwrites the earlier
			// copy of the icon.
			File file1 = new File(activity.getCacheDir(), "icon.png");
			InputStream inputStream = activity.getResources().openRawResource(
					R.drawable.icon);

			OutputStream out = new FileOutputStream(file1);

			byte buf[] = new byte[1024];
			int len;
			// Copies in chunks of up to 1024 bytes until read returns -1 at end of stream.
			while ((len = inputStream.read(buf)) > 0)
				out.write(buf, 0, len);
			out.close();
			inputStream.close();
			resultFile = file1;
		} catch (IOException e) {
			Log.d("IMAGE_TAG", "Error during conversion");
		}

		return resultFile;
	}
    class  PostTwittTask extends AsyncTask<String, Void ,String> {
    	
    	@Override
    	protected void onPreExecute() {
    		
    		((BaseActivity) activity).showProgressDialog(activity
    				.getString(R.string.tweet_posting));
    		super.onPreExecute();
    	}

		@Override
		protected String doInBackground(String... twitt) {
			
			String status;
			try {
				// A fixed part "Try this" and a typed part "great" give the tweet "Try
				// this\ngreat".
				String resultTweet = twittConstantPart + "\n" + twittEditablePart;
				status = sharePictureAndText(resultTweet,
						mTwitter.getTwitter());
			} catch (Exception e) {
				// A TwitterException whose message holds "duplicate" is rethrown by
				// sharePictureAndText and ends here with the duplicate message; other
				// TwitterExceptions never get here, and any other exception gives the generic
				// failure text.
				if (e.getMessage().toString().contains("duplicate")) {
					status = errorMessages.get(POSTING_FAILED_DUPLICATE);

				} else {
					e.printStackTrace();
					status = errorMessages.get(POSTING_FAILED);
				}
			}
			return status;
		}
		
		@Override
		protected void onPostExecute(String result) {
			
			super.onPostExecute(result);
			((BaseActivity) activity).dismissProgressDialog();
			
			// "success" and "fail" already had their toasts inside sharePictureAndText, so neither
			// adds another one here.
			if (result != null && result.equals("success")) {
				activity.runOnUiThread(new Runnable() {
					public void run() {
					}
				});
			} else if (result != null && !result.equals("fail")) {
				// "fail" has had its toast already; any other result is a message for the user.
				Toast.makeText(activity, result, Toast.LENGTH_SHORT).show();
			}

		}
    }
}
