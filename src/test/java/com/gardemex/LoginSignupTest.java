/*
 * Exercises login and free sign-up against the shared API server by typing into fields, clicking
 * buttons and running the Host. Every test starts from the menu, because setUp launches the app
 * and waits for MenuActivity. Results are read from alerts, drawer rows, the screen stack and
 * intents that leave the app. The static helpers take a Host or a ListView and share the same row
 * and dialog lookups.
 */
package com.gardemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.gardemex.activity.LoginActivity;
import com.gardemex.activity.MenuActivity;
import com.gardemex.activity.SignupFreemiumActivity;
import com.gardemex.gardemex.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Log in and free sign-up against the API stand-in, driven through the screens. */
@RunWith(RobolectricTestRunner.class)
public class LoginSignupTest {

    Host host;

    @Before
    public void setUp() {
        host = new Host();
        host.launch();
        // Up to 10 s, which allows for the app's start-up work before the menu is on top.
        host.until(() -> host.current() instanceof MenuActivity, 10000);
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void logInWithGoodPasswordOpensMenuWithUserAndType() {
        ListView drawer = host.current().findViewById(R.id.left_drawer);
        // The row is found by its visible label; no row view is passed to the click.
        drawer.performItemClick(null, position(drawer, "Log in"), 0);
        host.until(() -> host.current() instanceof LoginActivity, 2000);
        type(R.id.etLoginUsername, "paid@gardemex.example");
        type(R.id.etLoginPasswrod, "paidpass1");
        host.current().findViewById(R.id.btnLogin).performClick();
        host.until(() -> host.current() instanceof MenuActivity, 10000);
        ListView menuDrawer = host.current().findViewById(R.id.left_drawer);
        assertEquals("paid@gardemex.example", value(menuDrawer, "Username"));
        assertEquals("Premium", value(menuDrawer, "Account type"));
        // Only one screen remains, so the login screen and the first menu were both removed rather
        // than left underneath.
        assertEquals(1, host.stack.size());
    }

    @Test
    public void loginAlertsAndForgotPasswordLink() {
        host.start(new Intent(host.app, LoginActivity.class));
        type(R.id.etLoginUsername, "paid@gardemex.example");
        host.current().findViewById(R.id.btnLogin).performClick();
        // Only a username is typed, so this is the empty-password message; alert closes it so the
        // next check waits for a fresh one.
        assertEquals("Please enter your username and password.", alert(host));

        type(R.id.etLoginPasswrod, "wrongpass");
        host.current().findViewById(R.id.btnLogin).performClick();
        assertEquals("Invalid username or password.", alert(host));
        assertTrue(host.current() instanceof LoginActivity);

        TextView forgot = host.current().findViewById(R.id.forgot_password);
        Spanned text = (Spanned) forgot.getText();
        // The link is a ClickableSpan inside the text; its covered substring must be the link
        // label.
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals("Forgot password?", text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
        links[0].onClick(forgot);
        // The span fires an implicit VIEW intent, which step files in outside because it names no
        // app component.
        host.run(100);
        Intent browser = host.outside.get(host.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString(), browser.getDataString().matches("https://.*/pwdreset/"));
    }

    @Test
    public void signUpCreatesFreeAccountAndOkOpensMenu() {
        host.start(new Intent(host.app, LoginActivity.class));
        host.current().findViewById(R.id.signUp).performClick();
        host.until(() -> host.current() instanceof SignupFreemiumActivity, 2000);
        // nanoTime keeps each address new, since the shared server outlives tests in the JVM.
        String email = "new" + System.nanoTime() + "@gardemex.example";
        type(R.id.editTextUsername, email);
        type(R.id.editTextPassword, "newpass1");
        host.current().findViewById(R.id.btnSignUp).performClick();
        // latestShowing ignores the progress dialog, so this waits for the reply alert itself.
        host.until(() -> latestShowing() != null, 10000);
        AlertDialog created = latestShowing();
        assertEquals("Your account has been created.", shadowOf(created).getMessage().toString());
        created.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.until(() -> host.current() instanceof MenuActivity, 5000);
        // After OK only the menu is left on the stack.
        assertEquals(1, host.stack.size());
        assertEquals(email, value(host.current().findViewById(R.id.left_drawer), "Username"));
        assertEquals("Free", value(host.current().findViewById(R.id.left_drawer), "Account type"));
        // the server answers the status of the new account: a freemium one in Dallas
        host.until(() -> "Dallas".equals(value(host.current().findViewById(R.id.main_drawer), "Public location")), 5000);
    }

    /** The sign-up reply codes: "-2" exists, any other failure generic; the form's own checks first. */
    @Test
    public void signUpRepliesAndFormChecks() {
        host.start(new Intent(host.app, SignupFreemiumActivity.class));
        type(R.id.editTextUsername, "not-an-email");
        type(R.id.editTextPassword, "pass1");
        host.current().findViewById(R.id.btnSignUp).performClick();
        // The malformed address is answered with this alert.
        assertEquals("Please enter a valid email address.", alert(host));

        type(R.id.editTextUsername, "freemium@gardemex.example");
        host.current().findViewById(R.id.btnSignUp).performClick();
        // This address already exists on the server, so the reply is the exists message.
        assertEquals("An account with this email already exists.", alert(host));

        // a reply that is no code (here the server's 404 for a wrong path) gets the generic message
        String api = System.getProperty("gardemex.api.url");
        // Appending a path makes the server answer 404; finally restores the property so later
        // tests, which share it through the JVM, reach the right URL.
        System.setProperty("gardemex.api.url", api + "missing/");
        try {
            type(R.id.editTextUsername, "other" + System.nanoTime() + "@gardemex.example");
            host.current().findViewById(R.id.btnSignUp).performClick();
            assertEquals("The account could not be created. Please try again.", alert(host));
        } finally {
            System.setProperty("gardemex.api.url", api);
        }
        assertTrue(host.current() instanceof SignupFreemiumActivity);
    }

    private void type(int id, String text) {
        ((EditText) host.current().findViewById(id)).setText(text);
    }

    /** Waits for an alert, returns its message and closes it with OK. */
    static String alert(Host host) {
        // The click dismisses the alert, so a later alert() call cannot return this same dialog;
        // the 50 ms run lets the click's handlers finish.
        host.until(() -> latestShowing() != null, 10000);
        AlertDialog dialog = latestShowing();
        String message = shadowOf(dialog).getMessage().toString();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(50);
        return message;
    }

    static AlertDialog latestShowing() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when there is no alert, when it is no longer showing, or when it is a
        // ProgressDialog, which extends AlertDialog.
        return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog) ? dialog : null;
    }

    static int position(ListView list, String label) {
        // Builds each row with no convertView and searches its texts; on failure the message lists
        // every text in the list.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (Host.texts(list.getAdapter().getView(i, null, list)).contains(label)) {
                return i;
            }
        }
        throw new AssertionError("no row " + label + " in " + Host.texts(list));
    }

    /** The text shown under (or beside) a row's label. */
    static String value(ListView list, String label) {
        // For a row whose texts are ["Username", address] this gives the address; a row that shows
        // only its label gives "".
        java.util.List<String> texts = Host.texts(list.getAdapter().getView(position(list, label), null, list));
        return texts.size() > 1 ? texts.get(1) : "";
    }
}
