/*
 * Saves uploaded content into a directory, sends stored files to an HTTP response and deletes
 * files by path. saveFile writes the content to a temporary file beside the target and first
 * renames any existing target to a backup. It records the target, temporary and backup files in
 * shared fields. commitSaveFile or rollbackFile then read those fields, so one of them must follow
 * saveFile on the same instance. The static helpers read the "filename" and "content" entries of
 * the upload table.
 */
package jp.co.caldabex.framework.entity;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.http.HttpServletResponse;

import jp.co.caldabex.util.CommonException;

/**
 * 実際にファイルの保存処理などを行うク
 * ラス
 */
public class FileAccessor {

  // テンポラリファイル、バックアップファイル用ファイル拡張子
  static public final String TEMP_FILE_EXT = ".temp";
  static public final String BACKUP_FILE_EXT = ".back";

	/**
	 * Set by each saveFile call; commitSaveFile renames tempFile onto this path and rollbackFile
	 * restores the backup to it.
	 */
	protected File targetFile = null;
	protected File tempFile = null;
	/**
	 * Non-null after saveFile has moved an existing target aside; commitSaveFile deletes it and
	 * rollbackFile renames it back.
	 */
	protected File backupFile = null;
	
	public FileAccessor() {
	}

	/**
	 * 保存処理を確定します。テンポラリファイルをそのままターゲット
	 * ファイル名にリネーム（テンポラリファイル作成前に同名ファイル
	 * が存在した場合は削除）します。
	 * 
	 * @exception CommonException ファイル名変更に失敗
	 */
	public void commitSaveFile() throws CommonException {

		// テンポラリファイル名をターゲットファイル名にリネーム
		if (!tempFile.renameTo(targetFile)) {
			// Thrown before the backup is touched, so rollbackFile can still restore the previous
			// file.
			String msg = "テンポラリファイルのリネームに失敗しました：";
			CommonException comex = new CommonException(
					msg + targetFile.toString());

			comex.setErrorCode("002003");
			throw comex;
		}

		// バックアップファイル削除
		if ((backupFile != null) && !backupFile.delete()) {
			// By this point the new file already has the target name, so a backup that cannot be
			// deleted raises no error.
			String msg = "バックアップファイルの削除に失敗しました：";
		}
	}
	
	/**
	 * 指定されたパスのファイルを削除します
	 * 
	 * @param path ファイル絶対パス文字列
	 * @throws CommonException 削除対象ファイルが存在しない場合、
	 *                         または、削除に失敗した場合
	 */
	public void deleteFile(String path) throws CommonException {
		File file = new File(path);
		
		// A missing file and a failed delete both use code 002005; only the message tells them
		// apart.
		if(!file.exists()) {
			String msg = "削除対象のファイルが存在しません。path["+path+"]";
			CommonException comex = new CommonException(msg);

			comex.setErrorCode("002005");
			throw comex;
		}
		
		if(!file.delete()) {
			String msg = "ファイル削除に失敗しました。path["+path+"]";
			CommonException comex = new CommonException(msg);

			comex.setErrorCode("002005");
			throw comex;
		}
	}

	/**
	 * @param table ファイル情報を格納しているハッシュテーブル
	 * @return ファイル名
	 */
	public static String getFilename(Hashtable table) {
		String fullName = (String) table.get("filename");
		// Only a backslash counts as a separator: "C:\dir\a.txt" gives "a.txt", while "dir/a.txt"
		// is returned whole.
		int pos = fullName.lastIndexOf("\\");

		if (pos == -1) {
			return fullName;
		} else {
			return fullName.substring(pos + 1);
		}
	}

	/**
	 * @return ファイルサイズ（KB）
	 */
	public static long getFileSize(Hashtable table) {
		byte[] buff = (byte[]) table.get("content");

		if (buff.length == 0) {
			return 0L;
		} else {
			// Rounds to the nearest KB: 1536 bytes gives 1.5 and then 2, and 400 bytes gives 0.39
			// and then 0, which is raised to 1. Any non-empty content reports at least 1 KB.
			double real = buff.length / 1024.0;
			long size = Math.round(real);

			if (size == 0) {
				size = 1L;
			}
			return size;
		}
	}

	/**
	 * ファイルダウンロード処理を行う
	 * @param res レスポンス
	 * @param mode inline or attachment
	 * @param filePath ファイルパス
	 * @param fileName ファイル名
	 */
	public void loadFile(HttpServletResponse res, String mode,
			String filePath, String fileName) throws CommonException {
		// ４．ＳＪＩＳ文字列に変換
		String encodedFileName = null;

		try {
			// Encodes the name as Shift_JIS and reads those bytes back as ISO-8859-1, so each byte
			// becomes one header character and the raw Shift_JIS bytes reach the client.
			encodedFileName = new String(fileName.getBytes("SJIS"),
					"8859_1");
		} catch (IOException ioe) {
			CommonException comex = new CommonException(
					"エンコード方式がサポートされません" + ioe.getMessage());

			comex.setErrorCode("002002");
		}

		// １．ダウンロードファイルの存在チェックの実装
		File file = new File(filePath);

		if (!file.exists()) {
			CommonException comex = new CommonException(
					"ダウンロードファイルが存在しません：" + filePath);

			comex.setErrorCode("002002");
			throw comex;
		}

		// ２．ダウンロードファイルの読込権限有無の存在チェックの実装
		if (!file.canRead()) {
			CommonException comex = new CommonException(
					"ダウンロードファイルを読めません：" + filePath);

			comex.setErrorCode("002002");
			throw comex;
		}

		try {
			// A generic binary type, so the browser treats the body as raw bytes; mode selects
			// inline or attachment in the header below.
			res.setContentType("application/octet-stream");
		      
		      // ５．ダウンロードファイルを実行してもファイルを開かないようにする
		      // ６．ダウンロードファイルが無理やりファイル開くようにする
		      res.setHeader("Content-Disposition",
		    		  mode + "; filename=\"" + encodedFileName + "\"");
		      
		      // ３．連続的にファイルをＥＮＣＯＤＥしないように、Buffer（４０９６）で排除しながら、
		      // バイナリファイルを転送
		      DataOutputStream out = new DataOutputStream(res.getOutputStream());
		      FileInputStream in = new FileInputStream(filePath);
		      // Copies the file in 4096-byte chunks until read returns -1, writing only the bytes
		      // actually read in each pass.
		      byte[] buffer = new byte[4096];
		      int readbyte = 0;
		      
		      while((readbyte = in.read(buffer)) != -1) {
		          out.write(buffer, 0, readbyte);
		      }
		      
		      in.close();
		      out.close();
		} catch (IOException ioe) {
			CommonException comex = new CommonException(
					"ファイルのロードに失敗しました" + ioe.getMessage());

			comex.setErrorCode("002002");
			throw comex;
		}

	}

	/**
	 * 例外発生時の動作などに対応するためロールバックメソッドを用意
	 */
	public void rollbackFile() {
		if(backupFile != null) {
			// The backup is restored before the temporary file is removed, so the previous file is
			// back under the target name.
			if (!backupFile.renameTo(targetFile)) {
			}
		}

		if (tempFile.exists()) {
			if (!tempFile.delete()) {
			}
		}
	}

	/**
	 * 引数の内容をファイルに保存し、ファイルサイズを返します。
	 * 保存先にファイルが存在した場合はバックアップ処理を行いま
	 * す。また、ファイルの存在チェックはファイル名の一致だけで判断。
	 * 
	 * @param path 保存先のディレクトリパス
	 * @param name 保存するファイル名
	 * @param table ファイルの中身、ファイル名、サイズを格納している
	 *                 ハッシュテーブル
	 * @return 保存ファイルのサイズ（byte）
	 * @exception CommonException ファイルのリネームに失敗した場合、また
	 *            はテンポラリファイル作成に失敗した場合に発生します。
	 */
	public long saveFile(String path, String name, Hashtable table)
			throws CommonException {
	    // Both helper files sit beside the target, e.g. "a.txt" uses "a.txt.temp" and
	    // "a.txt.back".
	    String tempFileName = name + TEMP_FILE_EXT;
	    String backupFileName = name + BACKUP_FILE_EXT;
	    File filePath = new File(path);

	    targetFile = new File(filePath, name);
	    tempFile = new File(filePath, tempFileName);

	    // 保存先ディレクトリ外を指すファイル名は受け付けない
	    boolean inside;

	    try {
	      // Both sides are canonical, so "." and ".." are resolved. A name such as "../x" lands
	      // outside the directory and is refused. An IOException also counts as outside.
	      inside = isInside(new File(filePath, ".").getCanonicalFile(),
	          targetFile.getCanonicalFile());
	    } catch (IOException ioe) {
	      inside = false;
	    }

	    if (!inside) {
	      CommonException comex = new CommonException(
	          "保存先ディレクトリ外のファイル名です：" + name);

	      comex.setErrorCode("002001");
	      throw comex;
	    }

	    // Only a name match is checked; an existing file of that name is moved to the backup,
	    // overwriting nothing yet.
	    if (targetFile.exists()) {

	      // 存在する場合は一旦バックアップファイルにリネーム
	      backupFile = new File(filePath, backupFileName);

	      if (!targetFile.renameTo(backupFile)) {
	        // Cleared so that a later rollbackFile does not rename a backup that was never
	        // created.
	        backupFile = null;

	        CommonException comex = new CommonException(
	        		 "ファイルのリネームに失敗しました：" + backupFileName);

	        comex.setErrorCode("002001");
	        throw comex;
	      }
	    } else {

	      // ディレクトリが存在しない場合は生成
	      if (!filePath.exists() && !filePath.mkdirs()) {
	        // The directory is created only in this branch; an existing target already proves that
	        // the directory exists.
	        CommonException comex = new CommonException(
	            "ディレクトリ作成に失敗しました：" + filePath.toString());

	        comex.setErrorCode("002001");
	        throw comex;
	      }
	    }

	    // テンポラリフォルダへの登録
	    byte[] buff = (byte[]) table.get("content");

	    // The temp file is written even for empty content, so commitSaveFile has a file to
	    // rename and an empty upload saves an empty file.
	    try {
	      // On failure, rollbackFile puts any backup back and removes a partly written temporary
	      // file before the error is raised.
	      FileOutputStream fos = new FileOutputStream(tempFile);

	      fos.write(buff);
	      fos.close();
	    } catch (IOException ioe) {

	      // テンポラリフォルダへのファイル生成失敗時のロールバック処理
	      rollbackFile();

	      CommonException comex = new CommonException(
	          "テンポラリへの保存に失敗しました" + ioe.getMessage());

	      comex.setErrorCode("002001");
	      throw comex;
	    }

	    // サイズはテンポラリファイルのサイズを返す
	    return tempFile.length();

	}

	/**
	 * target が base ディレクトリ配下にあるかを判定します。
	 */
	private static boolean isInside(File base, File target) {
		// Walks the ancestors of target and compares each with base. Both must be canonical for
		// equals to match. With base /data and target /data/sub/a.txt, /data/sub is checked and
		// then /data matches. A target equal to base returns false.
		for (File p = target.getParentFile(); p != null; p = p.getParentFile()) {
			if (p.equals(base)) {
				return true;
			}
		}
		return false;
	}

}
