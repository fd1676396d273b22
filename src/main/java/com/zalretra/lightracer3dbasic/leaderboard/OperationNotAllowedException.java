/*
 * Gateway failure that the leaderboard gateway raises when a server reply carries error_code 1,
 * with a localized message; each constructor only passes its arguments to GatewayException.
 */
package com.zalretra.lightracer3dbasic.leaderboard;

public class OperationNotAllowedException extends GatewayException {

	private static final long serialVersionUID = -157204602864586693L;

	public OperationNotAllowedException() {
		super();
	}

	public OperationNotAllowedException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public OperationNotAllowedException(String detailMessage) {
		super(detailMessage);
	}

	public OperationNotAllowedException(Throwable throwable) {
		super(throwable);
	}

}
