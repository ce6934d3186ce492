/*
 * Keeps a phrase index of adjacent term pairs next to the single-term search index it extends, and
 * builds phrase-aware query iterators from it. addDocument pairs each kept term with the kept term
 * before it on the same line, joined by a zero char, and buffers their postings in
 * phraseMemoryVocabulary. Phrase postings then live in a dynamic B-tree of serialized chained
 * postings that can spill into a stable repository. getPhraseIterator and flush both move buffered
 * postings into those stores through updatePhrasePost. Every store access runs between lock() and
 * unlock(), which also guard the shared read and write buffers.
 */
package m2.core.index.search;

import aiur.forge.util.StringUtil;
import aiur.forge.util.UnitUtil;
import aiur.forge.util.vector.ByteVector;
import aiur.forge.util.vector.CharVector;
import aiur.forge.util.vector.WritableByteVector;
import aiur.nexus.common.NxException;

import java.util.HashSet;
import java.util.Set;

import m2.context.msg.protocol.query.WhereSet;
import m2.context.msg.protocol.repository.DocumentReq;
import m2.context.setting.collection.CollectionSettingType;
import m2.context.setting.collection.IndexSettingType;
import m2.core.common.SearchError;
import m2.core.common.SearchWarning;
import m2.core.index.IndexService;
import m2.core.index.extractor.LineExtractor;
import m2.core.index.extractor.TermExtractor;
import m2.core.index.extractor.TermExtractorFactory;
import m2.core.index.extractor.TermExtractorPool;
import m2.core.posting.ChainedPosting;
import m2.core.posting.OperatedPostingIterator;
import m2.core.posting.TermPostingIterator;
import m2.core.posting.ZeroTermPostingIterator;
import m2.core.posting.dynamic.AscendingPosting;
import m2.core.posting.stable.StablePostingRepository;
import m2.core.repository.document.Document;
import m2.core.schema.DocumentSchema;
import m2.core.search.posting.AndWeightedPostingIterator;
import m2.core.search.posting.OrWeightedPostingIterator;
import m2.core.search.symbolmap.SymbolMapManager;
import m2.core.service.bannedword.BannedWordManager;
import m2.core.service.stopword.FieldStopwordManager;
import m2.core.service.stopword.StopwordManager;
import m2.core.service.synonym.SynonymManager;
import m2.core.structure.btree.BTreeRepository;

/**
 * PhraseSearchIndexService는 Phrase 검색을 위한 IndexService를 구현해야 한다.
 * 
 */
public class PhraseSearchIndexService extends SearchIndexService implements
    IndexService {
    private static final long serialVersionUID = 6230641068221378624L;

    /**
     * Extractor로 Indexing 작업에 사용한다.
     */
    private TermExtractor extractor;
    /**
     * Splits each field value into lines so that phrase pairs never span a line break.
     */
    private LineExtractor lineExtractor;

    private SynonymManager synonymManager;
    private StopwordManager stopwordManager;
    private BannedWordManager bannedWordManager;

    /**
     * Keyed by the two-byte-per-char phrase key; each value is a serialized ChainedPosting that
     * updatePhrasePost rewrites in place.
     */
    protected BTreeRepository phraseDynamicIndex;
    /**
     * Holds the posting blocks a ChainedPosting moves out when its serialized size passes
     * dynamicBucketSizeLimit.
     */
    protected StablePostingRepository phraseStableIndex;

    /**
     * Buffers phrase postings added since the last flush; lookups and flush remove entries from it
     * as they merge them into the dynamic index.
     */
    protected MemoryVocabulary phraseMemoryVocabulary;

    /**
     * Query-time extractors are borrowed from this pool per getPostings call, while the single
     * extractor field is used only by addDocument under the lock.
     */
    protected final TermExtractorPool extractorPool;

    public PhraseSearchIndexService(
        CollectionSettingType cs,
        IndexSettingType s,
        DocumentSchema schema,
        boolean create,
        SynonymManager synonymManager,
        StopwordManager stopwordManager,
        FieldStopwordManager fieldStopwordManager,
        BannedWordManager bannedWordManager,
        String baseDir
        ) throws NxException {
        super(cs, s, schema, create, baseDir);

        try {
            int btreeSize = UnitUtil.toInt(cs.getBTreePageSize());

            // Both phrase stores share the parent's file prefix, giving files ending in
            // ".phrase.dynamic" and ".phrase.stable".
            String phraseFilenamePrefix = filenamePrefix + ".phrase";
            this.phraseDynamicIndex = new BTreeRepository(
                phraseFilenamePrefix + ".dynamic",
                create,
                btreeSize);
            this.phraseStableIndex = new StablePostingRepository(
                phraseFilenamePrefix + ".stable",
                create);

            this.phraseMemoryVocabulary = new MemoryVocabulary();

            this.synonymManager = synonymManager;
            this.stopwordManager = stopwordManager;
            this.bannedWordManager = bannedWordManager;

            extractorPool = TermExtractorPool.getPool(
                setting.getExtractor(),
                setting.getExtractorOption()
            );

            extractor = TermExtractorFactory.createTermExtractor(
                s.getExtractor(),
                s.getExtractorOption(),
                s.isUseExtractorSymbolMap()
            );
            lineExtractor = new LineExtractor();
        } catch (NxException e) {
            // Stores opened before the failure are closed first.
            if (phraseStableIndex != null) {
                try { phraseStableIndex.close(); } catch (Exception ignored) { }
            }
            if (phraseDynamicIndex != null) {
                try { phraseDynamicIndex.close(); } catch (Exception ignored) { }
            }
            throw new NxException(
                "PhraseSearchIndexService",
                "[ERROR] initialize PhraseSearchIndexService",
                "Cannot create PhraseSearchIndexService instance : " + name,
                e);
        }
    }

    /**
     * getPhraseIterator 시에 ByteVector를 만드는 메모리를 줄이기 위해 사용되는 것이다.
     */
    private final WritableByteVector readWbv = new WritableByteVector();

    /**
     * Encodes each char as two big-endian bytes to match the dynamic index key format, e.g. 'A'
     * (0x0041) becomes 0x00, 0x41, so a 3-char phrase gives a 6-byte key.
     */
    protected TermPostingIterator getPhraseIterator(CharVector charTerm)
        throws NxException {
        byte[] byteTerm = new byte[charTerm.length * 2];
        char[] vector = charTerm.vector;

        for (int i = 0; i < charTerm.length; i++) {
            char ch = vector[charTerm.start + i];
            byteTerm[i * 2 + 0] = (byte)((ch & 0xff00) >>> 8);
            byteTerm[i * 2 + 1] = (byte)((ch & 0x00ff) >>> 0);
        }

        ByteVector termVector = new ByteVector(byteTerm, 0, byteTerm.length);
        return getPhraseIterator(termVector);
    }

    @Override
    public OperatedPostingIterator getPosting(char[] keyword) throws NxException {
        CharVector cv = new CharVector(keyword, 0, keyword.length);
        return getIterator(cv);
    }

    /**
     * Returns postings from all three places a phrase can be: buffered memory postings, the
     * dynamic B-tree record and the stable blocks it refers to. Memory postings found here are
     * written back into the dynamic index before iterating, so the search also makes them
     * persistent.
     */
    protected TermPostingIterator getPhraseIterator(ByteVector termVector)
        throws NxException {
        lock();
        try {
            // The memory entry is removed here, so updatePhrasePost below must store these
            // postings or they would be lost.
            AscendingPosting memoryPost = phraseMemoryVocabulary.getBytePostAndRemove(
                termVector.vector, 
                termVector.start, 
                termVector.length);

            ChainedPosting cp;

            // readWbv is an instance buffer reused on every lookup, which is why this runs only
            // under the lock.
            if (!phraseDynamicIndex.find(
                    termVector.vector,
                    termVector.start,
                    termVector.length,
                    readWbv)) {
                // Only when the phrase is in neither the B-tree nor the memory buffer is an empty
                // iterator returned, carrying a warning instead of an error.
                if (memoryPost == null) {
					SearchWarning warn = new SearchWarning(
						"PhraseSearchIndexService", 
						"[WARNING] create phrase iterator",
						"No such indexed phrase : " + termVector.toString(),
						SearchError.NRW_BY_ZERO_SEARCH_TERM);
					return new ZeroTermPostingIterator(warn);
                }
                
                // No dynamic record exists yet, so the chain starts empty and receives only the
                // memory postings.
                cp = new ChainedPosting(termVector, phraseStableIndex, encoder);
            } else {
                // Rewinds the buffer that find filled so the ChainedPosting reads the record from
                // its beginning.
                readWbv.position(readWbv.start);
                cp = new ChainedPosting(
                    termVector, 
                    readWbv, 
                    phraseStableIndex, 
                    encoder);
            }

            if (memoryPost != null) {
                updatePhrasePost(
                    termVector.vector,
                    termVector.start,
                    termVector.length,
                    cp,
                    memoryPost);
            }

            TermPostingIterator iter = cp.iterator();
            iter.setPostingWeight(getWeight());
            return iter;
        } finally {
            unlock();
        }
    }

    /**
     * updatePhrasePost시에 Array를 만드는 메모리를 줄이기 위해 사용되는 것이다.
     */
    private final WritableByteVector updateWbv = new WritableByteVector(
        new byte[0], 
        0, 
        0);

    /**
     * Appends the buffered postings to the chain, keeps its serialized form within
     * dynamicBucketSizeLimit by moving blocks to the stable store, then replaces the B-tree value
     * for the key.
     */
    private void updatePhrasePost(
        byte[] byteTerm, 
        int toff, 
        int tlength,
        ChainedPosting cp, 
        AscendingPosting memoryPost) throws NxException {
        try {
            TermPostingIterator iterator = memoryPost.iterator();
            int left = iterator.left();
            // left() is read once before the loop, so exactly that many postings are appended in
            // ascending order.
            while (left-- > 0) {
                cp.add(iterator.next());
            }

            int dsize = cp.byteSize();

            // makeStable moves data out to phraseStableIndex so the inline record fits again; the
            // assert states that the limit must then hold.
            if (dsize > dynamicBucketSizeLimit) {
                cp.makeStable();
                dsize = cp.byteSize();

                assert dsize <= dynamicBucketSizeLimit : dsize + ","
                    + dynamicBucketSizeLimit;
            }

            // The write buffer only grows: if a 10-byte buffer must hold 40 bytes a new 40-byte
            // array is made, and a later 20-byte record reuses it, writing bytes 0 to 19 only.
            if (updateWbv.length < dsize) {
                updateWbv.init(new byte[dsize], 0, dsize);
            }

            updateWbv.position(0);
            cp.writeTo(updateWbv);
            assert updateWbv.position == dsize : updateWbv.position + ","
                + dsize;

            // insertOverride replaces any existing record, so the new record must already include
            // the old postings, which the ChainedPosting built from readWbv supplies.
            phraseDynamicIndex.insertOverride(
                byteTerm,
                toff,
                tlength,
                updateWbv.vector,
                0, 
                dsize);
        } catch (NxException e) {
            throw new NxException(
                "PhraseSearchIndexService",
                "[ERROR] update phrase post",
                "Cannot update phrase posting information.",
                e);
        }
    }

    /**
     * Builds one iterator over all keywords: each extracted term gets its single-term iterator,
     * and from the second term of a keyword onward that iterator is combined with the phrase
     * iterator for the pair formed with the previous term. For "a b c" the phrases "a\0b" and
     * "b\0c" are looked up.
     */
    @Override
    public OperatedPostingIterator getPostings(
        char[][] keyword, 
        int[] weight,
        DocumentReq documentReq, 
        byte operation) throws NxException {

        OperatedPostingIterator finalIter = null;
        Set<CharVector> termSet = new HashSet<CharVector>();
        CharVector phraseSearchTerm = new CharVector();
        CharVector prevTerm = null;
        char[] phraseTerm = new char[256];
        // Keywords go through the same symbol table that addDocument applies, so query terms match
        // the indexed form.
        if (useSymbolMap) {
            char[][] copy = new char[keyword.length][];
            for (int i=0;i<keyword.length;i++)
                copy[i] = symbolMap.get(keyword[i]);
            keyword = copy;
        }

        // Records which symbol map options this index used on each selected field, so later steps
        // on the request see the same mapping.
        int[] selects = getUsedSelectFields(documentReq);
        for (int select : selects) {
            documentReq.orSymbolMapOptions(select, 
                SymbolMapManager.Option.ENGLISH.ordinal(), useEngMap);
            documentReq.orSymbolMapOptions(select, 
                SymbolMapManager.Option.HANJA.ordinal(), useHanjaMap);
            documentReq.orSymbolMapOptions(select, 
                SymbolMapManager.Option.SPCHAR.ordinal(), useSpCharMap);
            documentReq.orSymbolMapOptions(select, 
                SymbolMapManager.Option.CHINA.ordinal(), useChinaMap);
            documentReq.orSymbolMapOptions(select, 
                SymbolMapManager.Option.JAPANESE.ordinal(), useJapaneseMap);
        }
        boolean isPhraseExact = documentReq.isPhraseExact();

        TermExtractor extractor = extractorPool.acquireExtractor();
        try {
			for (int k = 0; k < keyword.length; k++) {
				extractor.setInput(keyword[k]);
		
				int termCount = 0;
				CharVector parsedResult = new CharVector();
	
				// A new CharVector is made after each non-empty term because termSet keeps the
				// object it was given.
				while (extractor.next(parsedResult)) {
					if (parsedResult.length > 0) {
						// A term already seen, in this keyword or an earlier one, adds no iterator
						// and does not become prevTerm, so the next phrase pairs with the last
						// term that was new.
						if(termSet.add(parsedResult)) {
							OperatedPostingIterator iterator = getIterator(parsedResult);
							
			                // A negative weight leaves the iterator's default weight unchanged.
			                if (weight[k] >= 0)
	                            iterator.setPostingWeight(weight[k]);
							
							// termCount restarts for every keyword, so phrases are never formed
							// across two keywords even though prevTerm carries over.
							if (termCount > 0) {
								int size = prevTerm.length + 1
								+ parsedResult.length;
				
								if (phraseTerm.length < size) {
									phraseTerm = new char[size];
								}
				
								System.arraycopy(prevTerm.vector, prevTerm.start,
												 phraseTerm, 0, prevTerm.length);
								// Joins the two terms with char 0, the same separator indexString
								// writes, so the key matches an indexed pair.
								phraseTerm[prevTerm.length] = 0;
								System.arraycopy(parsedResult.vector,
												 parsedResult.start, phraseTerm, prevTerm.length + 1,
												 parsedResult.length);
				
								phraseSearchTerm.init(phraseTerm, 0, size);
				
								OperatedPostingIterator phraseIter = getPhraseIterator(phraseSearchTerm);
				                if (weight[k] >= 0)
                                    phraseIter.setPostingWeight(weight[k]);
				
								if (iterator == null) {
									iterator = phraseIter;
								} else {
									// Without exact phrase matching a document can match on the
									// term or on the phrase; with it, both must match.
									if (!isPhraseExact) {
										iterator = new OrWeightedPostingIterator(iterator,
																				 phraseIter);
									} else {
										iterator = new AndWeightedPostingIterator(iterator,
																					  phraseIter);
									}
								}
							}
		
							prevTerm = parsedResult;
							termCount++;
							
			                for (int selectField : selects) {
			                    documentReq.addKeywords(selectField, parsedResult);
	                        }
				
							// Terms are combined by the query operation: AND for has-all, OR for
							// has-any or semi-has-any; for any other operation only the first
							// term's iterator is kept.
							if (finalIter == null) {
								finalIter = iterator;
							} else if (WhereSet.isHasAll(operation)) {
								finalIter = new AndWeightedPostingIterator(finalIter,
																			   iterator);
							} else if (WhereSet.isHasAny(operation) || WhereSet.isSemiHasAny(operation)) {
								finalIter = new OrWeightedPostingIterator(finalIter,
																			  iterator);
							}
						}
						parsedResult = new CharVector();
					}
				}
			}
        	// No term could be extracted from the keywords
            if (finalIter == null) {
				SearchWarning warn = new SearchWarning(
                	"PhraseSearchIndexService", 
					"[WARNING] create phrase iterator",
                    "No indexed phrase in the keywords : " + StringUtil.toString(keyword),
                    SearchError.NRW_BY_ZERO_SEARCH_TERM);
				finalIter = new ZeroTermPostingIterator(warn);
			}

		} finally {
			// The extractor goes back to the pool even when a lookup throws.
			extractorPool.releaseExtractor(extractor);
		}
        return finalIter;
    }

    /**
     * Runs under the lock because it writes both memory vocabularies and uses the shared extractor
     * and term buffers.
     */
    public void addDocument(int docid, Document d) throws NxException {
        lock();
        try {
            // Registers the document id in both vocabularies before any term is added for it.
            memoryVocabulary.addDocument(docid);
            phraseMemoryVocabulary.addDocument(docid);

            for (int i = 0; i < numIndexField; i++) {
                if (indexField[i].isMultiple()) {
                    char[][] values = d.getMultiChar(
                        indexField[i],
                        indexFieldPosition[i]);
                    for(int v=0; v<values.length;v++) {
                        if (useSymbolMap)
                            values[v] = symbolMap.get(values[v]);
                        indexString(extractor, values[v]);
                    }
                } else {
                    char[] value = d.getChar(
                        indexField[i],
                        indexFieldPosition[i]);
                    if (useSymbolMap)
                        value =symbolMap.get(value);
                    indexString(extractor, value);
                }
            }
        } finally {
            unlock();
        }
    }

    public void updateDocument(int docid, Document d) throws NxException {
        throw new NxException(
            "PhraseSearchIndexService",
            "[ERROR] update document",
            "Cannot update document at Search Index.");
    }

    private CharVector oldTermBuffer = new CharVector();
    private CharVector termBuffer = new CharVector();
    private char[] phraseBuffer = new char[0];

    /**
     * For each line, the first term of at most 128 chars is added alone, and each later term of at
     * most 128 chars is added both alone and as a phrase with the kept term before it. A longer
     * term is skipped without breaking the chain, so in "x LONG y" the phrase "x\0y" is indexed.
     */
    private void indexString(
        TermExtractor extractor,
        char[] term) throws NxException {
        lineExtractor.setInput(term);
        CharVector line = new CharVector();
        lines: while (lineExtractor.next(line)) {
            extractor.setInput(line.vector, line.start, line.length);
            // skip terms longer than 128 chars; a line without a usable term is skipped, as the
            // maker does
            do {
                // If the line runs out before a short enough term is found, the whole line is
                // dropped and the loop goes on to the next line.
                if (!extractor.next(oldTermBuffer))
                    continue lines;
            } while (oldTermBuffer.length > 128);

            memoryVocabulary.addCharTerm(oldTermBuffer);
            while (extractor.next(termBuffer)) {
                if (termBuffer.length > 128)
                    continue;

                memoryVocabulary.addCharTerm(termBuffer);

                // One extra char for the zero separator: "ab" and "cde" give a phrase of 2 + 3 + 1
                // = 6 chars.
                int size = oldTermBuffer.length + termBuffer.length + 1;
                if (phraseBuffer.length < size)
                    phraseBuffer = new char[size];
                System.arraycopy(
                    oldTermBuffer.vector,
                    oldTermBuffer.start,
                    phraseBuffer,
                    0,
                    oldTermBuffer.length);

                phraseBuffer[oldTermBuffer.length] = 0;
                System.arraycopy(
                    termBuffer.vector,
                    termBuffer.start,
                    phraseBuffer,
                    oldTermBuffer.length + 1,
                    termBuffer.length);

                phraseMemoryVocabulary.addCharTerm(phraseBuffer, 0, size);

                // Points oldTermBuffer at the current term's storage so the next term pairs with
                // it.
                oldTermBuffer.init(
                    termBuffer.vector,
                    termBuffer.start,
                    termBuffer.length);
            }
        }
    }

    @Override
    public void flush() throws NxException {
        super.flush();
        int nEntry = phraseMemoryVocabulary.nEntry();

        ByteVector key = new ByteVector();
        WritableByteVector readVector = new WritableByteVector();
        for (int i = 0; i < nEntry; i++) {
            lock();
            try {
                flushPhraseEntry(i, key, readVector);
            } finally {
                unlock();
            }
        }

        lock();
        try {
            // Entries added or refilled while the per-entry loop ran are flushed here under the lock.
            for (int i = 0, n = phraseMemoryVocabulary.nEntry(); i < n; i++)
                flushPhraseEntry(i, key, readVector);
            phraseDynamicIndex.flush();

            phraseStableIndex.flush();

            // Replacing the vocabulary drops entries that are already written, so the next flush
            // starts empty.
            phraseMemoryVocabulary = new MemoryVocabulary();
        } finally {
            unlock();
        }
    }

    /**
     * Writes one buffered phrase entry into the dynamic index; the caller must hold the lock.
     */
    private void flushPhraseEntry(int i, ByteVector key, WritableByteVector readVector) throws NxException {
        try {
            AscendingPosting post = phraseMemoryVocabulary.getPostByIndexAndRemove(i);

            // A null post means the entry has no pending postings, for example after
            // getPhraseIterator has removed them, so nothing is written.
            if (post == null)
                return;

            // The key is read after the posting is removed, both by the same index i.
            phraseMemoryVocabulary.getKeyByIndex(i, key);

            ChainedPosting cp;

            if (!phraseDynamicIndex.find(
                    key.vector,
                    key.start, 
                    key.length, 
                    readVector)) {
                cp = new ChainedPosting(key, phraseStableIndex, encoder);
            } else {
                readVector.position(readVector.start);
                cp = new ChainedPosting(
                    key,
                    readVector,
                    phraseStableIndex, 
                    encoder);
            }

            updatePhrasePost(
                key.vector,
                key.start, 
                key.length, 
                cp, 
                post);
        } catch (NxException e) {
            throw new NxException(
                "PhraseSearchIndexService",
                "[ERROR] flush phrase",
                "An Exception is occurred during flushing temporary phrase index file.",
                e);
        }
    }

	/**
	 * Closes the parent first, then both phrase stores, then the indexing extractor, all under the
	 * lock.
	 */
	@Override
	public void close() throws NxException {
        lock();
		try {
			super.close();

			if (phraseDynamicIndex != null)
				phraseDynamicIndex.close();
			if (phraseStableIndex != null)
				phraseStableIndex.close();

			// Fields are nulled so unlock(), which checks for null, can still run in the finally
			// block after the stores are closed.
			phraseDynamicIndex = null;
			phraseStableIndex = null;
			phraseMemoryVocabulary = null;

			TermExtractorFactory.closeExtractor(extractor);
		} finally {
			unlock();
		}
    }

    /**
     * Empties both phrase stores and drops buffered phrase postings along with the parent's data.
     */
    @Override
    public void clear() throws NxException {
        lock();
        try {
            super.clear();

            phraseDynamicIndex.clear();
            phraseStableIndex.clear();

            phraseMemoryVocabulary = new MemoryVocabulary();
        } finally {
            unlock();
        }
    }

    @Override
    public String toString() {
		// Sizes are truncated to whole megabytes, e.g. 3,200,000 bytes shows as 3MB.
		String org = super.toString();

		return org + "<br>" + "Phrase Dynamic Index = "
			+ (int)(this.phraseDynamicIndex.size() / (1024 * 1024)) + "MB, "
			+ "Phrase Stable Index = "
			+ (int)(this.phraseStableIndex.size() / (1024 * 1024)) + "MB"
			+ "<br>";
    }

    @Override
    public int workBufferSize() {
        int org = super.workBufferSize();

        // The phrase vocabulary is null after close(), in which case only the parent's size is
        // reported.
        if (phraseMemoryVocabulary != null) {
            return org + phraseMemoryVocabulary.approximateSize();
        }
        return org;
    }

	@Override
	public void reloadFieldStopword(FieldStopwordManager fieldStopwordManager) throws NxException {
	}

	/**
	 * Locks the parent first, then the dynamic store, then the stable store; unlock releases them
	 * in the reverse order.
	 */
	@Override
	public void lock() {
		super.lock();
		phraseDynamicIndex.lock();
		phraseStableIndex.lock();
    }

	@Override
	public void unlock() {
		if (phraseDynamicIndex != null) {
			phraseDynamicIndex.unlock();
		}

		if (phraseStableIndex != null) {
			phraseStableIndex.unlock();
		}
		super.unlock();
    }
}
