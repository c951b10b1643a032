// Stand-in for the Facebook SDK's WebDialog (feed dialog): written for this app, only what it
// calls. There is no Facebook service here: show() "posts" the story at once and reports its new
// post id to the listener.
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.Session;

public class WebDialog {

    // Post ids are numbered in the order stories are posted in this process.
    private static int postedStories = 0;

    private final Bundle params;
    private final OnCompleteListener listener;

    private WebDialog(Bundle params, OnCompleteListener listener) {
        this.params = params;
        this.listener = listener;
    }

    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    /**
     * Posts the story and reports a Bundle with its "post_id" and no error.
     */
    public void show() {
        postedStories++;
        Bundle values = new Bundle();
        values.putString("post_id", "story_" + postedStories);
        if (listener != null) {
            listener.onComplete(values, null);
        }
    }

    public static class FeedDialogBuilder {

        private final Context context;
        private final Session session;
        private final Bundle params;
        private OnCompleteListener listener;

        public FeedDialogBuilder(Context context, Session session, Bundle params) {
            this.context = context;
            this.session = session;
            this.params = params;
        }

        public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
            this.listener = listener;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(params, listener);
        }
    }
}
