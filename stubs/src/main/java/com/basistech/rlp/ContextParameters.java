/*
 * Stand-in for the context settings of the licensed linguistics platform com.basistech.rlp
 * (outside code that cannot be had; see RLPEnvironment).
 */
package com.basistech.rlp;

import java.io.File;

public class ContextParameters {

	private File contextDefinition;

	public ContextParameters() {
	}

	public void setContextDefinition(File file) {
		contextDefinition = file;
	}
}
