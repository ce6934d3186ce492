/*
 * Regroups per-value counts into long-valued buckets whose split points the caller supplies, and
 * turns a "low~high" filter text into a range filter set on the category. rearrange validates the
 * bounds with rangeBoundsCheck, builds every bucket label, sums each group's count into its
 * bucket, and replaces the result's ids and values with the buckets.
 */
package m2.core.index.group;

import aiur.forge.util.StringTokenizer;
import aiur.nexus.common.NxException;

import m2.context.msg.protocol.query.FilterSet;

public class LongRangeGroupCounter extends GroupCounter {

    /**
     * Outer edges of the first and last buckets; a group id beyond them falls in no bucket and
     * adds to no count.
     */
    private final long MIN_BOUND = -999999999999999999L;
    private final long MAX_BOUND = 999999999999999999L;

    /**
     * Split points as decimal text, possibly space-padded; n bounds give n+1 buckets.
     */
    private char[][]  rangeBounds;

    public LongRangeGroupCounter(
        GroupInfoService groupService, int bulkFactor,
        byte orderOperation, char[] orderArg,
        char[] category, char[] filter, char[][] rangeBounds
    ) throws NxException {
        super(groupService, bulkFactor, orderOperation, orderArg, category, filter);

        this.rangeBounds = rangeBounds;
    }

    @Override
    public FilterSet getGroupFilterSet() throws NxException {
        // A null or empty filter yields null; otherwise the text must split at '~' into exactly
        // two parts.
        if (this.filter != null && this.filter.length != 0) {

            char[][] range = StringTokenizer.token(String.valueOf(this.filter), '~');

            if (range.length != 2) {
                throw new NxException("LongRangeGroupCounter", "[ERROR] get group filter set",
                    "Illegal Group Filter argument : " + new String(this.filter));
            }

            return new FilterSet(FilterSet.OP_RANGE, this.category, range);
        }

        return null;
    }

    @Override
    protected void rearrange() throws NxException {
        // Validation runs first so the unguarded parseLong below never meets a bad or unordered
        // bound.
        rangeBoundsCheck();

        int len = rangeBounds.length + 1;

        long[]   more       = new long[len];
        long[]   under      = new long[len];
        char[][] newIds   = new char[len][];
        int[]    newValues = new int[len];

        // With bounds "-5" and "100" the buckets are -999999999999999999~-6, -5~99 and
        // 100~999999999999999999, meeting without gaps.
        for (int i = 0; i < len; i++) {
            if (i == 0) {
                more[i] = MIN_BOUND;
            } else {
                more[i] = under[i-1] + 1;
            }

            if (i == len-1) {
                under[i] = MAX_BOUND;
            } else {
                under[i] = Long.parseLong(String.valueOf(rangeBounds[i]).trim()) - 1;
            }
            newIds[i] = String.valueOf(new StringBuilder(String.valueOf(more[i])).append("~").append(under[i])).toCharArray();
            newValues[i] = 0;
        }

        char[][] ids = result.getIds();
        int[] values = result.getIntValues();

        // Ids are parsed untrimmed; each count goes to the one bucket holding its id, and empty
        // buckets stay at 0.
        for (int i = 0; i < result.groupResultSize(); i++) {
            long id = Long.parseLong(String.valueOf(ids[i]));

            for (int j = 0; j < len; j++) {
                if (more[j] <= id && under[j] >= id) {
                    newValues[j] += values[i];
                    break;
                }
            }
        }

        result.setIds(newIds);
        result.setValues(newValues);
        result.trimSize(newIds.length);
    }

    private void rangeBoundsCheck() throws NxException {

        long bound     = 0;
        long pre_bound = -1;

        for (int i = 0; i < rangeBounds.length; i++) {
            try {
                bound = Long.parseLong(String.valueOf(rangeBounds[i]).trim());
            } catch(Exception e) {
                throw new NxException("LongRangeGroupCounter", "[ERROR] range bounds check",
                    "Cannot convert to Long : Group Range bounds : [" + new String(rangeBounds[i]) + "].", e);
            }
            // The first bound is only parsed, so it may be negative; each later bound must be
            // strictly greater than the one before.
            if (i > 0 && bound <= pre_bound) {
                throw new NxException("LongRangeGroupCounter", "[ERROR] range bounds check",
                    "Group Range bounds cannot be equal and must be ordered ascending.");
            }
            pre_bound = bound;
        }
    }
}
