// Stand-in for the Facebook SDK's Session: written for this app, only what it calls.
// There is no Facebook sign-in here: a session opens at once, without any login screen.
package com.facebook;

import android.app.Activity;

public class Session {

    private static Session activeSession;

    private final SessionState state;

    private Session(SessionState state) {
        this.state = state;
    }

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    /**
     * Opens a new session, makes it the active one and tells the callback it is OPENED.
     */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        Session session = new Session(SessionState.OPENED);
        activeSession = session;
        if (callback != null) {
            callback.call(session, session.state, null);
        }
        return session;
    }

    /**
     * The session last opened by openActiveSession, or null if none was.
     */
    public static Session getActiveSession() {
        return activeSession;
    }
}
