// Stand-in for Google Play billing's IabResult: written for this app, only what it calls.
package com.android.vending.util;

/**
 * The outcome of a billing step: a response code (0 is success) and a message.
 */
public class IabResult {

	private final int response;
	private final String message;

	IabResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public int getResponse() {
		return response;
	}

	public String getMessage() {
		return message;
	}

	public boolean isSuccess() {
		return response == IabHelper.RESPONSE_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}
}
