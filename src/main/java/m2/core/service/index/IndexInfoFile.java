package m2.core.service.index;

import aiur.forge.util.ByteUtil;
import aiur.nexus.common.NxException;
import aiur.stargate.msg.Transmitable;
import aiur.stargate.msg.type.XmlT;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import m2.context.setting.collection.CollectionSettingType;

/**
 * Stores index state in one file in a fixed order: last sync time (long), last document id (int),
 * then the collection setting as XmlT. read and write must keep the same order.
 */
public class IndexInfoFile {
  // * fields --------------------------------------------------------------------------------------

  private File infoFile;
  private long lastSyncTime;
  private int lastDocumentId;
  private CollectionSettingType setting;


  // * initializations -----------------------------------------------------------------------------

  public IndexInfoFile(File file) {
    infoFile = file;
    lastSyncTime = 0l;
    lastDocumentId = 0;
    setting = null;
  }


  // * getters & setters ---------------------------------------------------------------------------

  /**
   * return Index Information File
   *
   * @return Index Information File
   */
  public File getInfoFile() {
    return infoFile;
  }

  /**
   * return last document's id
   *
   * @return last document's id
   */
  public int getLastDocumentId() {
    return lastDocumentId;
  }

  /**
   * return last synchronized time
   *
   * @return last synchronized time
   */
  public long getLastSyncTime() {
    return lastSyncTime;
  }

  /**
   * return index preferences object
   *
   * @return index preferences object
   */
  public CollectionSettingType getSetting() {
    return setting;
  }

  /**
   * set index information file
   *
   * @param infoFile index information file
   */
  public void setInfoFile(File infoFile) {
    this.infoFile = infoFile;
  }

  /**
   * set document id
   *
   * @param lastDocumentId last document id
   */
  public void setLastDocumentId(int lastDocumentId) {
    this.lastDocumentId = lastDocumentId;
  }

  /**
   * set last synchronized time
   *
   * @param lastSyncTime last synchronized time
   */
  public void setLastSyncTime(long lastSyncTime) {
    this.lastSyncTime = lastSyncTime;
  }

  /**
   * set index preferences object
   *
   * @param setting index preferences object
   */
  public void setSetting(CollectionSettingType setting) {
    this.setting = setting;
  }


  // * private methods ------------------------------------------------------------------------------

  private void readLastDocumentId(FileInputStream in) throws IOException {
    lastDocumentId = ByteUtil.readInt(in);
  }

  private void readLastSyncTime(FileInputStream in) throws IOException {
    lastSyncTime = ByteUtil.readLong(in);
  }

  /**
   * A setting that cannot be parsed does not fail the read. The setting becomes null, and the sync
   * time and document id already read are kept. A stored null leaves the current setting
   * unchanged.
   */
  private void readSetting(FileInputStream in) throws IOException {
    try {
      XmlT read = (XmlT)Transmitable.readFrom(in);
      if(read != null)
        setting = (CollectionSettingType)read.getSettingObject();
      else
        System.err.println("Stored null setting might be ignored.");
    } catch (IOException e) {
      System.err.println("Current index info file seems made in old version or corrupted.");
      setting = null;
    }
  }

  private void writeLastDocumentId(FileOutputStream out) throws IOException {
    ByteUtil.writeInt(out, lastDocumentId);
  }

  private void writeLastSyncTime(FileOutputStream out) throws IOException {
    ByteUtil.writeLong(out, lastSyncTime);
  }

  private void writeSetting(FileOutputStream out) throws IOException {
	  (new XmlT(setting, "m2.context.setting.collection")).writeTo(out);
  }


  // * synchronized methods ------------------------------------------------------------------------

  /**
   * read index info file
   * 
   * 
   * @throws NxException 
   *
   */
  public synchronized void read() throws NxException {
    // read and write are both synchronized on this object, so they never interleave across
    // threads.
    FileInputStream in = null;
    try {
      in = new FileInputStream(infoFile);
      readLastSyncTime(in);
      readLastDocumentId(in);
      readSetting(in);
    } catch (IOException e) {
      throw new NxException("IndexInfoFile", "[ERROR] read index information file",
        "Cannot read index information file.", e);
    } finally {
      // Close failures are ignored, so they never replace the original exception or fail an
      // otherwise complete read.
      try {
        if (in != null) in.close();
      } catch (IOException e) { }
    }
  }

  /**
   * write index info file
   * 
   * 
   * @throws NxException 
   *
   */
  public synchronized void write() throws NxException {
    FileOutputStream out = null;
    try {
      // Opening the stream replaces any earlier contents of the file.
      out = new FileOutputStream(infoFile);
      writeLastSyncTime(out);
      writeLastDocumentId(out);
      writeSetting(out);
    } catch (IOException e) {
      throw new NxException("IndexInfoFile", "[ERROR] write index information file",
        "Cannot write index information file.", e);
    } finally {
      try {
        if (out != null) out.close();
      } catch (IOException e) { }
    }
  }
}
