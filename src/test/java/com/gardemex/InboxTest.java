/*
 * Checks that the inbox shows notifications stored through the content provider. They appear under
 * day headers, newest day first and newest first within a day, and rows added while the inbox is
 * open show up without reopening it. Each test gets a fresh Host, closed afterwards.
 */
package com.gardemex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;

import com.gardemex.activity.InboxActivity;
import com.gardemex.activity.MenuActivity;
import com.gardemex.gardemex.R;
import com.gardemex.storage.GardeMexContract.Notification;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The inbox, opened from the menu, lists what a push receiver stored. */
@RunWith(RobolectricTestRunner.class)
public class InboxTest {

    Host host;

    @Before public void setUp() { host = new Host(); }

    @After public void tearDown() { host.close(); }

    /** Stores a notification as a push receiver does. */
    private void push(String content, String created) {
        ContentValues values = new ContentValues();
        // The same string goes into both alert and content; the creation time is stored as text in
        // "yyyy-MM-dd HH:mm:ss" form.
        values.put(Notification.ALERT, content);
        values.put(Notification.CONTENT, content);
        values.put(Notification.CREATION_DATE, created);
        host.app.getContentResolver().insert(Notification.CONTENT_URI, values);
    }

    /**
     * Three rows across two days are inserted out of order; the later day's header comes first,
     * and on the earlier day the evening row sits above the morning one. Each row adds its content
     * and then its creation text.
     */
    @Test public void notificationsGroupedByDayNewestFirstAndReloaded() {
        push("Welcome", "2024-03-01 09:00:00");
        push("New servers", "2024-03-02 08:15:00");
        push("Tips", "2024-03-01 18:30:00");
        host.launch();
        host.until(() -> host.current() instanceof MenuActivity, 10000);
        shadowOf((MenuActivity) host.current()).clickMenuItem(R.id.menu_item_inbox);
        host.until(() -> host.current() instanceof InboxActivity, 2000);
        host.run(300);
        InboxActivity inbox = host.current();
        assertEquals(Arrays.asList(
                "Saturday 2 March 2024", "New servers", "2024-03-02 08:15:00",
                "Friday 1 March 2024", "Tips", "2024-03-01 18:30:00", "Welcome", "2024-03-01 09:00:00"),
                Host.texts(inbox.findViewById(R.id.notifications)));

        // One row joins an existing day and one opens a newer day; the assertion reuses the same
        // inbox instance, so the list refreshed in place.
        push("Update", "2024-03-01 20:00:00");
        push("Sale", "2024-03-03 10:00:00");
        host.run(300);
        assertEquals(Arrays.asList(
                "Sunday 3 March 2024", "Sale", "2024-03-03 10:00:00",
                "Saturday 2 March 2024", "New servers", "2024-03-02 08:15:00",
                "Friday 1 March 2024", "Update", "2024-03-01 20:00:00", "Tips", "2024-03-01 18:30:00",
                "Welcome", "2024-03-01 09:00:00"),
                Host.texts(inbox.findViewById(R.id.notifications)));
    }
}
