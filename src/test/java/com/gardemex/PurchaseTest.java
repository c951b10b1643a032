/*
 * Drives the upgrade screen and the subscription signup screen through Robolectric, and checks how
 * store purchases and server verification change the account. setUp leaves each test on a launched
 * MenuActivity. tearDown closes the host and resets Store, so a Store.setPaid(true) in one test
 * cannot change the next. A purchase either fails in the store, is refused by the default verify
 * endpoint, or is accepted by a VerifyServer opened for that test. The helpers find rows, buy
 * buttons, alerts and saved preferences, so each test can assert on the screens, on VpnAccount and
 * on what the verify request carried.
 */
package com.gardemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.util.Store;
import com.gardemex.activity.MenuActivity;
import com.gardemex.activity.SignupWithSubscriptionActivity;
import com.gardemex.activity.UpgradeAccountActivity;
import com.gardemex.android.VpnAccount;
import com.gardemex.common.Utils;
import com.gardemex.gardemex.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The upgrade screen (UpgradeAccountActivity) and the complete-purchase screens (SignupWithSubscriptionActivity). */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    /**
     * Recreated in setUp for every test; all the helpers below reach the current activity and the
     * app context through it.
     */
    Host host;

    @Before
    public void setUp() {
        host = new Host();
        host.launch();
        // Every test and helper here starts from the menu's drawers, so setup blocks until
        // MenuActivity is the current activity.
        host.until(() -> host.current() instanceof MenuActivity, 10000);
    }

    @After
    public void tearDown() {
        host.close();
        // Store is reset after the host closes, so a product set paid or owned in one test does
        // not carry into the next test.
        Store.reset();
    }

    @Test
    public void theMenusUpgradeRowsOpenEachPlanWithTheStorePrices() {
        // The main drawer's row opens the list with both full plans; the left drawer's row further
        // down opens the Android-only plans.
        tapRow(R.id.main_drawer, host.app.getString(R.string.android_computer_sync));
        assertEquals(List.of("GardeMex VPN 12 months $119.88", "GardeMex VPN 1 month $9.99"), offers());
        // Back returns to the menu so the second tapRow can find its drawer; run(100) lets that
        // switch finish first.
        host.current().onBackPressed();
        host.run(100);

        tapRow(R.id.left_drawer, host.app.getString(R.string.android_sync));
        assertEquals(List.of("GardeMex VPN for Android 12 months $59.88", "GardeMex VPN for Android 1 month $4.99"), offers());
    }

    @Test
    public void aVerifiedPurchaseOnTheUpgradeScreenMakesTheAccountPaid() throws Exception {
        // Without setPaid the store side fails, as the next test shows, so this lets the purchase
        // reach the verify request.
        Store.setPaid(true);
        // The try block keeps the app's API setting pointed at this server only during the
        // purchase; close puts the setting back before the checks on account state.
        try (VerifyServer server = new VerifyServer("0")) {
            tapRow(R.id.main_drawer, host.app.getString(R.string.android_computer_sync));
            buy(0);
            host.until(() -> host.current() instanceof MenuActivity, 5000);
            // One purchase sends one verify request; offer 0 is the 12-month full plan, which is
            // why product_id and is_full=true are expected.
            String request = server.requests.get(0);
            assertTrue(request, request.contains("product_id=com.gardemex.vpn.12month") && request.contains("is_full=true"));
        }
        // A stack of one shows the upgrade screen finished rather than staying beneath the menu.
        assertEquals(1, host.stack.size());
        assertTrue(VpnAccount.getInstance().isFullPaid());
        // Both drawers are checked, because the paid state shows as the premium label in one and
        // as the missing upgrade row in the other.
        assertTrue(StartTest.rows(host.current(), R.id.left_drawer).contains(host.app.getString(R.string.premium)));
        assertFalse(StartTest.rows(host.current(), R.id.main_drawer).contains(host.app.getString(R.string.upgrade_now)));
    }

    @Test
    public void aFailedPurchaseOnTheUpgradeScreenChangesNothing() {
        tapRow(R.id.left_drawer, host.app.getString(R.string.android_sync));
        // Offer 1 on the Android list is the 1-month plan; the store is not set paid, so the store
        // side fails.
        buy(1);
        assertEquals("Error making purchase", alert());
        ok();
        assertTrue(host.current() instanceof UpgradeAccountActivity);
        assertTrue(VpnAccount.getInstance().isFreemium());
        // A store-side failure leaves no verification_failed flag, since there is no purchase to
        // retry.
        assertFalse(failed());

        // The store now succeeds, but no VerifyServer is open, so the verify endpoint refuses the
        // token and the account stays freemium.
        Store.setPaid(true);
        buy(1);
        assertEquals(host.app.getString(R.string.error_invalid_purchase_token), alert());
        assertTrue(VpnAccount.getInstance().isFreemium());
    }

    @Test
    public void aVerifiedPurchaseLeadsToTheSignUpFormAndTheMenu() throws Exception {
        Activity screen = host.start(new Intent(host.app, SignupWithSubscriptionActivity.class));
        host.run(200);
        // The signup screen puts the monthly plan first, while the upgrade list puts the 12-month
        // plan first; each price is the text of its buy button.
        assertEquals(List.of("GardeMex VPN 1 month", "$9.99", "GardeMex VPN 12 months", "$119.88"),
                List.of(text(screen, R.id.txtProductTitleMonthly), text(screen, R.id.btnPurchaseItemMonthly),
                        text(screen, R.id.txtProductTitleAnnually), text(screen, R.id.btnPurchaseItemAnnually)));

        Store.setPaid(true);
        try (VerifyServer server = new VerifyServer("0")) {
            tap(screen, R.id.btnPurchaseItemAnnually);
            // The form's submit button only appears after verification succeeds, and that is what
            // the wait keys on.
            host.until(() -> screen.findViewById(R.id.btnSubmit) != null, 5000);
        }
        assertTrue(VpnAccount.getInstance().isFullPaid());

        // Three invalid submissions follow: an empty username, an empty mobile number, and an
        // address with no @. Each alert is dismissed with ok() before the next, so alert() reads
        // the newest dialog.
        submit(screen, "", "secret1", "555 0100");
        assertEquals(host.app.getString(R.string.message_empty_username_or_passwrod), alert());
        ok();
        submit(screen, "new@gardemex.example", "secret1", "");
        assertEquals(host.app.getString(R.string.message_empty_mobile_number), alert());
        ok();
        submit(screen, "new-at-gardemex.example", "secret1", "555 0100");
        assertEquals(host.app.getString(R.string.message_incorrect_email), alert());
        ok();
        // Only a complete, well-formed form leaves the screen; the new username then shows in the
        // menu's left drawer.
        submit(screen, "new@gardemex.example", "secret1", "555 0100");
        host.until(() -> host.current() instanceof MenuActivity, 5000);
        assertEquals(1, host.stack.size());
        assertTrue(StartTest.rows(host.current(), R.id.left_drawer).contains("new@gardemex.example"));
        assertTrue(VpnAccount.getInstance().isFullPaid());
    }

    @Test
    public void aRefusedVerificationKeepsThePurchaseForTheRetry() {
        Activity screen = host.start(new Intent(host.app, SignupWithSubscriptionActivity.class));
        host.run(200);
        // The first tap fails in the store, so nothing is kept to retry.
        tap(screen, R.id.btnPurchaseItemMonthly);
        assertEquals("Error making purchase", alert());
        assertFalse(failed());
        ok();

        Store.setPaid(true);
        // The store succeeds but verification is refused. The SKU, the token and the
        // verification_failed flag are then saved in preferences, which StartTest relies on to
        // verify the purchase again at the next launch.
        tap(screen, R.id.btnPurchaseItemMonthly);
        assertEquals(host.app.getString(R.string.error_invalid_purchase_token), alert());
        assertTrue(failed());
        assertEquals("com.gardemex.vpn.1month", Utils.getStringFromPrefs(host.app, prefs(), host.app.getString(R.string.product_sku)));
        assertFalse(Utils.getStringFromPrefs(host.app, prefs(), host.app.getString(R.string.purchase_token)).isEmpty());
        // No form appears, and the account stays unpaid until a later verification succeeds.
        assertNull(screen.findViewById(R.id.btnSubmit));
        assertFalse(VpnAccount.getInstance().isAnyPaid());
    }

    /** Taps the list row that shows this text and waits for the screen it opens. */
    private void tapRow(int listId, String text) {
        // Kept so the wait can end as soon as the current activity is anything other than this
        // menu.
        Activity menu = host.current();
        ListView list = (ListView) menu.findViewById(listId);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Row views are built from the adapter rather than taken from the ListView's children,
            // so rows scrolled out of view are found too.
            if (Host.texts(list.getAdapter().getView(i, null, list)).contains(text)) {
                shadowOf(list).performItemClick(i);
                host.until(() -> host.current() != menu, 5000);
                // The extra run lets the opened screen settle before callers read its views.
                host.run(200);
                return;
            }
        }
        // The failure message lists the list's texts, so a renamed row is easy to spot.
        throw new AssertionError(text + " not in " + Host.texts(list));
    }

    /** The upgrade screen's offers: each title with the price on its buy button. */
    private List<String> offers() {
        ListView list = (ListView) host.current().findViewById(R.id.upgrade_list);
        List<String> offers = new ArrayList<>();
        // Reads the attached children, so only rows on screen count; rows whose buy button is
        // hidden are skipped, which keeps the order the same as the indexes buy() uses.
        for (int i = 0; i < list.getChildCount(); i++) {
            Button button = (Button) list.getChildAt(i).findViewById(R.id.upgrade_button_for_price);
            if (button.isShown()) {
                offers.add(text(list.getChildAt(i), R.id.upgrade_menuSingleItemNameTextView) + " " + button.getText());
            }
        }
        return offers;
    }

    /** Taps the buy button of the upgrade screen's offer (0 the first). */
    private void buy(int offer) {
        ListView list = (ListView) host.current().findViewById(R.id.upgrade_list);
        List<View> buttons = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View button = list.getChildAt(i).findViewById(R.id.upgrade_button_for_price);
            if (button.isShown()) {
                buttons.add(button);
            }
        }
        // Indexes count only rows with a shown button, the same filter offers() applies, so buy(0)
        // taps the first price that offers() lists.
        buttons.get(offer).performClick();
        host.run(300);
    }

    private void submit(Activity screen, String user, String password, String mobile) {
        ((EditText) screen.findViewById(R.id.editTextUsername)).setText(user);
        ((EditText) screen.findViewById(R.id.editTextPassword)).setText(password);
        ((EditText) screen.findViewById(R.id.editTextMobilePhone)).setText(mobile);
        tap(screen, R.id.btnSubmit);
    }

    private static String text(Object parent, int id) {
        // Takes either an Activity or a View as the parent, so the same helper reads screen fields
        // and list rows; any other type fails the cast.
        View view = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    /** The message of the alert on screen, or null. */
    private static String alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no dialog was made or the latest one was dismissed, so a test can tell
        // a closed alert from one on screen.
        return dialog != null && dialog.isShowing() ? shadowOf(dialog).getMessage().toString() : null;
    }

    private void ok() {
        // Expects an alert on screen; the positive button dismisses it, and run(100) lets the
        // screen react before the next step.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(100);
    }

    private void tap(Activity screen, int id) {
        screen.findViewById(id).performClick();
        host.run(300);
    }

    private String prefs() {
        // The preferences file from which the verification flag, SKU and token are read.
        return host.app.getString(R.string.preference_file_key);
    }

    /** Whether a purchase the server did not verify is kept for the retry at the next start. */
    private boolean failed() {
        return Utils.getBoolFromPrefs(host.app, prefs(), host.app.getString(R.string.verification_failed));
    }
}
