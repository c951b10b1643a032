// Stand-in for the Facebook SDK's FacebookOperationCanceledException: written for this app, only
// what it calls.
package com.facebook;

/**
 * The user closed a dialog without finishing it.
 */
public class FacebookOperationCanceledException extends FacebookException {

    public FacebookOperationCanceledException(String message) {
        super(message);
    }
}
