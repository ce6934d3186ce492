/*
 * Maintains a search index that records each document's terms and also every pair of adjacent
 * terms as a "phrase" key, so that queries can reward or require the words appearing next to each
 * other. Documents are indexed into in-memory vocabularies under lock. flush() moves phrase
 * postings into a B-tree dynamic store, spilling oversized chains into a stable posting store.
 * Queries merge any pending in-memory phrase postings into those stores before iterating, so
 * results include unflushed documents. Every access to the shared stores and buffers happens
 * between lock() and unlock().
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
 * 뒷단의 String 값을 Tokenize 하여 Inner Inverted File 을 만드는 IndexService
 *
 */
public class EPhraseSearchIndexService extends SearchIndexService implements IndexService {
    private static final long serialVersionUID = 6230641068221378624L;
    
    /**
     * Used by addDocument, which holds the lock. Queries instead borrow extractors from
     * extractorPool so they do not share this instance.
     */
    private TermExtractor extractor; // 인덱스 생성할 때만 사용
    private LineExtractor lineExtractor; // 인덱스 생성할 때만 사용
    private SynonymManager synonymManager;
    private StopwordManager stopwordManager;
    private BannedWordManager bannedWordManager;

    /**
     * Phrase keys map here to serialized ChainedPosting bytes. Chains that grow past
     * dynamicBucketSizeLimit are moved into phraseStableIndex.
     */
    protected BTreeRepository phraseDynamicIndex;
    protected StablePostingRepository phraseStableIndex;
    /**
     * Holds phrase postings added since the last flush. Queries and flush take entries out of it
     * and merge them into the two stores.
     */
    protected MemoryVocabulary phraseMemoryVocabulary;
    
    protected final TermExtractorPool extractorPool;
    
    
    /**
     * 생성자 
     */
    public EPhraseSearchIndexService(CollectionSettingType cs, IndexSettingType s, DocumentSchema schema, boolean create, 
            SynonymManager synonymManager, StopwordManager stopwordManager, FieldStopwordManager fieldStopwordManager, BannedWordManager bannedWordManager, String baseDir)
            throws NxException {
        super(cs, s, schema, create, baseDir);
        try {
            // The page size comes from the collection setting and is converted by UnitUtil.toInt
            // before the B-tree is opened.
            int btreeSize = UnitUtil.toInt(cs.getBTreePageSize());
            // The phrase stores sit beside the term index's files, named filenamePrefix +
            // ".phrase.dynamic" and ".phrase.stable".
            String phraseFilenamePrefix = filenamePrefix + ".phrase";
            phraseDynamicIndex = new BTreeRepository(phraseFilenamePrefix + ".dynamic", create, btreeSize);
            phraseStableIndex = new StablePostingRepository(phraseFilenamePrefix + ".stable", create);
            phraseMemoryVocabulary = new MemoryVocabulary();
            this.synonymManager = synonymManager;
            this.stopwordManager = stopwordManager;
            this.bannedWordManager = bannedWordManager;
            extractorPool = TermExtractorPool.getPool(setting.getExtractor(), setting.getExtractorOption());
            this.extractor = TermExtractorFactory.createTermExtractor(s.getExtractor(), s.getExtractorOption(), s.isUseExtractorSymbolMap());
            this.lineExtractor = new LineExtractor();
        } catch (NxException e) {
            // Stores opened before the failure are closed first.
            if (phraseStableIndex != null) {
                try { phraseStableIndex.close(); } catch (Exception ignored) { }
            }
            if (phraseDynamicIndex != null) {
                try { phraseDynamicIndex.close(); } catch (Exception ignored) { }
            }
            // Close failures were swallowed above, so the original cause is the one wrapped here.
            throw new NxException("EPhraseSearchIndexService", "[ERROR] initialize EPhraseSearchIndexService",
                    "Cannot create EPhraseSearchIndexService instance : " + name, e);
        }
    }

    /**
     * 질의어 검색결과 반환(phrase 검색 지원)
     */    
    private final WritableByteVector readWbv = new WritableByteVector();
    /**
     * Encodes each char as two big-endian bytes, the same layout as the stored phrase keys. For
     * example, 'A' (0x0041) becomes 0x00, 0x41, so a 5-char phrase gives a 10-byte key. The
     * caller's buffer is copied, so it may be reused afterwards.
     */
    protected TermPostingIterator getPhraseIterator(CharVector charTerm) throws NxException {
        byte[] byteTerm = new byte[charTerm.length * 2];
        char[] vector = charTerm.vector;
        for (int i = 0; i < charTerm.length; ++i) {
            char ch = vector[charTerm.start + i];
            byteTerm[i * 2 + 0] = (byte) ((ch & 0xFF00) >>> 8);
            byteTerm[i * 2 + 1] = (byte) ((ch & 0x00FF) >>> 0);
        }
        ByteVector termVector = new ByteVector(byteTerm, 0, byteTerm.length);
        return getPhraseIterator(termVector);
    }

    @Override
    public OperatedPostingIterator getPosting(char[] keyword) throws NxException{
    	CharVector cv = new CharVector(keyword, 0, keyword.length);
    	return getIterator(cv);
    }
    
    /**
     * Under the lock, builds the posting chain from the dynamic entry if one exists. Otherwise it
     * starts an empty chain, but only when pending in-memory postings exist. With neither, it
     * returns a zero iterator carrying a warning. Pending postings are written back to the dynamic
     * store before iterating, so the result covers unflushed documents.
     */
    protected TermPostingIterator getPhraseIterator(ByteVector termVector) throws NxException {
        lock();
        try {
            AscendingPosting memoryPost = phraseMemoryVocabulary.getBytePostAndRemove(termVector.vector, termVector.start, termVector.length);
            ChainedPosting cp;
            if (phraseDynamicIndex.find(termVector.vector, termVector.start, termVector.length, readWbv)) {
                // find() filled readWbv. Rewinding to its start lets ChainedPosting decode the
                // stored chain from the beginning.
                readWbv.position(readWbv.start);
                cp = new ChainedPosting(termVector, readWbv, phraseStableIndex, encoder);
            } else {
                if (memoryPost != null) {
                    cp = new ChainedPosting(termVector, phraseStableIndex, encoder); 
                } else {
                    SearchWarning warn = 
                        new SearchWarning(
                        	"EPhraseSearchIndexService", 
                        	"[WARNING] create phrase iterator",
                        	"No such indexed phrase : " + termVector.toString(),
                        	SearchError.NRW_BY_ZERO_SEARCH_TERM); 
                    return new ZeroTermPostingIterator(warn);
                }
            }
            
            if (memoryPost != null) {
                updatePhrasePost(termVector.vector, termVector.start, termVector.length, cp, memoryPost);
            } 
            
            TermPostingIterator iter = cp.iterator();
            // This sets the index-level weight. getPostings may later override it with the
            // per-keyword weight.
            iter.setPostingWeight(getWeight());
            
            return iter;
        } finally {
            unlock();
        }
    }

    /**
     * Grows only when a chain's serialized size exceeds its current length and is reused
     * otherwise. That is safe only because each caller holds the lock.
     */
    private final WritableByteVector updateWbv = new WritableByteVector(new byte[0], 0, 0);
    /**
     * Appends every pending posting to the chain and serializes it. It then overwrites the dynamic
     * entry for the key. Both queries and flush reach it through the same merge step.
     */
    private void updatePhrasePost(byte[] byteTerm, int toff, int tlength, ChainedPosting cp, AscendingPosting memoryPost) throws NxException {
        try {
            TermPostingIterator iterator = memoryPost.iterator();
            int left = iterator.left();
            while (left-- > 0) {
                cp.add(iterator.next());
            }
            
            int dsize = cp.byteSize();
            // An oversized chain is made stable and its size re-read. The assert expects the
            // resulting dynamic part to fit within the limit.
            if (dsize > dynamicBucketSizeLimit) {
                cp.makeStable();
                dsize = cp.byteSize();
                assert (dsize <= dynamicBucketSizeLimit) : dsize + "," + dynamicBucketSizeLimit;
            }
            
            if (updateWbv.length < dsize) {
                updateWbv.init(new byte[dsize], 0, dsize);
            }
            updateWbv.position(0);
            cp.writeTo(updateWbv);
            // The position must equal the size reported by byteSize(), or insertOverride would
            // store a truncated or padded chain.
            assert (updateWbv.position == dsize) : updateWbv.position + "," + dsize; 
            
            phraseDynamicIndex.insertOverride(byteTerm, toff, tlength, updateWbv.vector, 0, dsize);
        } catch (NxException e) {
            throw new NxException("EPhraseSearchIndexService", "[ERROR] update phrase post",
                    "Cannot update phrase posting information.", e);
        }
    }

    /**
     * 질의어 검색결과 반환(phrase 검색 지원).
     */    
    @Override
    public OperatedPostingIterator getPostings(char[][] keyword, int[] weight, DocumentReq documentReq, byte operation) throws NxException {
        // Each keyword is tokenized. Every new term yields a term iterator, and from its second
        // term on also the phrase it forms with the previous term. These are combined by the query
        // operation.
        OperatedPostingIterator finalIter = null;
        
        // Shared across all keywords, so a term that repeats anywhere in the query is searched
        // only once.
        Set<CharVector> termSet = new HashSet<CharVector>();
        CharVector parsedResult = null;
        CharVector phraseSearchTerm = new CharVector();
        CharVector prevTerm = null;
        // The phrase buffer starts with 256 chars and is replaced by a larger one only when a pair
        // needs more, e.g. terms of 200 and 100 chars need 301.
        char[] phraseTerm = new char[256];
        
        if (useSymbolMap) {
            char[][] copy = new char[keyword.length][];
            for (int i = 0; i < keyword.length; ++i) {
                copy[i] = symbolMap.get(keyword[i]);
            }
            keyword = copy;
        }
        
        // Every select field gets the index's symbol-map flags ORed in, and later each searched
        // term as a keyword.
        int[] usedSelectFields = getUsedSelectFields(documentReq);
        for (int select : usedSelectFields) {
        	documentReq.orSymbolMapOptions(select, SymbolMapManager.Option.ENGLISH.ordinal(), useEngMap);
        	documentReq.orSymbolMapOptions(select, SymbolMapManager.Option.HANJA.ordinal(), useHanjaMap);
        	documentReq.orSymbolMapOptions(select, SymbolMapManager.Option.SPCHAR.ordinal(), useSpCharMap);
        	documentReq.orSymbolMapOptions(select, SymbolMapManager.Option.CHINA.ordinal(), useChinaMap);
        	documentReq.orSymbolMapOptions(select, SymbolMapManager.Option.JAPANESE.ordinal(), useJapaneseMap);
        }

        // If isPhraseExact is false, the phrase only adds weight through OR. If it is true, the
        // term must also occur as part of the phrase (AND).
        boolean isPhraseExact = documentReq.isPhraseExact();
        // The pooled extractor must go back to the pool. The finally block releases it even when a
        // lookup throws.
        TermExtractor termExtractor = extractorPool.acquireExtractor();
        try {
	        for (int k = 0; k < keyword.length; ++k) {
	            termExtractor.setInput(keyword[k]);
	            // termCount restarts for each keyword, so phrases never span two keywords even
	            // though prevTerm carries over. A term skipped as a duplicate does not become
	            // prevTerm, so the next phrase pairs with the last term that was kept.
	            int termCount = 0;
	            for (parsedResult = new CharVector(); termExtractor.next(parsedResult); parsedResult = new CharVector()) {
	            	if (parsedResult.length <= 0) {
	            		continue;
	            	}
	                if (!termSet.add(parsedResult)) {
	                    continue;
	                }
	                
	                OperatedPostingIterator iterator = getIterator(parsedResult);
	                if (weight[k] >= 0) {
	                	iterator.setPostingWeight(weight[k]);
	                }
	                
	                // The phrase joins the two terms with a char 0 separator, the layout
	                // indexString uses. For example, "ab" and "cd" become a,b,0,c,d with size 5.
	                if (termCount > 0) {
	                	int size = prevTerm.length + 1 + parsedResult.length; 
	                	if (phraseTerm.length < size) {
	                		phraseTerm = new char[size];
	                	}
	                	System.arraycopy(prevTerm.vector, prevTerm.start, phraseTerm, 0, prevTerm.length);
	                	phraseTerm[prevTerm.length] = 0;
	                	System.arraycopy(parsedResult.vector, parsedResult.start, phraseTerm, prevTerm.length +1, parsedResult.length);
	                	phraseSearchTerm.init(phraseTerm, 0, size);
	                	OperatedPostingIterator phraseIter = getPhraseIterator(phraseSearchTerm);
	                	if (weight[k] >= 0) {
	                		phraseIter.setPostingWeight(weight[k]);
	                	}
	                	
	                	if (iterator == null) {
	                		iterator = phraseIter;
	                	} else if (!isPhraseExact) {
	                		iterator = new OrWeightedPostingIterator(iterator, phraseIter);
	                	} else {
	                		iterator = new AndWeightedPostingIterator(iterator, phraseIter);
	                	}
	                }

	                prevTerm = parsedResult;
	                
	                ++termCount;
	                

	    	        for (int select : usedSelectFields) {
	    	            documentReq.addKeywords(select, parsedResult);
	    	        }
	                
	                // With HasAll the terms are ANDed, and with HasAny or SemiHasAny they are
	                // ORed. Under any other operation, only the first term's iterator is kept.
	                if (finalIter == null) {
	                    finalIter = iterator;
	                } else {
	                    if (WhereSet.isHasAll(operation)) {
	                    	finalIter = new AndWeightedPostingIterator(finalIter, iterator);
	                    } else if (WhereSet.isHasAny(operation) || WhereSet.isSemiHasAny(operation)) {
	                    	finalIter = new OrWeightedPostingIterator(finalIter, iterator);
	                    }
	                }
	            }
	        }
	
	        // Reached when every keyword produced no non-empty term.
	        if (finalIter == null) {
	        	//no indexed phrase... this special boolean term will match ZERO term posting.
	            SearchWarning warn = 
                    new SearchWarning(
                    	"EPhraseSearchIndexService", 
                    	"[WARNING] create phrase iterator",
                    	"No indexed phrase in the keywords : " + StringUtil.toString(keyword),
                    	SearchError.NRW_BY_ZERO_SEARCH_TERM); 
	            finalIter = new ZeroTermPostingIterator(warn);
	        }
	
        } finally {
        	extractorPool.releaseExtractor(termExtractor);
        }
        return finalIter;
    }

    /**
     * The document id is registered in both vocabularies before any term, so postings added for
     * its terms belong to this docid.
     */
    public void addDocument(int docid, Document d) throws NxException {
        lock();
        try {
            memoryVocabulary.addDocument(docid);
            phraseMemoryVocabulary.addDocument(docid);
            
            for (int i = 0; i < numIndexField; ++i) {
                if (indexField[i].isMultiple()) {
                    char[][] values = d.getMultiChar(indexField[i], indexFieldPosition[i]);
                    for (int v = 0; v < values.length; ++v) {
                        if (useSymbolMap) {
                            values[v] = symbolMap.get(values[v]);
                        }
                        indexString(extractor, values[v]);
                    }
                } else {
                    char[] value = d.getChar(indexField[i], indexFieldPosition[i]);
                    if (useSymbolMap) {
                        value = symbolMap.get(value);
                    }
                    indexString(extractor, value);
                }
            }
        } finally {
            unlock();
        }
    }

    public void updateDocument(int docid, Document d) throws NxException {
        // Documents in this index can only be added, never updated. Every call fails.
        throw new NxException("EPhraseSearchIndexService", "[ERROR] update document", "Cannot update document at Search Index.");
    }

    private CharVector oldTermBuffer = new CharVector();
    private CharVector termBuffer = new CharVector();
    private char[] phraseBuffer = new char[0];
    /**
     * Each line is tokenized, and every term of at most 128 chars goes to the term vocabulary.
     * Each consecutive pair of kept terms, joined by a char 0, goes to the phrase vocabulary. A
     * term over 128 chars is skipped without breaking the chain, so its neighbours are paired with
     * each other.
     */
    private void indexString(TermExtractor extractor, char[] term) throws NxException {
        lineExtractor.setInput(term);
        CharVector line = new CharVector();
        while (lineExtractor.next(line)) {
            extractor.setInput(line.vector, line.start, line.length);
            // The loop repeats only when the first term is over 128 chars, so the next term
            // becomes the phrase start. Otherwise the inner loop drains the line and the break
            // ends it.
            while (true) {
                // a line without a usable first term is skipped, as the maker does
                if (!extractor.next(oldTermBuffer)) {
                    break;
                }
                
                if (oldTermBuffer.length > 128) { continue; }
                memoryVocabulary.addCharTerm(oldTermBuffer);
                
                while (extractor.next(termBuffer)) {
                    if (termBuffer.length > 128) { continue; }
                    memoryVocabulary.addCharTerm(termBuffer);
                    int size = oldTermBuffer.length + termBuffer.length + 1;
                    
                    if (phraseBuffer.length < size) {
                        phraseBuffer = new char[size];
                    }
                    
                    System.arraycopy(oldTermBuffer.vector, oldTermBuffer.start, phraseBuffer, 0, oldTermBuffer.length);
                    
                    phraseBuffer[oldTermBuffer.length] = 0;
                    System.arraycopy(termBuffer.vector, termBuffer.start, phraseBuffer, oldTermBuffer.length + 1, termBuffer.length);
                    
                    phraseMemoryVocabulary.addCharTerm(phraseBuffer, 0, size);
                    
                    // The current term becomes the left half of the next phrase.
                    oldTermBuffer.init(termBuffer.vector, termBuffer.start, termBuffer.length);
                }
                break;
            }
        }
    }
    
    @Override
    public void flush() throws NxException {
        // Terms are flushed first by the parent, then phrases.
        super.flush();
        
        ByteVector key = new ByteVector();
        int nEntry = phraseMemoryVocabulary.nEntry();
        WritableByteVector readVector = new WritableByteVector();
        // nEntry is read once and the lock is taken per entry, so queries and adds can run between
        // entries instead of waiting for the whole flush.
        for (int i = 0; i < nEntry; ++i) {
            lock();
            try {
                flushPhraseEntry(i, key, readVector);
            } catch (NxException e) {
                throw new NxException("EPhraseSearchIndexService", "[ERROR] flush phrase",
                        "An Exception is occurred during flushing temporary phrase index file.", e);
            } finally {
                unlock();
            }
        }
        
        lock();
        try {
            // Entries added or refilled while the per-entry loop ran are flushed here under the lock.
            for (int i = 0, n = phraseMemoryVocabulary.nEntry(); i < n; ++i) {
                flushPhraseEntry(i, key, readVector);
            }
            phraseDynamicIndex.flush();
            phraseStableIndex.flush();
            // The vocabulary is replaced only after the final pass, under the same lock. Postings
            // added while the per-entry loop ran are therefore not lost.
            phraseMemoryVocabulary = new MemoryVocabulary();
        } finally {
            unlock();
        }
    }
    
    
    private void flushPhraseEntry(int i, ByteVector key, WritableByteVector readVector) throws NxException {
        // A null posting means the entry was already taken. For example, a query merged it in the
        // meantime, so there is nothing to write.
        AscendingPosting post = phraseMemoryVocabulary.getPostByIndexAndRemove(i);
        if (post != null) {
            ChainedPosting cp;
            phraseMemoryVocabulary.getKeyByIndex(i, key);
            
            if (phraseDynamicIndex.find(key.vector, key.start, key.length, readVector)) {
                // Same rewind as in getPhraseIterator, so the stored chain is decoded from its
                // start.
                readVector.position(readVector.start);
                cp = new ChainedPosting(key, readVector, phraseStableIndex, encoder);
            } else {
                cp = new ChainedPosting(key, phraseStableIndex, encoder);
            }
            
            updatePhrasePost(key.vector, key.start, key.length, cp, post);
        }
    }
    
    @Override
    public void close() throws NxException {
        lock();
        try {
            super.close();
            if (phraseDynamicIndex != null) {
                phraseDynamicIndex.close();
            }
            
            if (phraseStableIndex != null) {
                phraseStableIndex.close();
            }
            
            phraseDynamicIndex = null;
            phraseStableIndex = null;
            phraseMemoryVocabulary = null;
            
            TermExtractorFactory.closeExtractor(extractor);
        } finally {
            unlock();
        }
    }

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
        // Sizes are cut to whole megabytes by integer division, e.g. 3,500,000 becomes 3MB.
        String org = super.toString();
        return org 
                + "<br>" + "Phrase Dynamic Index = " + (int) (phraseDynamicIndex.size() / (1024 * 1024)) + "MB, " 
                + "Phrase Stable Index = " + (int) (phraseStableIndex.size() / (1024 * 1024)) + "MB<br>";
    }
    
    @Override
    public int workBufferSize() {
        int org = super.workBufferSize();
        // The phrase vocabulary is null after close(), and then only the parent's size is
        // reported.
        if (phraseMemoryVocabulary != null) {
            return org + phraseMemoryVocabulary.approximateSize();
        } else {
            return org;
        }
    }

    @Override
    public void reloadFieldStopword(FieldStopwordManager fieldStopwordManager) throws NxException {
    	
    }
    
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
