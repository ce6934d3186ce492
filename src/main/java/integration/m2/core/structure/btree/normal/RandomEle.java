/*
 * An RngPack RandomElement whose raw source is Math.random, returning doubles in [0.0, 1.0).
 */
package integration.m2.core.structure.btree.normal;

import edu.cornell.lassp.houle.RngPack.RandomElement;

public class RandomEle extends RandomElement { 

	private static final long serialVersionUID = 3258132436104918066L;

	public double raw () {
		return Math.random();
	}

}
