// Stand-in for the Facebook SDK's FacebookDialog: written for this app, only what it calls.
// There is no Facebook app here, so the native share dialog is never present and callers fall
// back to WebDialog.
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class FacebookDialog {

    private static int nextRequestCode = 0xface;

    private final Activity activity;
    private final String link;

    private FacebookDialog(Activity activity, String link) {
        this.activity = activity;
        this.link = link;
    }

    public enum ShareDialogFeature {
        SHARE_DIALOG
    }

    /**
     * False: the stand-in has no native share dialog to present.
     */
    public static boolean canPresentShareDialog(Context context, ShareDialogFeature... features) {
        return false;
    }

    /**
     * Shows nothing (see canPresentShareDialog) and returns the call that a result with its
     * request code would end.
     */
    public PendingCall present() {
        return new PendingCall(nextRequestCode++);
    }

    public interface Callback {
        void onError(PendingCall pendingCall, Exception error, Bundle data);

        void onComplete(PendingCall pendingCall, Bundle data);
    }

    /**
     * A presented dialog waiting for its activity result.
     */
    public static class PendingCall {

        private final int requestCode;

        public PendingCall(int requestCode) {
            this.requestCode = requestCode;
        }

        public int getRequestCode() {
            return requestCode;
        }
    }

    public static class ShareDialogBuilder {

        private final Activity activity;
        private String link;

        public ShareDialogBuilder(Activity activity) {
            this.activity = activity;
        }

        public ShareDialogBuilder setLink(String link) {
            this.link = link;
            return this;
        }

        public FacebookDialog build() {
            return new FacebookDialog(activity, link);
        }
    }
}
