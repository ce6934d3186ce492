/*
 * Stand-in for the environment of the licensed linguistics platform com.basistech.rlp (outside
 * code that cannot be had). There is no licence here: every licence question is answered no, and a
 * context refuses to process any text (RLPContext.process throws RLPException), so an analysis
 * through it ends at that refusal.
 */
package com.basistech.rlp;

import com.basistech.util.LanguageCode;

public class RLPEnvironment {

	/**
	 * Receives the platform's diagnostic messages (channel 0 warning, 1 error, 2 information).
	 */
	public interface LogCallback {
		void message(int channel, String message);
	}

	private final EnvironmentParameters params;
	private boolean initialized;

	public RLPEnvironment(EnvironmentParameters params) {
		this.params = params;
	}

	public void initialize() throws RLPException {
		initialized = true;
	}

	public boolean hasLicenses() {
		return false;
	}

	public boolean hasLicenseForLanguage(LanguageCode language, int feature) {
		return false;
	}

	public boolean hasLicenseForNamedFeature(String feature, int version) {
		return false;
	}

	public RLPContext getContext(ContextParameters contextParams) throws RLPException {
		if (!initialized)
			throw new RLPException("environment not initialized: " + params.getEnvironmentDefinition());
		return new RLPContext(this, contextParams);
	}
}
