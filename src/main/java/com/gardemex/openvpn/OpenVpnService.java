/*
 * Each start intent builds a Management. Its constructor reads the management socket path from the
 * config named in argv and binds a server socket there before launching the process, so the engine
 * can connect at once. Management.start runs two threads: one logs the process output, and the
 * other accepts the engine's connection and handles its lines. Either thread's end leads to end(),
 * which releases the socket, process and tun. end() also clears mManagement, but only if no newer
 * run has replaced it. mManagement is shared by those threads, the byte-count listener and bound
 * clients, and is swapped under the service's lock.
 */
package com.gardemex.openvpn;

import android.content.Intent;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.net.VpnService;
import android.os.Binder;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.gardemex.android.VpnAccount;
import com.gardemex.common.GardeMexConstants;
import com.gardemex.common.Utils;
import com.gardemex.gardemex.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs the VPN engine program named by the start intent and drives it over its management
 * socket: releases the hold, answers the credential query, builds the tun on request and turns
 * the engine's state, byte-count and log lines into OpenVpn updates. The screens bind it with
 * START_SERVICE to stop a connection or to watch a trial account's data.
 */
public class OpenVpnService extends VpnService {

    /**
     * A bind intent must carry this action to get the LocalBinder.
     */
    public static final String START_SERVICE = "com.finalwave.gardemex.START_SERVICE";
    /**
     * Broadcast once per run when a trial connection goes over its data limit.
     */
    public static final String TRIAL_LIMIT_ACTION = "com.gardemex.TRIAL_LIMIT";

    private static final String TAG = "OpenVpnService";
    /** Seconds between the engine's byte-count reports. */
    private static final int BYTECOUNT_INTERVAL = 2;

    private final IBinder mBinder = new LocalBinder();
    /** The running engine's connection; null while no engine runs. */
    private volatile Management mManagement;

    /**
     * Gives bound clients in this process the service object itself.
     */
    public class LocalBinder extends Binder {
        public OpenVpnService getService() {
            return OpenVpnService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null && START_SERVICE.equals(intent.getAction())) {
            return mBinder;
        }
        // Other intents keep VpnService's own binding.
        return super.onBind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without an intent or an argv there is nothing to run. START_NOT_STICKY asks the system
        // not to restart the service afterwards.
        if (intent == null) {
            return START_NOT_STICKY;
        }
        // Extras are keyed with the package name as prefix. argv is the engine's command line, and
        // nativelib, when given, becomes LD_LIBRARY_PATH.
        String[] argv = intent.getStringArrayExtra(getPackageName() + ".ARGV");
        String nativelib = intent.getStringExtra(getPackageName() + ".nativelib");
        if (argv == null) {
            return START_NOT_STICKY;
        }

        // The service lock serialises starts with end(), which clears mManagement under the same
        // lock.
        synchronized (this) {
            // A new start replaces a running engine; the old one exits without reporting further.
            Management previous = mManagement;
            if (previous != null) {
                // mReplaced is set before stop, so the old run stops reporting state and byte
                // counts and does not delete the socket path the new run will bind.
                previous.mReplaced = true;
                previous.stop();
            }
            try {
                mManagement = new Management(argv, nativelib);
            } catch (IOException e) {
                // On failure no engine runs, so listeners are told NOTCONNECTED at once.
                mManagement = null;
                OpenVpn.logMessage(0, "", "Cannot start the VPN engine: " + e.getLocalizedMessage());
                OpenVpn.updateStateString("NOPROCESS", "", 0, OpenVpn.ConnectionStatus.STATUS_NOTCONNECTED);
                return START_NOT_STICKY;
            }
            // The threads start only after the field holds this run, so an engine that dies at
            // once can still be matched and cleared by end().
            mManagement.start();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // OpenVpn keeps listeners in static lists, so the trial listener must be removed here or
        // it would outlive the service.
        OpenVpn.removeByteCountListener(mTrialLimitListener);
        stopVPNConnection();
        super.onDestroy();
    }

    /** The management connection of the running engine, or null while none runs. */
    public Management getManagement() {
        return mManagement;
    }

    /** Tells the engine to exit; the state ends NOTCONNECTED when it has. */
    public void stopVPNConnection() {
        // The field is read once into a local, so an end() that sets it to null between the check
        // and the call cannot cause a NullPointerException.
        Management management = mManagement;
        if (management != null) {
            management.stop();
        }
    }

    /**
     * From now on a trial account's connection is stopped once its traffic passes
     * TRIAL_BYTES_LIMIT; the limit is then stored and broadcast.
     */
    public void startTrialLimitListening() {
        // addByteCountListener ignores duplicates, so calling this again registers nothing new.
        OpenVpn.addByteCountListener(mTrialLimitListener);
    }

    private final OpenVpn.ByteCountListener mTrialLimitListener = new OpenVpn.ByteCountListener() {
        @Override
        public void updateByteCount(long in, long out, long diffIn, long diffOut) {
            // Returns unless there is a running engine, the limit is not yet handled for this run,
            // the account is a trial and total traffic exceeds the limit. For a limit of 100, in
            // 60 plus out 50 gives 110, which stops the connection.
            Management management = mManagement;
            if (management == null || management.mTrialLimitReached
                    || !VpnAccount.getInstance().isTrialAccountType()
                    || in + out <= GardeMexConstants.TRIAL_BYTES_LIMIT) {
                return;
            }
            // Set before stopping because byte counts keep arriving until the engine exits. The
            // flag belongs to this run, so the next connection is checked afresh.
            management.mTrialLimitReached = true;
            OpenVpn.logInfo("Trial data limit reached (" + (in + out) + " bytes), disconnecting");
            stopVPNConnection();
            // Kept in the preference file, so the limit still holds after the app restarts.
            Utils.storeBoolInPrefs(OpenVpnService.this, getString(R.string.preference_file_key), true,
                    GardeMexConstants.PREF_KEY_TRIAL_LIMITED);
            sendBroadcast(new Intent(TRIAL_LIMIT_ACTION));
        }
    };

    /**
     * Any state name not listed counts as not connected.
     */
    private static OpenVpn.ConnectionStatus levelForState(String state) {
        switch (state) {
            case "CONNECTING":
            case "WAIT":
            case "RECONNECTING":
                return OpenVpn.ConnectionStatus.STATUS_CONNECTING_NO_SERVER_REPLY_YET;
            case "AUTH":
            case "GET_CONFIG":
            case "ASSIGN_IP":
            case "ADD_ROUTES":
                return OpenVpn.ConnectionStatus.STATUS_CONNECTING_SERVER_REPLIED;
            case "CONNECTED":
                return OpenVpn.ConnectionStatus.STATUS_CONNECTED;
            default:
                return OpenVpn.ConnectionStatus.STATUS_NOTCONNECTED;
        }
    }

    /** Prefix length of a dotted netmask, e.g. 24 for 255.255.255.0. */
    private static int prefixLength(String netmask) {
        int bits = 0;
        for (String part : netmask.split("\\.")) {
            bits += Integer.bitCount(Integer.parseInt(part));
        }
        return bits;
    }

    /** The first name in single quotes, e.g. Auth in "Need 'Auth' username/password". */
    private static String quotedName(String arg) {
        // For Need 'Auth' username/password, start is 6 and the closing quote is at 10, giving
        // Auth.
        int start = arg.indexOf('\'') + 1;
        return arg.substring(start, arg.indexOf('\'', start));
    }

    /** Quotes a value for a management command. */
    private static String quote(String value) {
        if (value == null) {
            value = "";
        }
        // Backslashes are escaped before quotes, so the backslashes added for quotes are not
        // doubled again. a"b becomes "a\"b" and a\b becomes "a\\b".
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /**
     * One engine run: the process, the management socket it connects to and what the engine asked
     * for the tun. Its thread reads the engine's messages until the engine exits.
     */
    public class Management implements Runnable {
        private final Process mProcess;
        private final String mSocketPath;
        /**
         * mBoundSocket owns the filesystem socket file, and mServerSocket accepts on its
         * descriptor.
         */
        private final LocalSocket mBoundSocket;
        private final LocalServerSocket mServerSocket;
        /**
         * Set by the management thread once the engine connects. mOut is published under the
         * Management lock that send and stop also take.
         */
        private LocalSocket mSocket;
        private OutputStream mOut;

        /**
         * Filled in by the IFCONFIG and ROUTE confirmations. These must come before OPENTUN, since
         * openTun reads them.
         */
        private String mTunAddress;
        private int mTunPrefix;
        private final List<String[]> mRoutes = new ArrayList<String[]>();
        private ParcelFileDescriptor mTun;

        /**
         * This run's previous totals, starting at 0, used to derive the per-report diffs.
         */
        private long mLastIn;
        private long mLastOut;
        /**
         * null until the first update. end() treats null as not yet NOTCONNECTED, so a run that
         * never reported still ends with NOTCONNECTED.
         */
        private OpenVpn.ConnectionStatus mLastLevel;
        /**
         * Written from other threads, by onStartCommand and by the trial listener, hence volatile.
         */
        volatile boolean mReplaced;
        volatile boolean mTrialLimitReached;

        Management(String[] argv, String nativelib) throws IOException {
            // A missing --config or management line throws IOException here, before anything is
            // bound, and onStartCommand reports it.
            mSocketPath = managementPath(argv);
            // A socket file left by an earlier run would make the bind fail.
            new File(mSocketPath).delete();
            mBoundSocket = new LocalSocket();
            mBoundSocket.bind(new LocalSocketAddress(mSocketPath, LocalSocketAddress.Namespace.FILESYSTEM));
            // The server socket exists before the process starts, so the engine can connect as
            // soon as it runs.
            mServerSocket = new LocalServerSocket(mBoundSocket.getFileDescriptor());

            ProcessBuilder pb = new ProcessBuilder(argv);
            // stderr is merged into stdout, so readProcessOutput logs both.
            pb.redirectErrorStream(true);
            if (nativelib != null) {
                pb.environment().put("LD_LIBRARY_PATH", nativelib);
            }
            try {
                mProcess = pb.start();
            } catch (IOException e) {
                // If the process cannot start, the bound socket and its file are released before
                // rethrowing.
                closeServer();
                throw e;
            }
        }

        /** The socket path of the "management <path> unix" line in the config argv names. */
        private String managementPath(String[] argv) throws IOException {
            String config = null;
            // The loop stops at length-1 so argv[i+1] exists. If --config appears twice, the last
            // one wins.
            for (int i = 0; i < argv.length - 1; i++) {
                if ("--config".equals(argv[i])) {
                    config = argv[i + 1];
                }
            }
            if (config == null) {
                throw new IOException("no --config in the command line");
            }
            BufferedReader reader = new BufferedReader(new FileReader(config));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    // A line such as management sock unix splits into three words, and the path is
                    // the second.
                    String[] words = line.trim().split("\\s+");
                    if (words.length >= 3 && words[0].equals("management") && words[2].equals("unix")) {
                        return words[1];
                    }
                }
            } finally {
                reader.close();
            }
            throw new IOException("no management socket in " + config);
        }

        /**
         * One thread serves the management connection. The other drains the process output so its
         * pipe does not fill and stall the engine.
         */
        void start() {
            new Thread(this, "OpenVpnManagement").start();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    readProcessOutput();
                }
            }, "OpenVpnProcess").start();
        }

        /** Logs what the engine prints; once it has exited a still pending accept is ended. */
        private void readProcessOutput() {
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(mProcess.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    OpenVpn.logInfo(line);
                }
                OpenVpn.logInfo("VPN engine exited with code " + mProcess.waitFor());
            } catch (IOException e) {
                Log.w(TAG, "engine output", e);
            } catch (InterruptedException e) {
                Log.w(TAG, "engine output", e);
            }
            // A waiting accept in run() then fails with IOException, so its finally block calls
            // end().
            closeServer();
        }

        @Override
        public void run() {
            try {
                // Blocks until the engine connects or closeServer runs from the output thread.
                mSocket = mServerSocket.accept();
                // The engine is the only client.
                closeServer();
                // Taking the lock here means stop() either sees null and destroys the process, or
                // sees the stream and sends SIGINT.
                synchronized (this) {
                    mOut = mSocket.getOutputStream();
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(mSocket.getInputStream(), "UTF-8"));
                String line;
                // readLine returns null once the engine closes its end of the socket.
                while ((line = reader.readLine()) != null) {
                    processLine(line);
                }
            } catch (IOException e) {
                Log.i(TAG, "management connection ended: " + e);
            } finally {
                // end() runs on every way out, including a failed accept.
                end();
            }
        }

        private void processLine(String line) throws IOException {
            Log.d(TAG, "mgmt: " + line);
            // Real-time messages look like >TYPE:argument. For >HOLD:waiting, the type is HOLD and
            // the arg is waiting. Command replies other than ERROR: are ignored.
            if (line.startsWith(">") && line.indexOf(':') > 0) {
                String type = line.substring(1, line.indexOf(':'));
                String arg = line.substring(line.indexOf(':') + 1);
                if (type.equals("INFO")) {
                    OpenVpn.logInfo(arg);
                } else if (type.equals("HOLD")) {
                    // State, log and byte-count reports are turned on in the same write that
                    // releases the hold, so they cover the whole connection.
                    send("state on\nlog on\nbytecount " + BYTECOUNT_INTERVAL + "\nhold release\n");
                } else if (type.equals("PASSWORD")) {
                    processPassword(arg);
                } else if (type.equals("STATE")) {
                    processState(arg);
                } else if (type.equals("BYTECOUNT")) {
                    processByteCount(arg);
                } else if (type.equals("LOG")) {
                    // time,flags,text
                    String[] parts = arg.split(",", 3);
                    // The limit of 3 keeps commas inside the text. The text is the last part, or
                    // the whole arg when it has no commas.
                    OpenVpn.logMessage(0, "", parts[parts.length - 1]);
                } else if (type.equals("NEED-OK")) {
                    processNeedOk(arg);
                }
            } else if (line.startsWith("ERROR:")) {
                OpenVpn.logInfo("Management: " + line);
            }
        }

        private void processPassword(String arg) throws IOException {
            // The engine reports a rejected login this way, and it becomes AUTH_FAILED.
            if (arg.startsWith("Verification Failed")) {
                updateState("AUTH_FAILED", arg, 0, OpenVpn.ConnectionStatus.STATUS_AUTH_FAILED);
            } else if (arg.startsWith("Need '")) {
                String type = quotedName(arg);
                VpnAccount account = VpnAccount.getInstance();
                // Both credentials go in one write, named by the quoted type, for example username
                // 'Auth' followed by the quoted name.
                send("username '" + type + "' " + quote(account.getUserName()) + "\n"
                        + "password '" + type + "' " + quote(account.getPassword()) + "\n");
            }
        }

        /** time,NAME,detail,local ip,remote; the message is what follows the name. */
        private void processState(String arg) {
            // The limit of 3 keeps everything after the name in parts[2]. "123,WAIT,,," splits
            // into 123, WAIT and ",,", and stripping the trailing commas leaves an empty message.
            String[] parts = arg.split(",", 3);
            // A line without a name is skipped.
            if (parts.length < 2) {
                return;
            }
            String message = parts.length > 2 ? parts[2].replaceAll(",+$", "") : "";
            updateState(parts[1], message, 0, levelForState(parts[1]));
        }

        private void processByteCount(String arg) {
            String[] parts = arg.split(",");
            // The engine sends in,out totals. Totals of 5000 and then 8000 in give diffIn 3000.
            long in = Long.parseLong(parts[0].trim());
            long out = Long.parseLong(parts[1].trim());
            long diffIn = in - mLastIn;
            long diffOut = out - mLastOut;
            mLastIn = in;
            mLastOut = out;
            // A replaced run still tracks its totals but reports nothing.
            if (!mReplaced) {
                OpenVpn.updateByteCount(in, out, diffIn, diffOut);
            }
        }

        /** Need 'TYPE' confirmation MSG:words */
        private void processNeedOk(String arg) throws IOException {
            String type = quotedName(arg);
            int msgAt = arg.indexOf("MSG:");
            // The words after MSG: carry the values: address and netmask for IFCONFIG, network and
            // netmask for ROUTE. Without MSG: the array is empty.
            String[] words = msgAt >= 0 ? arg.substring(msgAt + 4).trim().split("\\s+") : new String[0];
            if (type.equals("IFCONFIG")) {
                mTunAddress = words[0];
                mTunPrefix = prefixLength(words[1]);
            } else if (type.equals("ROUTE")) {
                // Routes accumulate for this run, and all of them are added when the tun opens.
                mRoutes.add(new String[] {words[0], words[1]});
            } else if (type.equals("OPENTUN")) {
                if (!openTun()) {
                    // When the tun cannot open, the request is cancelled and the engine stopped,
                    // and no ok is sent.
                    send("needok 'OPENTUN' cancel\n");
                    stop();
                    return;
                }
            }
            // Every other confirmation, including unknown types, is acknowledged.
            send("needok '" + type + "' ok\n");
        }

        private boolean openTun() {
            Builder builder = new Builder();
            builder.addAddress(mTunAddress, mTunPrefix);
            for (String[] route : mRoutes) {
                builder.addRoute(route[0], prefixLength(route[1]));
            }
            // establish returns null when the app has no VPN permission, and that is reported as
            // CANNOT_OPEN_TUN.
            mTun = builder.establish();
            if (mTun == null) {
                OpenVpn.logError(R.string.tun_cant_open);
                updateState("CANNOT_OPEN_TUN", "", R.string.tun_cant_open,
                        OpenVpn.ConnectionStatus.STATUS_CANNOT_OPEN_TUN);
                return false;
            }
            return true;
        }

        private void updateState(String state, String message, int resId, OpenVpn.ConnectionStatus level) {
            // The level is recorded even for a replaced run, so end() still knows whether
            // NOTCONNECTED was reached.
            mLastLevel = level;
            if (!mReplaced) {
                OpenVpn.updateStateString(state, message, resId, level);
            }
        }

        /**
         * Synchronized on the Management, so writes from the management thread and from stop() on
         * another thread never interleave.
         */
        private synchronized void send(String command) throws IOException {
            mOut.write(command.getBytes("UTF-8"));
            mOut.flush();
        }

        /**
         * Asks the engine to exit with SIGINT; an engine that has not connected to the socket yet
         * is ended.
         */
        void stop() {
            synchronized (this) {
                // mOut is null until the engine connects. Once it is set, the engine is asked to
                // exit, and end() follows when it closes the socket.
                if (mOut != null) {
                    try {
                        send("signal SIGINT\n");
                        return;
                    } catch (IOException e) {
                        Log.i(TAG, "engine gone: " + e);
                    }
                }
            }
            // Reached when the engine has not connected yet or the write failed.
            mProcess.destroy();
        }

        private void closeServer() {
            try {
                mServerSocket.close();
                // Can run more than once for a run: after accept, when the process output ends and
                // in end().
                mBoundSocket.close();
            } catch (IOException e) {
                Log.w(TAG, "closing the management socket", e);
            }
            // After a replacement the path belongs to the new engine's socket.
            if (!mReplaced) {
                new File(mSocketPath).delete();
            }
        }

        /** The engine is gone or going: release everything and report NOTCONNECTED if not yet. */
        private void end() {
            closeServer();
            try {
                // mSocket is still null if accept never returned.
                if (mSocket != null) {
                    mSocket.close();
                }
                // Gives the engine five seconds to exit after the socket closes, then kills it.
                if (!mProcess.waitFor(5, TimeUnit.SECONDS)) {
                    mProcess.destroy();
                }
            } catch (IOException e) {
                Log.w(TAG, "closing the connection", e);
            } catch (InterruptedException e) {
                Log.w(TAG, "waiting for the engine", e);
            }
            // NOTCONNECTED is reported only if this run has not reported it already. A replaced
            // run stays silent through updateState.
            if (mLastLevel != OpenVpn.ConnectionStatus.STATUS_NOTCONNECTED) {
                updateState("NOPROCESS", "", 0, OpenVpn.ConnectionStatus.STATUS_NOTCONNECTED);
            }
            synchronized (OpenVpnService.this) {
                // The field is cleared only if no newer run has taken it.
                if (mManagement == this) {
                    mManagement = null;
                }
            }
            try {
                if (mTun != null) {
                    // The tun is closed last, after NOTCONNECTED has been reported.
                    mTun.close();
                }
            } catch (IOException e) {
                Log.w(TAG, "closing the tun", e);
            }
        }
    }
}
