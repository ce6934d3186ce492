/*
 * Stand-in for the host server's message dispatcher (aiur.nexus, not to be had): the only message
 * the core sends is an alert, which the stand-in prints to standard error, with its causes.
 */
package aiur.nexus.service.dispatcher;

import aiur.nexus.common.msg.AlertingReqMsg;

public class Dispatcher {

	/** Always takes the message and returns true. */
	public static boolean putMessageIfAvailable(AlertingReqMsg msg) throws InterruptedException {
		StringBuilder b = new StringBuilder(msg.toString());
		for (Throwable t = msg.getException().getCause(); t != null; t = t.getCause())
			b.append("\n\tcaused by ").append(t);
		System.err.println(b);
		return true;
	}
}
