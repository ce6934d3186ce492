/*
 * Contract for a store from int keys to byte arrays, with whole-array, slice and bulk writes and
 * reads; get and getBulk fill a caller-supplied buffer and return a boolean.
 */
package m2.core.structure;

import aiur.nexus.common.NxException;

public interface IntToByteMap {
  public String getName();

  public long size();

  public void close() throws NxException;

  public void flush() throws NxException;

  public void clear() throws NxException;

  public void put(int key, byte[] data) throws NxException;

  public void put(int key, byte[] data, int offset, int length) throws NxException;

  public boolean get(int key, byte[] result) throws NxException;

  public boolean getBulk(int[] keys, int from, int to, byte[] result) throws NxException;
}
