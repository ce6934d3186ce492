/*
 * Single-method contract: reduce(), which may fail with NxException.
 */
package m2.core.structure.paged;

import aiur.nexus.common.NxException;

public interface Reduceable {
	public void reduce() throws NxException;
}
