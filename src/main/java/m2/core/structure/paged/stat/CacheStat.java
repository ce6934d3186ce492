/*
 * Counts cache gets, puts, removes, updates, hits and misses, with an optional warm-up. Gets are
 * always counted, but the other counters and memorySize change only while isEnable is true. The
 * no-argument constructor enables counting at once. With enableCount n, the n-th get turns
 * counting on, and the rates divide by the gets beyond n. For n = 100 and 150 gets, hitRate is
 * hitCount / 50.
 */
package m2.core.structure.paged.stat;

public class CacheStat {

	private Sequence getCount = new Sequence();

	private Sequence putCount = new Sequence();

	private Sequence removeCount = new Sequence();

	private Sequence updateCount = new Sequence();

	private Sequence missCount = new Sequence();

	private Sequence hitCount = new Sequence();

	private int memorySize = 0;

	private boolean isEnable = false;

	private int enableCount = 0;

	public CacheStat() {
		isEnable = true;
	}

	/**
	 * enableCount 0 must enable here, because getInc tests equality only after incrementing, so a
	 * count of 0 is never seen there.
	 */
	public CacheStat(int enableCount) {
		this.enableCount = enableCount;
		isEnable = (enableCount == 0);
	}

	/**
	 * The equality test fires once; after that, isEnable stays true.
	 */
	public void getInc() {
		getCount.increment();
		if (getCount.getValue() == enableCount) {
			isEnable = true;
		}
	}

	/**
	 * memorySize is the sum of put sizes minus removed sizes, both counted only while enabled.
	 */
	public void putInc(int size) {
		if(isEnable) {
			putCount.increment();
			memorySize += size;
		}
	}

	public void removeInc(int size) {
		if(isEnable) {
			removeCount.increment();
			memorySize -= size;
		}
	}

	public void updateInc() {
		if(isEnable) {
			updateCount.increment();
		}
	}

	public void missInc() {
		if(isEnable) {
			missCount.increment();
		}
	}

	public void hitInc() {
		if(isEnable) {
			hitCount.increment();
		}
	}

	/**
	 * Until gets pass enableCount, the divisor is zero or negative; with zero, the double division
	 * gives NaN or Infinity.
	 */
	public double hitRate() {
		return (double) hitCount.getValue()/(getCount.getValue() - enableCount);
	}

	public double missRate() {
		return (double) missCount.getValue()/(getCount.getValue() - enableCount);
	}

	private double hitRatePercentage() {
		return hitRate()*100;
	}

	private double missRatePercentage() {
		return missRate()*100;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();

		sb.append("[Cache Stat]");
		sb.append("\ngetCount \t: [" + (getCount.getValue() - enableCount) + "]");
		sb.append("\nputCount \t: [" + (putCount.getValue()) + "]");
		sb.append("\nremoveCount \t: [" + (removeCount.getValue()) + "]");
		sb.append("\nupdateCount \t: [" + (updateCount.getValue()) + "]");
		sb.append("\nhitCount \t: [" + (hitCount.getValue()) + "]");
		sb.append("\nmissCount \t: [" + (missCount.getValue()) + "]");
		sb.append("\nhitRate \t: [" + hitRate() + "]");
		sb.append("\nmissRate \t: [" + missRate() + "]");

		return sb.toString();
	}

	/**
	 * Same as toString, but the rates are scaled to percent and memorySize is added.
	 */
	public String toStringPercentage() {
		StringBuffer sb = new StringBuffer();

		sb.append("[Cache Stat]");
		sb.append("\ngetCount \t: [" + (getCount.getValue() - enableCount) + "]");
		sb.append("\nputCount \t: [" + (putCount.getValue()) + "]");
		sb.append("\nremoveCount \t: [" + (removeCount.getValue()) + "]");
		sb.append("\nupdateCount \t: [" + (updateCount.getValue()) + "]");
		sb.append("\nhitCount \t: [" + (hitCount.getValue()) + "]");
		sb.append("\nmissCount \t: [" + (missCount.getValue()) + "]");
		sb.append("\nhitRate \t: [" + hitRatePercentage() + "]");
		sb.append("\nmissRate \t: [" + missRatePercentage() + "]");
		sb.append("\nmemoryUsage \t : [" + memorySize + "]");

		return sb.toString();
	}

	/**
	 * Resets the six counters only; memorySize, isEnable and enableCount keep their values, so
	 * afterwards getCount minus enableCount can be negative.
	 */
	public void init() {
		getCount.initialize();
		putCount.initialize();
		removeCount.initialize();
		updateCount.initialize();
		missCount.initialize();
		hitCount.initialize();
	}

}
