/*
 * Stand-in for the checked exception of the licensed linguistics platform com.basistech.rlp
 * (outside code that cannot be had; see RLPEnvironment).
 */
package com.basistech.rlp;

public class RLPException extends Exception {

	private static final long serialVersionUID = 1L;

	public RLPException(String message) {
		super(message);
	}
}
