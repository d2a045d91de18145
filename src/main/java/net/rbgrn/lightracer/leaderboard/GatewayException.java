/*
 * A checked exception for the leaderboard package; every constructor passes its message and cause
 * unchanged to Exception.
 */
package net.rbgrn.lightracer.leaderboard;

public class GatewayException extends Exception {

	private static final long serialVersionUID = 2410447432112178586L;

	public GatewayException() {
		super();
	}

	public GatewayException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public GatewayException(String detailMessage) {
		super(detailMessage);
	}

	public GatewayException(Throwable throwable) {
		super(throwable);
	}
}
