/*
 * Stand-in for the host server's alert message (aiur.nexus, not to be had): an error that the
 * core reports without failing, for the host to pass on to the operator.
 */
package aiur.nexus.common.msg;

import aiur.nexus.common.NxException;

public class AlertingReqMsg {
	private final NxException exception;

	private AlertingReqMsg(NxException exception) {
		this.exception = exception;
	}

	public static AlertingReqMsg create(NxException e) {
		return new AlertingReqMsg(e);
	}

	public NxException getException() {
		return exception;
	}

	public String toString() {
		return "[ALERT] " + exception;
	}
}
