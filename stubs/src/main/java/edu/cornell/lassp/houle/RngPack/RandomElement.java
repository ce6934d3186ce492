/*
 * Stand-in for RandomElement of the RngPack library (edu.cornell.lassp.houle.RngPack, not in the
 * build): the abstract, serializable base of its random number generators, whose subclasses give
 * raw(), a uniform double in [0, 1).
 */
package edu.cornell.lassp.houle.RngPack;

import java.io.Serializable;

public abstract class RandomElement implements Serializable {
	private static final long serialVersionUID = 1L;

	public abstract double raw();
}
