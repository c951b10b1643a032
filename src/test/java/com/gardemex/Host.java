/*
 * Drives the app under Robolectric the way a device would, so that tests only tap and read
 * screens. The constructor starts a shared API server once per JVM and publishes its URLs as
 * system properties. It then clears the VpnAccount singleton, makes VpnService.prepare ask for
 * consent, and creates the one OpenVpnService whose binder every bindService reaches. Tests call
 * launch or start, then run or until, and both of those repeat step. Each step advances the main
 * looper, hands queued service starts to that service, and routes queued activity starts onto the
 * stack or into outside. It also answers the consent prompt and tears down finishing screens.
 * close must follow each test.
 */
package com.gardemex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.gardemex.android.VpnAccount;
import com.gardemex.openvpn.OpenVpnService;
import com.gardemex.stubs.api.ApiServer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Does the Android host's part for the start and the tests, and nothing of the app's: it starts the
 * API stand-in and points the app's settings at it, starts the activities and the service the app
 * asks for, binds the VPN service, answers the VPN permission prompt with OK, runs the main looper
 * and destroys what finishes.
 */
public class Host {

    /** What VpnService.prepare hands out: the system's VPN consent screen, answered with OK. */
    private static final Intent VPN_CONSENT = new Intent("android.net.vpn.CONSENT");
    /**
     * Lives for the whole JVM: api() starts it once and never clears it, so its data and URLs
     * carry over from one test to the next.
     */
    private static ApiServer api;

    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controllers in start order, with the foreground screen last; start pushes onto it and remove
     * takes screens off it.
     */
    public final List<ActivityController<?>> stack = new ArrayList<>();
    /** Intents for activities that live outside the app (browser, consent screen). */
    public final List<Intent> outside = new ArrayList<>();
    /**
     * The only service instance: step delivers every queued startService intent to it, whatever
     * component the intent names.
     */
    public final ServiceController<OpenVpnService> vpn;
    /**
     * Covered screens that already got onStop; remove checks this set to choose
     * restart-then-resume over a plain resume, and to skip a second stop.
     */
    private final Set<ActivityController<?>> stopped = new HashSet<>();
    private final ShadowApplication shadowApp = shadowOf(app);
    /**
     * Screens already dumped, so each prints at most once unless printCurrent takes it out again.
     */
    private final Set<Activity> printed = new HashSet<>();
    /**
     * Pre-incremented per delivered command, so the first startCommand gets id 1.
     */
    private int startId;
    private boolean printScreens;

    public Host() {
        // Runs first so the URL properties are set before the service or any activity is created.
        api();
        resetStatics();
        // A non-null prepare result makes the app launch the consent intent; step then answers it
        // with RESULT_OK.
        ShadowVpnService.setPrepareResult(VPN_CONSENT);
        vpn = Robolectric.buildService(OpenVpnService.class).create();
        // Registers this instance's binder for the service component, so a bind from the app
        // reaches the same object that step sends start commands to.
        shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, OpenVpnService.class),
                vpn.get().onBind(new Intent("com.finalwave.gardemex.START_SERVICE")));
    }

    /**
     * Synchronized so that two Hosts built at once still start a single server.
     */
    public static synchronized ApiServer api() {
        if (api == null) {
            try {
                api = ApiServer.start(Paths.get("stubs/api/data"));
            } catch (java.io.IOException e) {
                // Rethrown unchecked so the constructor and the tests need not declare
                // IOException.
                throw new IllegalStateException(e);
            }
            System.setProperty("gardemex.api.url", api.apiUrl());
            System.setProperty("gardemex.geocode.url", api.geocodeUrl());
        }
        return api;
    }

    /**
     * Returns this for chaining, as in new Host().printScreens(); screens print when covered or
     * removed.
     */
    public Host printScreens() {
        printScreens = true;
        return this;
    }

    /** Starts the manifest's launcher activity, as the home screen does. */
    public Activity launch() {
        Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(main);
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T start(Intent intent) {
        Class<? extends Activity> cls;
        try {
            // The intent must name an explicit component; the class comes from its class name.
            cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // Clear-task pops the whole stack from the top down, so each screen is paused, stopped and
        // destroyed before the new one starts.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) {
                remove(stack.get(stack.size() - 1));
            }
        }
        // Same order as on a device: the screen below pauses, the new one goes through setup
        // (create to resume), then the one below stops.
        ActivityController<?> below = top();
        if (below != null) {
            print(below.get());
            below.pause();
        }
        ActivityController<?> controller = Robolectric.buildActivity(cls, intent);
        stack.add(controller);
        controller.setup();
        if (below != null && stack.contains(below)) {
            below.stop();
            stopped.add(below);
        }
        return (T) controller.get();
    }

    public ActivityController<?> top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T current() {
        return top() == null ? null : (T) top().get();
    }

    /** Runs the host for about this long, as a device would. */
    public void run(long millis) {
        // Each step stands for 10 ms of looper time and sleeps about 5 ms of real time, so
        // run(500) is 50 steps, roughly a quarter second of wall time.
        for (long t = 0; t < millis; t += 10) {
            step();
        }
    }

    /** Runs the host until the condition holds; fails after the timeout. */
    public void until(BooleanSupplier condition, long timeoutMillis) {
        // The condition is checked before each step, so one that already holds returns without
        // stepping; with a timeout of 2000 it fails after 201 steps, once t reaches 2010.
        for (long t = 0; !condition.getAsBoolean(); t += 10) {
            if (t > timeoutMillis) {
                throw new AssertionError("timed out on " + describe());
            }
            step();
        }
    }

    public void step() {
        // The looper goes first so posted work runs and can queue the starts handled below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        Intent service;
        while ((service = shadowApp.getNextStartedService()) != null) {
            // Drains the queue, since a command may itself start the service again.
            vpn.withIntent(service).startCommand(0, ++startId);
        }
        Intent next;
        while ((next = shadowApp.getNextStartedActivity()) != null) {
            // Intents without a component, or for another package, never get an activity here;
            // they are kept in outside for assertions.
            if (next.getComponent() == null || !next.getComponent().getPackageName().equals(app.getPackageName())) {
                outside.add(next);
                if (next.getAction() != null && next.getAction().equals(VPN_CONSENT.getAction())) {
                    // Delivers RESULT_OK for that intent to the screen on top, as if the user
                    // accepted the system prompt.
                    shadowOf((Activity) current()).receiveResult(next, Activity.RESULT_OK, null);
                }
            } else {
                start(next);
            }
        }
        // Iterates over a copy because remove changes stack.
        for (ActivityController<?> c : new ArrayList<>(stack)) {
            if (c.get().isFinishing()) {
                remove(c);
            }
        }
        try {
            // Gives background threads, such as calls to the API server, real time to finish
            // between simulated ticks.
            Thread.sleep(5);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set for the caller.
            Thread.currentThread().interrupt();
        }
    }

    private void remove(ActivityController<?> c) {
        // Captured before removal, because afterwards top() already points at the screen
        // underneath.
        boolean wasTop = c == top();
        stack.remove(c);
        print(c.get());
        if (wasTop) {
            // Only the top screen is resumed, so only it needs a pause; the revealed screen then
            // restarts if it had been stopped, otherwise it only resumes.
            c.pause();
            if (top() != null && stopped.remove(top())) {
                top().restart().resume();
            } else if (top() != null) {
                top().resume();
            }
        }
        // remove on the set both clears the entry and reports whether onStop already ran, so stop
        // is called once at most.
        if (!stopped.remove(c)) {
            c.stop();
        }
        c.destroy();
    }

    /** Ends every screen and the VPN service, as the system does when the app's process goes. */
    public void close() {
        // Turned off so teardown dumps nothing.
        printScreens = false;
        // Popping from the top briefly resumes each revealed screen before it too is destroyed, as
        // on a device.
        while (!stack.isEmpty()) {
            remove(top());
        }
        // A live management link means a connection is up; stopping it and running 500 ms lets the
        // shutdown finish on the looper before the service is destroyed.
        if (vpn.get().getManagement() != null) {
            vpn.get().stopVPNConnection();
            run(500);
        }
        vpn.destroy();
    }

    private void print(Activity activity) {
        // add returns false for a screen already printed, which keeps each dump to once.
        if (printScreens && printed.add(activity)) {
            System.out.println("== " + activity.getClass().getSimpleName());
            for (String text : texts(activity.getWindow().getDecorView())) {
                System.out.println("   " + text);
            }
        }
    }

    public void printCurrent() {
        if (current() != null) {
            // Taken out of printed so the current screen prints again even if it was shown before.
            printed.remove(current());
            print(current());
        }
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Dialogs print only in print mode, like screens.
            if (d.isShowing() && printScreens) {
                System.out.println("== dialog");
                for (String text : texts(d.getWindow().getDecorView())) {
                    System.out.println("   " + text);
                }
            }
        }
    }

    public String describe() {
        // Used in timeout messages: screen class names from bottom to top, then the visible texts
        // of the top screen and of a showing dialog.
        StringBuilder sb = new StringBuilder();
        for (ActivityController<?> c : stack) {
            sb.append(c.get().getClass().getSimpleName()).append(' ');
        }
        if (current() != null) {
            sb.append(texts(current().getWindow().getDecorView()));
        }
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            sb.append(" dialog ").append(texts(d.getWindow().getDecorView()));
        }
        return sb.toString();
    }

    /** The texts a user sees in a view tree, in order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A view that is INVISIBLE or GONE hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and EditTexts are TextViews too, so their labels and typed text are collected;
        // empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ListView && ((ListView) view).getAdapter() != null) {
            // every row, as a user scrolling the list sees them
            ListView list = (ListView) view;
            // Rows come from the adapter with no convertView, so rows off screen count too and
            // each is a fresh view; the ListView's attached children are not walked.
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                collect(list.getAdapter().getView(i, null, list), out);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /**
     * The app's singletons outlive a test in the same JVM, as they outlive an activity on a device;
     * a new test starts them from a fresh install.
     */
    private static void resetStatics() {
        // Only the singleton's instance fields are reset: long to 0, boolean and Boolean to false,
        // other object fields to null; static fields stay as they are.
        try {
            Object account = VpnAccount.getInstance();
            for (Field f : VpnAccount.class.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    Class<?> t = f.getType();
                    f.set(account, t == long.class ? (Object) 0L : t == boolean.class ? (Object) false
                            : t == Boolean.class ? Boolean.FALSE : null);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
