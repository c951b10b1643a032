package com.gardemex.openvpn;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Process-wide VPN status: the last connection state with its listeners, the byte-count
 * listeners, and the in-memory log that LogWindow shows. Updates may come from any thread, and
 * listeners are called on the thread that reports.
 */
public class OpenVpn {

    public enum ConnectionStatus {
        STATUS_CONNECTED,
        STATUS_CONNECTING_SERVER_REPLIED,
        STATUS_CONNECTING_NO_SERVER_REPLY_YET,
        STATUS_NOTCONNECTED,
        STATUS_NONETWORK,
        STATUS_WAITING_FOR_USER_INPUT,
        STATUS_AUTH_FAILED,
        STATUS_CANNOT_OPEN_TUN
    }

    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level);
    }

    public interface ByteCountListener {
        void updateByteCount(long in, long out, long diffIn, long diffOut);
    }

    public interface LogListener {
        void newLog(LogItem item);
    }

    /**
     * One log line. A line logged by resource id is resolved when it is shown, since no context
     * is at hand where it is logged.
     */
    public static class LogItem {
        private final long mTime;
        private final String mText;
        private final int mResId;

        LogItem(String text, int resId) {
            mTime = System.currentTimeMillis();
            mText = text;
            mResId = resId;
        }

        public String getString(Context context) {
            String text = mText != null ? mText : context.getString(mResId);
            return new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date(mTime)) + " " + text;
        }
    }

    /** Oldest lines are dropped beyond this many. */
    private static final int MAX_LOG_LINES = 1000;

    private static final Object sLock = new Object();
    private static final List<StateListener> sStateListeners = new ArrayList<StateListener>();
    private static final List<ByteCountListener> sByteCountListeners = new ArrayList<ByteCountListener>();
    private static final List<LogListener> sLogListeners = new ArrayList<LogListener>();
    private static final LinkedList<LogItem> sLog = new LinkedList<LogItem>();

    private static String sLastState;
    private static String sLastMessage = "";
    private static int sLastResId;
    private static ConnectionStatus sLastLevel = ConnectionStatus.STATUS_NOTCONNECTED;

    /**
     * A listener added after a state was reported is told the last state at once, so a screen
     * started later shows the current connection.
     */
    public static void addStateListener(StateListener listener) {
        synchronized (sLock) {
            if (sStateListeners.contains(listener)) {
                return;
            }
            sStateListeners.add(listener);
            if (sLastState != null) {
                listener.updateState(sLastState, sLastMessage, sLastResId, sLastLevel);
            }
        }
    }

    public static void removeStateListener(StateListener listener) {
        synchronized (sLock) {
            sStateListeners.remove(listener);
        }
    }

    public static void addByteCountListener(ByteCountListener listener) {
        synchronized (sLock) {
            if (!sByteCountListeners.contains(listener)) {
                sByteCountListeners.add(listener);
            }
        }
    }

    public static void removeByteCountListener(ByteCountListener listener) {
        synchronized (sLock) {
            sByteCountListeners.remove(listener);
        }
    }

    public static void addLogListener(LogListener listener) {
        synchronized (sLock) {
            if (!sLogListeners.contains(listener)) {
                sLogListeners.add(listener);
            }
        }
    }

    public static void removeLogListener(LogListener listener) {
        synchronized (sLock) {
            sLogListeners.remove(listener);
        }
    }

    /**
     * Stores the state as the last one and tells every state listener. Listeners are told under
     * the lock, so each sees the states in the order they were reported.
     */
    public static void updateStateString(String state, String message, int resId, ConnectionStatus level) {
        synchronized (sLock) {
            sLastState = state;
            sLastMessage = message != null ? message : "";
            sLastResId = resId;
            sLastLevel = level;
            for (StateListener listener : new ArrayList<StateListener>(sStateListeners)) {
                listener.updateState(sLastState, sLastMessage, resId, level);
            }
        }
    }

    /** in and out are the connection's totals; the diffs are the change since the last report. */
    public static void updateByteCount(long in, long out, long diffIn, long diffOut) {
        List<ByteCountListener> listeners;
        synchronized (sLock) {
            listeners = new ArrayList<ByteCountListener>(sByteCountListeners);
        }
        for (ByteCountListener listener : listeners) {
            listener.updateByteCount(in, out, diffIn, diffOut);
        }
    }

    public static void logError(int resId) {
        newLogItem(new LogItem(null, resId));
    }

    public static void logInfo(String message) {
        newLogItem(new LogItem(message, 0));
    }

    /** The level is accepted for the callers' sake; every line is shown the same way. */
    public static void logMessage(int level, String prefix, String message) {
        newLogItem(new LogItem(prefix + message, 0));
    }

    /** A copy of the log, oldest line first. */
    public static LogItem[] getLogBuffer() {
        synchronized (sLock) {
            return sLog.toArray(new LogItem[sLog.size()]);
        }
    }

    private static void newLogItem(LogItem item) {
        List<LogListener> listeners;
        synchronized (sLock) {
            sLog.add(item);
            if (sLog.size() > MAX_LOG_LINES) {
                sLog.removeFirst();
            }
            listeners = new ArrayList<LogListener>(sLogListeners);
        }
        for (LogListener listener : listeners) {
            listener.newLog(item);
        }
    }
}
