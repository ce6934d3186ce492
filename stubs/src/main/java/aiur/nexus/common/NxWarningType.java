/*
 * Stand-in for the host server's warning marker (aiur.nexus, not to be had).
 */
package aiur.nexus.common;

public interface NxWarningType {
}
