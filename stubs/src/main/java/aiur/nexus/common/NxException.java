/*
 * Stand-in for the host server's exception class (aiur.nexus, not to be had): the checked
 * exception that the core throws, with the service and module that raised it.
 */
package aiur.nexus.common;

public class NxException extends Exception {
	private static final long serialVersionUID = 1L;

	private final String service;
	private final String module;

	public NxException(String service, String module, String message) {
		this(service, module, message, null);
	}

	public NxException(String service, String module, String message, Throwable cause) {
		super(message, cause);
		this.service = service;
		this.module = module;
	}

	public NxException(Throwable cause) {
		this(cause instanceof NxException ? ((NxException) cause).getService() : null,
				cause instanceof NxException ? ((NxException) cause).getModule() : null,
				cause == null ? null : cause.getMessage(), cause);
	}

	public String getService() {
		return service;
	}

	public String getModule() {
		return module;
	}

	public String toString() {
		return getClass().getName() + ": [" + service + "] [" + module + "] " + getMessage();
	}
}
