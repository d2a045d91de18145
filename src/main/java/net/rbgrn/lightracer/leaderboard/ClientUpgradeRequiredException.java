/*
 * A GatewayException subtype, so handlers catching GatewayException also catch it; each
 * constructor forwards its message and cause to the parent's matching constructor.
 */
package net.rbgrn.lightracer.leaderboard;

public class ClientUpgradeRequiredException extends GatewayException {

	private static final long serialVersionUID = -9039603766301813343L;

	public ClientUpgradeRequiredException() {
		super();
	}

	public ClientUpgradeRequiredException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public ClientUpgradeRequiredException(String detailMessage) {
		super(detailMessage);
	}

	public ClientUpgradeRequiredException(Throwable throwable) {
		super(throwable);
	}
}
