/*
 * Checked base exception for the leaderboard package; its constructors pass an optional message
 * and cause straight to Exception and add no state.
 */
package com.zalretra.lightracer3dbasic.leaderboard;

public class GatewayException extends Exception
{
	private static final long serialVersionUID = 2410447432112178586L;

	public GatewayException()
	{
	}

	public GatewayException(String detailMessage, Throwable throwable)
	{
		super(detailMessage, throwable);
	}

	public GatewayException(String detailMessage)
	{
		super(detailMessage);
	}

	public GatewayException(Throwable throwable)
	{
		super(throwable);
	}
}
