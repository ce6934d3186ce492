/*
 * Serves keyword lookups over a search index whose terms are whole field values converted to
 * bytes. The constructor validates the index fields and picks baseField, which converts query
 * keywords. getPosting and getPostings turn keywords into posting iterators, folding several
 * together with AND or OR. addDocument feeds trimmed, optionally symbol-mapped values into the
 * shared memory vocabulary. addDocument and getIndexKeyList hold the inherited lock for their
 * whole body, and updateDocument always refuses.
 */
package m2.core.index.search;

import aiur.forge.util.CharBuffer;
import aiur.forge.util.CharUtil;
import aiur.forge.util.StringUtil;
import aiur.forge.util.VectorUtil;
import aiur.forge.util.vector.ByteVector;
import aiur.forge.util.vector.CharVector;
import aiur.nexus.common.NxException;

import java.util.HashSet;
import java.util.Set;

import m2.context.msg.protocol.query.WhereSet;
import m2.context.msg.protocol.repository.DocumentReq;
import m2.context.setting.collection.CollectionSettingType;
import m2.context.setting.collection.IndexSettingType;
import m2.core.common.SearchError;
import m2.core.common.SearchWarning;
import m2.core.posting.OperatedPostingIterator;
import m2.core.posting.ZeroTermPostingIterator;
import m2.core.repository.document.Document;
import m2.core.schema.DocumentSchema;
import m2.core.schema.FieldSetting;
import m2.core.schema.MultiValueField;
import m2.core.search.posting.AndWeightedPostingIterator;
import m2.core.search.posting.OrWeightedPostingIterator;
import m2.core.search.symbolmap.SymbolMapManager;
import m2.core.service.bannedword.BannedWordManager;
import m2.core.service.stopword.FieldStopwordManager;
import m2.core.service.stopword.StopwordManager;
import m2.core.service.synonym.SynonymManager;

public class FieldSearchIndexService extends SearchIndexService {

	private static final long	serialVersionUID	= -3391456516688330159L;
	/**
	 * Sum of the index fields' byte sizes when two or more are combined, otherwise the single
	 * field's size; for example, fixed fields of sizes 4 and 8 give 12.
	 */
	private final int			elemSize;
	private SynonymManager		synonymManager;
	private StopwordManager		stopwordManager;
	private BannedWordManager	bannedWordManager;
	
	/**
	 * Type used to convert every query keyword to and from bytes: the element field when the first
	 * index field is multi-valued, otherwise that field itself.
	 */
	private FieldSetting		baseField;

	public FieldSearchIndexService(CollectionSettingType cs, IndexSettingType s, DocumentSchema schema, boolean create, SynonymManager
            synonymManager, StopwordManager stopwordManager, FieldStopwordManager fieldStopwordManager, BannedWordManager bannedWordManager,
	        String baseDir) throws NxException {

		super(cs, s, schema, create, baseDir);
		this.synonymManager = synonymManager;
		this.stopwordManager = stopwordManager;
		
		this.bannedWordManager = bannedWordManager;

		// A combined index needs every field to be immutable and either fixed length or
		// multi-valued; a single field only has to be immutable.
		if(numIndexField >= 2) {
			int elemSize = 0;
			for (int j = 0; j < numIndexField; j++)
				elemSize += indexField[j].size();
			this.elemSize = elemSize;
			
			for (int j = 0; j < numIndexField ; j++) {
				if (indexField[j].isMutable())
					throw new NxException("FieldSearchIndexService", "[ERROR] initialize FieldSearchIndexService", "Mutable field cannot be used search index : " + indexField[j].getName());
				if (numIndexField > 1 && !indexField[j].fixed() && !indexField[j].isMultiple())
					throw new NxException("FieldSearchIndexService", "[ERROR] initialize FieldSearchIndexService", "Variable length field cannot be used FIELD type combined search index : " + indexField[j].getName());
			}
		} else {
			this.elemSize = indexField[0].size();
			if (indexField[0].isMutable())
				throw new NxException("FieldSearchIndexService", "[ERROR] initialize FieldSearchIndexService", "Mutable field cannot be used search index : " + indexField[0].getName());
		}
		
		if (indexField[0].isMultiple())
			baseField = ((MultiValueField)indexField[0]).getBaseField();
		else
			baseField = indexField[0];
	}

	@Override
	public OperatedPostingIterator getPosting(char[] keyword) throws NxException {
	    // Converts the keyword as given, without the trimming, symbol mapping or convertibility
	    // check that getPostings applies.
	    byte[] data = baseField.toByte(keyword);
		ByteVector bv = new ByteVector(data, 0, data.length);
		return getIterator(bv);
	}

	@Override
	public OperatedPostingIterator getPostings(char[][] keyword, int weight[], DocumentReq documentReq, byte operation) throws NxException {

		OperatedPostingIterator finalIter = null, iterator;
		byte[] data;
		// Holds trimmed terms already used, so a repeated keyword builds one iterator; a capacity
		// of twice the keyword count keeps the set under its resize threshold.
		Set<CharVector> termSet = new HashSet<CharVector>(keyword.length << 1);

		// Mapping goes into a new array before anything else, so every later step, including the
		// warning text, sees the mapped keywords, and the caller's array is not overwritten.
		if(this.useSymbolMap) {
			char[][] copy = new char[keyword.length][];
			for(int i = 0 ; i < keyword.length ; i++) {
				copy[i] = symbolMap.get(keyword[i]);
			}
			keyword = copy;	
		}

		int[] usedSelectFields = getUsedSelectFields(documentReq);
		// OR-merges this index's enabled symbol-map flags into each used select field of the
		// request before any keyword is handled.
		for(int select : usedSelectFields) {
			documentReq.orSymbolMapOptions(select, SymbolMapManager.Option.ENGLISH.ordinal(), useEngMap);
			documentReq.orSymbolMapOptions(select, SymbolMapManager.Option.HANJA.ordinal(), useHanjaMap);
			documentReq.orSymbolMapOptions(select, SymbolMapManager.Option.SPCHAR.ordinal(), useSpCharMap);
			documentReq.orSymbolMapOptions(select, SymbolMapManager.Option.CHINA.ordinal(), useChinaMap);
			documentReq.orSymbolMapOptions(select, SymbolMapManager.Option.JAPANESE.ordinal(), useJapaneseMap);
		}
		
		for (int k = 0; k < keyword.length; k++) {

			char[] key = CharUtil.trim(keyword[k]);

			// One keyword that baseField cannot convert abandons the whole query: iterators
			// already built are dropped and an empty iterator with an ILLEGAL_FIELD_CONVERSION
			// warning is returned.
			if(!baseField.isByteConvertable(key, 0, key.length)) {
				SearchWarning warning = new SearchWarning("FieldSearchIndexService", "[WARNING] create posting", "Cannot convert to baseType for give keyword : " + StringUtil.toString(keyword),
						SearchError.ILLEGAL_FIELD_CONVERSION);

				return new ZeroTermPostingIterator(warning);
			}

			// Empty and repeated trimmed keywords are skipped after the conversion check, so for
			// {"a ", "a"} only the first builds an iterator.
			if (key.length <= 0 || !termSet.add(new CharVector(key, 0, key.length)))
				continue;

			 data = baseField.toByte(key);
			 ByteVector bv = new ByteVector();
			 bv.init(data, 0, data.length);
			 
			 iterator = getIterator(bv);
			 
			 
			 // A negative weight leaves the iterator's own posting weight in place.
			 if (weight[k] >= 0)
				 iterator.setPostingWeight(weight[k]);
			 for(int select : usedSelectFields) {
				 documentReq.addKeywords(select, key);
			 }

			 // Iterators fold from the left: for x, y, z under has-all the result is And(And(x,
			 // y), z), and has-any or semi-has-any build Or in the same shape.
			 if (finalIter == null) {
				 finalIter = iterator;
			 } else {
				 if (WhereSet.isHasAll(operation)) {

					 finalIter = new AndWeightedPostingIterator(finalIter, iterator);
				 }
				 else if (WhereSet.isHasAny(operation) || WhereSet.isSemiHasAny(operation)) {


					 finalIter = new OrWeightedPostingIterator(finalIter, iterator);
				 }
			 }
		}
		// Reached when there were no keywords or all were empty or repeated; the caller gets an
		// empty iterator with an NRW_BY_ZERO_SEARCH_TERM warning instead of null.
		if (finalIter == null) {
			SearchWarning warning = new SearchWarning("FieldSearchIndexService", "[WARNING] create posting", "No indexed term in the keywords : " + StringUtil.toString(keyword),
					SearchError.NRW_BY_ZERO_SEARCH_TERM);
			finalIter = new ZeroTermPostingIterator(warning);
		}
		return finalIter;
	}

	
	/** add document to the memory vocabulary */
	public void addDocument(int docid, Document d) throws NxException {

		byte[] data;
		
		// The lock spans the document registration and all its terms, and the finally block
		// releases it even when a conversion throws.
		lock();
		try {
			memoryVocabulary.addDocument(docid);

			if(numIndexField == 1) {
				// Multi-valued field: each value becomes its own term, trimmed, mapped through
				// symbolMap when enabled, then converted with baseField.
				if(indexField[0].isMultiple()) {
					if(useSymbolMap) {
						char[][] charValues = d.getMultiChar(indexField[0], indexFieldPosition[0]);
						for(int i = 0 ; i < charValues.length; i++) {
							charValues[i] = CharUtil.trim(charValues[i]);
							charValues[i] = symbolMap.get(charValues[i]);
							data = baseField.toByte(charValues[i]);
							memoryVocabulary.addByteTerm(data, 0, data.length);
						}

					} else {
						char[][] charValues = d.getMultiChar(indexField[0], indexFieldPosition[0]);
						for(int i = 0 ; i < charValues.length; i++) {
							charValues[i] = CharUtil.trim(charValues[i]);
							data = baseField.toByte(charValues[i]);
							memoryVocabulary.addByteTerm(data, 0, data.length);
						}
					}
				} else {
					// Single-valued field: the value is converted with the field's own type rather
					// than baseField.
					if(this.useSymbolMap) {
						char[] charValue = d.getChar(indexField[0], indexFieldPosition[0]);
						charValue = CharUtil.trim(charValue);
						
						charValue = symbolMap.get(charValue);
						data = indexField[0].toByte(charValue);
					} else {
						char[] charValue = d.getChar(indexField[0], indexFieldPosition[0]);
						charValue = CharUtil.trim(charValue);
						data = indexField[0].toByte(charValue);
					}
					memoryVocabulary.addByteTerm(data, 0, data.length);
				}
			} else {
				// Combined index: each field's values are added as separate terms, not joined into
				// one key, by the same per-field rules as above.
				int pos = 0;
				for(int n = 0 ; n < numIndexField ; n++) {

					if(indexField[n].isMultiple()) {
						if(this.useSymbolMap) {
							char[][] charValues = d.getMultiChar(indexField[n], indexFieldPosition[n]);
							for(int i = 0 ; i < charValues.length; i++) {
								charValues[i] = CharUtil.trim(charValues[i]);
								charValues[i] = symbolMap.get(charValues[i]);
								data = baseField.toByte(charValues[i]);
								memoryVocabulary.addByteTerm(data, 0, data.length);
							}

						} else {
							char[][] charValues = d.getMultiChar(indexField[n], indexFieldPosition[n]);
							for(int i = 0 ; i < charValues.length; i++) {
								charValues[i] = CharUtil.trim(charValues[i]);
								data = baseField.toByte(charValues[i]);
								memoryVocabulary.addByteTerm(data, 0, data.length);
							}

						}
					} else {
						if(this.useSymbolMap) {
							char[] charValue = d.getChar(indexField[n], indexFieldPosition[n]);
							charValue = CharUtil.trim(charValue);
							
							charValue = symbolMap.get(charValue);
							data = indexField[n].toByte(charValue);
						} else {
							char[] charValue = d.getChar(indexField[n], indexFieldPosition[n]);
							charValue = CharUtil.trim(charValue);
							data = indexField[n].toByte(charValue);
						}
						
						memoryVocabulary.addByteTerm(data, 0, data.length);

					}
				}
			}
		} finally {
			unlock();
		}
	}

	
	public void updateDocument(int docid, Document d) throws NxException {
		// Always throws, so documents enter this index only through addDocument.
		throw new NxException("FieldSearchIndexService", "[ERROR] update document", "Cannot update document at Search Index.");
	}

	@Override
	public char[][] getIndexKeyList(char[] key, int start, int length) throws NxException {
		// The whole key is checked, and a key that fails returns an empty array before the lock is
		// taken.
		if(!baseField.isByteConvertable(key, 0, key.length))
			return new char[0][];

		lock();
		try{

			// The search key is padded to baseField's size: converted bytes go at offset 0 and the
			// remainder stays zero, and a conversion longer than that size yields no keys.
			byte[] byteKey = new byte[baseField.size()];
			byte[] kk = baseField.toByte(key);
			if (kk.length > baseField.size())
				return new char[0][];
			VectorUtil.write(byteKey, 0, kk);
			// start and length go straight to findRightKeys; they do not select a part of key.
			ByteVector[] keyList = dynamicIndex.findRightKeys(byteKey, start, length);

			// Each returned byte key is turned back into characters with baseField, and a null or
			// empty result gives an empty array, never null.
			if(keyList != null && keyList.length != 0) {
				char[][] keyArray = new char[keyList.length][];
				for(int i = 0 ; i < keyList.length ; i++) {
					CharBuffer cb = new CharBuffer();
					cb.append(baseField.fromByteToChar(keyList[i].vector, keyList[i].start, keyList[i].length));
					keyArray[i] = cb.toCharArray(); 
				}
				return keyArray;
			} else
				return new char[0][];
		} finally {
			unlock();
		}
	}

	@Override
	public void reloadFieldStopword(FieldStopwordManager fieldStopwordManager) throws NxException {
	}
}
