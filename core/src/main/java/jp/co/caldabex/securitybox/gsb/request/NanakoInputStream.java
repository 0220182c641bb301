/*
 * Serves a body held in a byte array as a servlet input stream. One index, pos, walks the array on
 * read and skip, and mark and reset save and restore it, so the body can be read again from any
 * marked point.
 */
package jp.co.caldabex.securitybox.gsb.request;

import java.io.IOException;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;

/**
 * バッファ済みのリクエストボディを再生する入力ストリームです。
 */
public class NanakoInputStream extends ServletInputStream {

  private final byte[] buf;
  private int pos = 0;
  private int mark = 0;

  /**
   * @param buf 再生するボディ (nullは空として扱います)
   */
  public NanakoInputStream(byte[] buf) {
    this.buf = (buf == null) ? new byte[0] : buf;
  }

  public int read() throws IOException {
    if (pos >= buf.length) {
      return -1;
    }
    // The mask returns 0 to 255, so a stored byte of -1 is not taken for end of stream.
    return buf[pos++] & 0xff;
  }

  public int read(byte[] b, int off, int len) throws IOException {
    if (b == null) {
      throw new NullPointerException();
    }
    if (off < 0 || len < 0 || len > b.length - off) {
      throw new IndexOutOfBoundsException();
    }
    // End of data is checked before len == 0, so at the end even a zero-length read returns -1.
    if (pos >= buf.length) {
      return -1;
    }
    if (len == 0) {
      return 0;
    }
    // Example: 10 bytes, pos 7 and len 5 give n = 3 and leave pos at 10.
    int n = Math.min(len, buf.length - pos);
    System.arraycopy(buf, pos, b, off, n);
    pos += n;
    return n;
  }

  public long skip(long n) throws IOException {
    if (n <= 0) {
      return 0;
    }
    long k = Math.min(n, (long)(buf.length - pos));
    pos += (int)k;
    return k;
  }

  public int available() throws IOException {
    return buf.length - pos;
  }

  public boolean markSupported() {
    return true;
  }

  /**
   * readlimit is ignored, since the whole body stays in buf.
   */
  public synchronized void mark(int readlimit) {
    mark = pos;
  }

  public synchronized void reset() throws IOException {
    pos = mark;
  }

  /**
   * ボディを全て読み終えたかを返します。
   */
  public boolean isFinished() {
    return pos >= buf.length;
  }

  /**
   * バッファから読むので常に読み込み可能です。
   */
  public boolean isReady() {
    return true;
  }

  /**
   * バッファ済みのボディなので、登録されたリスナーへ
   * 直ちにデータ到着と読み込み完了を通知します。
   */
  public void setReadListener(ReadListener readListener) {
    if (readListener == null) {
      throw new NullPointerException("readListener");
    }
    try {
      // The callbacks run inside this call. A finished body skips onDataAvailable, and an
      // IOException from either callback goes to onError.
      if (!isFinished()) {
        readListener.onDataAvailable();
      }
      readListener.onAllDataRead();
    } catch (IOException e) {
      readListener.onError(e);
    }
  }

}
