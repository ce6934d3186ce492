/*
 * Error codes are merged with bitwise OR: a code starts at 0, may take the code of a cause that
 * implements SearchExceptionType, and may then have a code given to the constructor OR-ed in.
 */
package m2.core.common;

import aiur.nexus.common.NxException;

import m2.context.common.ContextException;

public class SearchException extends NxException implements SearchExceptionType {
	int errorCode = 0;
	public SearchException(String service, String module, String message, Throwable cause, int errorCode) {
		this(service,module,message, cause);
		this.errorCode |= errorCode; 
	}
	/**
	 * The cause's code is inherited only when the cause implements SearchExceptionType; any other
	 * cause leaves the code at 0.
	 */
	public SearchException(String service, String module, String message, Throwable cause) {
		super(service, module, message, cause);
		if ( cause instanceof SearchExceptionType ) {
			this.errorCode |= ((SearchExceptionType)cause).getErrorCode();
		}
	}

	public SearchException(String service, String module, String message) {
		super(service, module, message);
	}

	public SearchException(String service, String module, String message, int errorCode) {
		this(service,module,message);
		this.errorCode |= errorCode; 
	}

	private static final long serialVersionUID = -5372889070239233163L;

	public SearchException(ContextException ce) {
		super(ce);
	}
	
	public int getErrorCode() {
		return errorCode;
	}
	
	/**
	 * Unlike the constructors, this replaces the code instead of OR-ing into it.
	 */
	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

}
