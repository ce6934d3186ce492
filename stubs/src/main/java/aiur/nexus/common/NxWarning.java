/*
 * Stand-in for the host server's warning class (aiur.nexus, not to be had): an NxException
 * that tells of a job ended on purpose (a cancel, a partial result) rather than a fault.
 */
package aiur.nexus.common;

public class NxWarning extends NxException {
	private static final long serialVersionUID = 1L;

	public NxWarning(String service, String module, String message) {
		super(service, module, message);
	}
}
