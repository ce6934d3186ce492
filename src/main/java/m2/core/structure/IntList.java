/*
 * Growable array of non-negative ints with a length-prefixed binary form written by writeTo and
 * read by readFrom. sortAndRemoveRedundancy turns it into a sorted set, after which
 * removeFromSortedIntList can subtract another sorted list in one merge pass.
 */
package m2.core.structure;

import aiur.forge.util.ByteUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class IntList {
  private int   nEntry;
  private int[] list;

  public IntList() {
    list = new int[16];
    nEntry = 0;
  }

  /**
   * Adopts the array as given; readFrom passes one of exactly nEntry length, so the next add grows
   * it.
   */
  private IntList(int nEntry, int[] list) {
    this.nEntry = nEntry;
    this.list = list;
  }

  public static IntList readFrom(InputStream in) throws IOException {
    int nEntry = ByteUtil.readInt(in);
    int[] list = new int[nEntry];
    for (int i = 0; i < nEntry; i++) {
      list[i] = ByteUtil.readInt(in);
    }

    return new IntList(nEntry, list);
  }

  public void writeTo(OutputStream out) throws IOException {
    ByteUtil.writeInt(out, nEntry);
    for (int i = 0; i < nEntry; i++) {
      ByteUtil.writeInt(out, list[i]);
    }
  }

  public int size() {
    return nEntry;
  }

  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("[ENTRY : " + nEntry + "]\n");
    for (int i = 0; i < nEntry; i++) {
      sb.append("[" + list[i] + "]\n");
    }
    return sb.toString();
  }

  public void add(int id) {
    // Negative ids are dropped silently.
    if (id < 0) return;
    if (nEntry >= list.length) {
      // Doubles the capacity, with a minimum of 16 so a zero-length array from readFrom can grow.
      int[] newList = new int[Math.max(list.length * 2, 16)];
      System.arraycopy(list, 0, newList, 0, nEntry);
      list = newList;
    }
    list[nEntry++] = id;
  }

  public void add(IntList l) {
    int n = l.nEntry;
    int[] e = l.list;
    for (int i = 0; i < n; i++) {
      add(e[i]);
    }
  }

  /**
   * index must be below size().
   */
  public int get(int index) {
    return list[index];
  }

  public void sortAndRemoveRedundancy() {
    if (nEntry == 0) return;

    Arrays.sort(list, 0, nEntry);

    // now remove redundancy
    int writePos = 1;
    int last = list[0];
    for (int i = 1; i < nEntry; i++) {
      int e = list[i];
      if (e != last) {
        list[writePos++] = e;
        last = e;
      }
    }

    nEntry = writePos;
  }
  
  /**
   * Both lists must be sorted ascending. This list [1,3,5,7] minus [3,6] keeps 1 because it is
   * below 3, drops 3, advances to 6 and keeps 5. At 7, [3,6] is exhausted, so 7 is copied through,
   * giving [1,5,7].
   */
  public void removeFromSortedIntList(IntList in) {
    int bSize = in.nEntry;
    int[] bList = in.list;
    int bPos = 0;
    
    if (bSize == 0) return;
    int inId = bList[bPos++];

    boolean done = false;
    int writePos = 0;
    int id, i;
    for (i = 0; i < this.nEntry; i++) {
      id = this.list[i];
      while (id > inId) {
        if (bPos == bSize) {
          done = true;
          break; // nothing to remove.
        }
        
        inId = bList[bPos++];
      }
      
      // Once the removal list is exhausted, the rest of this list is copied over unchanged.
      if (done) break; // flush!
      
      if (id < inId) {
        this.list[writePos++] = id;
      }      
      // remove it when inId == id
    }
    
    // FLUSH!
    for (; i < this.nEntry; i++) {
      this.list[writePos++] = this.list[i];
    }
    
    // set new size
    this.nEntry = writePos;
  }
}
