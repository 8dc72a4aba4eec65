/*
 * Stand-in for the billing client's result of one call (see IabHelper): a response code, 0 for
 * success, and a message.
 */
package com.android.app.billing.util;

public class IabResult {
	private final int response_;
	private final String message_;

	public IabResult(int response, String message) {
		response_ = response;
		message_ = message;
	}

	public int getResponse() {
		return response_;
	}

	public String getMessage() {
		return message_;
	}

	public boolean isSuccess() {
		return response_ == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}
}
