/*
 * Process-wide singleton cache that maps a file path to that file's JavaScript bytes with comments
 * stripped by JSFilterInputStream. get(String) returns the cached bytes and reloads the file when
 * its last-modified time differs from the one recorded at load. Entries are never evicted; they
 * are only replaced, or removed when a reload fails. Every lookup and load runs while holding the
 * map's lock, so callers for different files wait on each other.
 */
package jp.co.caldabex.securitybox.sll;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * javascript用キャッシュOV
 * パスのキーと、JSFilterファイルオブジェクトの
 * マップとして実装OV.
 * 取得時、JSファイルオブジェクト生成時に更新日を比較しておリ
 * キャシュを更新する仕組みとするが、
 * dispose系のメソッドはない。
 *
 */
public final class JSCache {

    /** CVS用リビジョン文字列OV　*/
        public static final String revision = "$Revision: 1.1 $";


    private static final JSCache instance = new JSCache();

    /**
     * Keys are File.getPath() strings and values are JSResource objects; all access synchronizes
     * on this map.
     */
    private final HashMap cache = new HashMap();

    private JSCache() {
    }

    /**
     * JSCacheのインスタンスを取得するOV.
     *
     * @return キャッシュマネージャオブジェクトOV
     */
    public static JSCache getInstance() {
        return instance;
    }
    /**
     * パスをkeyにキャッシュからバイト配列を取得するOV。
     * 必要に応じて元ファイルを読み出しキャッシュを生成する。
     * 当メソッドではIOをひとまとめに処理する。
     * @param name パス
     * @return バイト配列OV
     */
    public Object get(String name) {
        // Any IOException is printed and turned into null; JavaScriptServlet skips null results.
        try {
            JSResource jsres = get(new File(name));
            return jsres.bytes;
        }catch (IOException ex){
            ex.printStackTrace();
            return null;
        }
    }

    private JSResource get(File file) throws IOException {
        synchronized(cache){
            String path = file.getPath();
            JSResource jsres = (JSResource) cache.get(path);

            // For a missing file, File.lastModified() returns 0, so a cached entry counts as
            // modified, and the reload throws FileNotFoundException.
            if((jsres == null) || jsres.isModified(file)) {
                try{
                    jsres = new JSResource(file);
                }catch(IOException ex){
                    // The old entry is dropped so a file that can no longer be read is not served
                    // from its earlier content.
                    cache.remove(path);
                    throw ex;
                }
                cache.put(path, jsres);
            }
            return jsres;
        }
    }
    private final class JSResource {

        /** CVS用リビジョン文字列OV　*/
        public static final String revision = "$Revision: 1.1 $";
        private byte[] bytes;
        private long lastMod;

        JSResource(File file) throws IOException {
            load(file);
            lastMod = file.lastModified();
        }
        private void load(File file) throws IOException {
            InputStream is = null;
            try {
                is = new FileInputStream(file);
                is = new JSFilterInputStream(is, 1024);
                ByteArrayOutputStream os = new ByteArrayOutputStream(
                        (int)(file.length()));
                int c;
                byte[] buff = new byte[1024];
                while((c = is.read(buff, 0, buff.length)) != -1) {
                    os.write(buff, 0, c);
                }
                bytes = os.toByteArray();
            }finally{
                try{
                    if(is != null) is.close();
                }catch(IOException ex){}
            }
        }
        private boolean isModified(File file) {
            long last = file.lastModified();
            if(this.lastMod != last) return true;
            return false;
        }
    }
}
