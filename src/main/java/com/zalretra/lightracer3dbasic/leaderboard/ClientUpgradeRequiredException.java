/*
 * Checked exception that extends GatewayException, so any handler catching GatewayException also
 * catches it; each constructor only forwards its message and cause to the parent.
 */
package com.zalretra.lightracer3dbasic.leaderboard;

public class ClientUpgradeRequiredException extends GatewayException
{
	private static final long serialVersionUID = -9039603766301813343L;

	public ClientUpgradeRequiredException()
	{
	}

	public ClientUpgradeRequiredException(String detailMessage, Throwable throwable)
	{
		super(detailMessage, throwable);
	}

	public ClientUpgradeRequiredException(String detailMessage)
	{
		super(detailMessage);
	}

	public ClientUpgradeRequiredException(Throwable throwable)
	{
		super(throwable);
	}
}
