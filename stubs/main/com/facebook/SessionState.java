// Stand-in for the Facebook SDK's SessionState: written for this app, only the states it uses.
package com.facebook;

public enum SessionState {
    OPENED,
    OPENED_TOKEN_UPDATED
}
