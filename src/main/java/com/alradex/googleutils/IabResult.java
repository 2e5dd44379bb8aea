/*
 * Immutable pair of a response code and a message. Success means exactly RESPONSE_OK (0), so every
 * other code is a failure, including the negative local ones. toString gives, for example, "User
 * cancelled. (response 1)".
 */
package com.alradex.googleutils;

/**
 * Outcome of an in-app billing operation: a response code (see IabHelper) and a message.
 */
public class IabResult
{
	private final int mResponse;
	private final String mMessage;

	public IabResult(int response, String message)
	{
		mResponse = response;
		mMessage = message;
	}

	public boolean isSuccess() { return mResponse == IabHelper.RESPONSE_OK; }
	public boolean isFailure() { return !isSuccess(); }

	@Override
	public String toString()
	{
		return mMessage + " (response " + mResponse + ")";
	}
}
