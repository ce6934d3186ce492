/*
 * Keeps one fixed-length byte key per document id for a single sort index, stored in an
 * IntToFixedByteMap file named sort.<id> under the base directory. The constructor resolves each
 * configured field in the schema, rejects missing or variable-length fields, sums their sizes into
 * the key length and records which fields sort descending. addDocument concatenates the field
 * bytes in declared order, inverting the bytes of descending fields, and writes the key under the
 * docid through one shared work buffer. The manager reads the same map back to build rankers.
 */
package m2.core.index.sort;

import aiur.forge.util.UnitUtil;
import aiur.nexus.common.NxException;

import java.util.List;

import m2.context.setting.collection.CollectionSettingType;
import m2.context.setting.collection.SortFieldType;
import m2.context.setting.collection.SortSettingType;
import m2.core.index.IndexService;
import m2.core.repository.document.Document;
import m2.core.schema.DocumentSchema;
import m2.core.schema.FieldSetting;
import m2.core.search.symbolmap.SymbolMapManager;
import m2.core.search.symbolmap.SymbolTable;
import m2.core.structure.IntToFixedByteMap;

public class SortInfoService implements IndexService {

    private final String indexId;

    private final String sortFilename;

    private final int numSortField;

    private final FieldSetting sortField[];

    private final int sortFieldPosition[];

    private final boolean sortOrder[];

    private final byte workBuffer[];

    private final IntToFixedByteMap sortFile;

    private int elemsize;

    private final boolean useSymbolMap;

    private final boolean useEngMap;

    private final boolean useHanjaMap;

    private final boolean useSpCharMap;

    private final boolean useChinaMap;

    private final boolean useJapaneseMap;

    private final SymbolTable symbolMap;

    public SortInfoService(CollectionSettingType cs, SortSettingType s,
            DocumentSchema schema, boolean create, String baseDir)
            throws NxException {
        this.indexId = s.getId();
        // For example, baseDir "/data" and id "price" give "/data/sort.price".
        this.sortFilename = baseDir + "/sort." + this.indexId;
        List<SortFieldType> fields = s.getSortField();
        this.numSortField = fields.size();
        this.sortField = new FieldSetting[numSortField];
        this.sortFieldPosition = new int[numSortField];
        this.sortOrder = new boolean[this.numSortField];
        this.useEngMap = s.isUseEngMap();
        this.useHanjaMap = s.isUseHanjaMap();
        this.useSpCharMap = s.isUseSpCharMap();
        this.useChinaMap = s.isUseChinaMap();
        this.useJapaneseMap = s.isUseJapaneseMap();
        // The table is picked by the five mapping flags; a null result turns symbol mapping off
        // for this index.
        this.symbolMap = SymbolMapManager.getInstance().getSymbolMap(
                useEngMap, useHanjaMap, useSpCharMap, useChinaMap,
                useJapaneseMap);
        this.useSymbolMap = this.symbolMap != null;
        try {
            this.elemsize = 0;
            for (int i = 0; i < numSortField; i++) {
                SortFieldType sfs = fields.get(i);
                this.sortFieldPosition[i] = schema.indexOf(sfs.getId());
                if (this.sortFieldPosition[i] < 0) {
                    throw new NxException("SortInfoService",
                            "[ERROR] initialize SortInfoService",
                            "Field does not exist : " + sfs.getId());
                }
                this.sortField[i] = schema.get(sfs.getId());
                assert (this.sortField[i] != null);
                if (this.sortField[i].fixed() == false) {
                    throw new NxException("SortInfoService",
                            "[ERROR] initialize SortInfoService",
                            "Sort Index cannot contain variable length field : "
                                    + sfs.getId());
                }
                // The key length is the sum of the fixed field sizes; for example, fields of 4 and
                // 8 bytes give 12-byte keys.
                this.elemsize = this.elemsize + this.sortField[i].size();
                this.sortOrder[i] = isDesc(sfs.getOrder());
            }

            int btreeSize = UnitUtil.toInt(cs.getBTreePageSize());
            int largeFileSize = UnitUtil.toInt(cs.getLargeFileChunksize());

            this.workBuffer = new byte[this.elemsize];
            // The page size is rounded down to a whole number of keys; for example, 4096 with
            // 12-byte keys gives 341*12 = 4092.
            int pagesize = (btreeSize / this.elemsize) * this.elemsize;
            sortFile = new IntToFixedByteMap(this.sortFilename, create,
                    this.elemsize, pagesize, largeFileSize);
        } catch (NxException e) {
            throw new NxException("SortInfoService",
                    "[ERROR] initialize SortInfoService",
                    "Cannot create SortInfoService instance : " + baseDir, e);
        }

    }

    int elemsize() {
        return this.elemsize;
    }

    IntToFixedByteMap getDataFile() {
        return this.sortFile;
    }

    /**
     * Trims the value and matches it case-insensitively, so " desc" means descending; any value
     * other than ASC or DESC throws.
     */
    private boolean isDesc(String order) throws NxException {
        order = order.trim();
        if (order.equalsIgnoreCase("ASC"))
            return false;
        else if (order.equalsIgnoreCase("DESC"))
            return true;
        else
            throw new NxException("SortInfoService", "[ERROR] check order",
                    "Unknown type of order : " + order);
    }

    public void addDocument(int docid, Document d) throws NxException {
        int pos = 0;
        // With a symbol map, each field is read as characters, mapped, then converted back to
        // bytes by the field; without one, the stored field bytes are copied as they are.
        if (useSymbolMap) {
            for (int i = 0; i < numSortField; i++) {
                char[] charValue = d.getChar(this.sortField[i],
                        this.sortFieldPosition[i]);
                charValue = symbolMap.get(charValue);
                byte[] value = this.sortField[i].toByte(charValue);
                if (sortOrder[i] == false) {
                    for (int j = 0; j < value.length; j++)
                        this.workBuffer[pos++] = value[j];
                } else {
                    for (int j = 0; j < value.length; j++)
                        this.workBuffer[pos++] = (byte) (255 - (value[j] & 0xff));
                }
            }
        } else {
            for (int i = 0; i < numSortField; i++) {
                byte[] value = d.getField(this.sortFieldPosition[i]);
                if (sortOrder[i] == false) {
                    for (int j = 0; j < value.length; j++)
                        this.workBuffer[pos++] = value[j];
                } else {
                    for (int j = 0; j < value.length; j++)
                        this.workBuffer[pos++] = (byte) (255 - (value[j] & 0xff));
                }
            }
        }
        // The field bytes must fill the key exactly; a converted value of a different size would
        // break this.
        assert (pos == elemsize) : pos + "," + elemsize;
        try {
            // The same buffer is passed on every call and is overwritten by the next document.
            this.sortFile.put(docid, this.workBuffer);
        } catch (NxException e) {
            throw new NxException("SortInfoService",
                    "[ERROR] add document",
                    "Cannot add a document : " + this.indexId + "docID = "
                            + docid, e);
        }
    }

    public void updateDocument(int docid, Document d) throws NxException {
        // Rewrites the whole key stored under this docid.
        addDocument(docid, d);
    }

    public void close() throws NxException {
        try {
            this.sortFile.close();
        } catch (NxException e) {
            throw new NxException(
                    "SortInfoService",
                    "[ERROR] close SortInfoService",
                    "An Exception is occurred during closing SortInfoService : "
                            + this.indexId, e);
        }
    }

    public void flush() throws NxException {
        try {
            this.sortFile.flush();
        } catch (NxException e) {
            throw new NxException(
                    "SortInfoService",
                    "[ERROR] flush SortInfoService",
                    "An Exception is occurred during flushing SortInfoService : "
                            + this.indexId, e);
        }
    }

    public void clear() throws NxException {
        try {
            this.sortFile.clear();
        } catch (NxException e) {
            throw new NxException(
                    "SortInfoService",
                    "[ERROR] clear SortInfoService",
                    "An Exception is occurred during clearing SortInfoService : "
                            + this.indexId, e);
        }
    }

    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("<b>" + this.indexId + "</b> : ");
        // The size is shown in whole megabytes, truncated; for example, 3,000,000 bytes shows as
        // 2MB.
        buf.append("size = " + (int) (this.sortFile.size() / 1048576L)
                + "MB<br>");
        return buf.toString();
    }

    public int workBufferSize() {
        return 0;
    }

    /**
     * Returns the internal array itself, in the declared field order.
     */
    public FieldSetting[] getSortField() {
        return this.sortField;
    }

    /**
     * An entry of true means that field sorts descending.
     */
    public boolean[] getSortOrder() {
        return this.sortOrder;
    }
}
