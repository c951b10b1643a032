/*
 * Runs both connect panels through one shared sequence: ExtendedVPNSettingsFragment inside
 * ProfileActivity, and VPNSettingsFragment added to a plain BaseActivity. The sequence connects
 * and disconnects with the panel's buttons, tries a connect with an empty password that must fail,
 * and then returns to the menu. Each test first launches to the menu so an account and the
 * locations are loaded. The helpers take the panel's view ids, so the same steps serve both
 * layouts, and host.vpn is polled for a management connection to tell when a tunnel is up and when
 * it has ended.
 */
package com.gardemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.gardemex.activity.BaseActivity;
import com.gardemex.activity.MenuActivity;
import com.gardemex.activity.ProfileActivity;
import com.gardemex.android.VpnAccount;
import com.gardemex.android.VpnAccount.AccountType;
import com.gardemex.fragments.ExtendedVPNSettingsFragment;
import com.gardemex.fragments.VPNSettingsFragment;
import com.gardemex.gardemex.R;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The connect panels: ExtendedVPNSettingsFragment in ProfileActivity, VPNSettingsFragment in a BaseActivity. */
@RunWith(RobolectricTestRunner.class)
public class VpnSettingsTest {

    Host host;

    @Before public void setUp() { host = new Host(); }

    @After public void tearDown() { host.close(); }

    private void menu() {
        host.launch();
        host.until(() -> host.current() instanceof MenuActivity, 10000);
        // After the menu appears, run(300) lets it finish loading before a panel screen is started
        // on top of it.
        host.run(300);
    }

    /** Back on the menu, its connection row reads "Not secure". */
    private void menuReadsNotSecure(Activity screen) {
        // finish() followed by the wait for the menu brings back the connection row the user would
        // return to.
        screen.finish();
        host.until(() -> host.current() instanceof MenuActivity, 2000);
        host.run(100);
        MenuActivity menu = host.current();
        assertTrue(Host.texts(menu.findViewById(R.id.main_drawer)).contains(menu.getString(R.string.not_secure)));
    }

    /** Taps connect, waits for the status line, taps disconnect; returns the status shown while connected. */
    private String connectAndDisconnect(Activity screen, int connect, int disconnect, int status) {
        View connectButton = screen.findViewById(connect);
        View disconnectButton = screen.findViewById(disconnect);
        TextView statusView = (TextView) screen.findViewById(status);
        connectButton.performClick();
        // The disconnect button shows as soon as connect is tapped, before any connection exists.
        assertEquals(View.VISIBLE, disconnectButton.getVisibility());
        // Waits until three things hold together: the screen is still in front, the status line is
        // visible, and the service has a management connection.
        host.until(() -> host.current() == screen && statusView.getVisibility() == View.VISIBLE
                && host.vpn.get().getManagement() != null, 30000);
        // Read while still connected, because after disconnecting the status line is hidden.
        String shown = statusView.getText().toString();
        assertEquals(View.GONE, connectButton.getVisibility());
        disconnectButton.performClick();
        // A null management connection marks the tunnel as closed; only then are the buttons and
        // status checked.
        host.until(() -> host.vpn.get().getManagement() == null, 15000);
        host.run(200);
        assertEquals(View.VISIBLE, connectButton.getVisibility());
        assertEquals(View.GONE, disconnectButton.getVisibility());
        assertEquals(View.GONE, statusView.getVisibility());
        return shown;
    }

    /** The engine refuses empty credentials; the panel's progress thread ends with the attempt. */
    private void failedConnectLeavesNoPolling(Activity screen, int connect, Class<?> panel) throws InterruptedException {
        // An empty password is saved so that the connect attempt is refused.
        VpnAccount.getInstance().saveSettings(host.app, "nobody@gardemex.example", "", AccountType.AT_Freemium);
        screen.findViewById(connect).performClick();
        assertEquals("Incorrect username or password.", LoginSignupTest.alert(host));
        host.until(() -> host.vpn.get().getManagement() == null, 15000);
        // The 1500 ms sleep gives the panel's progress thread time to end before every thread's
        // stack is scanned.
        Thread.sleep(1500);
        // A frame from any nested or anonymous class of the panel (its class name followed by $)
        // on any thread means the progress thread is still running.
        assertFalse(Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .anyMatch(frame -> frame.getClassName().startsWith(panel.getName() + "$")));
    }

    @Test public void profileScreenConnectsAndDisconnectsWithItsButtons() throws InterruptedException {
        menu();
        ProfileActivity profile = host.start(new Intent(host.app, ProfileActivity.class)
                .putExtra(ProfileActivity.EXTRA_LOACATION_NAME, "Amsterdam"));
        host.run(300);
        // The location passed in the extra becomes the profile screen's title.
        assertEquals("Amsterdam", ((TextView) profile.findViewById(R.id.profile_location_title)).getText().toString());
        assertEquals("Connected to 10.8.0.31", connectAndDisconnect(profile,
                R.id.extended_connect_btn, R.id.extended_disconnect_btn, R.id.extended_status));
        failedConnectLeavesNoPolling(profile, R.id.extended_connect_btn, ExtendedVPNSettingsFragment.class);
        menuReadsNotSecure(profile);
    }

    @Test public void settingsPanelInABaseActivityConnectsAndDisconnects() throws InterruptedException {
        menu();
        BaseActivity screen = host.start(new Intent(host.app, BaseActivity.class));
        // BaseActivity has no panel of its own, so the fragment is added to the content view.
        screen.addFragment(android.R.id.content, new VPNSettingsFragment(), "settings");
        host.run(300);
        Spinner locations = (Spinner) screen.findViewById(R.id.spinner_location);
        assertEquals("Miami", locations.getItemAtPosition(1));
        // Position 1 is checked to be Miami before it is selected, so the connection below uses
        // that location.
        locations.setSelection(1);
        host.run(100);
        assertEquals("Connected to 10.8.0.98", connectAndDisconnect(screen,
                R.id.connect_btn, R.id.disconnect_btn, R.id.status));
        failedConnectLeavesNoPolling(screen, R.id.connect_btn, VPNSettingsFragment.class);
        menuReadsNotSecure(screen);
    }
}
