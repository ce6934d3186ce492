/*
 * Holds a sequence of 16-bit symbols in a char array and caches the alphabet size, taken as the
 * largest symbol plus one. A dirty flag makes getSymbolCount recompute that size on demand. The
 * statistics methods size their frequency tables by this count, so every stored symbol must lie
 * below it. After editing symbols through symbols(), call setDirtyMaxSymbol or setSymbolCount.
 * printEntropy sorts symbol frequencies and passes the nonzero ones to
 * calculate_minimum_redundancy, which turns them into optimal prefix code lengths.
 */
package m2.core.util.container;

import java.util.Arrays;

public class SymbolArray {
  protected int length;
  protected boolean dirtyMaxSymbol;
  protected int symbolCount;
  protected char symbols[]; // short数据，两个字节

  public SymbolArray() {
    length = 0;
    symbols = new char[0];
    dirtyMaxSymbol = true;
  }

  public SymbolArray(int l) {
    length = l;
    symbols = new char[length];
    dirtyMaxSymbol = true;
  }

  public SymbolArray(char[] s, int off, int len) {
    this.length = len;
    symbols = new char[length];
    System.arraycopy(s, off, symbols, 0, length);
    dirtyMaxSymbol = true;
  }

  public SymbolArray(char[] s) {
    this.length = s.length;
    symbols = new char[length];
    System.arraycopy(s, 0, symbols, 0, length);
    dirtyMaxSymbol = true;
  }

  public SymbolArray(String s) {
    symbols = s.toCharArray();
    length = symbols.length;
    dirtyMaxSymbol = true;
  }

  public SymbolArray(SymbolArray s) {
    length = s.length;
    symbols = new char[length];
    System.arraycopy(s.symbols, 0, symbols, 0, length);
    this.symbolCount = s.symbolCount;
    dirtyMaxSymbol = false;
  }

  public void calcSymbolCount() {
    char max = 0;
    for (int i = 0; i < length; i++) {
      if (symbols[i] > max) max = symbols[i];
    }
    symbolCount = max + 1;
    dirtyMaxSymbol = false;
  }

  public void setSymbolCount(int newSymbolCount) {
    symbolCount = newSymbolCount;
    dirtyMaxSymbol = false;
  }

  public int getSymbolCount() {
    if (dirtyMaxSymbol) {
      calcSymbolCount();
    }
    return symbolCount;
  }

  public char[] symbols() {
    return symbols;
  }

  public int length() {
    return length;
  }

  public void setDirtyMaxSymbol() {
    dirtyMaxSymbol = true;
  }

  /**
   * Fills ranking with the most frequent symbols and percent with their share of length. It
   * repeatedly takes the largest remaining count and zeroes it, and ties go to the lowest symbol.
   * For example, symbols 1,1,0 give ranking [1,0] and percent [66.7,33.3]. Once no occurring
   * symbols remain, further slots get symbol 0 and keep their old percent.
   */
  public void calcTopDistribution(int[] ranking, float[] percent) {
    int end = Math.min(ranking.length, percent.length);
    int symbolCount = getSymbolCount();
    int[] stat = new int[symbolCount];
    for (int i = 0; i < symbolCount; i++) {
      stat[i] = 0;
    }
    for (int i = 0; i < length; i++) {
      stat[symbols[i]]++;
    }

    for (int i = 0; i < end && i < symbolCount; i++) {
      int max = 0;
      int maxIndex = 0;
      for (int j = 0; j < symbolCount; j++) {
        if (stat[j] > max) {
          max = stat[j];
          maxIndex = j;
        }
      }
      ranking[i] = maxIndex;
      if (stat[maxIndex] != 0) percent[i] = (float)(stat[maxIndex] * 100.0) / length;
      stat[maxIndex] = 0;
    }
  }

  public void printEntropy() {
    int len = length();
    int nSymbol = getSymbolCount();
    char[] ss = symbols();
    // 字符频率计算
    int[] freq = new int[nSymbol];
    int[] freqCopy = new int[nSymbol];
    for (int i = 0; i < nSymbol; i++) {
      freq[i] = 0;
    }
    for (int i = 0; i < len; i++) {
      freq[ss[i]]++;
    }
    // 词频排序
    Arrays.sort(freq);
    System.arraycopy(freq, 0, freqCopy, 0, nSymbol);

    // 计算熵
    double ent = 0;
    for (int i = 0; i < nSymbol; i++) {
      double prob = freq[i] / (double)len;
      // A zero frequency gives NaN here, and the > 0 test skips it.
      double oneEnt = -prob * Math.log(prob) / Math.log(2);
      if (oneEnt > 0) {
        ent += oneEnt;
      }
    }

    // 计算最小冗余编码码长
    int zeros = 0;
    while (zeros < nSymbol && freq[zeros] == 0) {
      zeros++;
    }
    // The code-length routine needs ascending, nonzero weights, hence the sort and the skipped
    // leading zeros. Zero-frequency slots keep length 0 and stay aligned with freqCopy.
    int[] lens = Arrays.copyOfRange(freq, zeros, nSymbol);
    calculate_minimum_redundancy(lens, lens.length);
    System.arraycopy(lens, 0, freq, zeros, lens.length);
    int bits = 0;
    for (int i = 0; i < nSymbol; i++) {
      bits += freq[i] * freqCopy[i];
    }
    // 输出结果
    int i = 0, p = nSymbol - 1;
    for (; i < nSymbol && i < 5; i++, p--) {
      System.out.println("f_" + i + " = " + freqCopy[p] + ", |c_" + i + "| = " + freq[p]);
    }
    // The percentage by which the average code length exceeds the entropy.
    double ineffi = 100.0 * bits / len / ent - 100;
    System.out.println("entropy=" + ent + " bps, minimum-redundancy=" + (double)bits / len + " bps ("
        + ineffi + "%), bits=" + bits);
  }

  // 在原地把升序排列的频率数组替换为最小冗余编码的码长
  private void calculate_minimum_redundancy(int A[], int n) {
    int root; /* next root node to be used */
    int leaf; /* next leaf to be used */
    int next_avbl; /* next "available" spot in the */
    /* node-array */
    int avbl; /* number of available nodes */
    int used; /* number of internal nodes */
    int dpth; /* current depth of leaves */

    if (n == 0) {
      return;
    }
    if (n == 1) {
      A[0] = 0;
      return;
    }
    // The first pass merges the two lightest of the unused leaves and internal nodes. It stores
    // each new internal node's weight at next_avbl and overwrites a consumed internal node with
    // its parent's index.
    A[0] += A[1];
    root = 0;
    leaf = 2;
    for (next_avbl = 1; next_avbl < n - 1; next_avbl++) {
      if (leaf >= n || A[root] < A[leaf]) {
        A[next_avbl] = A[root];
        A[root++] = next_avbl;
      }
      else
        A[next_avbl] = A[leaf++];

      if (leaf >= n || (root < next_avbl && A[root] < A[leaf])) {
        A[next_avbl] += A[root];
        A[root++] = next_avbl;
      }
      else
        A[next_avbl] += A[leaf++];
    }

    // The second pass turns parent indices into depths: the root gets 0, and each earlier internal
    // node gets one more than its parent.
    A[n - 2] = 0;
    for (next_avbl = n - 3; next_avbl >= 0; next_avbl--)
      A[next_avbl] = A[A[next_avbl]] + 1;

    // The third pass counts the internal nodes at each depth; the available slots they leave are
    // leaves at that depth. Leaves are written from the end, so the largest weights get the
    // shortest lengths. For example, weights 1,1,2 become lengths 2,2,1.
    avbl = 1;
    used = 0;
    dpth = 0;
    root = n - 2;
    next_avbl = n - 1;
    while (avbl > 0) {
      while (root >= 0 && A[root] == dpth) {
        used++;
        root--;
      }
      while (avbl > used) {
        A[next_avbl--] = dpth;
        avbl--;
      }
      avbl = 2 * used;
      dpth++;
      used = 0;
    }
  }
}
