package com.gardemex.common.socialize;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.gardemex.gardemex.R;

/**
 * Twitter login dialog. It opens the authorize URL in a WebView and hands the callback URL
 * (the one starting with SocializeHelper.TWITTER_CALLBACK) to the listener. A page error goes to
 * the listener's onError. Either way the dialog closes.
 */
public class TwitterDialog extends Dialog {

	private final String mUrl;
	private final SocializeHelper.TwitterDialogListener mListener;

	public TwitterDialog(Context context, String url, SocializeHelper.TwitterDialogListener listener) {
		super(context);
		mUrl = url;
		mListener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_webview);

		WebView webView = (WebView) findViewById(R.id.webView);
		webView.setWebViewClient(new TwitterWebViewClient());
		webView.loadUrl(mUrl);
	}

	private class TwitterWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url.startsWith(SocializeHelper.TWITTER_CALLBACK)) {
				mListener.onComplete(url);
				dismiss();
				return true;
			}
			return false;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			mListener.onError(description);
			dismiss();
		}
	}
}
