/*
 * Builds a complete index for a collection in one pass over a provider whose documents are
 * numbered from zero. fullIndex feeds each document, under the same id, first to the search and
 * category index makers and then to the group, sort and filter info services. It flushes the index
 * makers when their estimated size exceeds the buffer limit. All makers close in finally blocks
 * before the keyword info makers run. Then index.info and deleted.info are written under baseDir,
 * the dirty.status marker is cleared, and getLastDoc reports the count.
 */
package m2.core.index;

import aiur.nexus.common.NxException;
import aiur.nexus.common.NxWarning;

import java.io.File;
import java.util.List;

import m2.context.common.ContextException;
import m2.context.msg.status.IndexingStatus;
import m2.context.setting.collection.CategorySettingType;
import m2.context.setting.collection.CollectionSettingType;
import m2.context.setting.collection.FilterSettingType;
import m2.context.setting.collection.GroupSettingType;
import m2.context.setting.collection.IndexSettingType;
import m2.context.setting.collection.KeywordInfoSettingType;
import m2.context.setting.collection.SortSettingType;
import m2.core.index.category.factory.CategoryInstanceFactory;
import m2.core.index.filter.FilterInfoService;
import m2.core.index.group.GroupInfoService;
import m2.core.index.search.KeywordInfoMaker;
import m2.core.index.search.KeywordInfoMakerFactory;
import m2.core.index.search.SearchIndexServiceFactory;
import m2.core.index.sort.SortInfoService;
import m2.core.repository.document.Document;
import m2.core.repository.provider.SequencialDocumentProvider;
import m2.core.schema.DocumentSchema;
import m2.core.service.DirtyCheckFile;
import m2.core.service.index.IndexInfoFile;
import m2.core.structure.MemoryCache;
import m2.core.structure.MemoryIntSet;

public class FullIndexer
{

  private static final String FS = File.separator;

  /**
   * Absolute path ending in a separator. A base directory /data/c1 with target "index" gives
   * /data/c1/index/, and every maker and status file goes under it.
   */
  private String baseDir;

  private DocumentSchema schema;

  private CollectionSettingType collectionSetting;

  private List<IndexSettingType> indexSetting;

  private List<GroupSettingType> groupSetting;

  private List<SortSettingType> sortSetting;

  private List<FilterSettingType> filterSetting;

  private List<CategorySettingType> categorySetting;

  private List<KeywordInfoSettingType> keywordInfoSetting;

  /**
   * Byte limit checked against the summed approxSize of the index makers only; info services are
   * not counted.
   */
  private long bufferSize;

  /**
   * Number of documents between size checks. It must be nonzero, since fullIndex takes i modulo
   * it.
   */
  private final int bulkFactor;

  /**
   * Stays 0 until a run reaches the info files, where fullIndex copies in its local variable of
   * the same name.
   */
  private int lastDoc = 0;

  public FullIndexer(CollectionSettingType cSetting, long bufferSize) throws NxException

  {
    this(cSetting, bufferSize, "index");
  }

  public FullIndexer(CollectionSettingType cSetting, long bufferSize, String targetDirectory) throws NxException
  {
    this.collectionSetting = cSetting;

    File baseDirFile = new File(cSetting.getBaseDirectory());

    String collectionDir = baseDirFile.getAbsolutePath();

    this.baseDir = collectionDir + FS + targetDirectory + FS;

    indexSetting = cSetting.getIndexSetting();

    sortSetting = cSetting.getSortSetting();

    groupSetting = cSetting.getGroupSetting();

    filterSetting = cSetting.getFilterSetting();

    categorySetting = cSetting.getCategorySetting();

    keywordInfoSetting = cSetting.getKeywordInfoSetting();

    this.bufferSize = bufferSize;

    this.bulkFactor = this.collectionSetting.getIndexBulkFactor();

    try
    {
      // The schema is built before the directory exists, so a schema failure is rethrown with
      // baseDir in the message and no directory is made.
      schema = new DocumentSchema(cSetting);
      new File(this.baseDir).mkdirs();

    }
    catch (NxException e)
    {
      throw new NxException("FullIndexer", "[ERROR] initialize FullIndexer",
          "Cannot create FullIndexer instance : " + this.baseDir, e);
    }
  }

  public void fullIndex(SequencialDocumentProvider provider) throws NxException
  {
    try
    {
      DirtyCheckFile dirtyCheck = new DirtyCheckFile(new File(this.baseDir, "dirty.status"));
      int lastDoc = provider.size();

      // The ids given to the makers are the loop counter i, not values from the provider, so the
      // provider must start at 0.
      if (provider.firstDocID() != 0)
        throw new NxException("FullIndexer", "[ERROR] full index",
            "Document Number should be started with 0(zero) for FullIndexer.");

      int nIndexMaker = this.indexSetting.size() + this.categorySetting.size();
      int nKeywordInfoMaker = this.keywordInfoSetting.size();
      int nInfoMaker = this.groupSetting.size() + this.sortSetting.size()
          + this.filterSetting.size();

      IndexMaker indexMaker[] = null;
      IndexService infoMaker[] = null;
      long lastTime = 0;
      long firstTime = 0;
      // Created outside the try blocks, so if this fails nothing is closed here; createIndexMakers
      // closes its own partly filled array.
      indexMaker = this.createIndexMakers();

      try
      {

        // Runs inside the try whose finally closes the index makers, so a failure here still
        // closes them.
        infoMaker = this.createInfoMakers();

        try
        {
          lastTime = System.currentTimeMillis();

          firstTime = lastTime;

          // set status path dirty.
          dirtyCheck.toDirty();

          for (int i = 0; i < lastDoc; i++)
          {
            Document d = provider.next();
            for (int j = 0; j < nIndexMaker; j++)
            {
              indexMaker[j].addDocument(i, d);
            }

            for (int j = 0; j < nInfoMaker; j++)
            {
              infoMaker[j].addDocument(i, d);
            }

            // Every bulkFactor documents, counting i = 0, the sizes of the index makers are
            // summed. For example, 40, 30 and 50 MB give 120 MB, which passes a 100 MB buffer, so
            // every index maker flushes and restarts together.
            if (i % this.bulkFactor == 0)
            {

              long approxSize = 0;
              for (int j = 0; j < nIndexMaker; j++)
              {
                approxSize += indexMaker[j].approxSize();
              }

              if (approxSize > this.bufferSize)
              {
                for (int j = 0; j < nIndexMaker; j++)
                {
                  indexMaker[j].flushAndRestart();
                }
              }

              // Nested in the bulk check, so this runs only where i is a multiple of both numbers:
              // every 10000 documents with bulkFactor 1000, but every 30000 with bulkFactor 3000.
              if (i % 10000 == 0)
              {
                // A cancel surfaces here as NxWarning. The finally blocks still close every maker,
                // and dirty.status stays dirty because toClean is never reached.
                this.setAndCheckCancel(i);

                long nowTime = System.currentTimeMillis();
                System.out.println(i + "th document is indexed" + ", memory = "
                    + Runtime.getRuntime().totalMemory() / (1024 * 1024) + ", cache = "
                    + MemoryCache.getCurrentCacheSize() / (1024 * 1024) + ", time = "
                    + ((nowTime - lastTime) / 1000.));

                lastTime = nowTime;
              }

            }
          }
        }
        finally
        {
          FullIndexer.closeAll(infoMaker);
        }
      }
      finally
      {
        FullIndexer.closeAll(indexMaker);
      }
      //KeywordInfo
      KeywordInfoMaker[] keywordInfoMaker = createKeywordInfoMakers();
      // Keyword info makers run only after every index maker and info service is closed.
      for (int j = 0; j < nKeywordInfoMaker; j++)
      {
        keywordInfoMaker[j].make();
      }

      lastTime = System.currentTimeMillis();

      // Posts the final count, a last cancel check before any info file is written.
      this.setAndCheckCancel(lastDoc);

      System.out.println("total " + lastDoc + " document is indexed" + ", memory = "
          + Runtime.getRuntime().totalMemory() / (1024 * 1024) + ", time = "
          + ((lastTime - firstTime) / 1000.));

      IndexInfoFile infoFile = new IndexInfoFile(new File(this.baseDir, "index.info"));
      File deletedListFile = new File(this.baseDir, "deleted.info");

      long lastSyncTime = System.currentTimeMillis();
      // Records the count, which is one past the highest id: 500 documents have ids 0 to 499 and
      // store 500.
      int lastDocumentId = lastDoc;
      this.lastDoc = lastDoc;

      infoFile.setLastDocumentId(lastDocumentId);
      infoFile.setLastSyncTime(lastSyncTime);
      infoFile.setSetting(this.collectionSetting);
      infoFile.write();

      MemoryIntSet deletedList = new MemoryIntSet(deletedListFile, true);
      deletedList.save();

      // Reached only after both info files are saved; any earlier failure leaves the marker dirty.
      dirtyCheck.toClean();
    }
    catch (NxException e)
    {
      throw new NxException("FullIndexer", "[ERROR] full index",
          "Full index failed." + this.baseDir, e);
    }
  }

  /**
   * Posts the document count and the time to the collection's IndexingStatus. A ContextException
   * from it is treated as a cancellation and rethrown as NxWarning.
   */
  private void setAndCheckCancel(int doc) throws NxException
  {
    try
    {
      IndexingStatus.getInstance(this.collectionSetting.getId()).setAndCheckCancel(
          4, doc, System.currentTimeMillis());
    }
    catch (ContextException e)
    {
      throw new NxWarning("FullIndexer", "[ALERT] full index",
          "An indexing job is cancelled by the user.");
    }

  }

  /**
   * Fills the slots with group, then sort, then filter services. On failure the slots filled so
   * far are closed, nulls skipped, and the original exception is rethrown.
   */
  private IndexService[] createInfoMakers() throws NxException
  {
    int nInfoMaker = this.groupSetting.size() + this.sortSetting.size() + this.filterSetting.size();
    IndexService[] infoMaker = new IndexService[nInfoMaker];

    try
    {
      int cMaker = 0;
      for (GroupSettingType s : this.groupSetting)
        infoMaker[cMaker++] = new GroupInfoService(this.collectionSetting, s, this.schema, true,
            this.baseDir);

      for (SortSettingType s : this.sortSetting)
        infoMaker[cMaker++] = new SortInfoService(this.collectionSetting, s, this.schema, true,
            this.baseDir);

      for (FilterSettingType s : this.filterSetting)
        infoMaker[cMaker++] = new FilterInfoService(this.collectionSetting, s, this.schema, true,
            this.baseDir);

      return infoMaker;
    }
    catch (NxException e)
    {
      FullIndexer.closeAll(infoMaker);
      throw e;
    }

  }

  private KeywordInfoMaker[] createKeywordInfoMakers() throws NxException
  {
    int nKeywordInfoMaker = keywordInfoSetting.size();
    KeywordInfoMaker[] keywordInfoMaker = new KeywordInfoMaker[nKeywordInfoMaker];

    for (int i = 0; i < keywordInfoSetting.size(); i++)
    {
      KeywordInfoSettingType s = this.keywordInfoSetting.get(i);
      keywordInfoMaker[i] = KeywordInfoMakerFactory.getKeywordInfoMaker(collectionSetting, s, this.baseDir);

    }

    return keywordInfoMaker;
  }

  /**
   * Index settings take the first slots and category settings the rest, matching the count that
   * fullIndex loops over.
   */
  private IndexMaker[] createIndexMakers() throws NxException
  {
    int nIndexMaker = this.indexSetting.size() + this.categorySetting.size();
    IndexMaker[] indexMaker = new IndexMaker[nIndexMaker];
    // Category makers are loaded by this class name through CategoryInstanceFactory. Each
    // parameters array must list its values in the same order as parameterTypes.
    String reflector = "m2.extension.category.CategoryIndexMaker";
    Class[] parameterTypes = new Class[] { String.class, CollectionSettingType.class,
        CategorySettingType.class, DocumentSchema.class };
    try
    {
      int cIndexMaker = 0;
      for (IndexSettingType s : this.indexSetting)

      {
        indexMaker[cIndexMaker++] = SearchIndexServiceFactory.getIndexMaker(this.collectionSetting,
            s, this.schema, this.baseDir);

      }
      for (CategorySettingType s : this.categorySetting)
      {
        Object parameters[] = { this.baseDir, this.collectionSetting, s, this.schema };
        indexMaker[cIndexMaker++] = (IndexMaker) CategoryInstanceFactory.getCategoryInstance(
            reflector, parameters, parameterTypes);

      }
    }
    catch (NxException e)
    {
      FullIndexer.closeAll(indexMaker);
      throw e;
    }

    return indexMaker;
  }

  private static void closeAll(IndexService[] services) throws NxException
  {
    if (services != null && services.length > 0)
      closeAll(services, 0);
  }

  private static void closeAll(IndexMaker[] maker) throws NxException
  {
    if (maker != null && maker.length > 0)
      closeAll(maker, 0);
  }

  /**
   * Closes from index onward, skipping nulls. If slot k throws, the finally block calls again from
   * k + 1, so later makers still close and an exception still propagates. A normal finish leaves
   * index at the length, so no further call follows.
   */
  private static void closeAll(IndexMaker[] makers, int index) throws NxException
  {

    try
    {
      for (; index < makers.length; index++)
        if (makers[index] != null)
          makers[index].close();
    }
    finally
    {
      if (index + 1 < makers.length)
        FullIndexer.closeAll(makers, index + 1);
    }

  }

  private static void closeAll(IndexService[] services, int index) throws NxException
  {
    try
    {
      for (; index < services.length; index++)
        if (services[index] != null)
          services[index].close();
    }
    finally
    {
      if (index + 1 < services.length)
        FullIndexer.closeAll(services, index + 1);
    }

  }

  /**
   * Document count of the last fullIndex that reached the info files, or 0 before any such run.
   */
  public int getLastDoc()
  {
    return this.lastDoc;
  }

}
