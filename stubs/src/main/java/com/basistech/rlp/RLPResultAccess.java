/*
 * Stand-in for the result access of the licensed linguistics platform com.basistech.rlp (outside
 * code that cannot be had; see RLPEnvironment). A context never holds results here, since every
 * text is refused.
 */
package com.basistech.rlp;

import java.util.List;
import java.util.Map;

public class RLPResultAccess {

	private final RLPContext context;

	public RLPResultAccess(RLPContext context) {
		this.context = context;
	}

	/**
	 * The list result of the given type (0 tokens, 1 parts of speech, 8 stems, ...) of the last
	 * processed text; null when the context holds none.
	 */
	@SuppressWarnings("rawtypes")
	public List getListResult(int type) throws RLPException {
		if (context.isClosed())
			throw new RLPException("context closed");
		return null;
	}

	/**
	 * The map result of the given type (10 compounds, ...); null when the context holds none.
	 */
	@SuppressWarnings("rawtypes")
	public Map getMapResult(int type) throws RLPException {
		if (context.isClosed())
			throw new RLPException("context closed");
		return null;
	}
}
