/*
 * Splits a group result of numeric price values and their counts into a few price bands sized from
 * the data itself, then replaces the result with one "low~high" label and summed count per
 * non-empty band. rearrange calls makeRangeSplit, which leaves its output in the newIds and
 * newValues fields for rearrange to install. Band edges come from the count-weighted mean and
 * standard deviation and are rounded by checkPriceBound and roundNum.
 */
package m2.core.index.group;

import aiur.forge.util.StringTokenizer;
import aiur.nexus.common.NxException;

import m2.context.msg.protocol.query.FilterSet;

public class LongPriceRangeGroupCounter extends GroupCounter {
    /**
     * Final cut; every value below it lands in the last band.
     */
    private final long MAX_BOUND = 999999999999999999L;

    /**
     * Output of makeRangeSplit, read by rearrange right after that call; they hold nothing
     * meaningful before it.
     */
    private char[][]  newIds;
    private int[]     newValues;

    public LongPriceRangeGroupCounter(
        GroupInfoService groupService, int bulkFactor,
        byte orderOperation, char[] orderArg,
        char[] category, char[] filter
    ) throws NxException {
        super(groupService, bulkFactor, orderOperation, orderArg, category, filter);
    }

    @Override
    public FilterSet getGroupFilterSet() throws NxException {
        if (this.filter != null && this.filter.length != 0) {
            // A null or empty filter yields null; otherwise exactly two '~'-separated parts are
            // required.
            char[][] range = StringTokenizer.token(String.valueOf(this.filter), '~');

            if (range.length != 2) {
                throw new NxException("LongPriceRangeGroupCounter", "[ERROR] get group filter set",
                    "Illegal Group Filter argument : " + new String(this.filter));
            }

            return new FilterSet(FilterSet.OP_RANGE, this.category, range);
        }

        return null;
    }

    @Override
    protected void rearrange() throws NxException {
        makeRangeSplit(result.getIds(), result.getIntValues());

        result.setIds(newIds);
        result.setValues(newValues);
        result.trimSize(newIds.length);
    }

    private void makeRangeSplit(char[][] values, int[] counts) {

        int len = result.groupResultSize();
        int minerNum = 0;
        long[] miner = new long[len];

        for(int i = 0; i < len; i++) {
            miner[minerNum++] = Long.parseLong(String.valueOf(values[i]));
        }

        // Needs at least one group, since miner[0] and counts[0] are read without a size check.
        int  totalNum = counts[0];
        long totalMax;
        long totalMin = totalMax = miner[0];
        double totalSum = (double)miner[0]*counts[0];

        for(int i = 1; i < minerNum; i++) {
            totalNum += counts[i];
            totalSum += (double)miner[i]*counts[i];

            if(totalMin > miner[i]) {
                totalMin = miner[i];
            } else if(totalMax < miner[i]) {
                totalMax = miner[i];
            }
        }

        // Weighted mean, truncated to long, and weighted population standard deviation give the
        // core band mean-sd to mean+sd, clamped to the data's minimum and maximum.
        long totalAvg = (long)(totalSum/totalNum);
        double totalStdDev  = 0;

        for(int i = 0; i < minerNum; i++) {
            totalStdDev += counts[i] * ((double)(miner[i]-totalAvg)*(miner[i]-totalAvg));
        }

        totalStdDev = Math.sqrt(totalStdDev/totalNum);
        long minPrice = (long)(totalAvg-totalStdDev);
        if (minPrice < totalMin) {
            minPrice = totalMin;
        }
        long maxPrice = (long)(totalAvg+totalStdDev);
        if (maxPrice > totalMax) {
            maxPrice = totalMax;
        }
        long range = maxPrice - minPrice;
        // An edge closer than a fifth of the core width to the data's extreme snaps to it; for min
        // 1000, max 101000 and core 20000~80000, the fifth is 12000 and the gaps are 19000 and
        // 21000, so neither snaps.
        if ((minPrice - totalMin) < (range/5L)) {
            minPrice = totalMin;
        }
        if ((totalMax - maxPrice) < (range/5L)) {
            maxPrice = totalMax;
        }

        // Four zones by default: an unsnapped minimum spends one zone on its own cut at minPrice,
        // and a snapped maximum gains a zone. So at most four cuts exist before padding, and with
        // the three added below at most seven fit the ten-slot arrays.
        int zoneNum = 4;

        int  ncut = 0;
        long[] cut = new long[10];
        int[]   cutnum = new int[10];
        if (minPrice != totalMin) {
            long newbound = checkPriceBound(totalMin, minPrice);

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
        long zoneDiff = range / zoneNum;
        // Evenly spaced inner cuts, each rounded relative to the previous cut; a cut for which
        // checkPriceBound returns 0 is dropped.
        for(int i = 1; i < zoneNum; i++) {
            long tmp_bound = minPrice+(zoneDiff*(long)i);

            if (ncut == 0) {
                long newbound = checkPriceBound(totalMin, tmp_bound);

                if (newbound > 0) {
                    cut[ncut] = newbound;
                    cutnum[ncut] = 0;
                    ncut++;
                }
            } else {
                long newbound = checkPriceBound(cut[ncut-1], tmp_bound);

                if (newbound > 0) {
                    cut[ncut] = newbound;
                    cutnum[ncut] = 0;
                    ncut++;
                }
            }
        }

        if (maxPrice != totalMax) {
            if (ncut == 0) {
                long newbound = checkPriceBound(totalMin, maxPrice);

                if (newbound > 0) {
                    cut[ncut] = newbound;
                    cutnum[ncut] = 0;
                    ncut++;
                }
            } else {
                long newbound = checkPriceBound(cut[ncut-1], maxPrice);

                if (newbound > 0) {
                    cut[ncut] = newbound;
                    cutnum[ncut] = 0;
                    ncut++;
                }
            }
        }

        // A first cut no more than a twentieth of the second is raised to half the second, cut to
        // one leading digit.
        if ((ncut > 1) && (cut[0]*20L <= cut[1])) {
            cut[0] = roundNum(cut[1] / 2L,1);
        }

        // Shifts right to insert a low band at half the first cut, then appends 1.5 times the last
        // cut and MAX_BOUND; cuts 20000,40000,60000,80000 become
        // 10000,20000,40000,60000,80000,100000,MAX_BOUND, since 120000 cuts to 100000.
        for (int i = ncut; i > 0; i--) {
            cut[i] = cut[i-1];
            cutnum[i] = cutnum[i-1];
        }

        cut[0] = roundNum(cut[1] / 2L,1);
        cutnum[0] = 0;
        ncut++;

        cut[ncut] = roundNum((long)(cut[ncut-1]*1.5),1);
        cutnum[ncut] = 0;
        ncut++;

        cut[ncut] = MAX_BOUND;
        cutnum[ncut] = 0;
        ncut++;

        // Each value's count goes to the first band whose cut exceeds it, so band j covers
        // cut[j-1] up to cut[j]-1.
        for(int i = 0; i < minerNum; i++) {
            for(int j = 0; j < ncut; j++) {
                if(miner[i] < cut[j]) {
                    cutnum[j] += counts[i];
                    break;
                }
            }
        }

        char result[][]    = new char[ncut][];
        int  resultCount[] = new int[ncut];
        int  resultNum  = 0;
        int  zeroCount = 0;
        long lastCut = totalMin;

        // Empty bands get no label; zeroCount counts the skipped run so the next non-empty label
        // starts at cut[i-zeroCount-1], absorbing it. The first label always starts at totalMin.
        for (int i = 0; i < ncut; i++) {
            if(cutnum[i] <= 0) {
                zeroCount++;
                if (i != (ncut-1)) continue;
            }
            if (resultNum == 0) {
                result[resultNum] = String.valueOf(new StringBuilder(String.valueOf(totalMin)).append("~").append(cut[i]-1)).toCharArray();
            } else {
                if ((i == (ncut-1)) && (cutnum[i] > 0)) {
                    result[resultNum] = String.valueOf(new StringBuilder(String.valueOf(cut[i-zeroCount-1])).append("~").append(cut[i])).toCharArray();
                    lastCut = cut[i-zeroCount-1];
                } else {
                    if (cutnum[i] > 0) {
                        result[resultNum] = String.valueOf(new StringBuilder(String.valueOf(cut[i-zeroCount-1])).append("~").append(cut[i]-1)).toCharArray();
                        lastCut = cut[i-zeroCount-1];
                    }
                }
            }
            if (cutnum[i] > 0) {
                resultCount[resultNum] = cutnum[i];
                resultNum++;
                zeroCount = 0;
            }
        }

        // The last label is rewritten to run from lastCut, the lower edge of the last non-empty
        // band (totalMin if only one band has counts), to totalMax.
        result[resultNum-1] = String.valueOf(new StringBuilder(String.valueOf(lastCut)).append("~").append(totalMax)).toCharArray();

        // When bands were skipped, the arrays are copied down to the resultNum labels kept.
        if (ncut == resultNum) {
            newIds = result;
            newValues    = resultCount;
        } else {
            newIds = new char[resultNum][];
            System.arraycopy(result, 0, newIds, 0, resultNum);
            newValues = new int[resultNum];
            System.arraycopy(resultCount, 0, newValues, 0, resultNum);
        }
    }

    /**
     * Keeps the leading availDigit digits of val and zeroes the rest, truncating rather than
     * rounding; stack holds digits least significant first and top ends at the leading digit's
     * index. roundNum(12345,1) has top 4 and gives 1*10^4 = 10000; roundNum(45,1) has top 1 and
     * returns 45 unchanged.
     */
    private long roundNum(long val,int availDigit) {
        long[] stack = new long[36];
        int top;
        long div = val;
        long res = 0;
 
        for (top = 0; top < 36; top++) {
            stack[top] = div % 10;

            if ((div /= 10) < 1) {
                break;
            }
        }

        if (top <= availDigit) {
            return val;
        }

        for (int i = 0; i < availDigit; i++) {
            res += (stack[top-i] * Math.pow(10, (double)(top-i)));
        }

        return res;
    }

    /**
     * Rounds price half up to a multiple of a unit chosen from the price's size and its distance
     * from prevBound. For prevBound 12000 and price 37400, the price is at least 10000 and the
     * diff 25400 is not above 50000, so the unit is 10000; 37400 is 3 units with a remainder of
     * .74, giving 40000.
     */
    private long checkPriceBound(long prevBound, long price){
        long[] stdPrice = new long[8];
        stdPrice[0] = 5000000L;
        stdPrice[1] = 1000000L;
        stdPrice[2] =  500000L;
        stdPrice[3] =  100000L;
        stdPrice[4] =  50000L;
        stdPrice[5] =  10000L;
        stdPrice[6] =   5000L;
        stdPrice[7] =   1000L;

        long diff = price - prevBound;

        // 0 marks a price below prevBound, and callers skip it.
        if (diff < 0) return 0;

        long unit;

        if (price >= stdPrice[1]) {
            if(diff > stdPrice[0]) {
                unit = stdPrice[0];
            } else if (diff > stdPrice[1] || price > stdPrice[0]) {
                unit = stdPrice[1];
            } else if (diff > stdPrice[2]) {
                unit = stdPrice[2];
            } else {
                unit = stdPrice[3];
            }
        } else if(price >= stdPrice[3]) {
            if(diff > stdPrice[2]) {
                unit = stdPrice[2];
            } else if (diff > stdPrice[3] || price > stdPrice[2]) {
                unit = stdPrice[3];
            } else if (diff > stdPrice[4]) {
                unit = stdPrice[4];
            } else {
                unit = stdPrice[5];
            }
        } else if(price >= stdPrice[5]) {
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

        long mod = price/unit;
        float rest = (float)(price%unit)/(float)unit;
        long newBound;

        if((int)(rest*10f) >= 5) {
            newBound = (mod+1) * unit;
        } else {
            newBound = mod * unit;
        }

        // The result is never 0 and never equal to prevBound; either case moves up one unit.
        if(newBound == 0L) {
            newBound = unit;
        }

        if (prevBound == newBound) {
            newBound += unit;
        }

        return newBound;
    }
}
