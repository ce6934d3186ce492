/*
 * Manages all sort indexes of a collection and picks a ranker for a query's ordering. The
 * constructor checks that sort ids are unique regardless of case. It maps the reserved name
 * "weight" to 0 and each sort setting to its 1-based position in a name trie; that shift is why
 * services are read as service[index - 1]. open creates one SortInfoService per setting, and the
 * add, update, flush and clear calls fan out to each of them, so open must succeed before any of
 * these. createRanker and getSortInfoData resolve a field name through the trie and read the
 * matching service's data file.
 */
package m2.core.index.sort;

import aiur.forge.util.UnitUtil;
import aiur.nexus.common.NxException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import m2.context.msg.protocol.query.OrderBySet;
import m2.context.setting.collection.CollectionSettingType;
import m2.context.setting.collection.SortSettingType;
import m2.core.common.SearchException;
import m2.core.index.IndexService;
import m2.core.repository.FieldNameTrieIndex;
import m2.core.repository.document.Document;
import m2.core.schema.DocumentSchema;
import m2.core.search.ranker.IRankService;
import m2.core.search.ranker.impl.DataAscRanker;
import m2.core.search.ranker.impl.DataAscWeightRanker;
import m2.core.search.ranker.impl.DataDescRanker;
import m2.core.search.ranker.impl.DataDescWeightRanker;
import m2.core.search.ranker.impl.SimpleTopKRanker;
import m2.core.search.ranker.impl.WeightAddDataRanker;
import m2.core.search.ranker.impl.WeightDataAscRanker;
import m2.core.search.ranker.impl.WeightDataDescRanker;
import m2.core.search.ranker.impl.WeightMergeDataRanker;
import m2.core.search.ranker.impl.WeightRanker;
import m2.core.structure.IntToFixedByteMap;

public class SortInfoManager implements IndexService {
    private final static String SORT_INDEX_WEIGHT = "weight";

    private final CollectionSettingType collectionSetting;

    private final DocumentSchema schema;

    private final List<SortSettingType> setting;

    private final FieldNameTrieIndex nameIndex;

    private final SortInfoService service[];

    private final String baseDir;

    public SortInfoManager(CollectionSettingType cs,
            String serverName, String baseDir) throws NxException {
        this.collectionSetting = cs;
        this.schema = new DocumentSchema(cs);
        this.baseDir = baseDir;
        this.setting = new ArrayList<SortSettingType>();
        List<SortSettingType> fullSet = cs.getSortSetting();
        HashSet<String> idMap = new HashSet<String>();
        for (int i = 0; i < fullSet.size(); i++) {
            // Ids are compared in upper case, so "price" and "PRICE" clash and the constructor
            // throws, naming the duplicate id.
            if (!idMap
                    .add(fullSet.get(i).getId().toUpperCase()))
                throw new NxException("SortInfoManager",
                        "[ERROR] initialize SortInfoManager",
                        "Sort Index already exists : ["
                                + fullSet.get(i).getId() + "]");
            setting.add(fullSet.get(i));
        }
        this.nameIndex = new FieldNameTrieIndex();
        // Slot 0 is reserved for the weight sort, and settings start at 1. For example, settings
        // [price, date] give weight=0, price=1, date=2, and "date" resolves to service[1].
        this.nameIndex.put(SORT_INDEX_WEIGHT, 0);
        for (int i = 0; i < this.setting.size(); i++) {
            this.nameIndex.put(this.setting.get(i).getId(), i + 1);
        }
        // The array is sized to the settings, but its elements stay null until open fills them.
        this.service = new SortInfoService[this.setting.size()];
    }

    public void open(boolean create) throws NxException {
        try {
            // validates the size settings before opening the services
            UnitUtil.toInt(this.collectionSetting
                    .getBTreePageSize());
            UnitUtil.toInt(this.collectionSetting
                    .getLargeFileChunksize());
            // Services are created in setting order; each one opens or creates its own file under
            // baseDir.
            int n = this.setting.size();
            for (int i = 0; i < n; i++) {
                SortSettingType s = this.setting.get(i);
                this.service[i] = new SortInfoService(this.collectionSetting, s,
                        this.schema, create, this.baseDir);
            }
        } catch (NxException e) {
            // On a failure, the services created so far are closed and every slot is nulled, so a
            // half-opened manager keeps no open services; the cause is wrapped.
            IndexService.closeEach(this.service);
            Arrays.fill(this.service, null);
            throw new NxException("SortInfoManager",
                    "[ERROR] open SortInfoManager",
                    "Cannot open SortInfoManager.", e);
        }
    }

    public void close() throws NxException {
        try {
            // closeEach hands back a failure instead of throwing it; it is rethrown here so the
            // catch can wrap it with the manager's message.
            NxException failure = IndexService.closeEach(this.service);
            if (failure != null)
                throw failure;
        } catch (NxException e) {
            throw new NxException("SortInfoManager",
                    "[ERROR] close SortInfoManager",
                    "An Exception is occurred during closing SortInfoManager.",
                    e);
        }
    }

    public void flush() throws NxException {
        try {
            int n = this.setting.size();
            // The loop stops at the first failing service, so services after it are not flushed.
            for (int i = 0; i < n; i++) {
                this.service[i].flush();
            }
        } catch (NxException e) {
            throw new NxException("SortInfoManager",
                    "[ERROR] flush SortInfoManager",
                    "An Exception is occurred during flushing SortInfoManager.",
                    e);
        }
    }

    public void clear() throws NxException {
        try {
            int n = this.setting.size();
            // As with flush, a failure leaves the later services uncleared.
            for (int i = 0; i < n; i++) {
                this.service[i].clear();
            }
        } catch (NxException e) {
            throw new NxException("SortInfoManager",
                    "[ERROR] clear SortInfoManager",
                    "An Exception is occurred during clearing SortInfoManager.",
                    e);
        }
    }

    public void addDocument(int docid, Document d) throws NxException {
        // Every service receives the same document, so each sort index stores its own key for this
        // docid.
        int n = this.service.length;
        for (int i = 0; i < n; i++) {
            this.service[i].addDocument(docid, d);
        }

    }

    public void updateDocument(int docid, Document d) throws NxException {
        int n = this.service.length;
        for (int i = 0; i < n; i++) {
            this.service[i].updateDocument(docid, d);
        }
    }

    public String toString() {
        // Produces an HTML fragment: a header followed by each service's name and size line.
        StringBuffer buf = new StringBuffer();
        buf.append("<b>Sort Index</b><br>");
        for (int i = 0; i < this.service.length; i++) {
            buf.append(this.service[i].toString());
        }
        return buf.toString();
    }

    // 해당필드가 가중치 정렬 인덱스(weight)인 경우 검색엔진의 가중치 계산 결과를 정렬기준으로 사용함
    public boolean isWeightSort(char[] field) {
        // Only the reserved name maps to 0; configured sort ids map to 1 or more, and unknown
        // names map to a negative value, as the check in createRanker relies on.
        if (this.nameIndex.get(field) == 0)
            return true;
        return false;
    }

    /**
     * Only the first order-by entry decides the ranker; size is passed to every ranker, and
     * bulkFactor is passed to the data-based ones.
     */
    public IRankService createRanker(OrderBySet[] orderbys, int size,
            int bulkFactor) throws NxException {
        // With no ordering, or a null field, results are ranked by a plain top-k ranker.
        if (orderbys.length == 0 || orderbys[0].getField() == null) {
            return new SimpleTopKRanker(size);
        }
        char[] sortId = orderbys[0].getField();
        int index = this.nameIndex.get(sortId);
        // A name missing from the trie fails with search error code 37, as do the other failures
        // below.
        if (index < 0) {
            throw new SearchException("SortInfoManager",
                    "[ERROR] create Ranker",
                    "Unknown Sort Index : " + new String(sortId),
                    37);
        }
        if (index == 0) {                                      // weight 기준 정렬
            return new WeightRanker(size);
        }
        // The slot is null when open was never called or failed.
        if (this.service[index - 1] == null) {
            throw new SearchException("SortInfoManager",
                    "[ERROR] create Ranker",
                    "SortInfoService is not initialized. Sort Index : "
                            + new String(sortId),
                    37);
        }
        boolean order = orderbys[0].getOrder();
        byte operation = orderbys[0].getOperation();
        SortInfoService sortInfoService = this.service[index - 1];
        IntToFixedByteMap data = this.service[index - 1].getDataFile();
        // The six data and weight combinations are chosen by operation and direction, where order
        // true means ascending. The merge and add operations ignore the direction and also receive
        // the service itself.
        if (operation == OrderBySet.OP_DATA && order){                         //data 기준 오름차순 정렬
            return new DataAscRanker(size, data, bulkFactor);
        } else if (operation == OrderBySet.OP_DATA && order==false) {          //data 기준 내림차순 정렬
            return new DataDescRanker(size, data, bulkFactor);
        } else if (operation == OrderBySet.OP_WEIGHT_DATA && order) {                 //weight, data 오름차순 정렬
            return new WeightDataAscRanker(size, data, bulkFactor);
        } else if (operation == OrderBySet.OP_WEIGHT_DATA && order ==false) {         //weight, data 내림차순 정렬
            return new WeightDataDescRanker(size, data, bulkFactor);
        } else if (operation == OrderBySet.OP_DATA_WEIGHT && order) {                 //data 오름차순, weight 정렬
            return new DataAscWeightRanker(size, data, bulkFactor);
        } else if (operation == OrderBySet.OP_DATA_WEIGHT && order ==false) {         //data 내림차순, weight 정렬
            return new DataDescWeightRanker(size, data, bulkFactor);
        } else if (operation == OrderBySet.OP_WEIGHT_MERGE_DATA) {
            return new WeightMergeDataRanker(sortInfoService, size, data, bulkFactor);
        } else if (operation == OrderBySet.OP_WEIGHT_ADD_DATA) {
            return new WeightAddDataRanker(sortInfoService, size, data, bulkFactor);
        } else {
            // Any other operation code is rejected.
            throw new SearchException("SortInfoManager",
                    "[ERROR] create Ranker",
                    "Unknown sort operation : " + operation,
                    37);
        }
    }

    /**
     * Reads the stored sort keys of several documents in one bulk call and splits them into one
     * array per document. The field is expected to name a configured sort index, because the
     * lookup result is used as service[index - 1] unchecked. Returns null when the bulk read
     * reports failure.
     */
    public byte[][] getSortInfoData(OrderBySet orderby, int[] docIds) throws NxException {
        int index = this.nameIndex.get(orderby.getField());
        IntToFixedByteMap data = this.service[index-1].getDataFile();
        int elemSize = data.elemsize();
        // With elemSize 8 and 3 doc ids, the buffer holds 24 bytes, and document i's key starts at
        // offset i*8.
        byte result[] = new byte[docIds.length*elemSize];
        if(data.getBulk(docIds,0,docIds.length,result)){
            byte[][] sortInfos = new byte[docIds.length][];
            for(int i=0; i<docIds.length; i++){
                sortInfos[i] = new byte[elemSize] ;
                System.arraycopy(result, i*elemSize, sortInfos[i], 0, elemSize);
            }
            return sortInfos;
        } else
            return null;
    }

    public int workBufferSize() {
        return 0;
    }

}
