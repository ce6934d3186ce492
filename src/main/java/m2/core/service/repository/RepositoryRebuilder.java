/*
 * Rebuilds a collection's repository into the directory its RepositoryManager is not using,
 * working from a copy of that manager's settings. rebuild drives a DocumentFileBuilder over the
 * original manager and records the last document number it reached.
 */
package m2.core.service.repository;

import aiur.nexus.common.NxException;
import aiur.nexus.setting.SettingManager;

import java.io.IOException;

import m2.context.setting.collection.CollectionSetting;
import m2.core.repository.bulk.DocumentFileBuilder;

public class RepositoryRebuilder {
  private RepositoryManager original;
  private long businessBufferSize;
  private int lastDocNumber;
  
  public RepositoryRebuilder(RepositoryManager original, long businessBufferSize) {
    this.original = original;
    this.businessBufferSize = businessBufferSize;
  }
  
  public boolean rebuild() throws NxException, IOException {
    CollectionSetting newSetting = (CollectionSetting)SettingManager.copyData(original.getSetting(), 
        "m2.context.setting.collection");
    int sequence = original.getSequence();
    // Opposite of the manager's choice: sequence 1 writes repository, and any other value writes
    // repository1.
    String baseDir = sequence == 1 ? "repository" : "repository1";
    DocumentFileBuilder repositoryFile = new DocumentFileBuilder(newSetting, businessBufferSize,
        newSetting.getBaseDirectory() + "/" + baseDir);
    
    boolean success;
    try {
      success = repositoryFile.buildUp(original);
      this.lastDocNumber = repositoryFile.getLastDocNumber();
    } catch (NxException e) {
      throw e;
    } finally {
      // The builder is closed whether buildUp returns or throws; lastDocNumber is updated only
      // when buildUp returns.
      repositoryFile.close();
    }
    
    return success;
  }
  
  public int getLastDocNumber() {
    return lastDocNumber;
  }
}
