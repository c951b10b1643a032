/*
 * Taps MenuActivity's drawer rows and options menu and checks where each one leads. The pages
 * covered are the privacy, terms and support pages, the trial upgrade dialog (also across
 * recreation), the share popup, the log window and logout. menu() launches the app, waits for the
 * menu and lets it settle for 300 ms. tapRow then clicks a row by resource name and returns
 * whatever screen is on top after 200 ms. Each test builds and closes its own Host.
 */
package com.gardemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.gardemex.activity.LoginActivity;
import com.gardemex.activity.MenuActivity;
import com.gardemex.activity.SupportActivity;
import com.gardemex.activity.WebViewActivity;
import com.gardemex.android.LogWindow;
import com.gardemex.android.VpnAccount;
import com.gardemex.android.VpnAccount.AccountType;
import com.gardemex.common.GardeMexConstants;
import com.gardemex.common.Utils;
import com.gardemex.common.adapters.MenuContentItem;
import com.gardemex.fragments.UpgradeDialogFragment;
import com.gardemex.gardemex.R;
import com.gardemex.openvpn.OpenVpn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** The drawer's rows and the options menu of MenuActivity, as a user taps them. */
@RunWith(RobolectricTestRunner.class)
public class MenuDrawerTest {

    Host host;

    @Before public void setUp() { host = new Host(); }

    @After public void tearDown() { host.close(); }

    private MenuActivity menu() {
        host.launch();
        host.until(() -> host.current() instanceof MenuActivity, 10000);
        host.run(300);
        return host.current();
    }

    /** Taps the drawer row with this name; returns the screen on top afterwards. */
    private <T extends android.app.Activity> T tapRow(int name) {
        // The result is cast to whatever type the caller assigns, so a different screen on top
        // shows up as a ClassCastException in the test.
        MenuActivity menu = host.current();
        ListView drawer = (ListView) menu.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            MenuContentItem item = (MenuContentItem) drawer.getAdapter().getItem(i);
            // Matches on the adapter item's name, not on the row view's text.
            if (menu.getString(name).equals(item.getItemName())) {
                drawer.performItemClick(drawer.getAdapter().getView(i, null, drawer), i, i);
                host.run(200);
                return host.current();
            }
        }
        throw new AssertionError("no drawer row " + menu.getString(name));
    }

    private static String page(WebViewActivity screen) {
        // SupportActivity is passed here too, so it shares this WebView lookup as a
        // WebViewActivity.
        return shadowOf((WebView) screen.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    @Test public void privacyAndTermsRowsOpenTheirPages() {
        menu();
        WebViewActivity privacy = tapRow(R.string.privacy_policy);
        assertEquals("https://secure.vpnprovider.example/privacy.php", page(privacy));
        // step removes the finishing screen and resumes the menu underneath.
        privacy.finish();
        host.until(() -> host.current() instanceof MenuActivity, 2000);
        assertEquals("https://secure.vpnprovider.example/terms.php", page(tapRow(R.string.service_terms)));
    }

    @Test public void supportRowOpensSupportPageAndOffersTrialsTheUpgrade() {
        menu();
        SupportActivity support = tapRow(R.string.support);
        assertEquals(GardeMexConstants.SUPPORT_LINK, page(support));
        support.finish();
        host.until(() -> host.current() instanceof MenuActivity, 2000);

        // A trial account makes the support row show the upgrade dialog instead of a page, so
        // tapRow returns the menu itself.
        VpnAccount.getInstance().setAccountType(AccountType.AT_Trial);
        MenuActivity menu = tapRow(R.string.support);
        DialogFragment upgrade = (DialogFragment) menu.getSupportFragmentManager().findFragmentByTag("dialog_fragment");
        assertTrue(upgrade instanceof UpgradeDialogFragment && upgrade.getDialog().isShowing());
        // Both strings sit in one TextView, joined by a newline.
        assertTrue(Host.texts(upgrade.getDialog().getWindow().getDecorView()).contains(
                menu.getString(R.string.android_sync) + "\n" + menu.getString(R.string.save_up_to_6)));

        // A rotation makes the menu and the dialog anew; the dialog still opens the upgrade.
        host.top().recreate();
        // Recreation swaps the instance, so the menu and the restored fragment are looked up
        // again.
        menu = host.current();
        upgrade = (DialogFragment) menu.getSupportFragmentManager().findFragmentByTag("dialog_fragment");
        upgrade.getDialog().findViewById(R.id.btn_upgr_dialog_android_sync).performClick();
        host.run(100);
        // The button starts a screen in the app whose intent carries the upgrade tag.
        assertEquals("DEVICE_UPGRADE", host.current().getIntent().getStringExtra("EXTRA_UPGRADE_TAG"));
    }

    @Test public void shareRowPostsToFacebook() {
        menu();
        tapRow(R.string.share);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals("Facebook", popup.getMenu().getItem(0).getTitle().toString());
        // Runs the first item's action the way a tap would, then checks the toast it raised.
        popup.getMenu().performIdentifierAction(popup.getMenu().getItem(0).getItemId(), 0);
        host.run(100);
        assertEquals("Publish posted", ShadowToast.getTextOfLatestToast());
    }

    @Test public void logWindowListsTheVpnLog() {
        // Logged before the window opens, so it has to appear as history.
        OpenVpn.logInfo("engine started");
        MenuActivity menu = menu();
        shadowOf(menu).clickMenuItem(R.id.menu_item_log);
        host.until(() -> host.current() instanceof LogWindow, 2000);
        LogWindow log = host.current();
        OpenVpn.logMessage(0, "MGMT: ", "route added");
        host.run(100);
        ListView lines = log.getListView();
        String shown = String.join("\n", Host.texts(lines));
        // Each line starts with an HH:mm:ss time; the second pattern is anchored at the end, so
        // the live message is the last line.
        assertTrue(shown, shown.matches("(?s).*\\d\\d:\\d\\d:\\d\\d engine started\n.*"));
        assertTrue(shown, shown.matches("(?s).*\\d\\d:\\d\\d:\\d\\d MGMT: route added"));
    }

    @Test public void logoutAfterConfirmingClearsAccountAndOpensLogin() {
        // Saved credentials give logout something to clear from the preferences.
        VpnAccount.getInstance().saveSettings(host.app, "paid@gardemex.example", "paidpass1", AccountType.AT_PaidAccount);
        MenuActivity menu = menu();
        shadowOf(menu).clickMenuItem(R.id.menu_item_logout);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(menu.getString(R.string.message_confirm_logout), shadowOf(confirm).getMessage().toString());
        // Confirming leads to LoginActivity, and afterwards the stored username and password read
        // back as null.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.until(() -> host.current() instanceof LoginActivity, 2000);
        String prefs = host.app.getString(R.string.preference_file_key);
        assertNull(Utils.getStringFromPrefs(host.app, prefs, host.app.getString(R.string.username)));
        assertNull(Utils.getStringFromPrefs(host.app, prefs, host.app.getString(R.string.password)));
    }
}
