/*
 * Declares six cache operations, of which clear, close, reduce and done may throw NxException.
 */
package m2.core.structure;

import aiur.nexus.common.NxException;

public interface ReducibleMemoryCache
{
    public void clear() throws NxException;

    public void close() throws NxException;

    public void reduce() throws NxException;

    public void done() throws NxException;

    public void lock();

    public void unlock();
}
