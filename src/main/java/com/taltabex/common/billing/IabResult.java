package com.taltabex.common.billing;

/**
 * Outcome of a billing operation: a response code (0 is success; the store's codes are positive,
 * the helper's own errors are -1001 and below) and a message.
 */
public class IabResult {
	int mResponse;
	String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public int getResponse() { return mResponse; }
	public String getMessage() { return mMessage; }
	public boolean isSuccess() { return mResponse == 0; }
	public boolean isFailure() { return !isSuccess(); }

	@Override
	public String toString() { return "IabResult: " + mMessage + " (response: " + mResponse + ")"; }
}
