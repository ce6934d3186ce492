package m2.core.schema;

import aiur.nexus.common.NxException;

import m2.core.common.SearchExceptionType;

/**
 * The field convert exception
 * 
 * 
 */
public class FieldConvertException extends NxException implements SearchExceptionType{
	
	/**
	 * Codes combine by bitwise OR, so a cause's code and an explicit code are both kept.
	 * setErrorCode overwrites instead.
	 */
	int  errorCode = 0;

	private static final long serialVersionUID = 6459141323063899920L;

	/**
	 * constructor
	 * @param service service name
	 * @param module error occurred module name
	 * @param message exception message
	 */
	public FieldConvertException(String service, String module, String message) {
		super(service, module, message);
	}
	
	/**
	 * constructor
	 * @param service service name
	 * @param module error occurred module name
	 * @param message exception message
	 * @param cause cause of exception
	 */
	public FieldConvertException(String service, String module, String message, Throwable cause){
		super(service, module, message, cause);
		// Only causes that carry a code contribute. Any other cause leaves the code at 0.
		if( cause instanceof SearchExceptionType){
			errorCode |= ((SearchExceptionType)cause).getErrorCode();
		}
	}
	
	/**
	 * constructor
	 * @param service service name
	 * @param module error occurred module name
	 * @param message exception message
	 * @param errorCode errorCode
	 */
	public FieldConvertException(String service, String module, String message, int errorCode){
		this(service, module, message);
		this.errorCode |= errorCode;
	}
	
	/**
	 * constructor
	 * @param service service name
	 * @param module error occurred module name
	 * @param message exception message
	 * @param cause cause of exception 
	 * @param errorCode errorCode
	 */
	public FieldConvertException(String service, String module, String message, Throwable cause, int errorCode){
		this(service, module, message, cause);
		// Runs after the cause's code was taken, so cause 0x10 plus argument 0x08 gives 0x18.
		this.errorCode |= errorCode;
	}

	@Override
	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

}
