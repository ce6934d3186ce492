/*
 * Splits chars from a Reader into lines inside one reusable buffer. nextLine looks for '\n' from
 * pos, and if it finds none, fillBuffer moves the unread tail to index 0 and reads more before the
 * scan restarts. A line longer than the buffer comes back in buffer-sized pieces, a '\r' before
 * the break is dropped, and lineNum counts the lines returned.
 */
package m2.core.util.io;

import aiur.forge.util.vector.CharVector;

import java.io.IOException;
import java.io.Reader;

/**
 * テキストファイルを行単位で読み込む。最初に指定されたバッファサイズ分だけファイルから読み込み、その中でまだ未読の部分だけを再び
 * バッファの先頭に移し、続きをファイルから読み込むといった動作をする。
 * <p>
 * Readerで文字に変換された後の内容をバッファに保持するため、バッファ内の位置をそのままファイル始端からの
 * バイトオフセットとみなすことはできない。
 * 
 */
public class InBufferLineReader {

  private final static int DEFAULT_BUFFER_SIZE = 16 * 1024;

  private char[] buffer;

  private int pos;

  /**
   * In nextLine this is the end of the filled part of buffer; read uses it instead as the count of
   * chars not yet returned.
   */
  private int valid;

  private Reader r;

  /**
   * Once this is set, fillBuffer only compacts and never calls the Reader again.
   */
  private boolean isEof;

  public int lineNum;

  public InBufferLineReader(Reader r, int bufSize) {
    this.r = r;
    buffer = new char[bufSize];
    valid = 0;
    isEof = false;
    lineNum = 0;
  }

  public InBufferLineReader(Reader r) {
    this(r, DEFAULT_BUFFER_SIZE);
  }

  public int read() throws IOException {
    if (valid == 0) {
      valid = r.read(buffer);
      if (valid <= 0) {
        valid = 0;
        return -1;
      }
      pos = 0;
    }

    valid--;
    return (int) buffer[pos++] & 0xFFFF;
  }

  private boolean fillBuffer() throws IOException {
    assert valid >= 0 : "valid = " + valid;
    // With a 16-char buffer, pos 10 and valid 16 leave 6 unread chars at indexes 0..5.
    if (pos < valid) {
      int leftSize = valid - pos;
      System.arraycopy(buffer, pos, buffer, 0, leftSize);
      pos = 0;
      valid = leftSize;
    } else {
      pos = 0;
      valid = 0;
    }

    if (isEof) {
      return false;
    }

    int sizeNeed = buffer.length - valid; // 1つ途中で切れても強制的に一つなげる。
    int readSize = r.read(buffer, valid, sizeNeed);
    if (readSize == -1) {
      isEof = true;
    }
    if (readSize >= 0) {
      valid += readSize;
      return true;
    } else {
      return false; // 2つの意味があるので、呼び出し側で、posとvalidを比較する必要あり。
    }
  }

  /**
   * @param cv
   * 
   * @return EOFに到達したらfalse.
   * 
   * @throws IOException
   */
  public boolean nextLine(CharVector cv) throws IOException {
    assert pos <= valid : "pos=" + pos + ",valid=" + valid;
    if (pos >= valid) {
      if (!fillBuffer()) {
        return false;
      }
    }
    int cursor = pos;
    for (; cursor < valid; cursor++) {
      if (buffer[cursor] == '\n') {
        break;
      }
    }

    // No '\n' from pos on. If used lines sit before pos, or the buffer still has room before EOF,
    // compact and read more, then scan again from the start.
    if (cursor == valid) {
      // Compacting helps only if used lines before pos can be dropped or the Reader may still add
      // chars; otherwise the buffer holds one over-long line or the input is spent.
      if (pos != 0 || (!isEof && valid < buffer.length)) {
        fillBuffer();
        return nextLine(cv);
      } else {
        // EOFに到達したケースと、bufferのサイズを超えるほど大きい行
        assert cursor - pos > 0 : "cursor=" + cursor + ", pos=" + pos;

        int start = pos;
        pos = cursor;
        if (buffer[cursor - 1] == '\r') { // \r\n 改行逃し
          cursor--;
        }
        cv.init(buffer, start, cursor - start);
        lineNum++;
        return true;
      }
    } else {
      int start = pos;
      pos = cursor + 1;
      // For an empty line cursor equals start, so buffer[cursor - 1] would read the previous
      // line's char or index -1.
      if(cursor > start) {
        if (buffer[cursor - 1] == '\r') { // \r\n 改行逃し
          cursor--;
        }
      }
      cv.init(buffer, start, cursor - start);
      lineNum++;
      return true;
    }
  }

  public void close() throws IOException {
    if (r == null) {
      return;
    }
    r.close();
    r = null;
    buffer = null;
  }

}
