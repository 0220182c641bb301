package jp.co.caldabex.securitybox.gsb.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 *   　文字列の配列を、反復列挙で出力する。
 *   <p>
 *   本クラスインスタンスを生成し、
 *   次の配列文字列を渡す必要がある。
 *   </p>
 *   <p>
 *   次の配列文字列を渡すと、
 *   配列の要素数を格納し、本クラスインスタンスを生成する。
 *   もし、次の配列文字列にヌルを渡すと、
 *   配列の要素数をゼロにし、本クラスインスタンスを生成する。
 *   </p>
 *
 */
public class StringEnumeration implements Enumeration {

    /** 配列の文字列 */
    private String[] name;
    /** 配列位置 */
    private int i = 0;
    /** 配列の要素数 */
    private int length = 0;
    
    
    /**
     *   　配列文字列を格納し、反復列挙で出力する本クラスインスタンスを生成する。
     *   
     *   @param name String[] 次の配列文字列
     */
    public StringEnumeration(String[] name) {
        // A null array is kept as is; length stays 0, so hasMoreElements() is false from the start
        // and name is never dereferenced.
        this.name = name;
        if (name != null) length = name.length;
    }

    /**
     *   　次の要素があるかを返す。
     *   
     *   @return boolean 次の要素があるかどうか
     */
    public boolean hasMoreElements() {
        return i < this.length;
    }

    /**
     *   　次の要素を取り出す。
     *   
     *   @return Object 次の要素
     */
    public Object nextElement() {
        // Bounds check uses the stored length, so a null array fails here with
        // NoSuchElementException rather than NullPointerException.
        if (i >= this.length) throw new NoSuchElementException(
                                            "No More Element");
        return this.name[i++];
    }
}
