/*
 * Renders the paging control row for a user or group result list: previous and next buttons, a
 * summary of the total and the shown range, and a select box for the page size. It writes output
 * only when status is "result" and the list is non-empty; nod and presentIndex must then both be
 * numeric strings. Every control calls a page-side launch() function with listType, an action word
 * ("previous", "next" or "NOD") and position values. listType is passed through escapeJsString
 * because it sits inside a JavaScript string inside an HTML attribute.
 */
package jp.co.caldabex.nanako.admin.tag;

import java.util.List;
import java.util.ResourceBundle;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import jp.co.caldabex.util.Utilities;

/**
 * ユーザ・グループリスト表示を制御する．<BR>
 * リストの「次ページ」「前ページ」への切替とリスト表示件数の選択を行う．<BR>
 */
public class ListControlTag extends TagSupport {
	
	/***************************************************************************
	 * 処理ステータス
	 */
	private String status;
	/***************************************************************************
	 * 表示する情報数
	 */
    private String nod;
	/***************************************************************************
	 * 現在のインデックス
	 */
    private String presentIndex;
	/***************************************************************************
	 * 直前のリストタイプ
	 */
    private String listType;
	/**
	 * 表示する情報List
	 */
	private List userSearchList;

    
        
	/** リソースバンドル */
    static ResourceBundle rbGrp = ResourceBundle.getBundle(
            "group", Utilities.getAdminLocale());
	/***************************************************************************
	 * リスト制御行の作成を行うstartタグを実装するメソッド.<BR>
	 * <BR>
	 * @return SKIP_BODY<BR>
	 * @exception JspException<BR><UL>
	 *　　　      ・文字列を作成
	 *            ・PrintOut
	 * </UL>
	 */
	public int doStartTag() throws JspException {
		try {
			Object[] usrList = null;
			StringBuffer sb = new StringBuffer();
			// Any other status, a null list or an empty list prints an empty string.
			if(status != null && status.equals("result")) {
				if(userSearchList != null) {
					usrList = userSearchList.toArray();
					if (usrList.length == 0) {
						// リストが空のレイアウトは無し．
					} else { 
						int usrCnt = userSearchList.size();
						// 1ページに表示する情報数
						int numberOfDisp = Integer.parseInt(nod);
						// 表示開始リストインデックス
						int presentIndex = Integer.parseInt(this.presentIndex)+1;
						// 表示終了リストインデックス
						int lastIndex = 0;
						// Here presentIndex is the one-based position of the first shown item and
						// shadows the zero-based field; lastIndex is the one-based last shown
						// position. Example: field "10", nod "10" and 25 items give presentIndex
						// 11; 21 <= 25, so lastIndex is 20. With field "20", presentIndex is 21;
						// 31 > 25, so lastIndex is 25.
						if ((presentIndex + numberOfDisp) <= usrCnt) {
							lastIndex = presentIndex+numberOfDisp-1;
						} else {
							lastIndex = usrCnt;
						}
						// 「前ページ」ボタン表示時はTrue
						boolean preFlg = presentIndex-numberOfDisp>0;
						// 「次ページ」ボタン表示時はTrue
						boolean nextFlg = usrCnt>=presentIndex+numberOfDisp;
						// preFlg is true when at least nod items come before the first shown one,
						// and nextFlg when at least one item follows lastIndex. Example: 25 items
						// and nod 10 give presentIndex 1 with next only, 11 with both, and 21 with
						// previous only.
						String privilegeExplain = null;
						
						sb.append("<tr>");
						sb.append("<td>");
						sb.append("<table cellpadding=\"3\" cellspacing=\"1\" border=\"0\" width=\"100%\">");
						sb.append("<tr bgcolor=\"#003366\">");
						sb.append("<td nowrap class=\"text01\" align=\"left\">");
						sb.append("<table border=\"0\" cellspacing=\"0\" cellpadding=\"1\">");
						sb.append("<tr>");

						// The buttons pass presentIndex-nod or presentIndex+nod, both computed
						// from the one-based value, plus nod itself; from presentIndex 11 they
						// pass 1 and 21.
						if (preFlg) {
							sb.append("<td class=\"text01\" width=\"90\">");
							sb.append("<input type=\"button\" name=\"PREVIOUS_PAGE_BTN\" value=\"" + rbGrp.getString("lb.before"));
							sb.append(nod);
							sb.append(rbGrp.getString("lb.subject") + "\" onClick=\"launch('");
							sb.append(escapeJsString(listType));
							sb.append("','','','previous','");
							sb.append(presentIndex-numberOfDisp);
							sb.append("','");
							sb.append(nod);
							sb.append("');\">");
							sb.append("</td>");
						} else {
							// An empty cell of the same width stands in for a hidden button so the
							// layout keeps its width.
							sb.append("<td class=\"text01\" width=\"90\"><br></td>");
						}
						if (nextFlg){
							sb.append("<td class=\"text01\" width=\"90\">");
							sb.append("<input type=\"button\" name=\"NEXT_PAGE_BTN\" value=\"" + rbGrp.getString("lb.next"));
							sb.append(nod);
							sb.append(rbGrp.getString("lb.subject") + "\" onClick=\"launch('");
							sb.append(escapeJsString(listType));
							sb.append("','','','next','");
							sb.append(presentIndex+numberOfDisp);
							sb.append("','");
							sb.append(nod);
							sb.append("');\">");
							sb.append("</td>");
						} else {
							sb.append("<td class=\"text01\" width=\"90\"><br></td>");
						}
						sb.append("<td align=\"left\" valign=\"middle\">");
						// 表示件数の説明
						sb.append("<table border=\"0\" cellspacing=\"0\" cellpadding=\"3\">");
						sb.append("<tr>");
						sb.append("<td class=\"text01\"><b><font color=\"#FFFFFF\">");
						// The summary reads as the total, then the range presentIndex-lastIndex,
						// for example 25 and 11-20.
						sb.append(usrCnt);
						sb.append("&nbsp" + rbGrp.getString("lb.someSubject") + "&nbsp");
						sb.append(presentIndex);
						sb.append("-");
						sb.append(lastIndex);
						// 件表示
						sb.append("&nbsp" + rbGrp.getString("lb.subjectShow") + "</font></b></td>");
						sb.append("<td class=\"text01\"><b><font color=\"#FFFFFF\">" + rbGrp.getString("lb.subjectNum") + "</font></b></td>");
						sb.append("<td class=\"text01\">");
						sb.append("<select name=\"NOD_PARAM\" onChange=\"launch('");
						sb.append(escapeJsString(listType));
						sb.append("','','','NOD','");
						// Changing the page size passes the current one-based presentIndex and the
						// newly selected value.
						sb.append(presentIndex);
						sb.append("', this[this.selectedIndex].value);\">");

						// 表示件数の選択肢
						String selectType = null;
						// The options are 10, 20, … 100, and nod is parsed again on each pass; if
						// nod is not one of these values, no option is marked selected.
						for(int i=10;i<=100;i=i+10){
							if(i == Integer.parseInt(nod)){
								selectType = " selected";
							} else {
								selectType = " ";
							}
							sb.append("<option value=\"");
							sb.append(String.valueOf(i));
							sb.append("\"");
							sb.append(selectType);
							sb.append( ">" );
							sb.append(String.valueOf(i));
							sb.append("</option>");
						}
						sb.append("</select>");
						sb.append("</td>");
						sb.append("</tr>");
						sb.append("</table>");
						sb.append("</td>");
						sb.append("</tr>");
						sb.append("</table>");
						sb.append("</td>");
						sb.append("</tr>");
						sb.append("</table>");
						sb.append("</td>");
						sb.append("</tr>");
					}
				}
			}
			// The HTML is printed in one piece after it is fully built, so a failure while
			// building writes nothing.
			pageContext.getOut().print(sb.toString());
			return SKIP_BODY;
		} catch (Exception e) {
			// Any exception, including NumberFormatException from nod or presentIndex, becomes a
			// JspException carrying only the original message.
			e.printStackTrace();
			throw new JspException(e.getMessage());
		}
	}
	/***************************************************************************
	 * 何もせず終了する．<BR>
	 * <BR>
	 * @return EVAL_PAGE <BR><UL>
	 *                   ・タグの終了<BR></UL>
	 */
	public int doEndTag(){
		return EVAL_PAGE;
	}

	/**
	 * HTML属性内のJavaScript文字列リテラル用に文字列をエスケープする．
	 * @param value 対象文字列
	 * @return エスケープ後の文字列
	 */
	private static String escapeJsString(String value) {
		// String.valueOf turns a null listType into the text "null". Letters, digits, underscore,
		// hyphen and period pass through. Every other UTF-16 unit becomes a backslash, the letter
		// u and four hex digits, zero-padded because toHexString drops leading zeros. A char never
		// needs more than four hex digits. Example: a single quote, code 0x27, becomes
		// backslash-u0027. A character outside the Basic Multilingual Plane is written as two
		// escapes, one for each surrogate. The result therefore contains no quotes or angle
		// brackets.
		String s = String.valueOf(value);
		StringBuffer out = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
					|| (c >= '0' && c <= '9') || c == '_' || c == '-' || c == '.') {
				out.append(c);
			} else {
				String hex = Integer.toHexString(c);
				out.append("\\u");
				for (int j = hex.length(); j < 4; j++) {
					out.append('0');
				}
				out.append(hex);
			}
		}
		return out.toString();
	}
	/**
	 * 表示情報数を<BR>
	 * 表すnodを取得する．
	 * @return nod
	 */
	public String getNod() {
			return nod;
	}
		/**
		 * nod must be a numeric string whenever a non-empty list is shown; unlike the group list
		 * tag there is no default page size, so null fails as a JspException.
		 */
		public void setNod(String nod) {
			this.nod = nod;
	}
	public String getPresentIndex() {
		return presentIndex;
	}
	public void setPresentIndex(String presentIndex) {
		this.presentIndex = presentIndex;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public List getUserSearchList() {
		return userSearchList;
	}
	public void setUserSearchList(List userSearchList) {
		this.userSearchList = userSearchList;
	}
	
	/**
	 * 直前のリストタイプ
	 */
	public String getListType() {
		return listType;
	}
	/**
	 * 直前のリストタイプ
	 */
    public void setListType(String listType) {
    	// listType is the first argument of every launch() call this tag writes and is escaped
    	// each time.
    	this.listType = listType;
    }


}
