/*
 * Stand-in for the host server's component interface (aiur.nexus, not to be had): a component the
 * host starts, stops and asks for its state.
 */
package aiur.nexus.common;

public interface NxManagerable {
	void startComponent() throws NxException, InterruptedException;

	void stopComponent() throws NxException, InterruptedException;

	boolean isRunning();

	String getStatus() throws NxException;
}
