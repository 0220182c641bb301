package jp.co.caldabex.nanako.api.data;

import java.util.ArrayList;

/**
 * 自マシンサーバーのURLデータを管理するクラスです． <br>
 * このクラスの機能および動作概要は以下のとおりです．<br>
 *  <br>
 * 【機能】 <br>
 *   ・ nanakoapi.propsファイルから読み取った自マシンサーバの値を保持します．<br>
 *  <br>
 * 【動作概要】 <br>
 *   【入力】<br>
 *     ・なし <br>
 *   【出力】 <br>
 *     ・なし<br>
 *   【その他】<br>
 *     特になし <br>
 */
public final class NWAPI_MyServerData{
	/** ArryListオブジェクト */
	private ArrayList<String> _arrayList = null;

	/**
	 * NWAPI_MyServerDataオブジェクトを生成します．
	 */
	protected NWAPI_MyServerData(){
		_arrayList = new java.util.ArrayList<String>();
	}

	/**
	 * NWAPI_MyServerDataオブジェクトに値を追加します．
	 * @param myServer
	 */
	protected final void add(String myServer){
		// Null and empty URLs are dropped, so every stored index holds a non-empty string.
		if(myServer != null && !myServer.equals("")){
			_arrayList.add(myServer);
		}
	}

	/**
	 * 存在する自サーバURLを取得します．
	 * @param index
	 * @return
	 */
	protected final String getValue(int index){
		// An index past the end yields "" instead of throwing. A negative index is not checked
		// here.
		if(_arrayList.size() <= index){
			return "";
		}

		return _arrayList.get(index);
	}

	/**
	 * 存在する自サーバ情報を判定します．
	 * @param index
	 * @return
	 */
	protected final boolean isValue(int index){
		if(_arrayList.size() <= index){
			return false;
		}

		return true;
	}

	/**
	 * 存在する自サーバURLからホスト名を取得します．
	 * @param index
	 * @return
	 */
	protected final String getHostName(int index){
		if(_arrayList.size() <= index){
			return "";
		}

		String url = _arrayList.get(index);
		if(url == null || url.equals("")){
			return "";
		}

		int startIndex = url.indexOf("://");
		if(startIndex == -1){
			return "";
		}

		int lastIndex = url.indexOf('/', startIndex+3);
		if(lastIndex == -1){
			return "";
		}

		String hostName=url.substring(startIndex+3,lastIndex);

        // Strips a trailing ":port", so "h:8080" becomes "h".
        lastIndex = hostName.lastIndexOf(":");
		if(lastIndex<0){
			return hostName;
		}

		return hostName.substring(0,lastIndex);
	}

	/**
	 * 自サーバURLの数を取得します．
	 */
	protected final int getSize(){
		return _arrayList.size();
	}
}
