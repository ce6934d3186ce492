/*
 * Stand-in for the host server's business component interface (aiur.nexus, not to be had): a
 * component told when the settings have been reloaded.
 */
package aiur.nexus.observer;

import aiur.nexus.common.NxException;

public interface IBusiness {
	void reloadSettings() throws NxException, InterruptedException;
}
