package m2.core.index;

import aiur.nexus.common.NxException;

import m2.core.repository.document.Document;

/**
 * FullIndexer sums approxSize over all makers and calls flushAndRestart on every maker once that
 * total passes its buffer size.
 */
public interface IndexMaker
{
  /**
   * 문서를 인덱싱한다.
   * 
   * @param docId
   *          문서 식별자.
   * @param doc
   *          문서.
   */
  public void addDocument(int docId, Document doc) throws NxException;

  /**
   * 현재 인덱스 정보의 추정 크기를 반환한다. 실제 크기와 차이가 날 수 있다.
   * 
   * @return 인덱스 크기 (byte)
   */
  public long approxSize();

  /**
   * 현재 인덱스 정보를 디스크에 저장하고, 작업 대상 인덱스를 새로운 위치로 지정한다.
   */
  public void flushAndRestart() throws NxException;

  /**
   * 인덱싱 작업을 종료한다.
   */
  public void close() throws NxException;
}
