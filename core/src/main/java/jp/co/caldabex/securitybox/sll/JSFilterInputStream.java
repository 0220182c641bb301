package jp.co.caldabex.securitybox.sll;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * javascriptのコメントを取り除くOV.
 * ダブル、シングルクォートで囲まれたリテラル中はコメント処理を
 * 行わない。
 *
 */
public final class JSFilterInputStream extends FilterInputStream {

    /** CVS用リビジョン文字列OV　*/
        public static final String revision = "$Revision: 1.1 $";
    /**リードデータの保証サイズOV*/
    private static final int safeSize = 2;

    /** バッファに読み込んだデータの配列OV　*/
    private byte[] buff;

    /** バッファの有効データのインデックスOV */
    private int count = safeSize;

    /** バッファの読み取り位置インデックスOV　*/
    private int pos = safeSize;

    /** リテラル処理中のフラグOV   */
    private int literal = 0;
    /**
     * Literal states for the literal field. The ERROR bit is OR'ed onto SINGLEQUATE or DOUBLEQUATE
     * after a backslash, marking the next byte as escaped so it cannot close the literal.
     */
    private final static int NORMAL = 0;
    private final static int SINGLEQUATE = 1;
    private final static int DOUBLEQUATE = 2;
    private final static int ERROR = 4;

    /** eofのフラグOV   */
    private boolean eof = false;

    /**
     * コンストラクタOV.
     * 入力ストリームとバッファサイズ指定を受ける。
     * @param in InputStream
     * @param size int
     */
    public JSFilterInputStream(InputStream in, int size) {
        super(in);

        if(size <= 0) {
            throw  new IllegalArgumentException("Buffer size <= 0");
        }
        // The safeSize bytes at the front of the array are reserved for data carried over from the
        // previous fill.
        buff = new byte[size + safeSize];
    }

    /**
     * 1バイトの整数データとして読み取るOV.
     * @return 読み取ったデータ、終端の場合は-1OV
     */
    public synchronized int read() throws IOException {
        ensureOpen();
        return read1();
    }

    /**
     * バイト配列にストリームからデータを読み取るOV.
     * 配列が0の場合は読み取りをスキップするがnullの場合はNullPointerExceptionをスローするOV.
     * @param b 読取りバッファとなるバイト配列OV
     * @return 読み取りバイト数OV
     */
    public synchronized int read(byte[] b) throws IOException {
        ensureOpen();
        return read1(b, 0, b.length);
    }

    /**
     * バイト配列にストリームからデータを読み取るOV.
     *配列へのoff、lenがOutOfBoundsになるとIndexOutOfBoundsExceptionをスローするOV.
     * @param b 読取りバッファとなるバイト配列OV
     * @param off バイト配列の書き込み開始位置OV
     * @param len バイト配列の書き込み長さOV
     * @return 読み取りバイト数OV
     */
    public synchronized int read(byte[] b, int off, int len) throws IOException {
        ensureOpen();
        // ORs off, len, off+len and the space left; any negative value sets the sign bit, which
        // also catches int overflow of off+len. For example, off=2 and len=-1 give a negative
        // result and throw.
        if ((off | len | (off + len) | (b.length - (off + len))) < 0) {
            throw new IndexOutOfBoundsException();
        }
        return read1(b, off, len);
    }

    /**
     * 読み取り位置をnバイトスキップするOV.
     * @param n スキップバイト数OV
     * @return スキップバイト数OV
     */
    public synchronized long skip(long n) throws IOException {
        ensureOpen();
        if(n <= 0) return 0;

        long i = 0;
        for(i = 0; i < n; i++) {
            // Skipping counts filtered bytes one at a time, so comment text does not count toward
            // n.
            if(read1() != -1) continue;
            break;
        }
        return i;
    }

    /**
     * 内部バッファの未読バイト数と元ストリームの読み込み可能バイト数の
     * 合計を返す。
     * @return int
     */
    public synchronized int available() throws IOException {
        ensureOpen();
        // Counts unfiltered bytes, so it can exceed what read returns once comments are removed.
        return count - pos + in.available();
    }

    /**
     * クローズを行う
     * 2回目以降の呼び出しでは何もしない。
     */
    public void close() throws IOException {
        // A second close does nothing; after close, every read, skip or available call throws
        // "Stream closed" from ensureOpen.
        if(in == null) return;

        in.close();
        in = null;
        buff = null;
    }

    /**
     * マーキング処理を行わないOV.
     * @param readlimit int
     */
    public synchronized void mark(int readlimit) {}

    /**
     * mark/resetはサポートしないため例外をスローするOV.
     */
    public synchronized void reset() throws IOException {
        throw new IOException("mark/reset not supported");
    }

    /**
     * マーキングをサポートしないOV.
     * @return boolean
     */
    public boolean markSupported() {
        return false;
    }

    /**
     * インプットストリームが閉じられていないかを確認し
     * 閉じている場合は例外OVをスローする。
     */
    private void ensureOpen() throws IOException {
        if (in == null) throw new IOException("Stream closed");
    }

    /**
     * コメントを取り除いたデータをバイト配列に読み取るOV.
     * @param b 読取りバッファとなるバイト配列OV
     * @param off バイト配列の書き込み開始位置OV
     * @param len バイト配列の書き込み長さOV
     * @return 読み取りバイト数OV
     */
    private int read1(byte[] b, int off, int len) throws IOException {
        if(len == 0) return 0;
        int max = off + len;
        int cnt = off;
        int c;
        while(cnt < max) {
            c = read1();
            if(c == -1) break;
            b[cnt++] = (byte) c;
        }
        cnt = cnt - off;
        // -1 is returned only when no byte was copied; a partial read that hits the end returns
        // its count.
        return (cnt > 0)? cnt : -1;
    }

    /**
     * 内部バッファからの1バイト整数データの取得OV
     * 必要に応じて元のデータを読み出す。
     * ダブル、シングルクォートが途中にある場合はコメント処理を
     * 行わない。
     *
     * @return 取得したデータ、終端の場合は-1OV
     */
    private int read1() throws IOException {

        int c = readNormal();

        if(c == -1) return -1;

        if(isLiteral(c)){
            // 現在リテラル処理中か、リテラル処理の中だった
            return c;
        }
        c = readCommentFilter(c);
        return c;
    }
    /**
     * 内部バッファから1バイトの整数データを取得OV
     * 必要に応じて元のストリームからデータを読み取ることでバッファ内の読取り位置を更新する。
     * この関数ではリテラルの処理は行わない。
     * @return 取得したデータ、終端の場合は-1OV
     */
    private int readNormal() throws IOException {
        // On refill, the last safeSize bytes of the current data are copied to the front and new
        // data goes after them. With size 1024 the array holds 1026 bytes, and a full fill sets
        // count to 1026 and pos to 2.
        if(pos >= count) {
            if(eof) return -1;

            System.arraycopy(buff, count - safeSize, buff, 0, safeSize);
            int n = in.read(buff, safeSize, buff.length - safeSize);
            // Zero or a negative count is treated as the end; once eof is set, every later call
            // returns -1 without touching the stream.
            if(n <= 0) {
                count = pos = safeSize;
                eof = true;
                return -1;
            }
            count = n + safeSize;
            pos = safeSize;
        }
        // Masking keeps byte 0xFF as 255, so -1 remains reserved for end of stream.
        return ((int) buff[pos++]) & 0xff;
    }

    /**
     * 文字cがリテラルの一部の場合、リテラルフラグを更新した上で
     * trueを返す。
     * @param c int
     * @return boolean trueがリテラル
     */
    private boolean isLiteral(int c) {

        // Outside a literal, an opening quote switches state and is itself returned as literal
        // text.
        if(literal == NORMAL) {
            if(c == '"') {
                literal = DOUBLEQUATE;
            }else if(c == '\'') {
                literal = SINGLEQUATE;
            }else {
                return false;
            }
            return true;
        }
        // The byte right after a backslash passes through unchanged and clears the escape bit, so
        // \" does not close a double-quoted literal.
        if((literal & ERROR) != 0) {
            literal = literal &(~ERROR);
            return true;
        }
        if(literal == DOUBLEQUATE) {
            if(c == '"') {
                literal = NORMAL;
            }else if(c == '\\') {
                literal = literal | ERROR;
            }else if(c == '\r'|| c == '\n') {
                // 改行でリテラルを終了する
                literal = NORMAL;
                return false;
            }
        }else {
            if(c == '\'') {
                literal = NORMAL;
            }else if(c == '\\') {
                literal = literal | ERROR;
            }else if(c == '\r' || c == '\n') {
                literal = NORMAL;
                return false;
            }
        }
        return true;
    }

    /**
     * コメントをフィルタするOV.
     * 次の文字によりブロックコメントと行コメントを取り除く。
     * クォーテーション中のスラッシュには対処していない。
     * @param c 整数データOV
     * @return 次のデータのうち最初の1つOV
     */
    private int readCommentFilter(int c) throws IOException {

        while(c == '/') {
            int tc = readNormal();
            if(tc == '*') {
                c = readCommentBlockFilter();
            }else if(tc == '/') {
                c = readCommentLineFilter();
            }else {
                // Not a comment: the lookahead byte is stepped back so it is read again on the
                // next call, and the '/' is returned alone. At end of stream posBack does nothing.
                posBack();
                return c;
            }
        }
        return c;
    }

    /**
     * ブロック形式のコメントのフィルタOV.
     * @return ブロック形式のコメントの終わった後の最初の1つOV
     */
    private int readCommentBlockFilter() throws IOException {

        int c = readNormal();
        while(true) {
            if(c == '*') {
                c = readNormal();
                if(c == '/') {
                    break;
                }
            }else if(c == -1) {
                return -1;
            }else {
                c = readNormal();
            }
        }
        return readNormal();
    }

    /**
     * 行形式のコメントのフィルタOV.
     * @return 行形式のコメントの終わりの改行文字OV
     */
    private int readCommentLineFilter() throws IOException {

        int c = readNormal();
        // Stops at the first CR or LF and returns it, keeping the line break, so "x//c\ny" yields
        // "x\ny".
        while(c != '\r' && c != '\n') {
            if(c == -1) return -1;
            c = readNormal();
        }
        return c;
    }
    /**
     * バッファの読み取り位置を1つ戻す。
     * 連続して2度以上は実行すべきでない。
     */
    private void posBack() {
        // At end of stream the buffer was reset, so there is no byte to step back to.
        if(this.eof) return;
        pos--;
    }
}
