/*
 * Checks under Robolectric the two rules the account screens rely on: Utils' email check against
 * well-formed and malformed addresses, and the round trip of the account reply, in which the
 * HMAC-SHA1 of a type's ordinal keyed by the password decodes back to that type.
 */
package com.gardemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.gardemex.android.VpnAccount.AccountType;
import com.gardemex.common.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the log-in and sign-up screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {

    @Test public void emailCheck() {
        assertTrue(Utils.isValidEmail("free@gardemex.example"));
        assertTrue(Utils.isValidEmail("first.last+vpn@mail.gardemex.example"));
        for (String bad : new String[] {"", "free", "free@", "@gardemex.example", "free@gardemex",
                "free gardemex@example.com", "free@@gardemex.example"}) {
            // Each bad address is passed as the assertion message, so a failure names the address
            // that was accepted.
            assertFalse(bad, Utils.isValidEmail(bad));
        }
    }

    @Test public void accountReplyDecoding() {
        // RFC 2202 test case 2: the server computes the same HMAC-SHA1 on its side.
        assertEquals("7/zfauXrL6LSdBbV8YTfnCWafHk=", Utils.hmacSha1("what do ya want for nothing?", "Jefe"));
        for (AccountType type : AccountType.values()) {
            // One reply is built per account type; each must decode under its own password, and
            // any other password must turn it into AT_Unknown.
            String reply = Utils.hmacSha1(String.valueOf(type.ordinal()), "paidpass1");
            assertEquals(type, Utils.decodeAccountResponse("paidpass1", reply));
            assertEquals(AccountType.AT_Unknown, Utils.decodeAccountResponse("paidpass2", reply));
        }
        // The server's failure reply matches no type's HMAC and decodes to AT_Unknown.
        assertEquals(AccountType.AT_Unknown, Utils.decodeAccountResponse("paidpass1", "-1"));
    }
}
