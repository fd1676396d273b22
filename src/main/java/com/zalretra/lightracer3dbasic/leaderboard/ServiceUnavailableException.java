package com.zalretra.lightracer3dbasic.leaderboard;

/**
 * Raised when the server answers with error_code 3. The message comes from a string resource.
 */
public class ServiceUnavailableException extends GatewayException {

	/**
	 * Set explicitly so serialized instances do not depend on a derived id.
	 */
	private static final long serialVersionUID = -2786094512907634519L;

	public ServiceUnavailableException() {
		super();
	}

	public ServiceUnavailableException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public ServiceUnavailableException(String detailMessage) {
		super(detailMessage);
	}

	public ServiceUnavailableException(Throwable throwable) {
		super(throwable);
	}

}
