/*
 * Gateway failure raised when a server reply carries error_code 4; its message is the reply's
 * error_text as the server sent it, not a localized string.
 */
package com.zalretra.lightracer3dbasic.leaderboard;

public class ServerValidationException extends GatewayException {

	private static final long serialVersionUID = -5157703107841698437L;

	public ServerValidationException() {
		super();
	}

	public ServerValidationException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public ServerValidationException(String detailMessage) {
		super(detailMessage);
	}

	public ServerValidationException(Throwable throwable) {
		super(throwable);
	}

}
