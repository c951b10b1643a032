// Stand-in for the Facebook SDK's FacebookException: written for this app, only what it calls.
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
