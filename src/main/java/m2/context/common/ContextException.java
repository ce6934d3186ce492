package m2.context.common;

/**
 * Thrown by the shared job status when the work of a collection has been cancelled.
 */
public class ContextException extends Exception {
	private static final long serialVersionUID = 1L;
}
