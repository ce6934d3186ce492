/*
 * Keeps one collection's on-disk index: a text search index, keyword info, filter, group and sort
 * indexes, and, only when category settings exist, a category index built by reflection, all under
 * a base directory picked by the sequence number. Adds, updates and deletes fan out to these
 * sub-indexes. A dirty-status file is marked dirty before each write and marked clean by flush or
 * close, so an index left dirty raises an alert the next time it is opened. Flush also saves the
 * info file (last document id, last sync time, setting) and the deleted-id set. A query turns its
 * where-clause from infix to postfix, builds a tree of weighted posting iterators, and pulls hits
 * in batches of 100 through filtering, deletion check, group counting and ranking before cutting
 * out one page.
 */
package m2.core.service.index;

import aiur.forge.util.IntegerUtil;
import aiur.nexus.common.NxException;
import aiur.nexus.common.msg.AlertingReqMsg;
import aiur.nexus.service.dispatcher.Dispatcher;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Date;
import java.util.List;
import java.util.Stack;

import m2.context.database.entity.CollectionStatus;
import m2.context.msg.protocol.query.FilterSet;
import m2.context.msg.protocol.query.GroupBySet;
import m2.context.msg.protocol.query.OrderBySet;
import m2.context.msg.protocol.query.Query;
import m2.context.msg.protocol.query.SelectSet;
import m2.context.msg.protocol.query.WhereSet;
import m2.context.msg.protocol.repository.DocumentReq;
import m2.context.msg.protocol.repository.RepositoryReqT;
import m2.context.msg.protocol.repository.RepositorySubReqT;
import m2.context.msg.protocol.result.GroupResult;
import m2.context.msg.status.IndexingStatus;
import m2.context.setting.collection.CategorySetting;
import m2.context.setting.collection.CollectionSetting;
import m2.context.setting.collection.CollectionSettingType;
import m2.core.common.SearchError;
import m2.core.common.SearchException;
import m2.core.common.SearchWarnable;
import m2.core.common.SearchWarnableImpl;
import m2.core.common.SearchWarningType;
import m2.core.index.ExtensionIndexManager;
import m2.core.index.IndexService;
import m2.core.index.category.factory.CategoryInstanceFactory;
import m2.core.index.filter.DocumentFilter;
import m2.core.index.filter.FilterInfoManager;
import m2.core.index.group.GroupInfoCounter;
import m2.core.index.group.GroupInfoManager;
import m2.core.index.search.DFInfoManager;
import m2.core.index.search.IndexKeyDocsResult;
import m2.core.index.search.KeywordInfoManager;
import m2.core.index.search.SearchIndexManager;
import m2.core.index.sort.SortInfoManager;
import m2.core.posting.OperatedPostingIterator;
import m2.core.posting.ZeroTermPostingIterator;
import m2.core.repository.document.Document;
import m2.core.repository.provider.DocumentProvider;
import m2.core.repository.provider.SequencialDocumentProvider;
import m2.core.search.posting.AndWeightedPostingIterator;
import m2.core.search.posting.NotWeightedPostingIterator;
import m2.core.search.posting.OrWeightedPostingIterator;
import m2.core.search.ranker.IRankService;
import m2.core.search.ranker.RankElement;
import m2.core.search.symbolmap.SymbolMapManager;
import m2.core.service.DirtyCheckFile;
import m2.core.service.bannedword.BannedWordManager;
import m2.core.service.stopword.FieldStopwordManager;
import m2.core.service.stopword.StopwordManager;
import m2.core.service.synonym.SynonymManager;
import m2.core.structure.IntList;
import m2.core.structure.MemoryIntSet;

/**
 * Each instance is bound to one collection and one sequence. The constructor opens every
 * sub-index, so the instance is ready for reads and writes as soon as it is built.
 */
public class IndexManager {

    /**
     * Number of SymbolMapManager.Option constants. Used as the second dimension of the per-select
     * boolean matrix handed to DocumentReq.
     */
    private final int               NUM_SYMBOLMAP_OPTIONS = SymbolMapManager.Option
                                                                  .values().length;
    /**
     * In percentage mode, adjustPercentage scales each weight against the query's maximum weight,
     * so a hit carrying that maximum maps to 10000.
     */
    private final int               PERCENT_FACTOR        = 10000;
    /**
     * Integer.MAX_VALUE / 10000 = 214748. This is the largest weight whose product with
     * PERCENT_FACTOR still fits in an int.
     */
    private final int               MAX_INT_WEIGHT        = Integer.MAX_VALUE
                                                                  / PERCENT_FACTOR;

    private final CollectionSettingType setting;
    private final String            collName;
    /**
     * Compared with the summed workBufferSize() of the sub-indexes while documents are added;
     * going over it triggers a flush.
     */
    private final long              indexBufferSize;

    /**
     * Stores lastDocumentId, lastSyncTime and settingObject between runs.
     */
    private final IndexInfoFile     infoFile;
    /**
     * Backing file of deletedList, written by deletedList.save() during flush.
     */
    private final File              deletedListFile;

    private final FilterInfoManager filterManager;
    private final SearchIndexManager searchManager;
    private final KeywordInfoManager keywordInfoManager;
    private final GroupInfoManager  groupManager;
    private final SortInfoManager   sortManager;
    /**
     * Null when the collection has no category settings. Add, update, flush, clear and
     * workBufferSize skip it in that case.
     */
    private ExtensionIndexManager   categoryManager;

    /**
     * Ids marked deleted. Their index data is left in place; search drops them in
     * filterDeletedDocumentsWeights. Only clear() empties the set.
     */
    private final MemoryIntSet  deletedList;

    /**
     * Set dirty before any write; set clean only after a flush or close succeeds. On open it tells
     * whether the previous run ended during a write.
     */
    private final DirtyCheckFile    dirtyCheck;

    private final String            baseDir;
    /**
     * 1 selects the "index1/" subdirectory; any other value selects "index/".
     */
    private final int               sequence;

    /**
     * Turned into a java.util.Date in toString, so it is read as epoch milliseconds; 0 after
     * create or clear.
     */
    private long                    lastSyncTime;
    /**
     * Id the next added document must carry. After ids 500..699 are added it is 700, which is also
     * reported as the collection's total size.
     */
    private int                     lastDocumentId;

    /**
     * Taken from the given setting on create, otherwise from the info file; written back on every
     * writeInfoFile.
     */
    private CollectionSettingType                 settingObject;
    /**
     * Used as a modulus in addDocument, so it must not be zero or the modulus throws
     * ArithmeticException.
     */
    private final int indexBulkFactor;

    /**
     * If create is true, the info and deleted-id state start empty; otherwise they are read from
     * the base directory. Sub-indexes are built first and then opened together. An NxException
     * raised along the way is wrapped with the collection name.
     */
    public IndexManager(final CollectionSettingType cSetting,
                        final String serverName, final boolean create,
                        final long indexBufferSize, final SynonymManager synonymManager,
                        final StopwordManager stopwordManager,
                        final FieldStopwordManager fieldStopwordManager,
                        final BannedWordManager bannedWord,
                        final int sequence) throws NxException {

        this.setting = cSetting;
        this.collName = setting.getId();

        this.indexBufferSize = indexBufferSize;

        this.sequence = sequence;

        try {
            // For example, base "/data/c1" with sequence 1 gives "/data/c1/index1/", and any other
            // sequence gives "/data/c1/index/".
            if (this.sequence == 1) {
                this.baseDir = cSetting.getBaseDirectory() + "/index1/";
            } else {
                this.baseDir = cSetting.getBaseDirectory() + "/index/";
            }

            (new File(this.baseDir)).mkdirs();

            System.out
                    .println("Open[" + this.collName + ".index" + this.sequence
                             + "]");

            this.dirtyCheck = new DirtyCheckFile(new File(this.baseDir,
                                                          "dirty.status"));
            this.infoFile = new IndexInfoFile(
                                              new File(this.baseDir,
                                                       "index.info"));
            this.deletedListFile = new File(this.baseDir, "deleted.info");

            // A new index starts at document id 0 with no sync time. An existing one restores
            // both, plus the stored setting, from index.info.
            if (create) {
                this.lastSyncTime = 0;
                this.lastDocumentId = 0;
                this.settingObject = setting;
            } else {
                this.readInfoFile();
            }

            // The create flag is passed on, so a new index starts with an empty deleted-id set
            // instead of loading deleted.info.
            this.deletedList = new MemoryIntSet(this.deletedListFile, create);

            // Gets a reference to this manager along with the synonym, stopword, field-stopword
            // and banned-word managers. These feed the query warnings that createSearchIterator
            // inspects.
            this.searchManager = new SearchIndexManager(cSetting, serverName,
                                                synonymManager,
                                                stopwordManager,
                                                fieldStopwordManager,
                                                bannedWord, this,
                                                this.baseDir);

            this.keywordInfoManager = new KeywordInfoManager(cSetting,
                                                             serverName,
                                                             this.baseDir);

            this.filterManager = new FilterInfoManager(cSetting, serverName,
                                                       this.baseDir);

            this.groupManager = new GroupInfoManager(cSetting, serverName,
                                                     this.baseDir);

            this.sortManager = new SortInfoManager(cSetting, serverName,
                                                   this.baseDir);
            // The category index is built by class name through CategoryInstanceFactory. The
            // parameter types must match a constructor taking (CollectionSetting, String, String,
            // boolean) in that order.
            String reflector = "m2.extension.category.CategoryIndexManager";
            List<CategorySetting> categorySettingList = cSetting
                    .getCategorySetting();
            Class[] parameterTypes = { CollectionSetting.class, String.class,
                    String.class, boolean.class };
            // The cast runs whether or not categories are configured, so cSetting must be a
            // CollectionSetting.
            Object[] parameters = { (CollectionSetting) cSetting, serverName,
                    this.baseDir, create };

            // A null or empty category list leaves categoryManager null; every null-checking
            // caller then skips it.
            if (null != categorySettingList && categorySettingList.size() > 0) {
                this.categoryManager = (ExtensionIndexManager) CategoryInstanceFactory
                        .getCategoryInstance(reflector, parameters,
                            parameterTypes);
            } else {
                this.categoryManager = null;
            }

            this.indexBulkFactor = cSetting.getIndexBulkFactor();

            // Runs only after every sub-index object exists, because open() calls into each one in
            // turn.
            this.open(create);

        } catch (NxException e) {
            throw new NxException("IndexManager",
                    "[ERROR] initialize IndexManager",
                    "Cannot create IndexManager instance : " + this.collName, e);
        }

        // Checked after open() and before any write by this instance, so it reflects the previous
        // run. A dirty file on an existing index means that run stopped during a write.
        if (!create && this.dirtyCheck.isDirty()) {
            AlertingReqMsg m = (AlertingReqMsg) AlertingReqMsg.create(new NxException("IndexManager",
                    "[ERROR] initialize IndexManager", "Collection ["
                            + cSetting.getId()
                            + "] closed abnormally. (closed during indexing)"));

            try {
                // The alert is only offered to the dispatcher. An interruption is swallowed, so
                // construction finishes either way.
                Dispatcher.putMessageIfAvailable(m);
            } catch (InterruptedException e) {
            }
        }
    }

    // XXX index info 파일과 index 의 sync 체크 필요?
    private void readInfoFile() throws NxException {
        // The three fields are copied only after read() returns; if it throws, they keep their
        // defaults and the constructor wraps the error.
        this.infoFile.read();

        this.lastDocumentId = this.infoFile.getLastDocumentId();
        this.lastSyncTime = this.infoFile.getLastSyncTime();
        this.settingObject = this.infoFile.getSetting();
    }

    private void writeInfoFile() throws NxException {
        // Copies the in-memory counters into the info file object before write(). Called by both
        // flush and clear.
        this.infoFile.setLastDocumentId(this.lastDocumentId);
        this.infoFile.setLastSyncTime(this.lastSyncTime);
        this.infoFile.setSetting(this.settingObject);

        this.infoFile.write();
    }

    /**
     * Opens the search, keyword, group, filter and sort indexes in that order. Any NxException
     * among them is rewrapped with the collection name.
     */
    private void open(final boolean create) throws NxException {
        try {
            this.searchManager.open(create);
            this.keywordInfoManager.open(create);
            this.groupManager.open(create);
            this.filterManager.open(create);
            this.sortManager.open(create);

            if (null != this.categoryManager) {
                 String reflector = "m2.extension.category.CategoryIndexManager";
                 try {
                     // The category index's open(boolean) is looked up by name on the class loaded
                     // by name, then invoked. Every reflection failure below is only printed, so
                     // the call returns normally even if the category index did not open.
                     Class.forName(reflector).getMethod("open", boolean.class)
                         .invoke(this.categoryManager, create);
                 } catch (SecurityException e) {
                     e.printStackTrace();
                 } catch (NoSuchMethodException e) {
                     e.printStackTrace();
                 } catch (IllegalArgumentException e) {
                     e.printStackTrace();
                 } catch (IllegalAccessException e) {
                     e.printStackTrace();
                 } catch (InvocationTargetException e) {
                     e.printStackTrace();
                 } catch (ClassNotFoundException e) {
                     e.printStackTrace();
                 }
            }

        } catch (NxException e) {
            throw new NxException("IndexManager", "[ERROR] open index",
                    "Cannot open collection :" + this.collName, e);
        }
    }

    public void close() throws NxException {
        try {
            System.out.println("Close[" + this.collName + ".index"
                               + this.sequence + "]");

            // Flushing first writes buffered index data, the info file and the deleted-id set
            // before the sub-indexes are closed.
            this.flush();

            NxException first = IndexService.closeEach(new IndexService[] { this.searchManager,
                    this.groupManager, this.filterManager, this.sortManager, this.categoryManager });
            // A non-null result from closeEach is rethrown. toClean below is then skipped, and the
            // dirty file keeps its current state.
            if (first != null)
                throw first;

            this.dirtyCheck.toClean();

        } catch (NxException e) {
            throw new NxException("IndexManager", "[ERROR] close index",
                    "An Exception is occurred during closing collection :"
                            + this.collName, e);
        }
    }

    /**
     * Flushes the search, group, filter, sort and category indexes, then writes the info file and
     * the deleted-id set.
     */
    public void flush() throws NxException {
        System.out.println("[Start flush indexes ...]");
        try {
            this.searchManager.flush();
            this.groupManager.flush();
            this.filterManager.flush();
            this.sortManager.flush();

            if (this.categoryManager != null) {
                this.categoryManager.flush();
            }

            this.writeInfoFile();
            this.deletedList.save();

            // Reached only when every earlier step succeeded. A failure leaves the file dirty, so
            // the next open raises the alert.
            this.dirtyCheck.toClean();

        } catch (NxException e) {
            throw new NxException("IndexManager", "[ERROR] flush index",
                    "An Exception is occurred during flushing collection :"
                            + this.collName, e);
        }
        System.out.println("[Flush indexes finished ...]");
    }

    // 재색인할 떄 사용
    public void clear() throws NxException {
        try {
            // Marked dirty before any sub-index is cleared, so an interrupted clear is reported on
            // the next open.
            this.dirtyCheck.toDirty();

            this.searchManager.clear();
            this.keywordInfoManager.clear();
            this.groupManager.clear();
            this.filterManager.clear();
            this.sortManager.clear();

            if (this.categoryManager != null) {
                this.categoryManager.clear();
            }

            this.deletedList.clear();

            // Resetting lastDocumentId to 0 means the next addDocument provider must start at id
            // 0.
            this.lastSyncTime = 0;
            this.lastDocumentId = 0;

            // Saves the reset counters without marking the file clean; it stays dirty until a
            // later flush or close.
            this.writeInfoFile();

        } catch (NxException e) {
            throw new NxException("IndexManager", "[ERROR] clear index",
                    "An Exception is occurred during clearing collection :"
                            + this.collName, e);
        }
    }

    public String[] getTextSearchIndexServiceNames() {
        // Delegates to the search index, which owns the text index names.
        return this.searchManager.getServiceNames();
    }

    public int[] getMaxDFs() {
        return this.searchManager.getMaxDFs();
    }

    public DFInfoManager getKeywordInfoManager(final char[] id)
            throws NxException {
        // Returns the keyword-info manager registered under the given id.
        return this.keywordInfoManager.getManager(id);
    }

    // 신규 색인용 (디스크 버퍼 사용)
    private void addDocument(final int docid, final Document d)
            throws NxException {
        // Group, filter, sort and category values are written before the text search index for the
        // same id.
        this.groupManager.addDocument(docid, d);
        this.filterManager.addDocument(docid, d);
        this.sortManager.addDocument(docid, d);

        if (this.categoryManager != null) {
            this.categoryManager.addDocument(docid, d);
        }

        this.searchManager.addDocument(docid, d);

        // The buffer size is only summed on ids that are multiples of indexBulkFactor, including
        // id 0. For example, with a factor of 1000 the check runs at ids 0, 1000, 2000 and so on,
        // and flushes when the total exceeds indexBufferSize.
        if (docid % this.indexBulkFactor == 0
            && this.workBufferSize() > this.indexBufferSize) {
            System.out.println("flushing");
            this.flush();
        }
    }

    /**
     * Ids are assigned here consecutively from provider.firstDocID(), one per document returned by
     * next(). The provider's first id must equal lastDocumentId, so an index with lastDocumentId
     * 500 only accepts a batch starting at 500.
     */
    public void addDocument(final SequencialDocumentProvider provider,
                        CollectionStatus status) throws NxException {
        int size = provider.size();

        int docId = provider.firstDocID();
        int first = docId;
        // The mismatch is rejected before the dirty mark, so a refused batch does not change the
        // dirty file.
        if (docId != this.lastDocumentId) {
            throw new NxException("IndexManager", "[ERROR] add document",
                    "Index synchronization ERROR. provided document ID = "
                            + docId + ", last document ID = "
                            + this.lastDocumentId);
        }

        this.dirtyCheck.toDirty();

        int count = 0;
        for (int i = 0; i < size; i++) {
            Document d = provider.next();

            this.addDocument(docId, d);

            docId++;
            count++;

            // Progress is pushed to the collection's IndexingStatus and logged every 10000
            // documents.
            if (count % 10000 == 0) {
                IndexingStatus.getInstance(status.getCollectionID()).set(4,
                    count, System.currentTimeMillis());
                System.out.println("adding : " + count
                                   + " documents processed.");
            }
        }

        // docId is now one past the last added id. For example, 200 documents from id 500 leave it
        // at 700.
        this.lastDocumentId = docId;

        // Called once after the whole batch, not once per document.
        this.searchManager.notifyAddDocument();

        System.out.println("Add documents completed : " + size
                           + " documents are added. [ " + first + " - " + docId
                           + " ]");
        IndexingStatus.getInstance(status.getCollectionID()).set(4, size,
            System.currentTimeMillis());

        // Total size is the count of ids ever assigned, so deleted ids are still included.
        status.setTotalSize(this.lastDocumentId);
    }

    // 업데이트용 (온라인 인덱스 수정)
    private void updateDocument(final int docid, final Document d)
            throws NxException {
        // Only group, filter, sort and category data are rewritten; the text search index is left
        // unchanged for the document.
        this.groupManager.updateDocument(docid, d);
        this.filterManager.updateDocument(docid, d);
        this.sortManager.updateDocument(docid, d);

        if (this.categoryManager != null) {
            this.categoryManager.updateDocument(docid, d);
        }
    }

    public void updateDocument(final DocumentProvider provider)
            throws NxException {
        this.dirtyCheck.toDirty();

        final int size = provider.size();
        int count = 0;
        for (int i = 0; i < size; i++) {
            final Document d = provider.next();
            // Read after next(), which pairs it with the document that call returned. The id comes
            // from the provider, not from lastDocumentId.
            final int docId = provider.getDocumentId();

            this.updateDocument(docId, d);

            count++;

            if (count % 10000 == 0) {
                System.out.println("updating : " + count
                                   + " documents processed.");
            }
        }

        System.out.println("Update documents completed : " + size
                           + " documents are updated.");
    }

    /**
     * Only marks the id in deletedList. It is written to deleted.info at the next flush and hidden
     * from search through filterDeletedDocumentsWeights.
     */
    public void deleteDocument(final int docId) {
        this.dirtyCheck.toDirty();
        this.deletedList.set(docId);
    }

    public void deleteDocument(final IntList docIds) {
        this.dirtyCheck.toDirty();

        // Each id in the list is marked one by one; the log reports the list size, repeated ids
        // included.
        for (int i = 0; i < docIds.size(); i++) {
            this.deletedList.set(docIds.get(i));
        }

        System.out.println("Delete documents completed : " + docIds.size()
                           + " documents are deleted.");
    }

    /**
     * Sums buffered work from the search, group, filter, sort and category indexes as an int.
     * addDocument compares it with indexBufferSize.
     */
    public int workBufferSize() {
        int workBufferSize = 0;

        workBufferSize += this.searchManager.workBufferSize();
        workBufferSize += this.groupManager.workBufferSize();
        workBufferSize += this.filterManager.workBufferSize();
        workBufferSize += this.sortManager.workBufferSize();

        if (this.categoryManager != null) {
            workBufferSize += this.categoryManager.workBufferSize();
        }

        return workBufferSize;
    }

    public void setLastSyncTime(final long time) {
        // Marked dirty because the new time reaches disk only at the next flush or clear.
        this.dirtyCheck.toDirty();
        this.lastSyncTime = time;
    }

    public long getLastSyncTime() {
        return this.lastSyncTime;
    }

    /**
     * Compacts docs and weights in place over [from, to), keeping only ids absent from deletedList
     * and returning how many remain. For example, docs [3,5,8] with 5 deleted become [3,8] and 2
     * is returned. Slots after the kept ones hold stale values. The write position never passes
     * the read position, so no entry is overwritten before it is read.
     */
    public int filterDeletedDocumentsWeights(final int[] docs,
                                             final int[] weights,
                                             final int from, final int to) {
        int index, writePos;
        index = writePos = from;

        while (index < to) {
            if (!this.deletedList.get(docs[index])) {
                weights[writePos] = weights[index];
                docs[writePos++] = docs[index];
            }

            index++;
        }

        return writePos - from;
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();

        // Entries are joined with "<br>", so the text is meant for an HTML page. The keyword and
        // category indexes are not included.
        buf.append(this.setting.getId() + "<br>");
        buf.append(this.searchManager.toString());
        buf.append(this.filterManager.toString());
        buf.append(this.groupManager.toString());
        buf.append(this.sortManager.toString());
        buf.append("Last Synchronization : "
                   + (new Date(this.lastSyncTime)).toString() + "<br>");

        return buf.toString();
    }

    // query
    public RepositoryReqT searchIndex(Query query)
            throws NxException {
        // A fresh SearchWarnableImpl receives the warning, which this overload then drops.
        return this.searchIndex(query, new SearchWarnableImpl());
    }
    public RepositoryReqT searchIndex(Query query, SearchWarnable warnable)
            throws NxException {
        // For example, resultStart 10 and resultEnd 19 give size 10. The ranker is then asked for
        // start + size = 20 entries so that the page can be cut from position 10.
        final int start = query.getResultStart();
        final int size = query.getResultEnd() - start + 1;

        final OrderBySet[] orderbys = query.getOrderbyFields();
        final SelectSet[] selects = query.getSelectFields();
        final WhereSet[] wheres = query.getWhereFields();
        final GroupBySet[] groups = query.getGroupSelectFields();
        final FilterSet[] filters = query.getFilterFields();

        // The four checks run before any handler is built, so a bad query creates no counter,
        // ranker or filter.
        if (start < 0) {
            throw new SearchException("IndexManager",
                    "[ERROR] search index",
                    "Requested start num is negative in Query. [start = "
                            + start + "]", 47);
        }

        if (size < 1) {
            throw new SearchException("IndexManager",
                    "[ERROR] search index",
                    "Requested document size is 0 or negative in Query. [size = "
                            + size + "]", 47);
        }

        if (selects == null) {
            throw new SearchException("IndexManager",
                    "[ERROR] search index",
                    "Requested SelectSet is null in Query.",
                    17);
        }
        if (wheres == null) {
            throw new SearchException("IndexManager",
                    "[ERROR] search index",
                    "Requested WhereSet is null in Query.",
                    18);
        }

        // bulk 팩터를 결정한다.
        final int bulkFactor = 100;

        // 그룹 핸들러 (카운반 의미가 있음, 동시집계 가능함)
        final GroupInfoCounter groupCounter = this.groupManager.createCounter(
                groups, bulkFactor);

        // 순위 정렬 핸들러
        final IRankService ranker = this.sortManager.createRanker(orderbys,
                start + size, bulkFactor);

        // 필터 핸들러
        final DocumentFilter filter = this.filterManager.createFilter(filters,
                bulkFactor);

        // 문서 수집용 핸들러 (조건 등)
        final DocumentReq documentReq = new DocumentReq();

        // The query's "maxHighlight" value is converted with IntegerUtil.parseInt and stored on
        // the request.
        documentReq.setHighlightThreshold(IntegerUtil.parseInt(query
                .getValue("maxHighlight"), 10));
        documentReq.setSelectSet(selects);
        boolean synonymExtend = Query.isSynonymExtend(query
                .getSearchOption());
        documentReq.setSynonymExtend(synonymExtend);
        boolean stopwordExtend = Query.isStopwordExtend(query
                .getSearchOption());
        documentReq.setStopwordExtend(stopwordExtend);
        boolean percentage = Query.isUsePercentage(query
                .getSearchOption());
        documentReq.setUsePercentage(percentage);
        boolean bannedWordExtend = Query.isBannedWordExtend(query
                .getSearchOption());
        documentReq.setBannedWordExtend(bannedWordExtend);
        // One row per select field and one column per symbol-map option, all false when created.
        documentReq.setSymbolMapOptions(new boolean[selects.length][this.NUM_SYMBOLMAP_OPTIONS]);
        documentReq.setPhraseExact(Query
                .isPhraseExact(query.getSearchOption()));

        // create search iterator
        final OperatedPostingIterator iterator = this
                .createSearchIterator(wheres, documentReq);
        // The warning is handed over before the search loop runs, so the caller sees it even if
        // the result is empty.
        warnable.setWarning(iterator.getWarning());

        //search and sort
        return this.searchSortPrecision(
                query, ranker, groupCounter, filter, start, size,
                iterator, documentReq, bulkFactor);
    }

    public RepositorySubReqT searchIndex(Query query, int startDocID, int endDocID, boolean previous, boolean first)
            throws NxException {
        return this.searchIndex(query, startDocID, endDocID, previous, first, new SearchWarnableImpl());
    }
    /**
     * startDocID and endDocID are ids of the current page's first and last hits, used as anchors;
     * a negative value means no anchor. previous selects the page before startDocID; otherwise the
     * page after endDocID is built. Everything up to the search call matches the single-page
     * overload.
     */
    public RepositorySubReqT searchIndex(Query query, int startDocID, int endDocID, boolean previous, boolean first, SearchWarnable warnable)
            throws NxException {
        final int start = query.getResultStart();
        final int size = query.getResultEnd() - start + 1;

        final OrderBySet[] orderbys = query.getOrderbyFields();
        final SelectSet[] selects = query.getSelectFields();
        final WhereSet[] wheres = query.getWhereFields();
        final GroupBySet[] groups = query.getGroupSelectFields();
        final FilterSet[] filters = query.getFilterFields();

        if (start < 0) {
            throw new SearchException("IndexManager",
                    "[ERROR] search index",
                    "Requested start num is negative in Query. [start = "
                            + start + "]", 47);
        }

        if (size < 1) {
            throw new SearchException("IndexManager",
                    "[ERROR] search index",
                    "Requested document size is 0 or negative in Query. [size = "
                            + size + "]", 47);
        }

        if (selects == null) {
            throw new SearchException("IndexManager",
                    "[ERROR] search index",
                    "Requested SelectSet is null in Query.",
                    17);
        }
        if (wheres == null) {
            throw new SearchException("IndexManager",
                    "[ERROR] search index",
                    "Requested WhereSet is null in Query.",
                    18);
        }

        // bulk 팩터를 결정한다.
        final int bulkFactor = 100;

        // 그룹 핸들러 (카운반 의미가 있음, 동시집계 가능함)
        final GroupInfoCounter groupCounter = this.groupManager.createCounter(
                groups, bulkFactor);

        // 순위 정렬 핸들러
        final IRankService ranker = this.sortManager.createRanker(orderbys,
                start + size, bulkFactor);

        // 필터 핸들러
        final DocumentFilter filter = this.filterManager.createFilter(filters,
                bulkFactor);

        // 문서 수집용 핸들러 (조건 등)
        final DocumentReq documentReq = new DocumentReq();

        documentReq.setHighlightThreshold(IntegerUtil.parseInt(query
                .getValue("maxHighlight"), 10));
        documentReq.setSelectSet(selects);
        boolean synonymExtend = Query.isSynonymExtend(query
                .getSearchOption());
        documentReq.setSynonymExtend(synonymExtend);
        boolean stopwordExtend = Query.isStopwordExtend(query
                .getSearchOption());
        documentReq.setStopwordExtend(stopwordExtend);
        boolean percentage = Query.isUsePercentage(query
                .getSearchOption());
        documentReq.setUsePercentage(percentage);
        boolean bannedWordExtend = Query.isBannedWordExtend(query
                .getSearchOption());
        documentReq.setBannedWordExtend(bannedWordExtend);
        // Built the same way as in the single-page overload, so both paths hand the same request
        // shape to the search.
        documentReq.setSymbolMapOptions(new boolean[selects.length][this.NUM_SYMBOLMAP_OPTIONS]);
        documentReq.setPhraseExact(Query
                .isPhraseExact(query.getSearchOption()));

        // create search iterator
        final OperatedPostingIterator iterator = this
                .createSearchIterator(wheres, documentReq);
        warnable.setWarning(iterator.getWarning());

        //search and sort
        return this.searchSortPrecision(
                query, ranker, groupCounter, filter, start, size,
                iterator, documentReq, bulkFactor,
                startDocID, endDocID, previous);
    }

    private void adjustPercentage(final int[] tempWeights,
                                  final int maxWeight, final int from,
                                  final int to) {
        for (int i = from; i < to; i++) {
            // large weights would overflow the integer multiplication
            if (tempWeights[i] > this.MAX_INT_WEIGHT) {
                // Dividing in float before multiplying avoids the int overflow, and the cast
                // truncates. For example, weight 300000 with maxWeight 600000 gives 0.5 * 10000 =
                // 5000.
                tempWeights[i] = (int) ((float) tempWeights[i] / maxWeight * this.PERCENT_FACTOR);
            } else {
                // Integer path for small weights. For example, weight 250 with maxWeight 500 gives
                // 2500000 / 500 = 5000.
                tempWeights[i] = tempWeights[i] * this.PERCENT_FACTOR
                                 / maxWeight;
            }
        }
    }

    /**
     * Pulls up to bulkFactor hits at a time from the iterator. Each batch is percent-scaled if
     * requested, filtered, stripped of deleted ids, group-counted, group-filtered and passed to
     * the ranker. The loop ends when the iterator is exhausted or the cut-off is reached. The
     * ranked list is then cut from start onward, and the total is reported as exact or estimated.
     */
    private RepositoryReqT searchSortPrecision(
            final Query query, final IRankService ranker,
            final GroupInfoCounter groupCounter,
            final DocumentFilter filter, final int start, final int size,
            final OperatedPostingIterator iterator,
            final DocumentReq documentReq,
            final int bulkFactor) throws NxException {
        int searched = 0;
        int iteratedSize = 0;
        final int cutOffSize = query.getResultCutOffSize();
        boolean useCutOff = cutOffSize > 0;
        // Reused buffers for every batch. Each step compacts them in place and returns the new
        // count n.
        final int[] tempDocs = new int[bulkFactor];
        final int[] tempWeights = new int[bulkFactor];

        DocumentFilter groupFilter = null;
        final int maxWeight = iterator.getMaxWeight();

        while (true) {
            // Fills tempDocs and tempWeights from index 0 and returns how many hits were written;
            // 0 means the iterator is exhausted.
            int n = iterator.nextAndWeight(tempDocs, tempWeights, 0,
                bulkFactor);

            // Counts raw hits before filtering, so the estimate below can scale by the share that
            // survived.
            if (useCutOff) {
                iteratedSize += n;
            }

            if (documentReq.isUsePercentage()) {
                this.adjustPercentage(tempWeights, maxWeight, 0, n);
            }
            if (n == 0) {
                break;
            }

            // 필터링과 삭제 정보에 대한 필터를 진행한다.
            n = filter.filterWithWeight(tempDocs, tempWeights, 0, n);
            n = this.filterDeletedDocumentsWeights(tempDocs, tempWeights, 0, n);

            // 필터링이 끝난 후에 집계 처리 단계로 들어간다.
            groupCounter.counting(tempDocs, 0, n);

            // The group filter is built once, from the counter's filter set after the first
            // non-empty batch has been counted, and reused for every later batch.
            if (groupFilter == null) {
                groupFilter = this.filterManager.createFilter(
                    groupCounter.getGroupFilterSet(), bulkFactor);
            }

            // it contains only selective documents from calculated groupCounter
            n = groupFilter.filterWithWeight(tempDocs, tempWeights, 0, n);

            ranker.insert(tempDocs, tempWeights, 0, n);

            searched += n;

            // With cut-off enabled, the loop stops after the batch that brings the surviving count
            // to cutOffSize or beyond.
            if (useCutOff && searched >= cutOffSize) {
                break;
            }
        }

        byte totalResultSizeMethod = RepositoryReqT.COUNT_EXACT;
        if (useCutOff && searched >= cutOffSize) {
            // Scales the iterator's guessed size by the share of raw hits that survived. For
            // example, 200 kept out of 400 iterated with a guessed size of 100000 gives an
            // estimate of 50000.
            searched = (int) (iterator.guessedSize() * ((float) searched / iteratedSize));
            totalResultSizeMethod = RepositoryReqT.COUNT_ESTIMATED;
        }

        final GroupResult[] groupResult = groupCounter.getResult();
        final RankElement[] rankedResult = ranker.purgeAndSerialize();

        final int docSize;
        // Hits before start are skipped. For example, start 10 with 20 ranked entries gives
        // entries 10..19, while 8 ranked entries give an empty page.
        if (rankedResult.length < start) {
            // 요청시작 위치를 벗어난 요청임, 즉 결과 없음
            docSize = 0;
        } else {
            docSize = rankedResult.length - start;
        }

        final int[] docs = new int[docSize];
        final int[] weights = new int[docSize];

        // Copies every ranked entry from start onward; the page length comes from how many entries
        // the ranker returned.
        for (int i = start, j = 0; i < rankedResult.length; i++, j++) {
            docs[j] = rankedResult[i].id;
            weights[j] = rankedResult[i].weight;
        }
        documentReq.setDocIDs(docs);

        return new RepositoryReqT(query,
                searched, totalResultSizeMethod, documentReq, groupResult,
                weights);
    }

    /**
     * Collects hits exactly as the single-page version does, then cuts the page around an anchor
     * id instead of at start, and returns the ids that bound the page.
     */
    private RepositorySubReqT searchSortPrecision(
            final Query query, final IRankService ranker,
            final GroupInfoCounter groupCounter,
            final DocumentFilter filter, final int start, final int size,
            final OperatedPostingIterator iterator,
            final DocumentReq documentReq, final int bulkFactor,
            final int startDocID, final int endDocID, final boolean previous)
            throws NxException {
        int searched = 0;
        int iteratedSize = 0;
        final int cutOffSize = query.getResultCutOffSize();
        boolean useCutOff = cutOffSize > 0;
        final int[] tempDocs = new int[bulkFactor];
        final int[] tempWeights = new int[bulkFactor];

        DocumentFilter groupFilter = null;
        final int maxWeight = iterator.getMaxWeight();

        while (true) {
            int n = iterator.nextAndWeight(tempDocs, tempWeights, 0,
                bulkFactor);

            if (useCutOff) {
                iteratedSize += n;
            }

            if (documentReq.isUsePercentage()) {
                this.adjustPercentage(tempWeights, maxWeight, 0, n);
            }
            if (n == 0) {
                break;
            }

            // 필터링과 삭제 정보에 대한 필터를 진행한다.
            n = filter.filterWithWeight(tempDocs, tempWeights, 0, n);
            n = this.filterDeletedDocumentsWeights(tempDocs, tempWeights, 0, n);

            // 필터링이 끝난 후에 집계 처리 단계로 들어간다.
            groupCounter.counting(tempDocs, 0, n);

            if (groupFilter == null) {
                groupFilter = this.filterManager.createFilter(
                    groupCounter.getGroupFilterSet(), bulkFactor);
            }

            // it contains only selective documents from calculated groupCounter
            n = groupFilter.filterWithWeight(tempDocs, tempWeights, 0, n);

            ranker.insert(tempDocs, tempWeights, 0, n);

            searched += n;

            if (useCutOff && searched >= cutOffSize) {
                break;
            }
        }

        byte totalResultSizeMethod = RepositoryReqT.COUNT_EXACT;
        if (useCutOff && searched >= cutOffSize) {
            searched = (int) (iterator.guessedSize() * ((float) searched / iteratedSize));
            totalResultSizeMethod = RepositoryReqT.COUNT_ESTIMATED;
        }

        final GroupResult[] groupResult = groupCounter.getResult();
        final RankElement[] rankedResult = ranker.purgeAndSerialize();

        // start에 해당하는 rankedResultPos를 구함.
        int rankedResultPos = 0, docSize = 0;
        // Backward paging with an anchor: scan back for startDocID and keep every entry before it.
        // For example, ranked ids [7,3,9,4] with startDocID 9 give position 2 and page [7,3]. An
        // anchor that is not found gives position length, so the whole list is kept.
        if(previous) {
            if(startDocID >= 0) {
                for(rankedResultPos = rankedResult.length - 1; rankedResultPos >= 0 && rankedResult[rankedResultPos].id != startDocID; rankedResultPos--);
                if(rankedResultPos < 0)
                    rankedResultPos = rankedResult.length;
                docSize = rankedResultPos;
            } else {
                // 맨마지막 페이지를 구한다.
                if(rankedResult.length > start + size)
                    docSize = start + size;
                else
                    docSize = rankedResult.length;
                rankedResultPos = docSize;
            }
        } else {
            // Forward paging with an anchor: the position moves just past endDocID, and at most
            // size entries follow. For example, ranked ids [7,3,9,4,6], endDocID 3 and size 2 give
            // page [9,4]. An anchor that is not found moves the position to length, which yields
            // an empty page.
            if(endDocID >= 0) {
                for(; rankedResultPos < rankedResult.length; rankedResultPos++) {
                    if(rankedResult[rankedResultPos].id == endDocID) {
                        rankedResultPos++;
                        break;
                    }
                }
                docSize = rankedResult.length - rankedResultPos;
                if(docSize > size)
                    docSize = size;
            } else {
                // 맨처음 페이지를 구함.
                if(rankedResult.length > start + size)
                    docSize = start + size;
                else
                    docSize = rankedResult.length;
                rankedResultPos = 0;
            }
        }

        if(docSize < 0)
            docSize = 0;

        int[] docs = new int[docSize];
        int[] weights = new int[docSize];

        if(previous) {
            // In the backward case docSize always equals rankedResultPos, so this loop fills the
            // arrays exactly.
            for(int i = 0, j = 0; i < rankedResultPos; i++, j++) {
                docs[j] = rankedResult[i].id;
                weights[j] = rankedResult[i].weight;
            }
        } else {
            for(int i = rankedResultPos, j = 0; i < rankedResultPos + docSize; i++, j++) {
                docs[j] = rankedResult[i].id;
                weights[j] = rankedResult[i].weight;
            }
        }

        documentReq.setDocIDs(docs);

        final RepositoryReqT repositoryReq = new RepositoryReqT(query, searched,
                totalResultSizeMethod, documentReq, groupResult, weights);

        // 실제 보여지는 docIDs
        int currStartDocId = -1;
        int currEndDocId = -1;
        // With no ranked hits, both bounds stay -1. An empty page echoes endDocID as both bounds,
        // so a caller paging forward past the end keeps its anchor.
        if(rankedResult.length > 0) {
            if(docSize == 0) { // 결과가 없음
                currStartDocId = endDocID;
                currEndDocId = endDocID;
            } else if(docSize > 0) {
                if(previous)
                    currStartDocId = rankedResult[0].id;
                else
                    currStartDocId = rankedResult[rankedResultPos].id;
                // A forward page starts at rankedResultPos, a previous page at 0.
                currEndDocId = rankedResult[(previous ? 0 : rankedResultPos) + docSize - 1].id;
            }
        }

        // Wraps the full request together with the bounds of the page actually returned.
        return new RepositorySubReqT(repositoryReq, currStartDocId, currEndDocId);
    }

    /**
     * Turns the where-clause into a tree of weighted posting iterators. Operands become postings
     * from the search index, and operators combine the top two stack entries. The single iterator
     * left on the stack is the result.
     */
    private OperatedPostingIterator createSearchIterator(
            final WhereSet[] wheres, final DocumentReq documentReq)
            throws NxException {

        final Stack<OperatedPostingIterator> stack = new Stack<OperatedPostingIterator>();

        if (wheres == null || wheres.length == 0) {
            throw new SearchException("IndexManager",
                    "[ERROR] create search iterator",
                    "WhereSet is empty.", 18);
        }
        // An even count is rejected up front. For example, "a AND b" is 3 entries and is accepted,
        // while "a AND" is 2 and is refused.
        if (wheres.length % 2 == 0) {
            throw new SearchException("IndexManager",
                    "[ERROR] create search iterator",
                    "Illegal WhereSet format [wheres.length = "
                            + wheres.length + "]",
                    18);
        }

         byte lastOperation = 0;

        // transfer infix notation to postfix notation.
        final WhereSet[] whereSets = this.getPostfix(wheres);
        // Evaluates the postfix array with a stack. For example, postfix a b AND c OR pushes a and
        // b, replaces them with And(b, a), pushes c, then replaces both with Or(c, And(b, a)).
        for (int i = 0; i < whereSets.length; i++) {
            if (whereSets[i].isOperation()) {

                lastOperation = whereSets[i].getOperation();

                // closing brace
                if(lastOperation == WhereSet.OP_BRACE_CLOSE)
                    continue;

                final OperatedPostingIterator first = stack.pop();
                final OperatedPostingIterator second = stack.pop();

                OperatedPostingIterator result = first;
                if (lastOperation == WhereSet.OP_AND) {
                    // AND
                    result = new AndWeightedPostingIterator(first, second);
                } else if (lastOperation == WhereSet.OP_OR) {
                    // OR
                    result = new OrWeightedPostingIterator(first, second);
                } else if (lastOperation == WhereSet.OP_NOT) {
                    // NOT: note that stack is inverted for NOT operator
                    result = new NotWeightedPostingIterator(second, first);
                } else {
                    throw new SearchException("IndexManager",
                            "[ERROR] create search iterator",
                            "Unknown boolean operation : " + lastOperation,
                            18);
                }
                stack.push(result);
            } else {

                final char[] field = whereSets[i].getField();
                final char[][] keyword = whereSets[i].getKeywords();
                final int[] weight = whereSets[i].getWeight();
                final byte method = whereSets[i].getOperation();
                // The index in the message refers to the postfix array, not to the original
                // where-clause.
                if (field == null || keyword == null || weight == null) {
                    throw new SearchException("IndexManager",
                            "[ERROR] crate search iteartor",
                            "WhereSet contains NULL : " + i,
                            18);
                }

                // The operand's own operation byte is passed to the search index as the matching
                // method for its keywords.
                stack.push(this.searchManager.getPostings(field, keyword,
                    weight, documentReq, method));
            }
        }

        // stack.pop is the final result iterator
        // because all of operation can be processed by postfix processing.
        final OperatedPostingIterator finalIterator = stack.pop(); // final iterator

        // if no term is found in index, return ZeroTermPostingIterator instance.
        // this check code is included in this position, because IndexManager
        // has SearchIndexManagers and they have synonym, banned,
        // stopword and field stopword information and can handle
        // these warnings.
        final SearchWarningType warning = finalIterator.getWarning();
        // Checks the banned-word bit in the error code with a mask. When it is set, the whole tree
        // is replaced by a ZeroTermPostingIterator that keeps the same warning.
        if (warning != null
            && (warning.getErrorCode(true) & SearchError.NRW_BY_BANNED_WORD) == SearchError.NRW_BY_BANNED_WORD) {
            return new ZeroTermPostingIterator(warning);
        } else {
            return finalIterator;
        }

    }

    // inffix -> postfix
    public  WhereSet[] getPostfix(WhereSet[] elements) {

          // Braces are inserted first so that the order of evaluation comes from nesting alone.
          // The loop below applies no operator precedence.
          elements = this.getAddBrace(elements, 0, elements.length);

        int postfixCount = 0;
          WhereSet[] postfix = new  WhereSet[elements.length];
          Stack<WhereSet> stack = new Stack<WhereSet>();

        // skip leading opening braces
        int i = 0;
        // The prepended opening braces have no matching entry on the stack, so they are skipped
        // rather than pushed.
        while(elements[i].isOperation() && elements[i].getOperation() == WhereSet.OP_BRACE_OPEN)
            i++;

        for (; i < elements.length; i++) {
            // if the element is not an operation, append it to the output.
            if (!elements[i].isOperation()) {
                postfix[postfixCount++] = elements[i];
            } else { // if the element is Operation.
                // A closing brace pops operators into the output until an opening brace or an
                // empty stack. A closing brace met with an empty stack is dropped.
                if (elements[i].getOperation() == WhereSet.OP_BRACE_CLOSE
                    && stack.size() > 0) {
                    while (stack.size() > 0) {
                         WhereSet top = stack.pop(); // pop the item in the stack

                        if (top.isOperation()
                            && top.getOperation() == WhereSet.OP_BRACE_OPEN) {
                            break;
                        } else {
                            postfix[postfixCount++] = top;
                        }
                    }
                } else if (elements[i].getOperation() == WhereSet.OP_BRACE_CLOSE)
                    continue;
                else {
                    // push any other operation, including '(', to the stack.
                    stack.push(elements[i]);
                }
            }
        }
        // Pops whatever operators remain and stops at the first opening brace, leaving anything
        // beneath it unused.
        while (stack.size() > 0) {
             WhereSet top = stack.pop();
            if (top.isOperation()
                && top.getOperation() == WhereSet.OP_BRACE_OPEN) {
                break;
            }

            postfix[postfixCount++] = top;
        }

          // Trimmed to the entries actually written, because closing braces and skipped openings
          // are not copied.
          WhereSet[] result = new  WhereSet[postfixCount];
        System.arraycopy(postfix, 0, result, 0, postfixCount);

        return result;
    }

    /**
     * Puts a closing brace after every operand and after every bracketed group, then prepends one
     * opening brace for each brace added. For example, [a, AND, b, OR, c] becomes ( ( ( a ) AND b
     * ) OR c ), which getPostfix turns into a b AND c OR, evaluated left to right.
     */
    private  WhereSet[] getAddBrace( WhereSet[] elements, final int start,
                                    final int length) {

          // Sized at twice the input for the extra braces. Unused slots stay null and are trimmed
          // by the count below.
          WhereSet[] newElements = new  WhereSet[length * 2];
        int appendBraceSize = 0;
        int cnt = 0;

        int i = start;
        while (i < start + length) {
            if (elements[i].isOperation()
                 && elements[i].getOperation() == WhereSet.OP_BRACE_OPEN) {
                newElements[cnt++] = elements[i];

                i++;
                int br_start = i;
                int br_cnt = 1;

                // Walks to the brace matching the opening one. On exit, i is one past that closing
                // brace.
                while (br_cnt > 0) {
                    if (elements[i].isOperation()) {
                        if (elements[i].getOperation() == WhereSet.OP_BRACE_OPEN)
                            br_cnt++;
                        if (elements[i].getOperation() == WhereSet.OP_BRACE_CLOSE)
                            br_cnt--;
                    }
                    i++;
                }

                 // The length i - br_start - 1 leaves out the matching closing brace, so only the
                 // group's contents are rebraced recursively.
                 WhereSet[] br_elements = this.getAddBrace(elements, br_start,
                    i - br_start - 1);

                for (int j = 0; j < br_elements.length; j++)
                    newElements[cnt++] = br_elements[j];

                newElements[cnt++] = new   WhereSet(WhereSet.OP_BRACE_CLOSE);
                // The group is an operand too: one more closing brace ends the operator before it.
                appendBraceSize++;
                newElements[cnt++] = new   WhereSet(WhereSet.OP_BRACE_CLOSE);
            } else {
                newElements[cnt++] = elements[i];
                if (!elements[i].isOperation()) {
                    appendBraceSize++;
                    newElements[cnt++] = new   WhereSet(WhereSet.OP_BRACE_CLOSE);
                }
                i++;
            }
        }

        // Counts the filled prefix; the first null slot marks the end of the written elements.
        int newElementSize = 0;
        for (; newElementSize < newElements.length
               && newElements[newElementSize] != null; newElementSize++)
            ;

          // One opening brace is prepended for each closing brace added after an operand or group,
          // so the numbers of opening and closing braces stay balanced.
          WhereSet[] finalElements = new  WhereSet[appendBraceSize
                                                     + newElementSize];
        for (int k = 0; k < appendBraceSize; k++)
            finalElements[k] = new  WhereSet(WhereSet.OP_BRACE_OPEN);
        System.arraycopy(newElements, 0, finalElements, appendBraceSize,
            newElementSize);

        return finalElements;
    }

    public boolean isDirty() {
        // Reflects the current dirty file, which is set by writes and cleared by flush or close.
        return this.dirtyCheck.isDirty();
    }

    public char[][] getIndexKeyList(final char[] indexId, final char[] key,
            final int start, final int length) throws NxException {
        // Delegates the key listing for one index id to the search index.
        return this.searchManager.getIndexKeyList(indexId, key, start, length);
    }

    public IndexKeyDocsResult getIndexKeyDocList(final char[] indexId,
            final char[] key, final int start, final int length)
            throws NxException {
        // Delegates the per-key document listing to the search index.
        return this.searchManager.getIndexKeyDocList(indexId, key, start,
            length);
    }

    public int getLastDocumentId() {
        return this.lastDocumentId;
    }

    public void setLastDocumentId(int lastDocumentId) {
        // Replaces the id that addDocument expects next. It does not mark the index dirty, so the
        // value reaches disk only at the next flush or clear.
        this.lastDocumentId = lastDocumentId;
    }

    public SortInfoManager getSortManager() {
        return this.sortManager;
    }

    public void reloadFieldStopword(FieldStopwordManager manager)
            throws NxException {
        // Only the search index receives the reloaded field stopwords.
        this.searchManager.reloadFieldStopword(manager);
    }

    public ExtensionIndexManager getCategoryManager() {
        // Null when the collection has no category settings.
        return this.categoryManager;
    }

    public SearchIndexManager getSearchManager() {
        return this.searchManager;
    }

}
