/*
 * Owns one GroupInfoService per group index defined in the collection setting and turns group-by
 * requests into counters over them. The constructor checks the group ids and maps each id to its
 * position, which is also its slot in service. open must fill those slots before documents are
 * added, flushed, cleared or counted. Index changes go to every service in turn, while
 * createCounter builds one GroupCounter per request and picks match or range counting and the
 * ordering from the request's operation bits.
 */
package m2.core.index.group;

import aiur.nexus.common.NxException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import m2.context.msg.protocol.query.GroupBySet;
import m2.context.setting.collection.CollectionSettingType;
import m2.context.setting.collection.GroupSettingType;
import m2.core.common.SearchException;
import m2.core.index.IndexService;
import m2.core.repository.FieldNameTrieIndex;
import m2.core.repository.document.Document;
import m2.core.schema.DocumentSchema;
import m2.core.schema.FieldSetting;
import m2.core.schema.IntegerConvertableField;
import m2.core.schema.LongConvertableField;

public class GroupInfoManager implements IndexService {
	private final CollectionSettingType collectionSetting; // total setting
	private final DocumentSchema schema;
	private final List<GroupSettingType> setting;
	private final FieldNameTrieIndex groupInfoTrie;
	private final GroupInfoService[] service;
	private final String baseDir;

	public GroupInfoManager(CollectionSettingType cs, String serverName, String baseDir) throws NxException {
		this.collectionSetting = cs;
		this.schema = new DocumentSchema(cs);
		this.baseDir = baseDir;

		setting = new ArrayList<GroupSettingType>();
		List<GroupSettingType> fullSet = cs.getGroupSetting();

		HashSet<String> idMap = new HashSet<String>();

		for (int i = 0; i < fullSet.size(); i++) {
			// Ids are compared upper-cased, so "price" and "PRICE" count as the same group index
			// and the second one is rejected.
			if (!idMap.add(fullSet.get(i).getId().toUpperCase())) {
				throw new NxException("GroupInfoManager", "[ERROR] initialize GroupInfoManager",
						"Specified group index already exists. [" + fullSet.get(i).getId() + "]");
			}
			setting.add(fullSet.get(i));
		}

		groupInfoTrie = new FieldNameTrieIndex();

		for (int i = 0; i < setting.size(); i++) {
			// The trie value is the position in setting, which createSingleCounter uses as the
			// index into service.
			groupInfoTrie.put(setting.get(i).getId(), i);
		}

		// Slots stay null until open runs.
		service = new GroupInfoService[setting.size()];
	}

	/**
	 * If any service fails to open, the array is passed to closeEach and every slot is set to null
	 * before the error is rethrown, so later requests hit the "not initialized" check.
	 */
	public void open(boolean create) throws NxException {
		try {
			int numGroup = setting.size();
			GroupSettingType s;
			for (int i = 0; i < numGroup; i++) {
				s = setting.get(i);
				service[i] = new GroupInfoService(collectionSetting, s, schema, create, baseDir);
			}
		} catch (NxException e) {
			IndexService.closeEach(service);
			Arrays.fill(service, null);
			throw new NxException("GroupInfoManager", "[ERROR] open GroupInfoServices", "Cannot open group info index file.", e);
		}
	}

	public void close() throws NxException {
		// Any exception that closeEach reports is wrapped and rethrown after the call returns.
		NxException first = IndexService.closeEach(service);
		if (first != null) {
			throw new NxException("GroupInfoManager", "[ERROR] close GroupInfoServices", "An Exception is occurred during closing group info index file.",
					first);
		}
	}

	public void flush() throws NxException {
		try {
			// Stops at the first service that fails, and the services after it are not flushed.
			int n = setting.size();
			for (int i = 0; i < n; i++) {
				service[i].flush();
			}
		} catch (NxException e) {
			throw new NxException("GroupInfoManager", "[ERROR] flush GroupInfoServices", "An Exception is occurred during flushing group info index file.",
					e);
		}
	}

	public void clear() throws NxException {
		try {
			int n = setting.size();
			for (int i = 0; i < n; i++) {
				service[i].clear();
			}
		} catch (NxException e) {
			throw new NxException("GroupInfoManager", "[ERROR] clear GroupInfoServices",
					"An Exception is occurred during clearing group info index file.", e);
		}
	}

	public void addDocument(int docid, Document d) throws NxException {
		int n = service.length;
		for (int i = 0; i < n; i++) {
			// Every group index receives the document under the same docid; if one fails, the
			// services after it are not called.
			service[i].addDocument(docid, d);
		}
	}

	public void updateDocument(int docid, Document d) throws NxException {
		int n = service.length;
		for (int i = 0; i < n; i++) {
			service[i].updateDocument(docid, d);
		}
	}

	public GroupInfoCounter createCounter(GroupBySet[] groupReq, int bulkFactor) throws NxException {
		// A null or empty request gives a counter over no groups, whose calls do nothing and
		// return empty arrays.
		if (groupReq == null || groupReq.length == 0) {
			return new GroupInfoCounter(new GroupCounter[0]);
		}

		int nGroupReq = groupReq.length;
		GroupCounter[] counter = new GroupCounter[nGroupReq];
		for (int i = 0; i < groupReq.length; i++) {
			counter[i] = createSingleCounter(groupReq[i], bulkFactor);
		}
		return new GroupInfoCounter(counter);
	}

	private GroupCounter createSingleCounter(GroupBySet groupReq, int bulkFactor) throws NxException {
		// Only the first category of the request names the group index.
		char[] category = groupReq.getCategory(0);
		int index = groupInfoTrie.get(category);
		if (index < 0) {
			throw new SearchException("GroupInfoManager", "[ERROR] create single group counter", "Unknown Group Index: " + new String(category),
					38);
		}
		if (service[index] == null) {
			throw new SearchException("GroupInfoManager", "[ERROR] create single group counter",
					"Group service is not initialized. Group Index : " + new String(category), 38);
		}
		GroupInfoService groupService = service[index];

		// A request without operations gets a plain match counter with MatchGroupCounter's own
		// defaults.
		if (groupReq.getOperationCount() < 1) {
			return new MatchGroupCounter(groupService, bulkFactor);
		}

		byte[] operations = groupReq.getOperations();
		byte operation = operations[0];
		// All operation bytes are OR-ed into one value; e.g. {33, 40} give 41.
		for (int i = 1; i < operations.length; i++) {
			operation |= operations[i];
		}

		// operation bits: 33 match count, 34 range count; 40 order by count, 36 order by name, 32 no order
		if (GroupBySet.OP_MATCH_COUNT == (operation & GroupBySet.OP_MATCH_COUNT)) {
			byte orderOperation = GroupBySet.OP_NONE;
			char[] orderArg = new char[0];

			// Count ordering is tested first, so a request for both orderings (44) sorts by count;
			// only the first argument is passed on, and GroupCounter parses it as direction and
			// window.
			if (GroupBySet.OP_ORDER_COUNT == (operation & GroupBySet.OP_ORDER_COUNT)) {
				orderOperation = GroupBySet.OP_ORDER_COUNT;
				if (groupReq.getArguments().length > 0) {
					orderArg = groupReq.getArgument(0);
				}
			} else if (GroupBySet.OP_ORDER_NAME == (operation & GroupBySet.OP_ORDER_NAME)) {
				orderOperation = GroupBySet.OP_ORDER_NAME;
				if (groupReq.getArguments().length > 0) {
					orderArg = groupReq.getArgument(0);
				}
			}

			return new MatchGroupCounter(groupService, bulkFactor, orderOperation, orderArg, category, groupReq.getGroupFilter());
		} else if (GroupBySet.OP_RANGE_COUNT == (operation & GroupBySet.OP_RANGE_COUNT)) {
			// Range counting works only on a single field that converts to int or long, and that
			// field's type then picks the int or long counter.
			int fieldCount = groupService.getFieldSetting().length;
			if (fieldCount > 1) {
				throw new SearchException("GroupInfoManager", "[ERROR] create single group counter", "Illegal group operation. "
						+ "Operation [OP_RANGE_COUNT] can be work with Group Index contains only one field.", 38);
			}
			FieldSetting fs = groupService.getFieldSetting()[0];
			if ((fs instanceof IntegerConvertableField) || (fs instanceof LongConvertableField)) {
				// NOP
			} else {
				throw new SearchException("GroupInfoManager", "[ERROR] create single group counter", "Illegal group operation. "
						+ "Operation [OP_RANGE_COUNT] can be work with Group Index contains numeric convertable field.",
						38);
			}

			byte orderOperation = GroupBySet.OP_NONE;
			char[] orderArg = new char[0];

			if (GroupBySet.OP_ORDER_COUNT == (operation & GroupBySet.OP_ORDER_COUNT)) {
				orderOperation = GroupBySet.OP_ORDER_COUNT;
				if (groupReq.getArguments().length > 0) {
					orderArg = groupReq.getArgument(0);
				}
			} else if (GroupBySet.OP_ORDER_NAME == (operation & GroupBySet.OP_ORDER_NAME)) {
				orderOperation = GroupBySet.OP_ORDER_NAME;
				if (groupReq.getArguments().length > 0) {
					orderArg = groupReq.getArgument(0);
				}
			}

			if (fs instanceof IntegerConvertableField) {
				return new IntPriceRangeGroupCounter(groupService, bulkFactor, orderOperation, orderArg, category, groupReq.getGroupFilter());
			} else {
				return new LongPriceRangeGroupCounter(groupService, bulkFactor, orderOperation, orderArg, category, groupReq.getGroupFilter());
			}
		} else {
			throw new SearchException("GroupInfoManager", "[ERROR] create single group counter", "Unknown group operation : " + operation,
					38);
		}
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		// Builds an HTML fragment, and each service appends its own description.
		buf.append("<b>Group Indexes</b><br>");
		for (int i = 0; i < service.length; i++) {
			buf.append(service[i].toString());
		}
		return buf.toString();
	}

	/**
	 * Sum over all services, so open must have filled every slot first.
	 */
	public int workBufferSize() {
		int n = service.length;
		int size = 0;
		for (int i = 0; i < n; i++) {
			size += service[i].workBufferSize();
		}
		return size;
	}
}
