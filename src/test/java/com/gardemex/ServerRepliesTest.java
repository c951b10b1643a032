/*
 * Checks how the screens show what the API returns: client status on the menu drawers, bug
 * reports, coupon codes on the subscription screen, and the map marker found through geocoding.
 * setUp only creates the Host, unlike the other suites, so a test can save an account before
 * launchMenu starts the app. The helpers read views by id or by drawer label, fill and confirm the
 * coupon dialog, and search a view tree for the first view of a given type.
 */
package com.gardemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.gardemex.activity.MenuActivity;
import com.gardemex.activity.ReportBugActivity;
import com.gardemex.activity.SignupWithSubscriptionActivity;
import com.gardemex.android.VpnAccount;
import com.gardemex.gardemex.R;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Client status, bug report, coupon codes and the map's geocoding, against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServerRepliesTest {

    /**
     * Created fresh in setUp for each test and closed in tearDown.
     */
    Host host;

    @Before
    public void setUp() {
        // No launch here, so a test can save a particular account first and then start the app
        // with it through launchMenu.
        host = new Host();
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void menuShowsClientStatusAndKeepsRowsWhenReplyLacksUser() {
        VpnAccount.getInstance().saveSettings(host.app, "freemium@gardemex.example", "freemiumpass1",
                VpnAccount.AccountType.AT_Freemium);
        launchMenu();
        // Only the location row is waited on; the IP and usage rows are read straight after, so
        // they must be filled no later than the location.
        host.until(() -> "Dallas".equals(value(R.id.main_drawer, "Public location")), 5000);
        assertEquals("127.0.0.1", value(R.id.main_drawer, "Public IP"));
        // Formatted with String.format, so the decimal separator follows the default locale; in an
        // English locale, 120.0 gives 120.000 MB.
        assertEquals(String.format("%.3f MB", 120.0), value(R.id.left_drawer, "Data usage"));

        // nanoTime makes a username the server cannot know, so its reply lacks the user; the menu
        // must still show the saved username and the earlier status values.
        String unknown = "unknown" + System.nanoTime() + "@gardemex.example";
        VpnAccount.getInstance().saveSettings(host.app, unknown, "pass1", VpnAccount.AccountType.AT_Freemium);
        // CLEAR_TASK restarts the menu, so it asks for the status again with the new account.
        host.start(new Intent(host.app, MenuActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK));
        host.run(1000);
        assertEquals(unknown, value(R.id.left_drawer, "Username"));
        assertEquals("Dallas", value(R.id.main_drawer, "Public location"));
        assertEquals("127.0.0.1", value(R.id.main_drawer, "Public IP"));
        assertEquals(String.format("%.3f MB", 120.0), value(R.id.left_drawer, "Data usage"));
    }

    @Test
    public void bugReportIsStoredAndReturnsToMenuEmptyOneSendsNothing() {
        launchMenu();
        ListView drawer = host.current().findViewById(R.id.left_drawer);
        // LoginSignupTest.position finds the row by its text, so the test does not depend on the
        // drawer's order.
        drawer.performItemClick(null, LoginSignupTest.position(drawer, "Report a bug"), 0);
        host.until(() -> host.current() instanceof ReportBugActivity, 2000);
        // Counting before the tap shows that an empty report adds nothing, even when earlier tests
        // left reports on the server.
        int before = Host.api().reports().size();
        host.current().findViewById(R.id.bug_report_send_button).performClick();
        host.run(500);
        assertEquals(before, Host.api().reports().size());
        assertTrue(host.current() instanceof ReportBugActivity);

        // The unique text lets the last stored report be matched to this test.
        String text = "The map stays blank " + System.nanoTime();
        ((EditText) host.current().findViewById(R.id.editTextBugReport)).setText(text);
        host.current().findViewById(R.id.bug_report_send_button).performClick();
        host.until(() -> host.current() instanceof MenuActivity, 10000);
        // A stack of one shows the report screen finished back to the menu.
        assertEquals(1, host.stack.size());
        assertEquals("Thank you, your report has been sent.", ShadowToast.getTextOfLatestToast());
        // The newest report is the last entry, and it holds this test's text, username and
        // platform.
        Map<String, String> report = Host.api().reports().get(Host.api().reports().size() - 1);
        assertEquals(text, report.get("content"));
        assertEquals(VpnAccount.getInstance().getUserName(), report.get("username"));
        assertEquals("Android", report.get("platform_type"));
    }

    @Test
    public void couponSwitchesProductsToItsTierUnknownOrExpiredShowsAlert() {
        openBilling();
        assertEquals("GardeMex VPN 1 month", text(R.id.txtProductTitleMonthly));
        // SAVE20 moves both products to the 20% tier, and the annual button's price changes with
        // them.
        coupon("SAVE20");
        host.until(() -> text(R.id.txtProductTitleMonthly).equals("GardeMex VPN 1 month (20% off)"), 5000);
        assertEquals("GardeMex VPN 12 months (20% off)", text(R.id.txtProductTitleAnnually));
        assertEquals("$95.90", text(R.id.btnPurchaseItemAnnually));

        // An expired code and an unknown code each show their own alert and leave the earlier 20%
        // tier in place.
        coupon("OLD20");
        assertEquals("This coupon code has expired.", LoginSignupTest.alert(host));
        coupon("NOSUCHCODE");
        assertEquals("This coupon code is not valid.", LoginSignupTest.alert(host));
        assertEquals("GardeMex VPN 1 month (20% off)", text(R.id.txtProductTitleMonthly));
    }

    /** The other discount replies each pick their tier; a discount the app does not know is an error. */
    @Test
    public void couponTiersAndUnknownDiscount() {
        openBilling();
        // Each tier replaces the one before it; the wait is needed because the titles change only
        // after the reply arrives.
        for (String tier : new String[] {"10", "15", "40"}) {
            coupon("SAVE" + tier);
            host.until(() -> text(R.id.txtProductTitleMonthly).equals("GardeMex VPN 1 month (" + tier + "% off)"), 5000);
            assertEquals("GardeMex VPN 12 months (" + tier + "% off)", text(R.id.txtProductTitleAnnually));
        }
        // A discount reply with no matching tier shows an error and keeps the last tier, 40%.
        coupon("SAVE30");
        assertEquals("The coupon code could not be checked.", LoginSignupTest.alert(host));
        assertEquals("GardeMex VPN 1 month (40% off)", text(R.id.txtProductTitleMonthly));
    }

    @Test
    public void mapShowsLocationFoundThroughGeocodingFallback() {
        VpnAccount.getInstance().saveSettings(host.app, "free@gardemex.example", "freepass1",
                VpnAccount.AccountType.AT_FreeAccount);
        launchMenu();
        View map = host.current().findViewById(R.id.map_holder);
        // The marker text carries the geocoded coordinates and the zoom level the map was given.
        host.until(() -> Host.texts(map).contains("Marker 25.7617, -80.1918 zoom 5"), 10000);

        // The map fragment's view is made anew, as on a return from the back stack.
        FragmentManager fragments = ((MenuActivity) host.current()).getSupportFragmentManager();
        Fragment mapFragment = fragments.findFragmentByTag("TAG_GOOGLE_MAP_FRAGMENT");
        // Detaching and attaching rebuilds the fragment's view while keeping the same fragment
        // instance, so the check below shows the marker survives a rebuilt view.
        fragments.beginTransaction().detach(mapFragment).commit();
        // Running the detach at once keeps the attach a separate step, so the view really is torn
        // down in between.
        fragments.executePendingTransactions();
        fragments.beginTransaction().attach(mapFragment).commit();
        host.run(100);
        assertTrue(Host.texts(host.current().findViewById(R.id.map_holder)).contains("Marker 25.7617, -80.1918 zoom 5"));
    }

    private void launchMenu() {
        host.launch();
        host.until(() -> host.current() instanceof MenuActivity, 10000);
    }

    private void openBilling() {
        launchMenu();
        host.start(new Intent(host.app, SignupWithSubscriptionActivity.class));
        // Product titles are filled in later, so the wait ends once the monthly title starts with
        // the product name.
        host.until(() -> text(R.id.txtProductTitleMonthly).startsWith("GardeMex"), 5000);
    }

    private void coupon(String code) {
        host.current().findViewById(R.id.btnAddCoupon).performClick();
        AlertDialog dialog = LoginSignupTest.latestShowing();
        // The dialog's field is found by its type in the dialog's view tree, since the test has no
        // id for it.
        EditText field = find((ViewGroup) dialog.getWindow().getDecorView(), EditText.class);
        field.setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog must be closed after the positive button; the outcome, an alert or new
        // titles, is checked by the caller.
        host.run(50);
        assertFalse(dialog.isShowing());
    }

    private String text(int id) {
        return ((TextView) host.current().findViewById(id)).getText().toString();
    }

    private String value(int listId, String label) {
        return LoginSignupTest.value(host.current().findViewById(listId), label);
    }

    /**
     * Returns the first match in pre-order (a view, then its descendants, before its next
     * sibling), or null when the tree holds none.
     */
    private static <T extends View> T find(ViewGroup group, Class<T> type) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (type.isInstance(child)) {
                return type.cast(child);
            }
            if (child instanceof ViewGroup) {
                T found = find((ViewGroup) child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
