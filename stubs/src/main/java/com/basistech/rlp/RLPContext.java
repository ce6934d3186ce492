/*
 * Stand-in for a processing context of the licensed linguistics platform com.basistech.rlp
 * (outside code that cannot be had; see RLPEnvironment): with no licence, it refuses every text.
 */
package com.basistech.rlp;

import com.basistech.util.LanguageCode;

public class RLPContext {

	private final RLPEnvironment environment;
	private boolean closed;

	RLPContext(RLPEnvironment environment, ContextParameters params) {
		this.environment = environment;
	}

	/**
	 * Always refused: no licence covers the language. The context then holds no results.
	 */
	public void process(char[] text, int start, int length, LanguageCode language) throws RLPException {
		if (closed)
			throw new RLPException("context closed");
		if (!environment.hasLicenseForLanguage(language, 539))
			throw new RLPException("no licence for base linguistics"
					+ (language == null ? " (unknown language)" : " in " + language.languageName()));
	}

	boolean isClosed() {
		return closed;
	}

	public void close() {
		closed = true;
	}
}
