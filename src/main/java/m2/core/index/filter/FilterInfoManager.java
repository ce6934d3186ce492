/*
 * Owns one FilterInfoService per configured filter index, keeps documents in those services in
 * step, and turns query FilterSets into DocumentFilter objects. The constructor rejects duplicate
 * filter ids and maps each id into a trie name index, with the reserved name weight at 0 and
 * setting i at i + 1. open then creates service[i] for each setting, and it must run before
 * documents are added or filters are built. createFilter resolves each FilterSet's field through
 * the name index and picks a filter class from the index's multi-value flag, the weight-adjust and
 * condition-all bits, and the operation code. Several filters are combined in a
 * MixedDocumentFilter, and document, flush, clear and close calls go to every service in setting
 * order.
 */
package m2.core.index.filter;

import aiur.nexus.common.NxException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import m2.context.msg.protocol.query.FilterSet;
import m2.context.setting.collection.CollectionSettingType;
import m2.context.setting.collection.FilterSettingType;
import m2.core.common.SearchException;
import m2.core.index.IndexService;
import m2.core.index.filter.multiple.LongRangeDocumentMultiFilter;
import m2.core.index.filter.multiple.MatchDocumentMultiFilter;
import m2.core.index.filter.multiple.NotDocumentMultiFilter;
import m2.core.index.filter.multiple.PartialMatchDocumentMultiFilter;
import m2.core.index.filter.multiple.PartialNotDocumentMultiFilter;
import m2.core.index.filter.multiple.PrefixMatchDocumentMultiFilter;
import m2.core.index.filter.multiple.PrefixNotDocumentMultiFilter;
import m2.core.index.filter.multiple.RangeDocumentMultiFilter;
import m2.core.index.filter.multiple.SuffixMatchDocumentMultiFilter;
import m2.core.index.filter.multiple.SuffixNotDocumentMultiFilter;
import m2.core.index.filter.multiple.WeightAdjustLongRangeDocumentMultiFilter;
import m2.core.index.filter.multiple.WeightAdjustMatchDocumentMultiFilter;
import m2.core.index.filter.multiple.WeightAdjustNotDocumentMultiFilter;
import m2.core.index.filter.multiple.WeightAdjustPartialMatchDocumentMultiFilter;
import m2.core.index.filter.multiple.WeightAdjustPartialNotDocumentMultiFilter;
import m2.core.index.filter.multiple.WeightAdjustPrefixMatchDocumentMultiFilter;
import m2.core.index.filter.multiple.WeightAdjustPrefixNotDocumentMultiFilter;
import m2.core.index.filter.multiple.WeightAdjustRangeDocumentMultiFilter;
import m2.core.index.filter.multiple.WeightAdjustSuffixMatchDocumentMultiFilter;
import m2.core.index.filter.multiple.WeightAdjustSuffixNotDocumentMultiFilter;
import m2.core.repository.FieldNameTrieIndex;
import m2.core.repository.document.Document;
import m2.core.schema.DocumentSchema;
import m2.core.schema.FieldSetting;
import m2.core.schema.IntegerConvertableField;
import m2.core.schema.LongConvertableField;
import m2.core.schema.MultiValueField;
import m2.core.search.WeightFilter;

public class FilterInfoManager implements IndexService {
	/**
	 * Reserved field name: a FilterSet on it yields a WeightFilter instead of a filter over an
	 * index. It takes name-index value 0, so settings start at 1.
	 */
	private static final String FILTER_INDEX_WEIGHT = "weight";

	private final CollectionSettingType collectionSetting;
	private final DocumentSchema schema;
	/**
	 * Filter settings with duplicate ids rejected; position i matches service[i] and name-index
	 * value i + 1.
	 */
	private final List<FilterSettingType> setting;
	private final FieldNameTrieIndex nameIndex;
	/**
	 * Slots stay null until open succeeds, and they are nulled again if open fails part way.
	 */
	private final FilterInfoService[] service;
	private final String baseDir;
	
	public FilterInfoManager(CollectionSettingType cs, 
			String serverName, 
			String baseDir) 
	throws NxException {
		this.collectionSetting = cs;
		this.schema = new DocumentSchema(cs);
		this.baseDir = baseDir;
		
		// prepare service setting
		this.setting = new ArrayList<FilterSettingType>();
		List<FilterSettingType> fullSet = cs.getFilterSetting();
		HashSet<String> idMap = new HashSet<String>();
		for (int i = 0; i < fullSet.size(); i++) {
			// Ids are compared upper-cased, so ids that differ only in case count as duplicates
			// and make the constructor throw. The name index below still stores each id as
			// written.
			if (idMap.add(fullSet.get(i).getId().toUpperCase())) {
				setting.add(fullSet.get(i));
			} else {
				throw new NxException("FilterInfoManager", 
						"[ERROR] initialize FilterInfoManager", 
						"Specified filter index already exists. [" + 
						fullSet.get(i).getId() + "]");
			}
		}
				
		nameIndex = new FieldNameTrieIndex();
		// add reserved name
		nameIndex.put(FILTER_INDEX_WEIGHT, 0);
		for (int i = 0; i < this.setting.size(); i++) {
			// Example: ids price and category map to 1 and 2, which createSingleFilter shifts back
			// to service[0] and service[1].
			nameIndex.put(this.setting.get(i).getId(), i + 1);
		}
		
		// Only the array is sized here; the services themselves are created by open, which takes
		// the create flag.
		service = new FilterInfoService[this.setting.size()];
	}
	
	public void open(boolean create) throws NxException {
		try {
			for (int i = 0, n = setting.size(); i < n; i++) {
				FilterSettingType s = setting.get(i);
				// A failure from any constructor aborts the loop. Services made before it are
				// closed and every slot is cleared, so later filter creation reports the index as
				// not initialized instead of using a partial set.
				service[i] = new FilterInfoService(collectionSetting, 
						s, schema, create, baseDir);
			}
		} catch (NxException e) {
			IndexService.closeEach(service);
			Arrays.fill(service, null);
			throw new NxException("FilterInfoManager", 
					"[ERROR] open FilterInfoServices", 
					"Cannot open filter info index file.", 
					e);
		}
	}
		
	private DocumentFilter createSingleFilter(FilterSet fs, int bulkFactor) 
			throws NxException {
		// Every SearchException thrown while building a filter carries this same code.
		final int errorCode = 36;
		
		final char[] field = fs.getField();
		
		// extract target index
		int index = nameIndex.get(field);
		// The reserved weight name needs no service and never reads keyword or operation.
		if (index == 0) {
			// create WeightFilter instance
			int weight = fs.getWeight();
			return new WeightFilter(weight);
		}
		--index;
		
		// error check
		if (index < 0) {
			throw new SearchException("FilterInfoManager", 
					"[ERROR] create single filter", 
					"Unknown filtering field : " + new String(field), 
					errorCode);
		} else if (service[index] == null) {
			throw new SearchException("FilterInfoManager", 
					"[ERROR] create single filter", 
					"Filter service is not initialized. filtering field : " + new String(field), 
					errorCode);
		}
		
		// extract and apply filtering keyword from FilterSet
		char[][] keyword = fs.getKeyword();
		
		// extact and apply filter operation from FilterSet
		// bit 0x20: all conditions must match, bit 0x10: weight adjust
		byte operation = fs.getOperation();
		// Multi-valued indexes take the MultiFilter classes, which also receive conditionAll;
		// single-valued indexes take the plain classes.
		if (service[index].isMultiple()) {
			boolean conditionAll = ((operation & FilterSet.OP_CONDITION_ALL) == FilterSet.OP_CONDITION_ALL);
			// The condition-all bit is cleared so that the remaining value can match the switch
			// cases.
			if (conditionAll)
				operation -= FilterSet.OP_CONDITION_ALL;
			
			// Example with the bits above: operation 0x20 | 0x10 | OP_MATCH loses 0x20 above and
			// 0x10 below, reaching the WeightAdjust match case with conditionAll true.
			if ((operation & FilterSet.OP_WEIGHT_ADJUST) == 0) {
				// non-WeightAdjust filter operation
				switch (operation) {
					case FilterSet.OP_MATCH: 
						return new MatchDocumentMultiFilter(service[index], 
								keyword, 
								bulkFactor,
								conditionAll);
					case FilterSet.OP_NOT:
						return new NotDocumentMultiFilter(service[index], 
								keyword, 
								bulkFactor,
								conditionAll);
					case FilterSet.OP_RANGE:
						// A LONG base field takes the long range filter, as on a single-valued index.
						if (((MultiValueField) service[index].getFieldSetting()[0]).getBaseField() instanceof LongConvertableField)
							return new LongRangeDocumentMultiFilter(service[index], keyword, bulkFactor, conditionAll);
						// Any other base field gets the int range filter, with no further type
						// check in this branch.
						return new RangeDocumentMultiFilter(service[index], 
								keyword, 
								bulkFactor,
								conditionAll);
					case FilterSet.OP_PARTIAL_MATCH:
						return new PartialMatchDocumentMultiFilter(service[index], 
								keyword, 
								bulkFactor,
								conditionAll);
					case FilterSet.OP_PREFIX_MATCH: 
						return new PrefixMatchDocumentMultiFilter(service[index], 
								keyword, 
								bulkFactor,
								conditionAll);
					case FilterSet.OP_SUFFIX_MATCH: 
						return new SuffixMatchDocumentMultiFilter(service[index], 
								keyword, 
								bulkFactor,
								conditionAll);
					case FilterSet.OP_PARTIAL_NOT: 
						return new PartialNotDocumentMultiFilter(service[index], 
								keyword, 
								bulkFactor,
								conditionAll);
					case FilterSet.OP_PREFIX_NOT: 
						return new PrefixNotDocumentMultiFilter(service[index], 
								keyword, 
								bulkFactor,
								conditionAll);
					case FilterSet.OP_SUFFIX_NOT: 
						return new SuffixNotDocumentMultiFilter(service[index], 
								keyword, 
								bulkFactor,
								conditionAll);
				}
			} else {
				// get target weight
				int weight = fs.getWeight();
				
				// WeightAdjust filter operation
				operation -= FilterSet.OP_WEIGHT_ADJUST;
				// With the weight-adjust bit cleared, the same operation codes as in the plain
				// switch remain, each mapped to its WeightAdjust counterpart and given
				// fs.getWeight().
				switch (operation) {
					case FilterSet.OP_MATCH: 
						return new WeightAdjustMatchDocumentMultiFilter(service[index], 
								keyword,
								bulkFactor,
								weight,
								conditionAll);
					case FilterSet.OP_NOT:
						return new WeightAdjustNotDocumentMultiFilter(service[index], 
								keyword, 
								bulkFactor,
								weight,
								conditionAll);
					case FilterSet.OP_RANGE:
						if (((MultiValueField) service[index].getFieldSetting()[0]).getBaseField() instanceof LongConvertableField)
							return new WeightAdjustLongRangeDocumentMultiFilter(service[index], keyword, bulkFactor, weight, conditionAll);
						return new WeightAdjustRangeDocumentMultiFilter(service[index], 
								keyword, 
								bulkFactor,
								weight,
								conditionAll);
					case FilterSet.OP_PARTIAL_MATCH:
						return new WeightAdjustPartialMatchDocumentMultiFilter(service[index], 
								keyword, 
								bulkFactor,
								weight,
								conditionAll);
					case FilterSet.OP_PREFIX_MATCH: 
						return new WeightAdjustPrefixMatchDocumentMultiFilter(service[index], 
								keyword, 
								bulkFactor,
								weight,
								conditionAll);
					case FilterSet.OP_SUFFIX_MATCH: 
						return new WeightAdjustSuffixMatchDocumentMultiFilter(service[index], 
								keyword, 
								bulkFactor,
								weight,
								conditionAll);
					case FilterSet.OP_PARTIAL_NOT: 
						return new WeightAdjustPartialNotDocumentMultiFilter(service[index], 
								keyword, 
								bulkFactor,
								weight,
								conditionAll);
					case FilterSet.OP_PREFIX_NOT: 
						return new WeightAdjustPrefixNotDocumentMultiFilter(service[index], 
								keyword, 
								bulkFactor,
								weight,
								conditionAll);
					case FilterSet.OP_SUFFIX_NOT: 
						return new WeightAdjustSuffixNotDocumentMultiFilter(service[index], 
								keyword, 
								bulkFactor,
								weight,
								conditionAll);
				}
			}
		} else {
			// On a single-valued index the condition-all bit is not cleared. An operation carrying
			// it matches no case and reaches the unknown-operation error.
			if ((operation & FilterSet.OP_WEIGHT_ADJUST) == 0) {
				// non-WeightAdjust filter operation
				switch (operation) {
					case FilterSet.OP_MATCH: 
						return new MatchDocumentFilter(service[index], 
								keyword, 
								bulkFactor);
					case FilterSet.OP_NOT:
						return new NotDocumentFilter(service[index], 
								keyword, 
								bulkFactor);
					case FilterSet.OP_RANGE:
						// check field setting
						FieldSetting[] fieldSetting = service[index].getFieldSetting();
						// A range filter needs exactly one field. Integer is tested before Long,
						// so a setting that is both gets the int range filter, and a non-numeric
						// field is rejected.
						if (fieldSetting.length != 1) {
							throw new SearchException("FilterInfoManager", 
									"[ERROR] create single filter", 
									"Cannot create RangeFilter with combined filter index.", 
									errorCode);
						} else if (fieldSetting[0] instanceof IntegerConvertableField) {
							// int-range
							return new RangeDocumentFilter(service[index], 
									keyword, 
									bulkFactor);
						} else if (fieldSetting[0] instanceof LongConvertableField) {
							// long-range
							return new LongRangeDocumentFilter(service[index], 
									keyword, 
									bulkFactor);
						} else {
							throw new SearchException("FilterInfoManager", 
									"[ERROR] create single filter", 
									"Cannot create RangeFilter with not numarical field.", 
									errorCode);							
						}
					case FilterSet.OP_PARTIAL_MATCH:
						return new PartialMatchDocumentFilter(service[index], 
								keyword, 
								bulkFactor);
					case FilterSet.OP_PREFIX_MATCH: 
						return new PrefixMatchDocumentFilter(service[index], 
								keyword, 
								bulkFactor);
					case FilterSet.OP_SUFFIX_MATCH: 
						return new SuffixMatchDocumentFilter(service[index], 
								keyword, 
								bulkFactor);
					case FilterSet.OP_PARTIAL_NOT: 
						return new PartialNotDocumentFilter(service[index], 
								keyword, 
								bulkFactor);
					case FilterSet.OP_PREFIX_NOT: 
						return new PrefixNotDocumentFilter(service[index], 
								keyword, 
								bulkFactor);
					case FilterSet.OP_SUFFIX_NOT: 
						return new SuffixNotDocumentFilter(service[index], 
								keyword, 
								bulkFactor);
					// OP_SECURE appears only here. On multi-valued indexes, or with the
					// weight-adjust bit set, it matches no case and ends in the unknown-operation
					// error.
					case FilterSet.OP_SECURE: 
						return new SecureDocumentFilter(service[index], 
								keyword, 
								bulkFactor);
				}
			} else {
				// The weight is read only when the weight-adjust bit is set.
				int weight = fs.getWeight();
				// WeightAdjust filter operation
				operation -= FilterSet.OP_WEIGHT_ADJUST;
				switch (operation) {
					case FilterSet.OP_MATCH:
						return new WeightAdjustMatchDocumentFilter(service[index], 
								keyword,
								bulkFactor,
								weight);
					case FilterSet.OP_NOT:
						return new WeightAdjustNotDocumentFilter(service[index], 
								keyword, 
								bulkFactor,
								weight);
					case FilterSet.OP_RANGE:
						// check field setting
						FieldSetting[] fieldSetting = service[index].getFieldSetting();
						// Same field checks as the plain range case, choosing the WeightAdjust int
						// or long range filter.
						if (fieldSetting.length != 1) {
							throw new SearchException("FilterInfoManager", 
									"[ERROR] create single filter", 
									"Cannot create RangeFilter with combined filter index.", 
									errorCode);
						} else if (fieldSetting[0] instanceof IntegerConvertableField) {
							// int-range
							return new WeightAdjustRangeDocumentFilter(service[index], 
									keyword, 
									bulkFactor,
									weight);
						} else if (fieldSetting[0] instanceof LongConvertableField) {
							// long-range
							return new WeightAdjustLongRangeDocumentFilter(service[index], 
									keyword, 
									bulkFactor,
									weight);
						} else {
							throw new SearchException("FilterInfoManager", 
									"[ERROR] create single filter", 
									"Cannot create RangeFilter with not numarical field.", 
									errorCode);							
						}
					case FilterSet.OP_PARTIAL_MATCH:
						return new WeightAdjustPartialMatchDocumentFilter(service[index], 
								keyword, 
								bulkFactor,
								weight);
					case FilterSet.OP_PREFIX_MATCH: 
						return new WeightAdjustPrefixMatchDocumentFilter(service[index], 
								keyword, 
								bulkFactor,
								weight);
					case FilterSet.OP_SUFFIX_MATCH: 
						return new WeightAdjustSuffixMatchDocumentFilter(service[index], 
								keyword, 
								bulkFactor,
								weight);
					case FilterSet.OP_PARTIAL_NOT: 
						return new WeightAdjustPartialNotDocumentFilter(service[index], 
								keyword, 
								bulkFactor,
								weight);
					case FilterSet.OP_PREFIX_NOT: 
						return new WeightAdjustPrefixNotDocumentFilter(service[index], 
								keyword, 
								bulkFactor,
								weight);
					case FilterSet.OP_SUFFIX_NOT: 
						return new WeightAdjustSuffixNotDocumentFilter(service[index], 
								keyword, 
								bulkFactor,
								weight);
				}			
			}
		}
		// Reached when no case returns. The message shows operation after any bits were cleared,
		// so it can differ from the value the FilterSet carried.
		throw new SearchException("FilterInfoManager", 
				"[ERROR] create single filter", 
				"Unknown filter operation : " + operation, 
				errorCode);
	}
	
	public DocumentFilter createFilter(FilterSet[] fs, int bulkFactor) 
		throws NxException {
		// No filter sets still gives a filter object, a MixedDocumentFilter over an empty array,
		// so callers need no null check.
		if (fs == null || fs.length == 0) {
			return new MixedDocumentFilter(new DocumentFilter[0]);
		}
		int nFilter = fs.length;
		// A single set is returned unwrapped. Several sets are built in order, and an error in any
		// one of them aborts the whole call.
		if (nFilter == 1) {
			// single filter
			return createSingleFilter(fs[0], bulkFactor);
		} else {
			// mixed filter
			DocumentFilter[] filters = new DocumentFilter[nFilter];
			for (int i = 0; i < nFilter; i++) {
				filters[i] = createSingleFilter(fs[i], bulkFactor);
			}
			return new MixedDocumentFilter(filters);
		}
	}

	public void addDocument(int docid, Document d)
			throws NxException {
		int n = service.length;
		for (int i = 0; i < n; i++) {
			// Each service gets the document in setting order. An exception stops the loop, and
			// earlier services keep the change.
			service[i].addDocument(docid, d);
		}
	}

	public void updateDocument(int docid, Document d)
			throws NxException {
		int n = service.length;
		for (int i = 0; i < n; i++) {
			// Same order and failure behaviour as addDocument.
			service[i].updateDocument(docid, d);
		}
	}

	public void close() throws NxException {
		// A failure does not stop the loop, so later services are still closed. The first cause
		// is wrapped.
		NxException first = IndexService.closeEach(service);
		if (first != null) {
			throw new NxException("FilterInfoManager", 
					"[ERROR] close FilterInfoServices",
					"An Exception is occurred during closing FilterInfoServices.",
					first);
		}
	}

	public void flush() throws NxException {
		try {
			for (int i = 0, n = setting.size(); i < n; i++) {
				// The first failing service stops the loop, so later services are not flushed;
				// that cause is wrapped.
				service[i].flush();
			}
		} catch (NxException e) {
			throw new NxException("FilterInfoManager", 
					"[ERROR] flush FilterInfoServices",
					"An Exception is occurred during flushing FilterInfoServices.",
					e);
		}
	}

	public void clear() throws NxException {
		try {
			for (int i = 0, n = setting.size(); i < n; i++) {
				// As in flush, the first failure stops the loop, and later services are not
				// cleared.
				service[i].clear();
			}
		} catch (NxException e) {
			throw new NxException("FilterInfoManager", 
					"[ERROR] clear FilterInfoServices",
					"An Exception is occurred during clearing FilterInfoServices.",
					e);
		}
	}
	
	public int workBufferSize() {
		// Reports zero; the services' own buffer sizes are not summed here.
		return 0;
	}
	
	public String toString() {
		// Builds an HTML fragment: a bold heading and a line break, then each service's text in
		// setting order.
		StringBuffer buf = new StringBuffer();
		buf.append("<b>Filter Indexes</b><br>");
		for (int i = 0; i < service.length; i++)
			buf.append(service[i].toString());
		return buf.toString();
	}
}
