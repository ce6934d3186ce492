/*
 * Regroups per-value counts into integer buckets whose split points the caller supplies, and turns
 * a "low~high" filter text into a range filter set on the category. rearrange first validates the
 * bounds with rangeBoundsCheck, then builds every bucket label, sums each group's count into its
 * bucket, and replaces the result's ids and values with the buckets.
 */
package m2.core.index.group;

import aiur.forge.util.StringTokenizer;
import aiur.nexus.common.NxException;

import m2.context.msg.protocol.query.FilterSet;

public class IntRangeGroupCounter extends GroupCounter {

    /**
     * Outer edges of the first and last buckets; a group id outside MIN_BOUND..MAX_BOUND falls in
     * no bucket and adds to no count.
     */
    private final int MIN_BOUND        = -999999999;
    private final int MAX_BOUND        =  999999999;

    /**
     * Split points as decimal text, possibly padded with spaces; each bound starts a new bucket,
     * so n bounds give n+1 buckets.
     */
    private char[][]  rangeBounds;

    public IntRangeGroupCounter(
        GroupInfoService groupService, int bulkFactor,
        byte orderOperation, char[] orderArg,
        char[] category, char[] filter, char[][] rangeBounds
    ) throws NxException {
        super(groupService, bulkFactor, orderOperation, orderArg, category, filter);

        this.rangeBounds = rangeBounds;
    }

    @Override
    public FilterSet getGroupFilterSet() throws NxException {
        // A null or empty filter means no group filter and yields null; otherwise the text must
        // split at '~' into exactly two parts, low and high, such as "10~19".
        if (this.filter != null && this.filter.length != 0) {
            char[][] range = StringTokenizer.token(String.valueOf(this.filter), '~');

            if (range.length != 2) {
                throw new NxException("IntRangeGroupCounter", "[ERROR] get group filter set",
                    "Illegal Group Filter argument : " + new String(this.filter));
            }

            return new FilterSet(FilterSet.OP_RANGE, this.category, range);
        }

        return null;
    }

    @Override
    protected void rearrange() throws NxException {
        // Validation runs first so the parseInt in the loop below never meets a non-numeric or
        // unordered bound.
        rangeBoundsCheck();

        int len = rangeBounds.length + 1;

        int[]    more       = new int[len];
        int[]    under      = new int[len];
        char[][] newIds   = new char[len][];
        int[]    newValues = new int[len];

        // With bounds "10" and "20" the buckets are -999999999~9, 10~19 and 20~999999999: each
        // upper end is the next bound minus one and the following lower end is that plus one, so
        // buckets meet without gaps.
        for (int i = 0; i < len; i++) {
            if (i == 0) {
                more[i] = MIN_BOUND;
            } else {
                more[i] = under[i-1] + 1;
            }

            if (i == len-1) {
                under[i] = MAX_BOUND;
            } else {
                under[i] = Integer.parseInt(String.valueOf(rangeBounds[i]).trim()) - 1;
            }

            newIds[i] = String.valueOf(new StringBuilder(String.valueOf(more[i])).append("~").append(under[i])).toCharArray();
            newValues[i] = 0;
        }

        char[][] ids = result.getIds();
        int[] values = result.getIntValues();

        // Each group id is parsed without trimming and its count is added to the one bucket
        // containing it; id 15 with count 3 adds 3 to 10~19.
        for (int i = 0; i < result.groupResultSize(); i++) {
            int id = Integer.parseInt(String.valueOf(ids[i]));

            for (int j = 0; j < len; j++) {
                if (more[j] <= id && under[j] >= id) {
                    newValues[j] += values[i];
                    break;
                }
            }
        }

        // Every bucket is kept, empty ones included with count 0, so the new size is always the
        // bound count plus one.
        result.setIds(newIds);
        result.setValues(newValues);
        result.trimSize(newIds.length);
    }

    private void rangeBoundsCheck() throws NxException {

        int bound     = 0;
        // pre_bound starts at -1, so the first bound must be 0 or more, and each later bound must
        // be strictly greater than the one before.
        int pre_bound = -1;

        for (int i = 0; i < rangeBounds.length; i++) {
            try {
                bound = Integer.parseInt(String.valueOf(rangeBounds[i]).trim());
            } catch(Exception e) {
                throw new NxException("IntRangeGroupCounter", "[ERROR] range bounds check",
                    "Cannot convert to Integer : Group Range bounds : [" + new String(rangeBounds[i]) + "].", e);
            }

            if (bound <= pre_bound) {
                throw new NxException("IntRangeGroupCounter", "[ERROR] range bounds check",
                    "Group Range bounds cannot be equal and must be ordered ascending.");
            }
            pre_bound = bound;
        }
    }

}
