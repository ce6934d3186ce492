/*
 * Turns group counts over integer prices into a few price-range buckets, and turns a "low~high"
 * filter string into a range filter on the category. rearrange reads the ids, decimal price
 * strings, and their counts from the inherited result. makeRangeSplit picks cut points from the
 * count-weighted mean and standard deviation, rounding each through checkPriceBound and roundNum.
 * The result is then replaced by range labels and their summed counts, passed on through the
 * newIds and newValues fields.
 */
package m2.core.index.group;

import aiur.forge.util.StringTokenizer;
import aiur.nexus.common.NxException;

import m2.context.msg.protocol.query.FilterSet;

public class IntPriceRangeGroupCounter extends GroupCounter {
	/**
	 * Final cut, so every value below it falls into the last bucket.
	 */
	private final int MAX_BOUND = 999999999;
	private char[][] newIds;
	private int[] newValues;

	public IntPriceRangeGroupCounter(GroupInfoService groupService,
			int bulkFactor, byte orderOperation, char[] orderArg,
			char[] category, char[] filter) throws NxException {
		super(groupService, bulkFactor, orderOperation, orderArg, category,
				filter);
	}

	@Override
	public FilterSet getGroupFilterSet() throws NxException {
		// e.g) filter = 1000~3000
		if (filter == null || filter.length == 0)
			return null;
		final char[][] range = StringTokenizer.token(String.valueOf(filter),
				'~');
		// Only exactly two tokens form a range; "1000~3000" gives 1000 and 3000, and any other
		// shape throws.
		if (range.length == 2) {
			return new FilterSet(FilterSet.OP_RANGE, category, range);
		} else {
			throw new NxException("IntPriceRangeGroupCounter",
					"[ERROR] get group filter set",
					"Illegal Group Filter argument : " + new String(filter));
		}
	}

	@Override
	protected void rearrange() throws NxException {
		// makeRangeSplit must run first, since it sets newIds and newValues.
		makeRangeSplit(result.getIds(), result.getIntValues());
		result.setIds(newIds);
		result.setValues(newValues);
		result.trimSize(newIds.length);
	}

	private void makeRangeSplit(final char[][] values, final int[] counts) {
		final int len = result.groupResultSize();
		int minerNum = 0;
		final int[] miner = new int[len];
		for (int i = 0; i < len; i++) {
			// Every id must parse as an int, or parseInt throws.
			miner[minerNum++] = Integer.parseInt(String.valueOf(values[i]));
		}
		int totalNum = counts[0];
		int totalMax = miner[0], totalMin = miner[0];
		double totalSum = (double) miner[0] * counts[0];

		for (int i = 1; i < minerNum; i++) {
			totalNum += counts[i];
			totalSum += (double) miner[i] * counts[i];
			if (totalMin > miner[i])
				totalMin = miner[i];
			else if (totalMax < miner[i])
				totalMax = miner[i];
		}
		// Example: 1000 with count 3 and 5000 with count 1 give sum 8000 over 4, avg 2000;
		// variance (3 * 1000² + 3000²) / 4 = 3,000,000, std dev about 1732.
		final int totalAvg = (int) (totalSum / totalNum);
		double totalStdDev = 0;
		for (int i = 0; i < minerNum; i++)
			totalStdDev += counts[i]
					* ((miner[i] - totalAvg) * (double) (miner[i] - totalAvg));
		totalStdDev = Math.sqrt(totalStdDev / totalNum);

		// With that example minPrice 267 is raised to totalMin 1000, while maxPrice 3732 stays
		// below 5000.
		int minPrice = (int) (totalAvg - totalStdDev);
		if (minPrice < totalMin) {
			minPrice = totalMin;
		}
		int maxPrice = (int) (totalAvg + totalStdDev);
		if (maxPrice > totalMax) {
			maxPrice = totalMax;
		}
		int range = maxPrice - minPrice;
		// A bound within a fifth of the range of an extreme snaps to it; in the example 5000 -
		// 3732 = 1268 is not below 2732 / 5 = 546, so maxPrice stays.
		if (minPrice - totalMin < range / 5) {
			minPrice = totalMin;
		}
		if (totalMax - maxPrice < range / 5) {
			maxPrice = totalMax;
		}
		int newbound;
		// Four zones by default, one fewer when a cut is placed at minPrice and one more when no
		// cut is placed at maxPrice. At most four cuts arise before the three appended below, so
		// seven fit in ten slots.
		int zoneNum = 4;
		int ncut = 0;
		final int[] cut = new int[10];
		final int[] cutnum = new int[10];

		if (minPrice != totalMin) {
			newbound = checkPriceBound(totalMin, minPrice);
			if (newbound > 0) {
				cut[ncut] = newbound;
				cutnum[ncut] = 0;
				ncut++;
			}
			zoneNum--;
		}
		if (maxPrice == totalMax) {
			zoneNum++;
		}
		range = maxPrice - minPrice;
		int zoneDiff = range / zoneNum;
		int tmp_bound;
		for (int i = 1; i < zoneNum; i++) {
			tmp_bound = minPrice + zoneDiff * i;
			if (ncut == 0) {
				newbound = checkPriceBound(totalMin, tmp_bound);
				if (newbound > 0) {
					cut[ncut] = newbound;
					cutnum[ncut] = 0;
					ncut++;
				}
			} else {
				// Each boundary is rounded relative to the previous cut, and checkPriceBound never
				// returns that cut again.
				newbound = checkPriceBound(cut[ncut - 1], tmp_bound);
				if (newbound > 0) {
					cut[ncut] = newbound;
					cutnum[ncut] = 0;
					ncut++;
				}
			}
		}
		if (maxPrice != totalMax) {
			if (ncut == 0) {
				newbound = checkPriceBound(totalMin, maxPrice);
				if (newbound > 0) {
					cut[ncut] = newbound;
					cutnum[ncut] = 0;
					ncut++;
				}
			} else {
				newbound = checkPriceBound(cut[ncut - 1], maxPrice);
				if (newbound > 0) {
					cut[ncut] = newbound;
					cutnum[ncut] = 0;
					ncut++;
				}
			}
		}

		// Example: cuts 1000 and 30000 give 20000 <= 30000, so the first becomes roundNum(15000,
		// 1) = 10000.
		if (ncut > 1 && cut[0] * 20 <= cut[1]) {
			cut[0] = roundNum(cut[1] / 2, 1);
		}

		// Shift all cuts up by one and prepend half of the old first cut, rounded.
		for (int i = ncut; i > 0; i--) {
			cut[i] = cut[i - 1];
			cutnum[i] = cutnum[i - 1];
		}
		cut[0] = roundNum(cut[1] / 2, 1);
		cutnum[0] = 0;
		ncut++;
		// Example: a last cut of 40000 appends roundNum(60000, 1) = 60000.
		cut[ncut] = roundNum((int) (cut[ncut - 1] * 1.5), 1);
		cutnum[ncut] = 0;
		ncut++;
		cut[ncut] = MAX_BOUND;
		cutnum[ncut] = 0;
		ncut++;
		// Each value counts toward the first cut strictly above it, so bucket j holds values from
		// cut[j-1] up to cut[j] - 1.
		for (int i = 0; i < minerNum; i++) {
			for (int j = 0; j < ncut; j++) {
				if (miner[i] < cut[j]) {
					cutnum[j] += counts[i];
					break;
				}
			}
		}
		// performe range split
		final char[][] result = new char[ncut][];
		final int[] resultCount = new int[ncut];
		int resultNum = 0;
		int zeroCount = 0;
		int lastCut = totalMin;
		for (int i = 0; i < ncut; i++) {
			// Empty buckets are skipped except the last; zeroCount remembers how many, and the
			// next non-empty label starts at the cut before them. Example: cuts 10000, 20000,
			// 30000 with the middle empty give totalMin~9999, then 10000~29999.
			if (cutnum[i] <= 0) {
				zeroCount++;
				if (i != ncut - 1) {
					continue;
				}
			}
			if (resultNum == 0) {
				result[resultNum] = (String.valueOf(totalMin) + "~" + (cut[i] - 1))
						.toCharArray();
			} else if (i == ncut - 1 && cutnum[i] > 0) {
				result[resultNum] = (String.valueOf(cut[i - zeroCount - 1])
						+ "~" + cut[i]).toCharArray();
				lastCut = cut[i - zeroCount - 1];
			} else if (cutnum[i] > 0) {
				result[resultNum] = (String.valueOf(cut[i - zeroCount - 1])
						+ "~" + (cut[i] - 1)).toCharArray();
				lastCut = cut[i - zeroCount - 1];
			}
			if (cutnum[i] > 0) {
				resultCount[resultNum] = cutnum[i];
				resultNum++;
				zeroCount = 0;
			}
		}
		// The last label always ends at totalMax, starting from the lower bound of the last
		// non-empty bucket.
		result[resultNum - 1] = (String.valueOf(lastCut) + "~" + totalMax)
				.toCharArray();
		if (ncut == resultNum) {
			newIds = result;
			newValues = resultCount;
		} else {
			// Trim the arrays to the labels actually produced.
			newIds = new char[resultNum][];
			System.arraycopy(result, 0, newIds, 0, resultNum);
			newValues = new int[resultNum];
			System.arraycopy(resultCount, 0, newValues, 0, resultNum);
		}
	}

	/**
	 * Keeps the leading availDigit digits and zeroes the rest, e.g. roundNum(25000, 1): top is 4,
	 * result 2 * 10^4 = 20000. A value with at most availDigit + 1 digits returns unchanged, e.g.
	 * roundNum(45, 1) = 45.
	 */
	private int roundNum(final int val, final int availDigit) {
		final int[] stack = new int[18];
		int top;
		int div = val;
		for (top = 0; top < 18; top++) {
			stack[top] = div % 10;
			div /= 10;
			if (div < 1)
				break;
		}
		if (top <= availDigit)
			return val;
		int res = 0;
		for (int i = 0; i < availDigit; i++) {
			res += stack[top - i] * Math.pow(10, top - i);
		}
		return res;
	}

	private int checkPriceBound(final int prevBound, final int price) {
		int unit;
		final int[] stdPrice = new int[8];
		stdPrice[0] = 5000000;
		stdPrice[1] = 1000000;
		stdPrice[2] = 500000;
		stdPrice[3] = 100000;
		stdPrice[4] = 50000;
		stdPrice[5] = 10000;
		stdPrice[6] = 5000;
		stdPrice[7] = 1000;
		// A price below prevBound returns 0, which callers treat as no cut; otherwise a unit is
		// picked from the price tier and its gap to prevBound.
		final int diff = price - prevBound;
		if (diff < 0)
			return 0;
		if (price >= stdPrice[1]) {
			if (diff > stdPrice[0]) {
				unit = stdPrice[0];
			} else if (diff > stdPrice[1] || price > stdPrice[0]) {
				unit = stdPrice[1];
			} else if (diff > stdPrice[2]) {
				unit = stdPrice[2];
			} else {
				unit = stdPrice[3];
			}
		} else if (price >= stdPrice[3]) {
			if (diff > stdPrice[2]) {
				unit = stdPrice[2];
			} else if (diff > stdPrice[3] || price > stdPrice[2]) {
				unit = stdPrice[3];
			} else if (diff > stdPrice[4]) {
				unit = stdPrice[4];
			} else {
				unit = stdPrice[5];
			}
		} else if (price >= stdPrice[5]) {
			if (diff > stdPrice[4]) {
				unit = stdPrice[4];
			} else {
				unit = stdPrice[5];
			}
		} else {
			if (diff > stdPrice[6]) {
				unit = stdPrice[6];
			} else {
				unit = stdPrice[7];
			}
		}
		// Rounds half up to the unit. Example: price 23400, prevBound 10000 gives diff 13400 and
		// unit 10000; mod 2, rest 0.34, so 20000. With prevBound 20000 the result equals it and
		// becomes 30000.
		final int mod = price / unit;
		final float rest = (float) (price % unit) / unit;
		int newBound;
		if ((int) (rest * 10) >= 5)
			newBound = (mod + 1) * unit;
		else
			newBound = mod * unit;
		// A price under half a unit would round to 0, so the unit itself is used.
		if (newBound == 0)
			newBound = unit;
		if (prevBound == newBound)
			newBound += unit;
		return newBound;
	}
}
