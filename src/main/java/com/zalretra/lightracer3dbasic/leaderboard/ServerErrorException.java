package com.zalretra.lightracer3dbasic.leaderboard;

/**
 * Raised when the server's reply is not JSON. The message comes from a string resource.
 */
public class ServerErrorException extends GatewayException {

	/**
	 * Set explicitly so serialization does not derive one from the class shape.
	 */
	private static final long serialVersionUID = 6318845105947263718L;

	public ServerErrorException() {
		super();
	}

	public ServerErrorException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public ServerErrorException(String detailMessage) {
		super(detailMessage);
	}

	public ServerErrorException(Throwable throwable) {
		super(throwable);
	}

}
