/*
 * Drives the app through Host: launch it, wait with until for a condition, run for a while, then
 * read the current screen. Each test reaches MenuActivity and then acts on the VPN switch, the
 * location spinner or the VPN service. It waits for connected or untilEngineGone and checks the
 * drawer rows, the switch and the latest alert. A fresh Host is made for each test; tearDown
 * clears the establish-returns-null flag of ShadowVpnServiceBuilder and closes the host, so
 * neither carries over into the next test.
 */
package com.gardemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;

import com.gardemex.activity.MenuActivity;
import com.gardemex.activity.ProfileActivity;
import com.gardemex.android.LogWindow;
import com.gardemex.android.VpnAccount;
import com.gardemex.android.VpnAccount.AccountType;
import com.gardemex.common.GardeMexConstants;
import com.gardemex.common.Utils;
import com.gardemex.common.adapters.MenuContentItem;
import com.gardemex.gardemex.R;
import com.gardemex.openvpn.OpenVpn;
import com.gardemex.openvpn.OpenVpn.ConnectionStatus;
import com.gardemex.openvpn.OpenVpnService;
import com.gardemex.stubs.ShadowVpnServiceBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Connecting from the menu's switch and location spinner, through VpnStarter, OpenVpnService and
 * the engine stand-in; data usage, the trial limit and the engine's failures as the menu shows them.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    Host host;

    @Before public void setUp() { host = new Host(); }

    @After public void tearDown() {
        // Cleared before close, so a test that fails while the flag is on does not leave later
        // tests unable to open the tunnel.
        ShadowVpnServiceBuilder.setEstablishReturnsNull(false);
        host.close();
    }

    private MenuActivity menu() {
        host.launch();
        // Waits up to the given limit for the menu to become the current screen, then runs briefly
        // so its lists are filled before any row is read.
        host.until(() -> host.current() instanceof MenuActivity, 10000);
        host.run(300);
        return host.current();
    }

    /** The text of the row with this name in one of the menu's lists. */
    private static String row(MenuActivity menu, int list, int name) {
        // Scans the list's adapter for the item whose name matches the string resource; it returns
        // null when no row has that name, and the calling assertEquals then fails.
        ListView rows = (ListView) menu.findViewById(list);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            MenuContentItem item = (MenuContentItem) rows.getAdapter().getItem(i);
            if (menu.getString(name).equals(item.getItemName())) {
                return item.getItemText();
            }
        }
        return null;
    }

    private static Switch vpnSwitch(MenuActivity menu) {
        return (Switch) menu.findViewById(R.id.vpn_connect_switch);
    }

    private boolean connected() {
        // Both are needed: the account flag alone can already be set while the service's
        // management is still missing or already gone.
        return VpnAccount.getInstance().isConnected() && host.vpn.get().getManagement() != null;
    }

    private void untilEngineGone() {
        // The engine counts as gone once the service's management is null; the short run
        // afterwards lets the menu apply the disconnect.
        host.until(() -> host.vpn.get().getManagement() == null, 15000);
        host.run(200);
    }

    private static String alertText() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null both when no alert was shown and when the latest one is no longer showing,
        // so assertNull also passes after a dismissed alert.
        return alert != null && alert.isShowing() ? shadowOf(alert).getMessage().toString() : null;
    }

    @Test public void switchConnectsANewUserAndDisconnectsAndTheLogShowsTheEngine() {
        List<String> levels = new ArrayList<>();
        OpenVpn.StateListener recorder = (state, message, resId, level) -> levels.add(state + " " + level);
        MenuActivity menu = menu();
        OpenVpn.addStateListener(recorder);
        // Whatever arrived before the click, including anything delivered on adding the listener,
        // is dropped so only the states of this connect and disconnect are compared.
        levels.clear();
        vpnSwitch(menu).performClick();
        host.run(50);
        // Right after the click the latest dialog is the progress dialog; it must close once the
        // connection is up.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        host.until(this::connected, 30000);
        host.run(200);
        assertFalse(progress.isShowing());
        assertEquals(menu.getString(R.string.secure), row(menu, R.id.main_drawer, R.string.connection));
        assertEquals("10.8.0.106", row(menu, R.id.main_drawer, R.string.public_ip));
        assertEquals(menu.getString(R.string.disconnect_from_gardemex), vpnSwitch(menu).getText().toString());

        vpnSwitch(menu).performClick();
        untilEngineGone();
        OpenVpn.removeStateListener(recorder);
        assertEquals(menu.getString(R.string.not_secure), row(menu, R.id.main_drawer, R.string.connection));
        assertFalse(vpnSwitch(menu).isChecked());
        // The engine's states, as the screens are told them.
        String n = " STATUS_CONNECTING_NO_SERVER_REPLY_YET", r = " STATUS_CONNECTING_SERVER_REPLIED";
        // One connect and disconnect must give exactly these states, in this order; an extra,
        // missing or repeated state fails the test.
        assertEquals(List.of("USER_VPN_PERMISSION STATUS_WAITING_FOR_USER_INPUT", "CONNECTING" + n, "WAIT" + n,
                "AUTH" + r, "GET_CONFIG" + r, "ASSIGN_IP" + r, "ADD_ROUTES" + r, "CONNECTED STATUS_CONNECTED",
                "EXITING STATUS_NOTCONNECTED"), levels);

        shadowOf(menu).clickMenuItem(R.id.menu_item_log);
        host.until(() -> host.current() instanceof LogWindow, 2000);
        // The log screen lists the engine's output, from the start of the connection to its exit.
        String log = String.join("\n", Host.texts(((LogWindow) host.current()).getListView()));
        assertTrue(log, log.contains("Initialization Sequence Completed"));
        assertTrue(log, log.contains("SIGINT[hard,] received, process exiting"));
    }

    @Test public void paidAccountConfirmsAPickedLocationAndReconnectsOnTheNextPick() {
        // Saved before launch, so the menu starts with a paid account.
        VpnAccount.getInstance().saveSettings(host.app, "paid@gardemex.example", "paidpass1", AccountType.AT_PaidAccount);
        MenuActivity menu = menu();
        assertNull(alertText());
        Spinner locations = (Spinner) menu.findViewById(R.id.vpn_location_spinner);
        assertEquals("Frankfurt", locations.getItemAtPosition(1));
        locations.setSelection(1);
        host.run(100);
        // A paid account's pick is only asked about; nothing is connected until the positive
        // button is pressed.
        assertEquals("Connect to SafeTunnel at Frankfurt?", alertText());
        assertTrue(host.outside.isEmpty());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.until(this::connected, 30000);
        host.run(200);
        assertEquals("Frankfurt", row(menu, R.id.main_drawer, R.string.public_location));
        assertEquals("10.8.0.52", row(menu, R.id.main_drawer, R.string.public_ip));

        locations.setSelection(2);
        // The second pick needs no confirmation: the test waits for the old connection to drop and
        // the new one to come up.
        host.until(() -> !VpnAccount.getInstance().isConnected(), 10000);
        host.until(this::connected, 30000);
        host.run(200);
        assertEquals("Tokyo", row(menu, R.id.main_drawer, R.string.public_location));
        assertEquals("10.8.0.139", row(menu, R.id.main_drawer, R.string.public_ip));
        assertTrue(vpnSwitch(menu).isChecked());
    }

    @Test public void meteredUsageRisesAndPastTheLimitPromptsAndLocks() {
        VpnAccount.getInstance().saveSettings(host.app, "freemium@gardemex.example", "freemiumpass1", AccountType.AT_Freemium);
        MenuActivity menu = menu();
        // Usage is shown as bytes divided by 1e6 with three decimals, so 120000000 bytes read
        // "120.000 MB".
        host.until(() -> "120.000 MB".equals(row(menu, R.id.left_drawer, R.string.data_usage)), 5000);
        vpnSwitch(menu).performClick();
        host.until(this::connected, 30000);
        // The row changes once traffic is counted on the live connection.
        host.until(() -> !"120.000 MB".equals(row(menu, R.id.left_drawer, R.string.data_usage)), 10000);
        // The user's own disconnect prompts nothing; it does not count for the next drop.
        vpnSwitch(menu).performClick();
        untilEngineGone();
        assertNull(alertText());
        vpnSwitch(menu).performClick();
        host.until(this::connected, 30000);
        host.until(() -> VpnAccount.getInstance().getBandwidthUsage() >= 500000000L, 20000);
        // The row must show the same format as the account's counter, e.g. 500000000 bytes as
        // "500.000 MB".
        assertEquals(String.format("%.3f MB", VpnAccount.getInstance().getBandwidthUsage() / 1e6),
                row(menu, R.id.left_drawer, R.string.data_usage));

        // The server ends the session of an account past its limit: the engine exits.
        host.vpn.get().stopVPNConnection();
        untilEngineGone();
        // After a drop past the limit the menu shows the alert and locks both the switch and the
        // location spinner.
        assertEquals(menu.getString(R.string.data_limit_exceeded), alertText());
        assertFalse(vpnSwitch(menu).isChecked());
        assertFalse(vpnSwitch(menu).isClickable());
        assertFalse(menu.findViewById(R.id.vpn_location_spinner).isEnabled());
    }

    @Test public void trialPastItsLimitIsStoppedFlaggedAndBroadcast() {
        host.launch();
        // Stored trials become freemium at the start; this one is made a trial afterwards.
        VpnAccount.getInstance().setAccountType(AccountType.AT_Trial);
        host.until(() -> host.current() instanceof MenuActivity, 10000);
        MenuActivity menu = host.current();
        host.run(300);
        vpnSwitch(menu).performClick();
        // No disconnect is clicked here: the service itself ends the trial's connection once the
        // limit is reached.
        host.until(this::connected, 30000);
        untilEngineGone();
        // The limit is kept in the preference file named by preference_file_key, so it outlasts
        // the service.
        assertTrue(Utils.getBoolFromPrefs(host.app, host.app.getString(R.string.preference_file_key),
                GardeMexConstants.PREF_KEY_TRIAL_LIMITED));
        assertTrue(shadowOf(host.app).getBroadcastIntents().stream()
                .anyMatch(i -> OpenVpnService.TRIAL_LIMIT_ACTION.equals(i.getAction())));
        assertFalse(vpnSwitch(menu).isChecked());
        assertEquals(menu.getString(R.string.not_secure), row(menu, R.id.main_drawer, R.string.connection));
        // The trial screen tells of the limit from then on.
        host.start(new Intent(host.app, ProfileActivity.class).putExtra(ProfileActivity.EXTRA_LOACATION_NAME, "Trial")
                .putExtra(ProfileActivity.EXTRA_TRIAL_NAME, true));
        host.run(200);
        // The trial screen reads that kept flag and shows the limit's alert.
        assertEquals(menu.getString(R.string.message_trial_limit_notification), alertText());
    }

    @Test public void engineFailuresShowTheirAlerts() {
        MenuActivity menu = menu();
        // With establish returning null the tunnel cannot open, which must end in the
        // tun_cant_open alert.
        ShadowVpnServiceBuilder.setEstablishReturnsNull(true);
        vpnSwitch(menu).performClick();
        host.until(() -> menu.getString(R.string.tun_cant_open).equals(alertText()), 30000);
        untilEngineGone();
        // No progress dialog may stay open after the failure.
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing()));
        assertFalse(VpnAccount.getInstance().isConnected());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        ShadowVpnServiceBuilder.setEstablishReturnsNull(false);

        // The engine refuses empty credentials.
        VpnAccount.getInstance().saveSettings(host.app, "nobody@gardemex.example", "", AccountType.AT_Freemium);
        vpnSwitch(menu).performClick();
        vpnSwitch(menu).performClick();
        host.until(() -> "VPN Authentication failed.".equals(alertText()), 30000);
        untilEngineGone();
        assertFalse(VpnAccount.getInstance().isConnected());
        assertEquals(menu.getString(R.string.not_secure), row(menu, R.id.main_drawer, R.string.connection));

        // A device whose ABIs have no engine asset: the start is logged as failed.
        String[] abis = Build.SUPPORTED_ABIS;
        // The static field is replaced for this step alone; the finally block restores it so the
        // ABI change cannot reach other tests.
        ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", new String[] {"mips"});
        try {
            vpnSwitch(menu).performClick();
            vpnSwitch(menu).performClick();
            // The failure shows only in the engine's log buffer, so the test waits for a line
            // ending with that text.
            host.until(() -> Arrays.stream(OpenVpn.getLogBuffer())
                    .anyMatch(line -> line.getString(menu).endsWith("Cannot copy VPN binary")), 10000);
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", abis);
        }
    }
}
