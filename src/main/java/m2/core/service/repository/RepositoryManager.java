/*
 * Owns one collection's document repository. It opens a RepositoryService in a directory chosen by
 * sequence, guards it with a dirty-status file, and turns field-name requests into per-document
 * character arrays. Mutating calls (clear, updateRepository, addDocument) mark the status dirty
 * before touching the repository, and only a successful flush or close marks it clean again. A
 * later open without create can therefore detect an interrupted indexing run and raise an alert.
 * Reads check every requested field name against the DocumentSchema first, then fetch each
 * document and may highlight or summarize its text through SummaryHighlighter.
 */
package m2.core.service.repository;

import aiur.forge.util.FileUtil;
import aiur.nexus.common.NxException;
import aiur.nexus.common.msg.AlertingReqMsg;
import aiur.nexus.service.dispatcher.Dispatcher;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import m2.context.database.entity.CollectionStatus;
import m2.context.msg.protocol.query.SelectSet;
import m2.context.msg.protocol.repository.RepositoryReqT;
import m2.context.msg.protocol.result.Result;
import m2.context.setting.collection.CollectionSettingType;
import m2.core.common.SearchException;
import m2.core.repository.RepositoryService;
import m2.core.repository.document.Document;
import m2.core.schema.DocumentSchema;
import m2.core.schema.FieldSetting;
import m2.core.search.sumhigh.SummaryHighlighter;
import m2.core.service.DirtyCheckFile;
import m2.core.structure.MemoryIntSet;

public class RepositoryManager {

  /**
   * Pseudo-field name, matched case-insensitively in select sets; it is answered from the
   * request's weights rather than from stored content.
   */
  public final String FIELD_WEIGHT = "WEIGHT";

  /**
   * Shared zero-length result returned for hidden fields, so callers receive the same instance
   * each time.
   */
  public final char[] EMPTY_CHARS = new char[0];

  private final String collName;

  private final CollectionSettingType setting;
  private final RepositoryService repository;

  private final DocumentSchema schema;
  /**
   * Schema fields in schema order, indexed by the values that schema.indexOf returns.
   */
  private final FieldSetting[] fields;
  private final long indexBufferSize;

  private final Lock wl;

  /**
   * Persistent marker in the repository directory that records whether a write began without a
   * later flush or close.
   */
  private final DirtyCheckFile dirtyCheck;
  private final int sequence;
  private final String baseDir;

  public RepositoryManager(CollectionSettingType cSetting,
      boolean create, long indexBufferSize, int sequence)
          throws NxException {

    setting = cSetting;
    collName = setting.getId();
    schema = new DocumentSchema(setting);
    fields = schema.getFields();
    this.indexBufferSize = indexBufferSize;
    this.sequence = sequence;

    try {

      // Sequence 1 opens repository1/ and any other value opens repository/; RepositoryRebuilder
      // writes to the opposite directory, so the two alternate.
      if (sequence == 1) {
        this.baseDir = setting.getBaseDirectory() + "/" + "repository1/";
      } else {
        this.baseDir = setting.getBaseDirectory() + "/" + "repository/";
      }

      (new File(baseDir)).mkdirs();

      System.out.println("Open[" + collName + ".repository" + sequence + "]");

      // The dirty status is created before the repository is opened, so its value still reflects
      // the previous session when it is checked below.
      dirtyCheck = new DirtyCheckFile(new File(baseDir, "dirty.status"));
      repository = new RepositoryService(setting, create, indexBufferSize, baseDir);

    } catch (NxException e) {
      throw new NxException("RepositoryManager",
          "[ERROR] initialize RepositoryManager",
          "Cannot create RepositoryManager instance : " + cSetting.getBaseDirectory(), e);
    }

    ReadWriteLock lock = new ReentrantReadWriteLock();
    wl = lock.writeLock();

    // A fresh repository (create true) has no prior state, so only reopening an existing one can
    // report an abnormal close.
    if (!create && dirtyCheck.isDirty()) {
      AlertingReqMsg ac = (AlertingReqMsg) AlertingReqMsg.create(new NxException("RepositoryManager",
          "[ERROR] initialize RepositoryManager",
          "Collection [" + cSetting.getId() + "] closed abnormally. (closed during indexing)"));
      // An interruption while handing the alert to the dispatcher is swallowed, so the open still
      // completes.
      try {
        Dispatcher.putMessageIfAvailable(ac);
      } catch(InterruptedException e) {
        // Ignored
      }
    }

    // numDocs counts every id ever assigned, so deleted entries are subtracted for the actual
    // figure: 100 ids with 5 deleted prints actual = 95.
    int numDocs = getNumDocuments();
    int deleted = repository.getDelList().nEntry();

    System.out.println("[" + collName + "]" + "[docs = " + numDocs + "]" +
        "[deleted = " + deleted + "]" + "[actual = " + (numDocs - deleted) + "]");
  }

  public RepositoryService getRepositoryService() {
    return repository;
  }

  public void initializeUpdateDate(long time) {
    repository.initializeUpdateDate(time);
  }

  public void clear() throws NxException {

    try {
      // Marked dirty first, so a failure partway through clearing leaves the repository flagged on
      // the next open.
      dirtyCheck.toDirty();
      repository.clear();

    } catch (NxException e) {
      throw new NxException("RepositoryManager",
          "[ERROR] clear RepositoryManager",
          "An Exception is occurred during clearing RepositoryManager : " +
              setting.getBaseDirectory(), e);
    }
  }

  public void flush() throws NxException {

    try {
      repository.flush();
      // Reached only if flush did not throw; a failed flush leaves the status dirty.
      dirtyCheck.toClean();
    } catch (NxException e) {
      throw new NxException("RepositoryManager",
          "[ERROR] flush RepositoryManager",
          "An Exception is occurred during flushing RepositoryManager : " +
              setting.getBaseDirectory(), e);
    }
  }

  public void close() throws NxException {

    try {
      System.out.println("Close[" + collName + ".repository" + sequence + "]");
      repository.close();

      // As in flush, the clean mark is written only after the repository closed without an
      // exception.
      dirtyCheck.toClean();
    } catch (NxException e) {
      throw new NxException("RepositoryManager",
          "[ERROR] close RepositoryManager",
          "An Exception is occurred during closing RepositoryManager : "
              + setting.getBaseDirectory(), e);
    }
  }

  /**
   * Walks data/insert, data/update and data/delete recursively and returns true as soon as any
   * non-.bak file there has a nonzero length; empty files and missing directories count as no
   * pending work.
   */
  public boolean checkUpdateDocs() {
    String base = setting.getBaseDirectory() + "/data";
    String insertDirectory = base + "/insert";
    String updateDirectory = base + "/update";
    String deleteDirectory = base + "/delete";

    List<File> fileListInserted = createFileList(new File(insertDirectory));
    List<File> fileListUpdated = createFileList(new File(updateDirectory));
    List<File> fileListDeleted = createFileList(new File(deleteDirectory));

    System.out.println("insertDirectory : " + insertDirectory);
    System.out.println("updateDirectory : " + updateDirectory);
    System.out.println("deleteDirectory : " + deleteDirectory);

    if (fileListInserted.size() > 0) {
      for (int i = 0; i < fileListInserted.size(); i++) {
        if (fileListInserted.get(i).length() > 0) {
          return true;
        }
      }
    }

    if (fileListUpdated.size() > 0) {
      for (int i = 0; i < fileListUpdated.size(); i++) {
        if (fileListUpdated.get(i).length() > 0) {
          return true;
        }
      }
    }

    if (fileListDeleted.size() > 0) {
      for (int i = 0; i < fileListDeleted.size(); i++) {
        if (fileListDeleted.get(i).length() > 0) {
          return true;
        }
      }
    }

    return false;

  }

  private List<File> createFileList(File f) {
    List<File> fileList = new ArrayList<File>();
    createFileList0(fileList, f);
    return fileList;
  }

  /**
   * Depth-first collection of regular files below f, where a plain file argument is itself
   * collected. Paths ending in .bak, in any letter case, are skipped.
   */
  private void createFileList0(List<File> fileList, File f) {

    if (f.isDirectory()) {
      File[] files = f.listFiles();
      for (int i = 0; i < files.length; i++) {
        createFileList0(fileList, files[i]);
      }
    }
    else if (f.isFile()) {
      if (!f.getPath().toLowerCase().endsWith(".bak")) {
        fileList.add(f);
      }
    }
  }

  @Override
  public String toString() {
    return repository.toString();
  }

  /* getDocument methods
   * get document from repository
   */

  private char[] getFieldWithDecorate(Document d, int fieldIndex,
      SummaryHighlighter summHigh, boolean highlight, boolean summarize)
      throws NxException {

    // Hidden fields yield an empty array before any content is read. Otherwise both flags together
    // use sumHigh, a single flag uses highlight or summary alone, and neither flag returns the
    // stored characters unchanged.
    FieldSetting fs = fields[fieldIndex];
    if (fs.isHidden()) {
      return EMPTY_CHARS;
    }

    char[] content = d.getChar(fs, fieldIndex);
    if (highlight && summarize) {
      return summHigh.sumHigh(content);
    }

    if (highlight) {
      return summHigh.highlight(content);
    }

    if (summarize) {
      return summHigh.summary(content);
    }

    return content;
  }

  /**
   * Looks up documents by string key. Every field name is checked before any document is read, so
   * an unknown name fails the whole call with error code 33. A key with no document yields
   * zero-length arrays in all its slots; result is indexed [document][requested field].
   */
  public char[][][] getDocument(String[] docID, String[] fieldsWant)
      throws NxException {

    int[] index = new int[fieldsWant.length];
    for (int i = 0; i < index.length; i++) {
      int idx = schema.indexOf(fieldsWant[i]);
      if (idx < 0) {
        throw new SearchException("RepositoryManager",
            "[ERROR] get documents",
            "Unknown field name : " + fieldsWant[i],
            33);
      }
      index[i] = idx;
    }

    char[][][] result = new char[docID.length][index.length][];
    for (int i = 0; i < docID.length; i++) {
      Document doc = repository.getDocument(docID[i].toCharArray());
      for (int j = 0; j < index.length; j++) {
        if (doc == null) {
          result[i][j] = new char[0];
        } else {
          FieldSetting fs = fields[index[j]];
          result[i][j] = doc.getChar(fs, index[j]);
        }
      }
    }

    return result;
  }

  /**
   * Single-key form of the method above, with the same field check and zero-length output for a
   * missing document.
   */
  public char[][] getDocument(String docID, String[] fieldsWant)
      throws NxException {

    int[] index = new int[fieldsWant.length];
    for (int i = 0; i < index.length; i++) {
      int idx = schema.indexOf(fieldsWant[i]);
      if (idx < 0) {
        throw new SearchException("RepositoryManager",
            "[ERROR] get document",
            "Unknown field name : " + fieldsWant[i],
            33);
      }
      index[i] = idx;
    }

    char[][] result = new char[index.length][];
    Document doc = repository.getDocument(docID.toCharArray());
    for (int j = 0; j < index.length; j++) {
      if (doc == null) {
        result[j] = new char[0];
      } else {
        FieldSetting fs = fields[index[j]];
        result[j] = doc.getChar(fs, index[j]);
      }
    }

    return result;
  }

  /**
   * Looks up documents by internal integer id and decorates them with one shared highlighter built
   * from keywords, with no extended keywords, << and >> as tags and the default summary size. A
   * missing document yields the text empty in each slot rather than a zero-length array.
   */
  public char[][][] getDocument(int[] docId,
      String[] fieldsWant, char[][] keywords,
      boolean highlight, boolean summarize)
      throws NxException {

    int[] index = new int[fieldsWant.length];
    for (int i = 0; i < index.length; i++) {
      int idx = schema.indexOf(fieldsWant[i]);
      if (idx < 0) {
        throw new SearchException("RepositoryManager",
            "[ERROR] get documents",
            "Unknown field name : " + fieldsWant[i],
            33);
      }
      index[i] = idx;
    }

    SummaryHighlighter summHigh = new SummaryHighlighter(keywords,
        new char[0][], "<<".toCharArray(), ">>".toCharArray(),
        SelectSet.DEFAULT_SUMMARY_SIZE, false, null);

    char[][][] result = new char[docId.length][index.length][];
    for (int i = 0; i < docId.length; i++) {
      Document doc = repository.getDocument(docId[i]);
      for (int j = 0; j < index.length; j++) {
        if (doc == null) {
          result[i][j] = "empty".toCharArray();
        } else {
          result[i][j] = getFieldWithDecorate(doc, index[j], summHigh, 
              highlight, summarize);
        }
      }
    }

    return result;
  }

  /* refreshes the repository from the collection's data directory
   */

  public void updateRepository(CollectionStatus status)
      throws NxException, InterruptedException {
    // The status turns dirty before the reload from the data directory starts, so an interrupted
    // update is detected on the next open.
    dirtyCheck.toDirty();
    repository.updateRepository(setting.getBaseDirectory() + "/data", status);
  }

  public void addDocument(Document d) throws NxException {
    // Each added document marks the repository dirty, and it stays so until flush or close.
    dirtyCheck.toDirty();
    repository.addDocument(d);
  }

  /**
   * Serves a repository request. The first loop splits select entries: weight entries are only
   * flagged, while real fields are appended in order to the compacted index and displayOptions
   * arrays through indexIdx, and their highlighters are stored at the select position i. For
   * example, selects [title, WEIGHT, body] leave title and body in the first two slots of index.
   */
  public Result getDocument(RepositoryReqT repositoryReq) throws NxException {
    int[] docId = repositoryReq.getDocumentReq().getDocIDs();
    SelectSet[] selectSet = repositoryReq.getDocumentReq().getSelectSet();
    boolean[][] symbolMapOptions = repositoryReq.getDocumentReq().getSymbolMapOptions();
    String[] fieldsWant = new String[selectSet.length];
    boolean[] synonymHighlight = new boolean[selectSet.length];

    char[][][] keywords = repositoryReq.getDocumentReq().getKeywords();
    char[][][] extKeywords = repositoryReq.getDocumentReq().getExtKeywords();
    assert (keywords != null);

    boolean summarize = false;
    boolean highlight = false;

    char[] startTag = repositoryReq.getStartTag();
    char[] endTag = repositoryReq.getEndTag();

    boolean[] weightField = new boolean[fieldsWant.length];

    int[] index = new int[fieldsWant.length];
    byte[] displayOptions = new byte[selectSet.length];

    SummaryHighlighter[] summHigh = new SummaryHighlighter[index.length];

    int indexIdx = 0;
    for (int i = 0; i < fieldsWant.length; i++) {

      fieldsWant[i] = new String(selectSet[i].getField());

      if (fieldsWant[i].equalsIgnoreCase(FIELD_WEIGHT)) {
        weightField[i] = true;
      } else {
        int idx = schema.indexOf(fieldsWant[i]);

        if (idx < 0) {
          throw new SearchException("RepositoryManager",
              "[ERROR] get document",
              "Unknown field name : " + fieldsWant[i],
              33);
        }
        index[indexIdx] = idx;
        displayOptions[indexIdx] = selectSet[i].getOption();

        // synonym display flag
        if (SelectSet.OPTION_SYNONYM_HIGHLIGHT == (displayOptions[indexIdx] & SelectSet.OPTION_SYNONYM_HIGHLIGHT)) {
          synonymHighlight[i] = true;
        } else {
          synonymHighlight[i] = false;
        }

        summHigh[i] = new SummaryHighlighter(keywords[i], extKeywords[i],
            startTag, endTag, selectSet[i].getSummarySize(), synonymHighlight[i],
            symbolMapOptions != null ? symbolMapOptions[i] : null);
        indexIdx++;
      }
    }

    char[][][] result = new char[docId.length][index.length][];
    int[] weights = repositoryReq.getWeights();
    for (int i = 0; i < docId.length; i++) {
      Document doc = repository.getDocument(docId[i]);

      // indexPos walks the compacted arrays and advances only for slots that used a field or met a
      // missing document; weight slots leave it in place, so with [title, WEIGHT, body] the body
      // column reads index[1] at j = 2.
      int indexPos = 0;
      for (int j = 0; j < index.length; j++) {

        summarize = false;
        highlight = false;

        // highlight display flag
        if (SelectSet.OPTION_HIGHLIGHT == (displayOptions[indexPos] & SelectSet.OPTION_HIGHLIGHT)) {
          highlight = true;
        }

        // summary display flag
        if (SelectSet.OPTION_SUMMARY == (displayOptions[indexPos] & SelectSet.OPTION_SUMMARY)) {
          summarize = true;
        }

        if (doc == null) {
          result[i][j] = "empty".toCharArray();
          indexPos++;
        } else if (weightField[j]) {
          // Weight slots report the request's weight for the i-th document as decimal text, so 87
          // becomes the characters 8 and 7.
          result[i][j] = (weights[i] + "").toCharArray();
        } else {
          result[i][j] = getFieldWithDecorate(doc, index[indexPos], summHigh[j],
              highlight, summarize);
          indexPos++;
        }
      }
    }

    // Error code 0, the counts, grouping and field count are copied into the result; the field
    // count includes weight columns.
    Result results = new Result();
    results.setErrorCode(0);
    results.setTotalResultSize(repositoryReq.getTotalResultCount());
    results.setResultOption(repositoryReq.getResultCountMethod());
    results.setResultDocument(result);
    results.setResultFieldSize(fieldsWant.length);
    results.setGroupResult(repositoryReq.getGroupResults());

    return results;
  }

  /**
   * The last assigned document id is returned as the document count, deleted documents included.
   */
  public int getNumDocuments() {
    return repository.getLastDocumentId();
  }

  public MemoryIntSet getDeletedList() {
    return repository.getDelList();
  }

  /**
   * Empties the four input directories under data by deleting and recreating them; manual is reset
   * too, although checkUpdateDocs does not scan it.
   */
  public static void initDataDirs(String baseDir) {
    FileUtil.deleteDir(new File(baseDir + "/data/insert/"));
    FileUtil.deleteDir(new File(baseDir + "/data/delete/"));
    FileUtil.deleteDir(new File(baseDir + "/data/update/"));
    FileUtil.deleteDir(new File(baseDir + "/data/manual/"));
    FileUtil.mkdirs(baseDir + "/data/insert/");
    FileUtil.mkdirs(baseDir + "/data/delete/");
    FileUtil.mkdirs(baseDir + "/data/update/");
    FileUtil.mkdirs(baseDir + "/data/manual/");
  }

  public boolean isDirty() {
    return this.dirtyCheck.isDirty();
  }

  public CollectionSettingType getSetting() {
    return setting;
  }

  public int getSequence() {
    return sequence;
  }
}
