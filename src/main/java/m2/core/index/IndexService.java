package m2.core.index;

import aiur.nexus.common.NxException;

import m2.core.repository.document.Document;

/**
 * FullIndexer uses this for group, sort and filter info, calling only addDocument and close, with
 * docId running from 0 in provider order.
 */
public interface IndexService
{

  /**
   * 주어진 문서와 문서 식별자를 사용하여 인덱스를 추가한다.
   * 
   * @param docId
   *          문서 식별자.
   * @param doc
   *          문서.
   */
  public void addDocument(int docId, Document doc) throws NxException;

  /**
   * 주어진 문서와 문서 식별자를 사용하여 인덱스를 수정한다.
   * 
   * @param docId
   *          문서 식별자.
   * @param doc
   *          문서.
   */
  public void updateDocument(int docId, Document doc) throws NxException;

  /**
   * 인덱싱 작업을 종료한다.
   */
  public void close() throws NxException;

  /**
   * 인덱스를 메모리에서 디스크버퍼로 flush 한다
   */
  public void flush() throws NxException;

  /**
   * 작업 대상 인덱스를 초기화한다.
   * 
   */
  public void clear() throws NxException;

  public int workBufferSize();

  /**
   * Closes every service that is not null, going on past a failure.
   * 
   * @return the first failure, or null.
   */
  public static NxException closeEach(IndexService[] services)
  {
    NxException first = null;
    for (IndexService service : services)
    {
      if (service == null)
        continue;
      try
      {
        service.close();
      }
      catch (NxException e)
      {
        if (first == null)
          first = e;
      }
    }
    return first;
  }
}
