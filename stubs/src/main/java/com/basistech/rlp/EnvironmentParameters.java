/*
 * Stand-in for the environment settings of the licensed linguistics platform com.basistech.rlp
 * (outside code that cannot be had; see RLPEnvironment).
 */
package com.basistech.rlp;

import java.io.File;

public class EnvironmentParameters {

	private File environmentDefinition;

	public EnvironmentParameters() {
	}

	public void setEnvironmentDefinition(File file) {
		environmentDefinition = file;
	}

	File getEnvironmentDefinition() {
		return environmentDefinition;
	}
}
