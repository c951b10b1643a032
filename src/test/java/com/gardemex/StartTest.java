/*
 * Covers the path from the launcher to the menu: which saved account and location list the menu
 * shows, the one-time trial notice, how a product owned in the store marks an account without a
 * paid plan, and how a purchase whose verification failed is sent again. setUp clears
 * VpnLocationsManager's parsed locations by reflection, as a new process would have none; tearDown
 * closes the host and resets Store. relaunch closes the host and makes a new one to act as a
 * process restart, while saved preferences remain, so tests can check what carries across starts.
 */
package com.gardemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.Spinner;

import com.android.vending.util.Store;
import com.gardemex.activity.MenuActivity;
import com.gardemex.android.VpnAccount;
import com.gardemex.android.VpnAccount.AccountType;
import com.gardemex.android.VpnLocationsManager;
import com.gardemex.common.Utils;
import com.gardemex.gardemex.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The start: SplashActivity loads the account and the locations, checks the store, opens the menu. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // A fresh process has parsed no locations yet.
        Field locations = VpnLocationsManager.class.getDeclaredField("mLocations");
        locations.setAccessible(true);
        // The singleton is not recreated between tests in one JVM, so without this step mLocations
        // would keep the list parsed by an earlier test.
        locations.set(VpnLocationsManager.INSTANCE, null);
    }

    @After
    public void tearDown() {
        host.close();
        // An owned product from Store.own in one test must not stay owned in the next.
        Store.reset();
    }

    @Test
    public void theLauncherOpensTheMenuWithTheSavedAccount() {
        MenuActivity menu = launch();
        assertEquals(1, host.stack.size());
        List<String> drawer = rows(menu, R.id.left_drawer);
        // drawer.toString() is the failure message, so a missing username prints all the rows.
        assertTrue(drawer.toString(), drawer.contains(host.app.getString(R.string.free_trial_username)));
        assertTrue(drawer.contains(host.app.getString(R.string.freemium)));
        // These are the default account's locations; after the switch to a paid account, the
        // spinner must list a different set.
        assertEquals(List.of("New York", "Amsterdam"), spinner(menu));

        VpnAccount.getInstance().saveSettings(host.app, "paid@gardemex.example", "paidpass1", AccountType.AT_PaidAccount);
        // A restart is needed for the newly saved account to be loaded at start.
        menu = relaunch();
        drawer = rows(menu, R.id.left_drawer);
        assertTrue(drawer.toString(), drawer.contains("paid@gardemex.example"));
        assertTrue(drawer.contains(host.app.getString(R.string.premium)));
        assertEquals(List.of("London", "Frankfurt", "Tokyo"), spinner(menu));
        // A paid account launches without any dialog.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void aTrialIsShownOnceAsFreemium() {
        VpnAccount.getInstance().saveSettings(host.app, "trial@gardemex.example", "trialpass1", AccountType.AT_Trial);
        MenuActivity menu = launch();
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(host.app.getString(R.string.trial_upgraded_to_freemium), shadowOf(notice).getMessage().toString());
        assertTrue(rows(menu, R.id.left_drawer).contains(host.app.getString(R.string.freemium)));
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The shown-dialog count is still one after the restart, so the second launch added no
        // trial notice.
        relaunch();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void aPurchaseInTheStoreMarksAnUnpaidAccountUncompleted() {
        // The product stays owned in the store through both launches below.
        Store.own("com.gardemex.vpn.android.1month");
        VpnAccount.getInstance().saveSettings(host.app, "paid@gardemex.example", "paidpass1", AccountType.AT_PaidAccount);
        launch();
        // A paid account is not marked uncompleted by the owned product.
        assertFalse(VpnAccount.getInstance().isPurchaseNotCompleted());

        VpnAccount.getInstance().logout(host.app);
        MenuActivity menu = relaunch();
        // After logout the same owned product marks the purchase uncompleted and sets the flag,
        // and the menu shows premium with no upgrade row.
        assertTrue(VpnAccount.getInstance().isPurchaseNotCompleted());
        assertTrue(pref(R.string.verification_failed));
        assertTrue(rows(menu, R.id.left_drawer).contains(host.app.getString(R.string.premium)));
        assertFalse(rows(menu, R.id.main_drawer).contains(host.app.getString(R.string.upgrade_now)));
    }

    @Test
    public void aStoredFailedPurchaseIsVerifiedAgain() throws Exception {
        // as BillingFragment keeps a purchase the server refused
        String prefs = host.app.getString(R.string.preference_file_key);
        // Writes the three preferences a refused purchase leaves behind: the flag, the token and
        // the SKU.
        Utils.storeBoolInPrefs(host.app, prefs, true, host.app.getString(R.string.verification_failed));
        Utils.storeStringInPrefs(host.app, prefs, "token-1", host.app.getString(R.string.purchase_token));
        Utils.storeStringInPrefs(host.app, prefs, "com.gardemex.vpn.android.12month", host.app.getString(R.string.product_sku));

        // The first server's reply is refused, so the flag stays set and the account stays unpaid;
        // the second launch retries against a reply that succeeds.
        try (VerifyServer server = new VerifyServer("-6")) {
            launch();
            assertEquals(1, server.requests.size());
            String request = server.requests.get(0);
            assertTrue(request, request.contains("product_id=com.gardemex.vpn.android.12month"));
            // The request carries the token and SKU read from preferences, with is_full=false for
            // this Android plan.
            assertTrue(request.contains("token=token-1") && request.contains("is_full=false"));
        }
        assertTrue(pref(R.string.verification_failed));
        assertFalse(VpnAccount.getInstance().isAnyPaid());

        try (VerifyServer server = new VerifyServer("0")) {
            MenuActivity menu = relaunch();
            assertEquals(1, server.requests.size());
            assertTrue(VpnAccount.getInstance().isFullPaid());
            assertFalse(pref(R.string.verification_failed));
            assertTrue(rows(menu, R.id.left_drawer).contains(host.app.getString(R.string.premium)));
            relaunch();
            // A third start sends no request, because the flag is cleared once verification
            // succeeds.
            assertEquals(1, server.requests.size());
        }
    }

    /** Starts the app from the launcher, as the user does, and waits for the menu. */
    private MenuActivity launch() {
        host.launch();
        host.until(() -> host.current() instanceof MenuActivity, 10000);
        // run(200) gives the menu time to fill its drawers and spinner after it becomes current.
        host.run(200);
        return host.current();
    }

    /** The app's process ends and the user starts it again; what it saved stays. */
    private MenuActivity relaunch() {
        host.close();
        // The new Host acts as the next process; preferences written before close remain.
        host = new Host();
        return launch();
    }

    private boolean pref(int key) {
        return Utils.getBoolFromPrefs(host.app, host.app.getString(R.string.preference_file_key), host.app.getString(key));
    }

    /** Every row's texts, as a user scrolling the list sees them. */
    static List<String> rows(Activity activity, int listId) {
        ListView list = (ListView) activity.findViewById(listId);
        List<String> texts = new ArrayList<>();
        // Walks the adapter rather than the ListView's children, so rows outside the visible area
        // count too; PurchaseTest uses this helper as well.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts.addAll(Host.texts(list.getAdapter().getView(i, null, list)));
        }
        return texts;
    }

    private static List<String> spinner(Activity activity) {
        Spinner spinner = (Spinner) activity.findViewById(R.id.vpn_location_spinner);
        List<String> names = new ArrayList<>();
        // The null check ends the loop at once when the spinner has no adapter yet, so the result
        // is an empty list.
        for (int i = 0; spinner.getAdapter() != null && i < spinner.getAdapter().getCount(); i++) {
            names.add(spinner.getAdapter().getItem(i).toString());
        }
        return names;
    }
}
