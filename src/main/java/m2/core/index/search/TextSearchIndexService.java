/*
 * Maintains a text index over the fields named in its settings and builds query postings against
 * it. addDocument splits each indexed field value into lines and then terms under a lock, and adds
 * every term and remnant of at most 128 chars to the memory vocabulary. getPostings turns query
 * keywords into posting iterators. Keywords are symbol-mapped and checked against banned words and
 * stopwords, then split into terms. Term iterators are joined with AND for has-all or OR for
 * has-any, optionally widened with synonyms and, for has-all, with alternative readings from
 * additional results, and then combined with remnants at a reduced weight. A bigram extractor with
 * synonym expansion takes its own path, and search-time extractors are borrowed from pools and
 * returned in finally blocks.
 */
package m2.core.index.search;

import aiur.forge.util.CharUtil;
import aiur.forge.util.IntIterator;
import aiur.forge.util.StringUtil;
import aiur.forge.util.vector.CharVector;
import aiur.nexus.common.NxException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import m2.context.msg.StopwordDictionary;
import m2.context.msg.protocol.query.WhereSet;
import m2.context.msg.protocol.repository.DocumentReq;
import m2.context.setting.collection.CollectionSettingType;
import m2.context.setting.collection.IndexSettingType;
import m2.core.common.SearchError;
import m2.core.common.SearchWarning;
import m2.core.index.IndexService;
import m2.core.index.extractor.AdditionalResult;
import m2.core.index.extractor.LineExtractor;
import m2.core.index.extractor.SynonymExtractor;
import m2.core.index.extractor.TermExtractor;
import m2.core.index.extractor.TermExtractorFactory;
import m2.core.index.extractor.TermExtractorPool;
import m2.core.posting.OperatedPostingIterator;
import m2.core.posting.TermPostingIterator;
import m2.core.posting.ZeroTermPostingIterator;
import m2.core.repository.document.Document;
import m2.core.schema.DocumentSchema;
import m2.core.search.posting.AndWeightedPostingIterator;
import m2.core.search.posting.OrWeightedPostingIterator;
import m2.core.search.posting.SetAndWeightedPostingIterator;
import m2.core.search.posting.SetOrWeightedPostingIterator;
import m2.core.search.posting.TermOrWeightedPostingIterator;
import m2.core.search.posting.WeightAddPostingIterator;
import m2.core.search.symbolmap.SymbolMapManager;
import m2.core.service.bannedword.BannedWordManager;
import m2.core.service.index.IndexManager;
import m2.core.service.stopword.FieldStopwordManager;
import m2.core.service.stopword.StopwordManager;
import m2.core.service.synonym.SynonymManager;

/**
 * 검색용 텍스트 서비스
 */
public class TextSearchIndexService extends SearchIndexService implements IndexService {

    private static final long serialVersionUID = 3622045677496790565L;

    /**
     * Source tag passed to every NxException and SearchWarning raised here.
     */
    private static final String SERVICE = "TextSearchIndexService";

    /**
     * Pool used for the synonym term extractor of the bigram path when the settings name no bigram
     * synonym extractor.
     */
    static private final TermExtractorPool DEFAULT_POOL = TermExtractorPool.KOREAN_POOL;

    /**
     * Remnant weights are integer-divided by this, so a keyword weight of 250 gives a remnant
     * weight of 2, and any weight under 100 gives 0.
     */
    static private final int REMNANT_DISCOUNT = 100;
    /**
     * Synonym weights are integer-divided the same way as remnants, so a synonym scores one
     * hundredth of the term it expands.
     */
    static private final int SYNONYM_DISCOUNT = 100;

    /**
     * Extractor name that switches getPostings to bigram handling; it is compared ignoring case.
     */
    static private final String BIGRAM = "BIGRAM";

    /**
     * Cap on remaining postings for a term in semi-has-any queries. It is derived from the last
     * document id and maxDFRate, and only the constructors and updateSemiHasAnyPostingSizeLimit
     * compute it.
     */
    private int maxDF = 0;
    /**
     * Fraction of the document count, made from a percentage setting: a setting of 30 gives 0.3.
     */
    private float maxDFRate;

    /**
     * 형태소 추출기를 나타냅니다.
     */
    private TermExtractor extractor;
    /**
     * 문장추출기를 나타냅니다.
     * 분리된 문장을 Term Extractor에 보내어 각각을 Term으로 변환합니다.
     */
    private LineExtractor lineExtractor;
    /**
     * 동의어 추출기를 나타냅니다.
     */
    private SynonymExtractor synExtractor;
    /**
     * Stopword Manager
     */
    private StopwordManager stopwordManager;

    /**
     * Per-field stopword dictionary checked before the shared stopword manager. It stays null when
     * no field stopword manager was supplied.
     */
    private StopwordDictionary fieldStopwordDic;
    /**
     * Banned Word Manager
     */
    private BannedWordManager bannedWordManager;

    /**
     * Source of the last document id used to size maxDF.
     */
    private IndexManager indexManager;

    /**
     * Pool for the main search-time extractor, built from the same extractor name as indexing so
     * query terms split the same way as indexed ones.
     */
    private final TermExtractorPool extractorPool;
    /**
     * Pool for the extractor that finds synonym candidates and additional results on the bigram
     * synonym path.
     */
    private final TermExtractorPool bigramSynonymExtractorPool;
    /**
     * Pool of whitespace splitters used to cut keywords into tokens for highlighting and for the
     * bigram path.
     */
    private final TermExtractorPool whitespaceExtractorPool;

    /**
     * True when the configured extractor is BIGRAM. It turns off semi-has-any pruning and term
     * highlighting, and routes synonym queries to getBigramSynonymExtPostings.
     */
    private final boolean isBigram;

    /**
     * Set from the Japanese map option or by a JAPANESE or JAPANESE_EXTEND extractor, and passed
     * on to requests as the Japanese symbol map option.
     */
    private boolean isJapanese;

    /**
     * Builds the indexing extractor and the search extractor pool from the extractor name and its
     * option. Only NxException is caught, and it is rewrapped with the service name.
     */
    public TextSearchIndexService(CollectionSettingType cs, IndexSettingType s, DocumentSchema schema, boolean create,
            SynonymManager synonymManager, StopwordManager stopwordManager, FieldStopwordManager fieldStopwordManager,
            BannedWordManager bannedWordManager, IndexManager indexManager, String baseDir) throws NxException {
        super(cs, s, schema, create, baseDir);

        try {
            this.stopwordManager = stopwordManager;
            this.bannedWordManager = bannedWordManager;

            extractor = TermExtractorFactory.createTermExtractor(s.getExtractor(), s.getExtractorOption(),
                s.isUseExtractorSymbolMap());

            lineExtractor = new LineExtractor();
            synExtractor = new SynonymExtractor(synonymManager);

            // Reads the extractor name from the inherited setting rather than from s, both here
            // and in the BIGRAM and Japanese checks.
            extractorPool = TermExtractorPool.getPool(setting.getExtractor(), setting.getExtractorOption());
            isBigram = BIGRAM.equalsIgnoreCase(setting.getExtractor());

            isJapanese = s.isUseJapaneseMap(); //일본어 옵션

            // A null name falls back to DEFAULT_POOL; any other name gets a pool with no option.
            String bigramSynonymExtractor = s.getBigramSynonymExtractor();
            if (bigramSynonymExtractor == null)
            {
                bigramSynonymExtractorPool = DEFAULT_POOL;
            }
            else
            {
                bigramSynonymExtractorPool = TermExtractorPool.getPool(bigramSynonymExtractor, null);
            }

            whitespaceExtractorPool = TermExtractorPool.WHITE_SPACE_POOL;

            this.indexManager = indexManager;
            // Computes maxDF once from the document count at construction. For example, rate 0.3
            // and last document id 1000 give maxDF 300.
            this.maxDFRate = setting.getMaxDFRate() / 100.0F;
            this.maxDF = (int) (indexManager.getLastDocumentId() * this.maxDFRate);

            // Without a field stopword manager, fieldStopwordDic stays null and isStopword checks
            // only the shared manager.
            if(fieldStopwordManager != null) {
                this.fieldStopwordDic = fieldStopwordManager.getFieldstopDic(s.getId());
            }

            // Forces isJapanese on for Japanese extractors even when the Japanese map option is
            // off.
            if(setting.getExtractor().equalsIgnoreCase("JAPANESE") ||
                setting.getExtractor().equalsIgnoreCase("JAPANESE_EXTEND")) {
                isJapanese = true;
            }
        } catch (NxException e) {
            throw new NxException(SERVICE, "[ERROR] initialize TextSearchIndexService",
                "Cannot create TextSearchIndexService instance : " + name, e);
        }
    }

    /**
     * Same setup as the other constructor, except that the indexing extractor is built with
     * indexClass and the search pool with searchClass in place of the extractor option.
     */
    public TextSearchIndexService(CollectionSettingType cs, IndexSettingType s, DocumentSchema schema, boolean create,
            SynonymManager synonymManager, StopwordManager stopwordManager, FieldStopwordManager fieldStopwordManager,
            BannedWordManager bannedWordManager, IndexManager indexManager, String baseDir, String indexClass,
            String searchClass) throws NxException {
        super(cs, s, schema, create, baseDir);

        try {
            this.stopwordManager = stopwordManager;
            this.bannedWordManager = bannedWordManager;

            extractor = TermExtractorFactory.createTermExtractor(s.getExtractor(), indexClass,
                s.isUseExtractorSymbolMap());

            lineExtractor = new LineExtractor();
            synExtractor = new SynonymExtractor(synonymManager);

            extractorPool = TermExtractorPool.getPool(setting.getExtractor(), searchClass);
            isBigram = BIGRAM.equalsIgnoreCase(setting.getExtractor());

            isJapanese = s.isUseJapaneseMap(); //일본어 옵션

            String bigramSynonymExtractor = s.getBigramSynonymExtractor();
            if (bigramSynonymExtractor == null)
            {
                bigramSynonymExtractorPool = DEFAULT_POOL;
            }
            else
            {
                bigramSynonymExtractorPool = TermExtractorPool.getPool(bigramSynonymExtractor, null);
            }

            whitespaceExtractorPool = TermExtractorPool.WHITE_SPACE_POOL;

            this.indexManager = indexManager;
            this.maxDFRate = setting.getMaxDFRate() / 100.0F;
            this.maxDF = (int) (indexManager.getLastDocumentId() * this.maxDFRate);

            if(fieldStopwordManager != null) {
                this.fieldStopwordDic = fieldStopwordManager.getFieldstopDic(s.getId());
            }

            if(setting.getExtractor().equalsIgnoreCase("JAPANESE") ||
                setting.getExtractor().equalsIgnoreCase("JAPANESE_EXTEND")) {
                isJapanese = true;
            }
        } catch (NxException e) {
            throw new NxException(SERVICE, "[ERROR] initialize TextSearchIndexService",
                    "Cannot create TextSearchIndexService instance : " + name, e);
        }
    }

    /**
     * Runs each indexed field of the document through indexString after registering the docid with
     * the memory vocabulary.
     */
    public void addDocument(int docid, Document d) throws NxException
    {
        // The lock covers the docid registration and every term added for this document, and the
        // finally block releases it even when extraction throws.
        lock();

        try
        {
            memoryVocabulary.addDocument(docid);

            for(int i=0;i<numIndexField;i++)
            {
                // A multi-valued field indexes each value separately, so terms never span two
                // values.
                if(indexField[i].isMultiple()) {
                    char[][] values = d.getMultiChar(indexField[i], indexFieldPosition[i]);
                    for(int v=0;v<values.length;v++) {
                        // Symbol mapping is applied before extraction, so indexed terms are in
                        // mapped form; getPostings maps keywords the same way.
                        if(useSymbolMap) values[v] = symbolMap.get(values[v]);
                        indexString(this.extractor, values[v]);
                    }
                } else {
                    char[] value = d.getChar(indexField[i], indexFieldPosition[i]);
                    if(useSymbolMap) value = symbolMap.get(value);
                    indexString(this.extractor, value);
                }
            }
        }
        finally
        {
            unlock();
        }
    }

    private static void addHighlightKeyword(DocumentReq documentReq, int[] selectFields, CharVector term)
    {
        addHighlightKeyword(documentReq, selectFields, term, false);
    }

    /**
     * With ext true the term is stored as an extended (synonym) highlight keyword; otherwise it is
     * stored as an original keyword. Either way it is added once for every selected field.
     */
    private static void addHighlightKeyword(DocumentReq documentReq, int[] selectFields, CharVector term, boolean ext)
    {
        if (ext)
        {
            for (int select : selectFields)
                documentReq.addExtKeywords(select, term);
        }
        else
        {
            for (int select : selectFields)
                documentReq.addKeywords(select, term);
        }
    }

    @Override
    public void close() throws NxException {
        super.close();

        // Only the instance-owned indexing extractor is closed here; pooled extractors are only
        // borrowed and returned.
        TermExtractorFactory.closeExtractor(this.extractor);
    }

    /**
     * Removes synonyms whose uppercase form is a stopword. The input array is returned as is when
     * nothing was removed or it is empty. For example, three synonyms with a stopword in the
     * middle give a new array of two.
     */
    private CharVector[] filterStopword(CharVector[] synonyms)
    {
        CharVector[] copy = new CharVector[synonyms.length];
        int count = 0;

        for (CharVector synonym : synonyms)
        {
            if (!isStopword(synonym.getUpperCharVector()))
                copy[count++] = synonym;
        }

        // Copying into a trimmed array is needed because copy keeps null slots past count.
        if (synonyms.length > 0 && count != synonyms.length)
        {
            CharVector[] trim = new CharVector[count];
            System.arraycopy(copy, 0, trim, 0, count);
            return trim;
        }

        return synonyms;
    }


    /**
     * Same compaction as filterStopword, but drops synonyms whose uppercase form is a banned word.
     */
    private CharVector[] filterBannedWord(CharVector[] synonyms)
    {
        CharVector[] copy = new CharVector[synonyms.length];
        int count = 0;

        for (CharVector synonym : synonyms)
        {
            if (!isBannedWord(synonym.getUpperCharVector()))
                copy[count++] = synonym;
        }

        if (synonyms.length > 0 && count != synonyms.length)
        {
            CharVector[] trim = new CharVector[count];
            System.arraycopy(copy, 0, trim, 0, count);
            return trim;
        }

        return synonyms;
    }

    /**
     * A fresh warning each time, attached to the empty iterator returned when a banned word ends a
     * query.
     */
    private SearchWarning getBannedWordWarning()
    {
        return new SearchWarning(SERVICE, "[WARNING] create posting iterator",
                "Banned keyword is detected.", SearchError.NRW_BY_BANNED_WORD);
    }

    /**
     * Bigram query path with synonyms. Each whitespace token is split into bigrams joined by the
     * operation. Synonyms of its terms are substituted into the token and re-split into bigrams at
     * a reduced weight, then ORed in. Additional terms of the whole keyword contribute synonym
     * bigrams ORed onto the final set. Remnants of the last token are added last at a reduced
     * weight.
     */
    private OperatedPostingIterator getBigramSynonymExtPostings(char[][] keywords, int[] weights, DocumentReq documentReq, byte operation,
            int[] usedSelectFields) throws NxException
    {
        // Banned-word and stopword checks apply only when the request enables them; otherwise no
        // filtering happens anywhere on this path.
        final boolean useBannedWord = documentReq.isBannedWordExtend();
        final boolean useStopword = documentReq.isStopwordExtend();

        OperatedPostingIterator finalIterator = null;
        List<OperatedPostingIterator> termIterList = new ArrayList<OperatedPostingIterator>();
        List<OperatedPostingIterator> remnantIterList = new ArrayList<OperatedPostingIterator>();
        List<OperatedPostingIterator> additionalSynonymIterList = new ArrayList<OperatedPostingIterator>();

        TermExtractor bigramExtractor = null;
        TermExtractor synonymBigramExtractor = null;
        TermExtractor termExtractor = null;
        TermExtractor whitespaceExtractor = null;

        try {
            // Two extractors come from the same pool because bigramExtractor keeps the state read
            // by nextRemnant after the keyword's tokens. Synonym bigrams go through
            // synonymBigramExtractor so they do not overwrite that state.
            bigramExtractor = extractorPool.acquireExtractor();
            synonymBigramExtractor = extractorPool.acquireExtractor();
            termExtractor = bigramSynonymExtractorPool.acquireExtractor();
            whitespaceExtractor = whitespaceExtractorPool.acquireExtractor();

            // termSet spans all keywords, so a bigram that repeats across keywords gets only one
            // iterator; remnantSet does the same for remnants.
            Set<CharVector> termSet = new HashSet<CharVector>();
            Set<CharVector> remnantSet = new HashSet<CharVector>();

            for (int k = 0; k < keywords.length; k++) {

                char[] keyword = useSymbolMap ? symbolMap.get(keywords[k]) : keywords[k];
                int weight = weights[k];

                // Keyword splitting uses whitespace only; the bigram and term extractors then work
                // on each token separately.
                whitespaceExtractor.setInput(keyword);

                for (CharVector token = new CharVector(); whitespaceExtractor.next(token); token = new CharVector())
                {
                    final CharVector upperToken = token.getUpperCharVector();
                    // A banned token stops the whole query with an empty iterator, while a
                    // stopword token only skips that token.
                    if (useBannedWord && isBannedWord(upperToken)) return new ZeroTermPostingIterator(getBannedWordWarning());
                    if (useStopword && isStopword(upperToken)) continue;

                    //하이라이트용 키워드 (원본키워드)
                    addHighlightKeyword(documentReq, usedSelectFields, token);

                    OperatedPostingIterator bigramIterator = null;

                    // Each token resets bigramExtractor, so after the token loop it holds only the
                    // last token, and that is where the remnant loop below reads from.
                    bigramExtractor.setInput(token.vector, token.start, token.length);

                    // Analyze the token into pure bigrams.
                    for (CharVector bigram = new CharVector(); bigramExtractor.next(bigram);bigram = new CharVector())
                    {
                        final CharVector upperBigram = bigram.getUpperCharVector();

                        // A bigram is used only when it passes both filters, is not empty and is
                        // new to termSet; a repeated bigram or a stopword bigram is silently
                        // skipped.
                        if ((!useBannedWord || !isBannedWord(upperBigram)) &&
                                ((!useStopword || !isStopword(upperBigram)) &&
                                bigram.length > 0 && termSet.add(bigram)))
                        {
                            OperatedPostingIterator iterator = getIterator(bigram);
                            // A negative weight keeps the iterator's own posting weight.
                            if (weight >= 0)
                                iterator.setPostingWeight(weight);

                            bigramIterator = mergeIterator(bigramIterator, iterator, operation);
                        } else if(useBannedWord && isBannedWord(upperBigram)) {
                            return new ZeroTermPostingIterator(getBannedWordWarning());
                        }
                    }

                    // Analyze selected synonym.
                    termExtractor.setInput(token.vector, token.start, token.length);

                    // termExtractor splits the same token into terms so synonyms can be looked up
                    // per term rather than per bigram.
                    for (CharVector term = new CharVector(); termExtractor.next(term); term = new CharVector())
                    {
                        final CharVector upperTerm = term.getUpperCharVector();
                        OperatedPostingIterator oredSynonymIterator = null;

                        if (useBannedWord && isBannedWord(upperTerm)) return new ZeroTermPostingIterator(getBannedWordWarning());
                        if (useStopword && isStopword(upperTerm)) continue;

                        //하이라이트용 키워드 (원본키워드)
                        addHighlightKeyword(documentReq, usedSelectFields, term);

                        // Synonyms are looked up by the uppercase term, matching how stopwords and
                        // banned words are checked.
                        CharVector[] synonyms = synExtractor.extendSynonyms(upperTerm);

                        if (synonyms.length > 0)
                        {
                            // Symbol mapping can make two synonyms identical, so they go through a
                            // set; the capacity of twice the count limits rehashing.
                            if (useSymbolMap)
                            {
                                HashSet<CharVector> set = new HashSet<CharVector>(synonyms.length << 1);

                                for (int i = 0; i < synonyms.length; i++)
                                    set.add(symbolMap.get(synonyms[i]));

                                synonyms = set.toArray(new CharVector[set.size()]);
                            }

                            if (useStopword) synonyms = filterStopword(synonyms);
                            if (useBannedWord) synonyms = filterBannedWord(synonyms);

                            for (int si = 0; si < synonyms.length; si++) {
                                CharVector synonym = synonyms[si];

                                //하이라이트용 키워드 (확장키워드)
                                addHighlightKeyword(documentReq, usedSelectFields, synonym, true);

                                OperatedPostingIterator synonymIterator = null;
                                // Builds the token with the first case-insensitive match of the
                                // term replaced by the synonym. For example, token "abcd" with
                                // term "BC" and synonym "X" becomes "aXd".
                                CharVector synonymedToken = replace(token, upperTerm, synonym);

                                CharVector upperSynonymedToken = synonymedToken.getUpperCharVector();

                                // A substituted token that is itself a stopword or banned word is
                                // dropped silently; unlike the original token, it never empties
                                // the query.
                                if ((useStopword && isStopword(upperSynonymedToken)) ||
                                        (useBannedWord && isBannedWord(upperSynonymedToken))) {
                                    continue;
                                }

                                synonymBigramExtractor.setInput(synonymedToken.vector, synonymedToken.start, synonymedToken.length);

                                for (CharVector bigram = new CharVector(); synonymBigramExtractor.next(bigram);
                                     bigram = new CharVector()) {
                                    final CharVector upperBigram = bigram.getUpperCharVector();
                                    if ((useStopword && isStopword(upperBigram)) || (useBannedWord && isBannedWord(upperBigram))) continue;

                                    if (bigram.length > 0) {
                                        OperatedPostingIterator iterator = getIterator(bigram);
                                        // Each synonym bigram gets the keyword weight, or its own
                                        // weight when that is negative, divided by
                                        // SYNONYM_DISCOUNT.
                                        iterator.setPostingWeight((weight >= 0 ? weight : iterator.getPostingWeight())
                                                / SYNONYM_DISCOUNT);

                                        synonymIterator = mergeIterator(synonymIterator, iterator, operation);
                                    }
                                }

                                // Different synonyms of one term are alternatives, so they are
                                // ORed no matter what the operation is.
                                if (oredSynonymIterator == null)
                                    oredSynonymIterator = synonymIterator;
                                else if (synonymIterator != null) // Merge
                                    oredSynonymIterator = new OrWeightedPostingIterator(oredSynonymIterator, synonymIterator);
                            }
                        }

                        // Synonyms are attached only when the token produced at least one bigram;
                        // otherwise they are discarded.
                        if (oredSynonymIterator != null && bigramIterator != null)
                            bigramIterator = new OrWeightedPostingIterator(bigramIterator, oredSynonymIterator);
                    }

                    // One entry per token; a token whose bigrams were all filtered or duplicates
                    // adds nothing.
                    if (bigramIterator != null)
                    {
                        termIterList.add(bigramIterator);
                    }
                }

                // The whole keyword is analysed again here because additional results span the
                // keyword rather than one token.
                termExtractor.setInput(keyword, 0, keyword.length);

                // Additional terms are expanded only through their synonyms; the additional term
                // itself gets no posting iterator on this path.
                for (AdditionalResult additional = new AdditionalResult(); termExtractor.nextAdditional(additional);
                     additional = new AdditionalResult())
                {
                    final CharVector upperTerm = additional.cv.getUpperCharVector();
                    OperatedPostingIterator oredAdditionalSynonymIterator = null;

                    if (useBannedWord && isBannedWord(upperTerm)) return new ZeroTermPostingIterator(getBannedWordWarning());
                    if (useStopword && isStopword(upperTerm)) continue;

                    //하이라이트용 키워드 (원본키워드)
                    addHighlightKeyword(documentReq, usedSelectFields, additional.cv);

                    CharVector[] synonyms = synExtractor.extendSynonyms(upperTerm);

                    if (synonyms.length > 0)
                    {
                        if (useSymbolMap)
                        {
                            HashSet<CharVector> set = new HashSet<CharVector>(synonyms.length << 1);

                            for (int i = 0; i < synonyms.length; i++)
                                set.add(symbolMap.get(synonyms[i]));

                            synonyms = set.toArray(new CharVector[set.size()]);
                        }

                        if (useStopword) synonyms = filterStopword(synonyms);
                        if (useBannedWord) synonyms = filterBannedWord(synonyms);

                        for (int si = 0; si < synonyms.length; si++) {
                            CharVector synonym = synonyms[si];

                            //하이라이트용 키워드 (확장키워드)
                            addHighlightKeyword(documentReq, usedSelectFields, synonym, true);

                            OperatedPostingIterator synonymIterator = null;
                            // No substitution here: the synonym itself is split into bigrams,
                            // since the additional term already covers the keyword span.
                            CharVector synonymedToken = synonym;

                            CharVector upperSynonymedToken = synonymedToken.getUpperCharVector();

                            if ((useStopword && isStopword(upperSynonymedToken)) ||
                                    (useBannedWord && isBannedWord(upperSynonymedToken))) {
                                continue;
                            }

                            synonymBigramExtractor.setInput(synonymedToken.vector, synonymedToken.start, synonymedToken.length);

                            for (CharVector bigram = new CharVector(); synonymBigramExtractor.next(bigram);
                                 bigram = new CharVector()) {
                                final CharVector upperBigram = bigram.getUpperCharVector();
                                if ((useStopword && isStopword(upperBigram)) || (useBannedWord && isBannedWord(upperBigram))) continue;

                                if (bigram.length > 0) {
                                    OperatedPostingIterator iterator = getIterator(bigram);
                                    iterator.setPostingWeight((weight >= 0 ? weight : iterator.getPostingWeight())
                                            / SYNONYM_DISCOUNT);

                                    synonymIterator = mergeIterator(synonymIterator, iterator, operation);
                                }
                            }

                            if (oredAdditionalSynonymIterator == null)
                                oredAdditionalSynonymIterator = synonymIterator;
                            else if (synonymIterator != null) // Merge
                                oredAdditionalSynonymIterator = new OrWeightedPostingIterator(oredAdditionalSynonymIterator, synonymIterator);
                        }
                    }

                    // Each additional term that produced synonym bigrams becomes one alternative,
                    // ORed with the final set below.
                    if (oredAdditionalSynonymIterator != null)
                        additionalSynonymIterList.add(oredAdditionalSynonymIterator);
                }

                // Remnants come from bigramExtractor, so they belong to the last whitespace token
                // of this keyword.
                CharVector remnant = new CharVector();

                while (bigramExtractor.nextRemnant(remnant)) {
                    final CharVector upperRemnant = remnant.getUpperCharVector();
                    if ((useStopword && isStopword(upperRemnant)) || (useBannedWord && isBannedWord(upperRemnant))) continue;

                    // Empty and repeated remnants are skipped; the weight is divided by
                    // REMNANT_DISCOUNT, so 100 becomes 1.
                    if (remnant.length > 0 && remnantSet.add(remnant)) {
                        OperatedPostingIterator iterator = getIterator(remnant);
                        iterator.setPostingWeight((weight >= 0 ? weight : iterator.getPostingWeight())
                                / REMNANT_DISCOUNT);
                        remnantIterList.add(iterator);
                    }
                }
            }

            // The sets are only for deduplication during extraction and are no longer needed.
            termSet.clear();
            remnantSet.clear();

            // The set iterator is built once over the tokens of all keywords (its constructor
            // advances its children), and then ORed with the synonyms of additional terms.
            if (!termIterList.isEmpty())
            {
                if (WhereSet.isHasAll(operation))
                    finalIterator = new SetAndWeightedPostingIterator(termIterList);
                else if (WhereSet.isHasAny(operation) || WhereSet.isSemiHasAny(operation))
                    finalIterator = new SetOrWeightedPostingIterator(termIterList);
            }
            // Additional synonym alternatives are added only when the token iterators produced a
            // result; on their own they cannot form a query.
            if (finalIterator != null)
                for (OperatedPostingIterator additionalSynonymIterator : additionalSynonymIterList)
                    finalIterator = new OrWeightedPostingIterator(finalIterator, additionalSynonymIterator);

            // Remnants only adjust weights on an existing result and never produce matches on
            // their own, since they are added only when finalIterator is non-null.
            if (finalIterator != null && !remnantIterList.isEmpty())
            {
                finalIterator = new WeightAddPostingIterator(finalIterator,
                        new SetOrWeightedPostingIterator(remnantIterList));
            }

        } finally {
            // Nested finally blocks make sure every extractor is returned to its pool even if an
            // earlier release throws.
            try
            {
                if (bigramExtractor != null)
                {
                    extractorPool.releaseExtractor(bigramExtractor);
                }
            }
            finally
            {
                try
                {
                    if (termExtractor != null)
                    {
                        bigramSynonymExtractorPool.releaseExtractor(termExtractor);
                    }
                }
                finally
                {
                    try
                    {
                        if (whitespaceExtractor != null)
                        {
                            whitespaceExtractorPool.releaseExtractor(whitespaceExtractor);
                        }
                    }
                    finally
                    {
                        extractorPool.releaseExtractor(synonymBigramExtractor);
                    }
                }
            }
        }

        // A null result becomes an empty iterator that carries a warning listing the keywords.
        return finalIterator == null ? new ZeroTermPostingIterator(getNoIndexTermWarning(keywords)) : finalIterator;
    }

    /**
     * Combines the two iterators with AND for has-all and OR for has-any and semi-has-any. When target is null,
     * mergee is returned as is. For any other operation, a non-null target is returned unchanged
     * and mergee is not merged in.
     */
    private static OperatedPostingIterator mergeIterator(OperatedPostingIterator target, OperatedPostingIterator mergee,
            byte operation) throws NxException
    {
        if (target == null)
            target = mergee;
        else if (WhereSet.isHasAll(operation))
            target = new AndWeightedPostingIterator(target, mergee);
        else if (WhereSet.isHasAny(operation) || WhereSet.isSemiHasAny(operation))
            target = new OrWeightedPostingIterator(target, mergee);

        return target;
    }

    /**
     * Warning attached when no keyword yielded any indexed term, for example when every term was a
     * stopword or the operation matched neither branch.
     */
    private static SearchWarning getNoIndexTermWarning(char[][] keywords)
    {
        return new SearchWarning(SERVICE, "[WARNING] create posting iterator",
                "No indexed term in the keywords : " + StringUtil.toString(keywords), SearchError.NRW_BY_ZERO_SEARCH_TERM);
    }

    /**
     * Looks up the raw keyword as a single term with no symbol mapping, extraction, stopword or
     * banned-word checks.
     */
    @Override
    public OperatedPostingIterator getPosting(char[] keyword) throws NxException
    {
        CharVector cv = new CharVector(keyword, 0, keyword.length);

        return getIterator(cv);
    }

    /**
     * Main query path. Each keyword is extracted into terms, which are deduplicated across
     * keywords, given the keyword weight and optionally expanded with synonyms. They are combined
     * by operation, widened with additional-result alternatives for has-all, and weighted by
     * remnants. Highlight keywords are recorded on documentReq along the way.
     */
    @Override
    public OperatedPostingIterator getPostings(char[][] keywords, int[] weights, DocumentReq documentReq, byte operation)
        throws NxException
    {
        TermExtractor termExtractor = null;
        TermExtractor whitespaceExtractor = null;
        // Synonyms are expanded when either the request or the operation asks for it.
        boolean useSynonym = documentReq.isSynonymExtend() || WhereSet.isSynonymExtend(operation);
        boolean useBannedWord = documentReq.isBannedWordExtend();
        boolean useStopword = documentReq.isStopwordExtend();
        // Additional results are gathered only for has-all queries.
        boolean useAdditional = WhereSet.isHasAll(operation);
        // Semi-has-any pruning by maxDF is disabled for bigram extractors.
        boolean isSemiHasAny = WhereSet.isSemiHasAny(operation) && !isBigram;

        int[] usedSelectFields = getUsedSelectFields(documentReq);

        // The request's symbol map options for each selected field follow this index's own mapping
        // flags, so highlighting matches how terms were indexed.
        for (int select : usedSelectFields)
        {

            // ENGLISH, CHINA, SPCHAR 는 indexing 설정에만 따른다.
            documentReq.orSymbolMapOptions(select, SymbolMapManager.Option.ENGLISH.ordinal(), useEngMap);
            documentReq.orSymbolMapOptions(select, SymbolMapManager.Option.HANJA.ordinal(), useHanjaMap);
            documentReq.orSymbolMapOptions(select, SymbolMapManager.Option.SPCHAR.ordinal(), useSpCharMap);
            documentReq.orSymbolMapOptions(select, SymbolMapManager.Option.CHINA.ordinal(), useChinaMap);
            documentReq.orSymbolMapOptions(select, SymbolMapManager.Option.JAPANESE.ordinal(), isJapanese);

        }

        // Bigram extractors with synonyms use the dedicated path, which rebuilds bigrams from
        // substituted tokens.
        if (isBigram && useSynonym)
            return getBigramSynonymExtPostings(keywords, weights, documentReq, operation, usedSelectFields);

        List<CharVector> termList = null;
        List<Integer> keywordIndexOfTerm = null;
        List<AdditionalResultInformation> additionalList = null;
        // offsets[k] is the index in termList of keyword k's first term; additional results use it
        // to locate their constituent terms.
        int[] offsets = new int[keywords.length];

        if (useAdditional)
        {
            termList = new ArrayList<CharVector>();
            keywordIndexOfTerm = new ArrayList<Integer>();
            additionalList = new ArrayList<AdditionalResultInformation>();
        }


        OperatedPostingIterator finalIterator = null;
        List<OperatedPostingIterator> termIterList = new ArrayList<OperatedPostingIterator>();
        List<OperatedPostingIterator> remnantIterList = new ArrayList<OperatedPostingIterator>();

        try {
            termExtractor = extractorPool.acquireExtractor();
            whitespaceExtractor = whitespaceExtractorPool.acquireExtractor();

            Set<CharVector> termSet = new HashSet<CharVector>();
            Set<CharVector> remnantSet = new HashSet<CharVector>();
            Set<AdditionalCheck> additionalSet = new HashSet<AdditionalCheck>();

            for (int k = 0; k < keywords.length; k++) {

                char[] keyword = useSymbolMap ? symbolMap.get(keywords[k]) : keywords[k];
                CharVector upperKeyword = CharVector.valueOf(CharUtil.getUpperCase(keyword));

                int weight = weights[k];

                // Recorded before any check, so a keyword skipped as a stopword still has an
                // offset equal to the next keyword's.
                if (useAdditional) offsets[k] = termList.size();

                // The whole keyword is checked in uppercase first: a banned keyword empties the
                // query, and a stopword keyword is skipped entirely, highlights included.
                if ((useBannedWord && isBannedWord(upperKeyword))) return new ZeroTermPostingIterator(getBannedWordWarning());

                if (!useStopword || !isStopword(upperKeyword)) {
                    boolean existStopword = false;

                    termExtractor.setInput(keyword, !useAdditional);
                    for (CharVector term = new CharVector(); termExtractor.next(term); term = new CharVector())
                    {
                        final CharVector upperTerm = term.getUpperCharVector();
                        CharVector selectedTerm = null;

                        // The finally block runs on continue too, so termList gets one slot for
                        // every extracted term, in extractor order. Stopword and empty terms leave
                        // a null slot, while duplicate and pruned terms keep their text. This
                        // keeps the positions aligned with the constitution indexes of additional
                        // results.
                        try
                        {
                            if (useBannedWord && isBannedWord(upperTerm)) return new ZeroTermPostingIterator(getBannedWordWarning());

                            // A stopword term is skipped, and existStopword then suppresses the
                            // whole-keyword highlight below.
                            if (useStopword && isStopword(upperTerm))
                            {
                                existStopword = true;
                                continue;
                            }

                            if (term.length <= 0)
                            {
                                continue;
                            }
                            else
                            {
                                selectedTerm = term;
                            }

                            // Deduplicates across all keywords: a term appearing in two keywords
                            // gets one iterator with the first keyword's weight.
                            if (termSet.add(term))
                            {
                                OperatedPostingIterator iterator = getIterator(term);

                                // In semi-has-any, a term with more than maxDF postings left is
                                // dropped. For example, with maxDF 300 a term with 450 postings
                                // contributes nothing. termSet already holds it, so later
                                // occurrences are dropped too.
                                if (isSemiHasAny)
                                {
                                    if (((TermPostingIterator)iterator).left() > maxDF)
                                        continue;
                                }

                                if (!isSemiHasAny && !isBigram)
                                    addHighlightKeyword(documentReq, usedSelectFields, term);

                                if (weight >= 0) iterator.setPostingWeight(weight);

                                // Synonyms are ORed with the term, and their highlights are
                                // recorded only when term highlighting is on.
                                if (useSynonym) iterator = mergeOredSynonymIterator(iterator, documentReq, useStopword,
                                        useBannedWord, usedSelectFields, weight, upperTerm, !isSemiHasAny && !isBigram);

                                termIterList.add(iterator);
                            }
                        }
                        finally
                        {
                            if (useAdditional)
                            {
                                keywordIndexOfTerm.add(k);
                                termList.add(selectedTerm);
                            }
                        }
                    }

                    // Remnants are read after all terms of the keyword, before the extractor is
                    // reset by the next keyword.
                    CharVector remnant = new CharVector();

                    while (termExtractor.nextRemnant(remnant)) {
                        final CharVector upperRemnant = remnant.getUpperCharVector();

                        if ((!useStopword || !isStopword(upperRemnant)) && (!useBannedWord || !isBannedWord(upperRemnant))
                                && remnant.length > 0 && remnantSet.add(remnant)) {
                            OperatedPostingIterator iterator = getIterator(remnant);

                            // Semi-has-any prunes frequent remnants by maxDF just like terms;
                            // other operations keep every remnant.
                            if (!isSemiHasAny || ((TermPostingIterator)iterator).left() <= maxDF)
                            {
                                iterator.setPostingWeight((weight >= 0 ? weight : iterator.getPostingWeight())
                                        / REMNANT_DISCOUNT);
                                remnantIterList.add(iterator);
                            }
                        }

                        // A new buffer each round, because remnantSet keeps a reference to the
                        // instance just added and reusing it would change a set member.
                        remnant = new CharVector();
                    }

                    // The whole keyword and each of its whitespace tokens are highlighted only
                    // when no term was a stopword and the query is not semi-has-any.
                    if (!existStopword && !isSemiHasAny)
                    {
                        CharVector token = new CharVector();

                        token.init(keyword, 0, keyword.length);
                        addHighlightKeyword(documentReq, usedSelectFields, token);

                        whitespaceExtractor.setInput(keyword);

                        while (whitespaceExtractor.next(token))
                        {
                            //하이라이트용 키워드 (원본키워드)
                            addHighlightKeyword(documentReq, usedSelectFields, token);
                        }
                    }

                    // Additional results are read after the terms of this keyword, so they belong
                    // to the keyword at offsets[k].
                    if (useAdditional)
                    {
                        for (AdditionalResult additional = new AdditionalResult(); termExtractor.nextAdditional(
                                additional); additional = new AdditionalResult())
                        {
                            final CharVector upperAdditional = additional.cv.getUpperCharVector();

                            if (useBannedWord && isBannedWord(upperAdditional))
                                return new ZeroTermPostingIterator(getBannedWordWarning());

                            if (useStopword && isStopword(upperAdditional))
                                continue;

                            // Each candidate remembers its keyword offset and weight, so its
                            // constituent terms can be located in termList later.
                            AdditionalResultInformation candidate = new AdditionalResultInformation(additional,
                                    offsets[k], weight);
                            AdditionalCheck check = new AdditionalCheck(candidate, termList);

                            // AdditionalCheck treats two additional results as the same when they
                            // have the same text and the same set of constituent terms, so
                            // repeated keywords add one alternative.
                            if (additionalSet.add(check))
                                additionalList.add(candidate);
                        }
                    }
                }
            }

            termSet.clear();
            remnantSet.clear();
            additionalSet.clear();

            if (!termIterList.isEmpty())
            {
                if (WhereSet.isHasAll(operation))
                    finalIterator = new SetAndWeightedPostingIterator(termIterList);
                else if (WhereSet.isHasAny(operation) || WhereSet.isSemiHasAny(operation))
                    finalIterator = new SetOrWeightedPostingIterator(termIterList);
            }

            // Each additional result becomes an alternative reading: the additional term ANDed
            // with every other term of the query except the ones it replaces. These alternatives
            // are ORed with the plain term set.
            if (useAdditional && finalIterator != null) {
                final int numAdditional = additionalList.size();
                OperatedPostingIterator[] additionalIters = new OperatedPostingIterator[numAdditional];

                for (int ari = 0;ari < numAdditional; ari++) {
                    List<OperatedPostingIterator> additionalIterList = new ArrayList<OperatedPostingIterator>();
                    AdditionalResultInformation additional = additionalList.get(ari);

                    // The additional term uses its keyword weight and the same synonym expansion
                    // as ordinary terms.
                    OperatedPostingIterator additionalIter = getIterator(additional.getResult().cv);
                    if (additional.weight >= 0) additionalIter.setPostingWeight(additional.weight);

                    if (useSynonym)
                    {
                        additionalIter = mergeOredSynonymIterator(additionalIter, documentReq, useStopword,
                                useBannedWord, usedSelectFields, additional.weight, additional.getResult().cv.getUpperCharVector(),
                                !isSemiHasAny && !isBigram);
                    }

                    additionalIterList.add(additionalIter);

                    // skip holds the next constituent index to leave out; Integer.MIN_VALUE once
                    // the constitution is exhausted means no further term is skipped.
                    IntIterator intIterator = additional.getResult().constitution.iterator();
                    int skip = intIterator.hasNext() ? intIterator.next() : Integer.MIN_VALUE;
                    int offset = additional.getOffset();

                    termSet.clear();

                    // Walks every slot of termList and builds iterators for all terms except the
                    // constituents. For example, terms A, B, C at slots 0 to 2 with an additional
                    // AB of constitution 0 and 1 at offset 0 skip A and B and keep C, giving
                    // AND(AB, C).
                    for (int t = 0; t < termList.size(); t++)
                    {
                        // skip only advances on a match, so constitution indexes must come in
                        // ascending order for all of them to be left out.
                        if (t - offset >= 0 && t - offset == skip)
                        {
                            skip = intIterator.hasNext() ? intIterator.next() : Integer.MIN_VALUE;
                        }
                        else
                        {
                            CharVector term = termList.get(t);

                            if (term != null && termSet.add(term))
                            {
                                CharVector upperTerm = term.getUpperCharVector();
                                OperatedPostingIterator iterator = getIterator(term);

                                // Each remaining term keeps the weight of the keyword it came
                                // from, looked up through keywordIndexOfTerm.
                                int currentWeight = weights[keywordIndexOfTerm.get(t)];
                                if (currentWeight >= 0) iterator.setPostingWeight(currentWeight);

                                if (useSynonym)
                                {
                                    iterator = mergeOredSynonymIterator(iterator, documentReq, useStopword, useBannedWord,
                                            usedSelectFields, currentWeight, upperTerm, !isSemiHasAny && !isBigram);
                                }

                                additionalIterList.add(iterator);
                            }
                        }
                    }

                    termSet.clear();
                    // termSet was cleared before and after, so each alternative deduplicates its
                    // own terms independently.
                    additionalIters[ari] = new SetAndWeightedPostingIterator(additionalIterList);
                }

                // The plain term set comes first, followed by one alternative per additional
                // result.
                finalIterator = new SetOrWeightedPostingIterator(list(finalIterator, additionalIters));
            }

            // Remnants are applied to the result only after the additional alternatives have been
            // merged in.
            if (!remnantIterList.isEmpty() && finalIterator != null) {
                finalIterator = new WeightAddPostingIterator(finalIterator,
                        new SetOrWeightedPostingIterator(remnantIterList));
            }

        } finally
        {
            try
            {
                if (termExtractor != null)
                {
                    extractorPool.releaseExtractor(termExtractor);
                }
            }
            finally
            {
                if (whitespaceExtractor != null)
                {
                    whitespaceExtractorPool.releaseExtractor(whitespaceExtractor);
                }
            }
        }

        // With no usable term, the caller gets an empty iterator with a warning rather than null.
        return finalIterator == null ? new ZeroTermPostingIterator(getNoIndexTermWarning(keywords)) : finalIterator;
    }

    /**
     * Callers pass the uppercase form, matching how every banned-word check in this class is made.
     */
    private boolean isBannedWord(CharVector expect) {
        return bannedWordManager.find(expect);
    }

    /**
     * Expands upperTerm with its synonyms, symbol-mapped and filtered, and ORs them onto iterator.
     * The iterator is returned unchanged when no synonym is left.
     */
    private OperatedPostingIterator mergeOredSynonymIterator(OperatedPostingIterator iterator,
            DocumentReq documentReq, boolean useStopword, boolean useBannedWord, int[] selectFields,
            int weight, CharVector upperTerm, boolean useHighlight) throws NxException
    {
        CharVector[] synonyms = this.synExtractor.extendSynonyms(upperTerm);

        if (synonyms.length > 0)
        {
            if (useSymbolMap)
            {
                HashSet<CharVector> set = new HashSet<CharVector>(synonyms.length << 1);

                for (int i = 0; i < synonyms.length; i++)
                    set.add(symbolMap.get(synonyms[i]));

                synonyms = set.toArray(new CharVector[set.size()]);
            }

            if (useStopword)
                synonyms = filterStopword(synonyms);

            // The banned-word filter is skipped when the stopword filter already left nothing.
            if (synonyms.length > 0 && useBannedWord)
                synonyms = filterBannedWord(synonyms);

            if (synonyms.length > 0)
            {
                if (useHighlight)
                {
                    for (int i = 0; i < synonyms.length; i++)
                        addHighlightKeyword(documentReq, selectFields, synonyms[i], true);
                }

                // The synonym iterator gets the discounted weight, so the original term still
                // outweighs its synonyms.
                iterator = new OrWeightedPostingIterator(iterator, getSynonymIterator(synonyms, weight));
            }
        }

        return iterator;
    }


    /**
     * Builds one posting iterator per synonym, each weighted by the given weight, or by its own
     * when the weight is negative, divided by SYNONYM_DISCOUNT. The array must not be empty, since
     * a single entry is returned directly.
     */
    private OperatedPostingIterator getSynonymIterator(CharVector[] synonyms, int weight) throws NxException
    {
        TermPostingIterator[] synonymIters = new TermPostingIterator[synonyms.length];

        for (int i = 0; i < synonyms.length; i++) {
            CharVector synonym = synonyms[i];
            synonymIters[i] = getIterator(synonym);
            synonymIters[i].setPostingWeight((weight >= 0 ? weight : synonymIters[i].getPostingWeight())
                    / SYNONYM_DISCOUNT);
        }

        OperatedPostingIterator synonymIterator = null;

        // Several synonyms are ORed in one TermOrWeightedPostingIterator rather than a chain of
        // pairwise OR iterators.
        if (synonymIters.length > 1)
            synonymIterator = new TermOrWeightedPostingIterator(synonymIters);
        else
            synonymIterator = synonymIters[0];

        return synonymIterator;
    }

    /**
     * 문장 단위로 나눈 뒤 각 term과 remnant를 메모리 어휘에 추가합니다.
     * 128자를 넘는 term은 추가하지 않습니다.
     */
    private void indexString(TermExtractor extractor, char[] term) throws NxException
    {
        // Lines are extracted first so that no term spans a line break.
        lineExtractor.setInput(term);

        CharVector termBuffer = new CharVector();
        CharVector line = new CharVector();

        while (lineExtractor.next(line))
        {
            extractor.setInput(line.vector, line.start, line.length, true);

            // termBuffer is reused for every term and remnant of every line.
            while (extractor.next(termBuffer))
            {
                if (termBuffer.length > 128) continue;
                this.memoryVocabulary.addCharTerm(termBuffer);
            }

            // Remnants of a line are read after its terms and before the next line resets the
            // extractor.
            while (extractor.nextRemnant(termBuffer))
            {
                if (termBuffer.length > 128) continue;
                this.memoryVocabulary.addCharTerm(termBuffer);
            }
        }
    }

    /**
     * The field dictionary is checked before the shared manager, so a word listed in either one
     * counts as a stopword.
     */
    private boolean isStopword(CharVector term)
    {
        if ((fieldStopwordDic != null && fieldStopwordDic.find(term))
                || this.stopwordManager.find(term))
            return true;
        else
            return false;
    }

    /**
     * Replaces the field stopword dictionary with one looked up by this index's name.
     */
    @Override
    public void reloadFieldStopword(FieldStopwordManager fieldStopwordManager) {
        fieldStopwordDic = fieldStopwordManager.getFieldstopDic(this.name);
    }

    /**
     * Returns a new vector: source with the first occurrence of target replaced by replacement.
     * target is matched against the uppercase source, so it must be uppercase and must occur in
     * source.
     */
    private static CharVector replace(CharVector source, CharVector target, CharVector replacement)
    {
        // The result size is the source length minus target plus replacement: 4 - 2 + 1 = 3 for
        // "abcd", "BC", "X".
        char[] result = new char[source.length - target.length + replacement.length];
        CharVector upperDest = source.getUpperCharVector();
        // The index from indexOf is relative to the uppercase copy, so source.start is added to
        // make it an index into source.vector.
        int subAt = upperDest.indexOf(target, 0) + source.start;
        int start = source.start, offset = 0;

        System.arraycopy(source.vector, source.start, result, offset, subAt - source.start);
        offset = subAt - source.start;
        System.arraycopy(replacement.vector, replacement.start, result, offset, replacement.length);
        offset += replacement.length;
        // Copies the tail after the matched target up to the end of source.
        System.arraycopy(source.vector, subAt + target.length, result, offset,
                (source.start + source.length) - (subAt + target.length));

        return new CharVector(result, 0, result.length);
    }

    /**
     * A search index does not support in-place updates; every call throws.
     */
    public void updateDocument(int docid, Document d) throws NxException
    {
        throw new NxException(SERVICE, "[ERROR] update document", "Cannot update document at Search Index.");
    }

    /**
     * Recomputes the semi-has-any cap from the current last document id; until this runs, maxDF
     * keeps its earlier value.
     */
    public void updateSemiHasAnyPostingSizeLimit()
    {
        this.maxDF = (int)(this.indexManager.getLastDocumentId() * this.maxDFRate);
    }

    /**
     * Returns a new array with left first, followed by the entries of right in order.
     */
    private static OperatedPostingIterator[] list(OperatedPostingIterator left, OperatedPostingIterator[] right)
    {
        final OperatedPostingIterator[] merged = new OperatedPostingIterator[1 + right.length];

        merged[0] = left;
        System.arraycopy(right, 0, merged, 1, right.length);
        return merged;
    }

    /**
     * Current semi-has-any posting cap, as last computed.
     */
    public int getMaxDF()
    {
        return maxDF;
    }

    //@formatter:off
    public class AdditionalResultInformation {
        /**
         * An additional result paired with the termList offset of its keyword's first term and
         * that keyword's weight.
         */
        private AdditionalResult result;
        private int offset;
        private int weight;


        public AdditionalResultInformation( AdditionalResult result, int offset, int weight) {
            this.result = result;
            this.offset = offset;
            this.weight = weight;
        }


        public AdditionalResult getResult() {
            return result;
        }
        public void setResult(AdditionalResult result) {
            this.result = result;
        }
        public int getWeight() {
            return weight;
        }
        public void setWeight(int weight) {
            this.weight = weight;
        }
        public int getOffset() {
            return offset;
        }
        public void setOffset(int offset) {
            this.offset = offset;
        }


        @Override
        public String toString() {
            final String TAB = ", ";

            StringBuilder retValue = new StringBuilder();
            retValue.append("[")
            .append("result=").append(this.result)
            .append(TAB).append("offset=").append(this.offset)
            .append(TAB).append("weight=").append(this.weight)
            .append("]");
            return retValue.toString();
        }


        /**
         * Hashes the same three fields that equals compares.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + offset;
            result = prime * result + ((this.result == null) ? 0 : this.result.hashCode());
            result = prime * result + weight;
            return result;
        }


        /**
         * Equal when the offset, the weight and the result (by its own equals) all match.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            AdditionalResultInformation other = (AdditionalResultInformation) obj;
            if (offset != other.offset)
                return false;
            if (result == null) {
                if (other.result != null)
                    return false;
            } else if (!result.equals(other.result))
                return false;
            if (weight != other.weight)
                return false;
            return true;
        }
    }

    public class AdditionalCheck {
        /**
         * Text of the additional term, read from the result of the information.
         */
        CharVector additional;
        /**
         * Constituent terms taken from termList at offset plus each constitution index. This is a
         * set, so order and repeats do not matter, and null stopword slots count as a member.
         */
        Set<CharVector> components;

        /**
         * Builds a deduplication key from the additional term and its constituent terms.
         */
        public AdditionalCheck (AdditionalResultInformation information, List<CharVector> terms)
        {
            this.additional = information.result.cv;
            this.components = new HashSet<CharVector>();

            IntIterator iterator = information.result.constitution.iterator();

            // The indexes are relative to the keyword's offset, so a constitution index of 1 at
            // offset 3 reads termList slot 4.
            while (iterator.hasNext())
                this.components.add(terms.get(information.offset + iterator.next()));
        }

        /**
         * Hashes the additional term and the component set, consistent with equals.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((additional == null) ? 0 : additional.hashCode());
            result = prime * result + ((components == null) ? 0 : components.hashCode());
            return result;
        }

        /**
         * Two checks match when their additional text and component sets are equal, even if they
         * came from different keywords.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            AdditionalCheck other = (AdditionalCheck) obj;
            if (additional == null) {
                if (other.additional != null)
                    return false;
            } else if (!additional.equals(other.additional))
                return false;
            if (components == null) {
                if (other.components != null)
                    return false;
            } else if (!components.equals(other.components))
                return false;
            return true;
        }

        @Override
        public String toString() {
            final String TAB = ", ";

            StringBuilder retValue = new StringBuilder();
            retValue.append("[")
                .append("additional=").append(this.additional)
                .append(TAB).append("components=").append(this.components)
                .append("]");
            return retValue.toString();
        }
    }

    //@formatter:on
}
