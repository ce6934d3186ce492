/*
 * Counts groups by exact value: the collected result is left as is, and a non-empty filter becomes
 * a match filter set on the category. The short constructor passes OP_NONE with empty arguments,
 * so such a counter yields no filter set.
 */
package m2.core.index.group;

import aiur.nexus.common.NxException;

import m2.context.msg.protocol.query.FilterSet;
import m2.context.msg.protocol.query.GroupBySet;
import m2.core.schema.FieldSetting;

public class MatchGroupCounter extends GroupCounter {

    public MatchGroupCounter(GroupInfoService groupService, int bulkFactor) throws NxException {
        this(groupService, bulkFactor, GroupBySet.OP_NONE, new char[0], new char[0], new char[0]);
    }

    public MatchGroupCounter(GroupInfoService groupService, int bulkFactor,
        byte orderOperation, char[] orderArg, char[] category, char[] filter) throws NxException {
        super(groupService, bulkFactor, orderOperation, orderArg, category, filter);
    }

    @Override
    public FilterSet getGroupFilterSet() throws NxException {
        if (this.filter == null || this.filter.length == 0) {
            return null;
        }

        FieldSetting[] field = groupService.getFieldSetting();

        // A match filter is built only for a group index over exactly one field; any other field
        // count throws.
        if (field.length != 1) {
            throw new NxException("MatchGroupCounter", "[ERROR] get group filter set",
                "Cannot get group filter set. Group Index must contain a field one and only.");
        }

        return new FilterSet(FilterSet.OP_MATCH, this.category, String.valueOf(this.filter));
    }

    @Override
    protected void rearrange() {
        /* group is not rearranged. */
    }
}
