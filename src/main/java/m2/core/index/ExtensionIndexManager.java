/*
 * Extends IndexService with access to a category dictionary and with lookups of index keys, or of
 * keys with their documents, by category and keyword, taking a count and a start offset.
 */
package m2.core.index;

import aiur.nexus.common.NxException;

import m2.core.index.search.IndexKeyDocsResult;
import m2.core.service.CategoryDictionaryService;

public interface ExtensionIndexManager extends IndexService
{

  public CategoryDictionaryService getDictionaryService();

  public char[][] getIndexKeyList(char[] categoryName, char[] keyword, int count, int start)
      throws NxException;

  public IndexKeyDocsResult getIndexKeyDocList(char[] categoryName, char[] keyword, int count,
      int start) throws NxException;

}
