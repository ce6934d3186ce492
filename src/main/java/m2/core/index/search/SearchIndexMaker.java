/*
 * Builds a search index in bulk: a subclass's addDocument fills the in-memory vocabulary
 * runWriter, and approxSize lets the caller decide when to call flushAndRestart. flushAndRestart
 * writes the buffered run to temporary files, partially merges the runs and starts a new buffer.
 * close writes the last run, merges all runs into the final B-tree file and deletes the temporary
 * files, after which the maker cannot take more documents.
 */
package m2.core.index.search;

import aiur.forge.util.UnitUtil;
import aiur.nexus.common.NxException;

import java.io.IOException;
import java.util.List;

import m2.context.setting.collection.CollectionSettingType;
import m2.context.setting.collection.IndexFieldType;
import m2.context.setting.collection.IndexSettingType;
import m2.core.index.IndexMaker;
import m2.core.posting.bulk.AscendingPostingBtreeMerger;
import m2.core.posting.bulk.AscendingPostingBulkMergeWriter;
import m2.core.repository.document.Document;
import m2.core.schema.DocumentSchema;
import m2.core.schema.FieldSetting;
import m2.core.search.symbolmap.SymbolMapManager;
import m2.core.search.symbolmap.SymbolTable;
import m2.core.structure.btree.bulk.BulkRunManager;
import m2.core.structure.btree.bulk.BulkRunMerger;

public abstract class SearchIndexMaker implements IndexMaker {
    protected final String indexId;
    protected final CollectionSettingType collectionSetting;
    protected final IndexSettingType indexSetting;
    protected final String indexFilename;
    protected final String indexTempFilename;

    protected final int numIndexField;
    protected final FieldSetting[] indexField;
    protected final int[] indexFieldPosition;
    
	/**
	 * Owns the temporary run files under indexTempFilename from the first flush until close
	 * deletes them.
	 */
	protected final BulkRunManager runManager;
	/**
	 * Replaced with a fresh vocabulary after each flush and set to null by close.
	 */
	protected MemoryVocabulary runWriter;

    /**
     * True exactly when SymbolMapManager returned a table for this combination of map options.
     */
    protected final boolean useSymbolMap;
    private  final boolean useEngMap;
    private final boolean useHanjaMap;
    private final boolean useSpCharMap;
    private final boolean useChinaMap;
    private final boolean useJapaneseMap;
    protected final SymbolTable symbolMap;

    public SearchIndexMaker(
        CollectionSettingType cs,
        IndexSettingType s,
        DocumentSchema schema,
        String baseDir) throws NxException {
        this.collectionSetting = cs;
        this.indexSetting = s;
        this.indexId = s.getId();

        this.useEngMap = s.isUseEngMap();
        this.useHanjaMap = s.isUseHanjaMap();
        this.useSpCharMap = s.isUseSpCharMap();
        this.useChinaMap = s.isUseChinaMap();
        this.useJapaneseMap = s.isUseJapaneseMap();
        this.symbolMap = SymbolMapManager.getInstance().getSymbolMap(
                useEngMap, useHanjaMap, useSpCharMap, useChinaMap, useJapaneseMap);
        this.useSymbolMap = (symbolMap != null);
        // The final index goes to baseDir + "/index." + id, with runs under the same name plus
        // ".temp".
        this.indexFilename = baseDir + "/index." + s.getId();
        this.indexTempFilename = indexFilename + ".temp";
        
        try {
            List<IndexFieldType> fields = s.getIndexField();
    
            numIndexField = fields.size();
            indexField = new FieldSetting[numIndexField];
            indexFieldPosition = new int[numIndexField];
            for (int j = 0; j < numIndexField; j++) {
                // Each index field id is resolved to its schema position once, so addDocument can
                // read field values by position.
                indexFieldPosition[j] = schema.indexOf(fields.get(j).getId());

                if (indexFieldPosition[j] < 0) {
                    throw new NxException("SearchIndexMaker",
                        "[ERROR] initialize SearchIndexMaker",
                        "Field does not exist : " + fields.get(j).getId());
                }
                FieldSetting fs = schema.get(fields.get(j).getId());
    
                assert fs != null;
    
                // Mutable fields are rejected, so every field indexed here is immutable in the
                // schema.
                if (fs.isMutable()) {
                    throw new NxException("SearchIndexMaker",
                        "[ERROR] initialize SearchIndexMaker",
                        "Mutable field cannot be used search index : "
                            + fs.getName());
                }
                indexField[j] = fs;
            }
    
            this.runManager = new BulkRunManager(indexTempFilename);
            this.runWriter = new MemoryVocabulary();
        } catch (NxException e) {
            throw new NxException("SearchIndexMaker",
                "[ERROR] initialize SearchIndexMaker",
                "Cannot create SearchIndexMaker instance : " + s.getId(), e);
        }
    }

	public abstract void addDocument(int docid, Document d) throws NxException;

    /**
     * Reports only the buffered, not yet flushed vocabulary size.
     */
    public long approxSize() {
        return runWriter.approximateSize();
    }

    /**
     * Writes the current buffer as a run and merges runs partially; runWriter is left holding the
     * written data, so callers go through flushAndRestart.
     */
    private void flush() throws NxException {
		try {
            System.out.println("TextSearchIndex flushing");
			runManager.writeRun(runWriter);
			BulkRunMerger runMerger = new AscendingPostingBulkMergeWriter();
			runManager.doPartialMerge(runMerger);			
        } catch(NxException e) {
			throw new NxException("SearchIndexMaker",
                "[ERROR] flush SearchIndexMaker",
                "An Exception is occurred during flushing SearchIndexMaker.", e);
        }
	}
    
    public void flushAndRestart() throws NxException {
		try {
			flush();
			// The buffer is replaced only after the flush succeeds, so on failure the buffered
			// postings are still in runWriter.
			this.runWriter =  new MemoryVocabulary();
        } catch(NxException e) {
			throw new NxException("SearchIndexMaker",
                "[ERROR] flush and restart SearchIndexMaker",
                "An Exception is occurred during flushing and restarting SearchIndexMaker.", e);
        }
	}

    /**
     * Takes the run writer through its final write and merge; console lines mark each stage for
     * the index id.
     */
    public void close() throws NxException {
		try {
            System.out.println("[" + indexId + "]" + " closing...");
            System.out.println("[" + indexId + "]" + " Bulk index saving...");
			runManager.writeRun(runWriter);
            System.out.println("[" + indexId + "]" + " Bulk index Merging...");
			// The final merger writes a B-tree using the collection's page size setting.
			BulkRunMerger runMerger = new AscendingPostingBtreeMerger(indexFilename,
				UnitUtil.toInt(collectionSetting.getBTreePageSize()), 1);
			runManager.doFinalMerge(runMerger);
			// Temporary run files are deleted only after the final merge returned without an
			// exception.
			runManager.deleteAllFile();
			runWriter = null;
			System.out.println("[" + indexId + "]"  + " close finished");
        } catch(NxException e) {
			throw new NxException("SearchIndexMaker",
                "[ERROR] close SearchIndexMaker",
                "An Exception is occurred during closing SearchIndexMaker : "
                    + indexId, e);
        } catch (IOException e) {
			throw new NxException("SearchIndexMaker",
                "[ERROR] close SearchIndexMaker",
                "An Exception is occurred during closing SearchIndexMaker : "
                    + indexId, e);
        }
	}
}
