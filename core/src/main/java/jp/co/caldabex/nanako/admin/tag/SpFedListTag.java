/*
 * Renders SP federation search results as HTML and writes it to the JSP output in one print. The
 * container sets the attributes through the setters, then calls doStartTag. doStartTag checks the
 * required attributes and builds the markup in a buffer: either a no-match message, or a header
 * row plus up to nod rows read from the SpFedSearchList cursor. The header and cells of the column
 * named by the condition's sort key get a highlight. Group names come from the groups map via
 * TagUtil.genGroupName.
 */
package jp.co.caldabex.nanako.admin.tag;

import java.io.IOException;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.ResourceBundle;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import jp.co.caldabex.nanako.admin.bean.SpFedSearchList;
import jp.co.caldabex.nanako.admin.model.Group;
import jp.co.caldabex.nanako.admin.model.SpFedSearchCondition;
import jp.co.caldabex.nanako.admin.tag.util.TagUtil;
import jp.co.caldabex.util.Utilities;

/**
 * SPフェデレーション一覧表示タグ
 */
public class SpFedListTag extends TagSupport {
	/** リソースバンドル  */
	static ResourceBundle rbSpfed = ResourceBundle.getBundle("spfed", Utilities.getAdminLocale());

	/**
	 * Only the value "result" produces markup; any other value prints an empty string.
	 */
	private String status;
	/**
	 * Read as a cursor: each row is selected with absolute(i) before its columns are read.
	 */
	private SpFedSearchList spfedSearchList;
	/**
	 * Rows to show, as a decimal string. It is parsed for the loop limit and also passed back
	 * verbatim into the update and delete button calls.
	 */
	private String nod;
	private SpFedSearchCondition spfedSearchCondition;
	/**
	 * Passed unchanged into the update and delete button calls, alongside nod.
	 */
	private String presentIndex;
	/**
	 * Not part of the required-attribute check; handed as is to genGroupName for every row.
	 */
	private LinkedHashMap<Integer, Group> groups = null;

	// 色クラス
	private final static String CLR_CELL_KEY = "SpFedLargeTitleBG";
	/**
	 * CLR_CELL_KEY is the header class for the column matching the sort key; CLR_CELL is used for
	 * every other sortable header.
	 */
	private final static String CLR_CELL = "SpFedSmallTitleBG";

	/**
	 * 開始タグ処理
	 * @return SKIP_BODY
	 * @throws JspException 例外
	 */
	@Override
	public int doStartTag() throws JspException {
		try {
			// null check.
			if (status == null || spfedSearchList == null || nod == null ||
				spfedSearchCondition == null || presentIndex == null) {
				// A missing required attribute ends the tag with a JspException wrapping a
				// NullPointerException, before anything is printed.
				throw new JspException(new NullPointerException());
				}

			// Stays empty when the condition has no sort key, so no column matches and nothing is
			// highlighted.
			String sortKey = "";

			StringBuffer sb = new StringBuffer();

			// 検索結果を表示する場合
			if (status.equals("result")) {
				// With zero rows only the message table is emitted, made of the lb.noCase and
				// lb.retry texts joined together.
				if (spfedSearchList.size() == 0) {
					sb.append("<table cellpadding=\"3\" cellspacing=\"1\" border=\"0\">");
					sb.append("<tr valign=\"bottom\" bgcolor=\"#FFFFFF\">");
					sb.append("<td nowrap class=\"text01\"><b>");
					sb.append(rbSpfed.getString("lb.noCase"));
					sb.append(rbSpfed.getString("lb.retry"));
					sb.append("</b></td>");
					sb.append("</tr>");
					sb.append("</table>");
					sb.append("<hr><br>");
				} else {
					int numberOfDisp = 20; // デフォルト：20

					if (nod != null) {
						// A value that is not an integer throws NumberFormatException, which the
						// catch below turns into a JspException.
						numberOfDisp = Integer.parseInt(nod);
					}

					if (spfedSearchCondition.getSortkey() != null) {
						sortKey = spfedSearchCondition.getSortkey();
					}

					// This row and cell are closed after the loop, so the result table sits inside
					// a single cell.
					sb.append("<tr>");
					sb.append("<td>");
					sb.append("<table cellpadding=\"3\" cellspacing=\"1\" border=\"0\">");

					String strCellKey = "#003366";
					// Gives data cells of the sorted column a left and right border, so that
					// column appears framed from top to bottom.
					String strCelLine = " STYLE=\"border-color:" + strCellKey + "; border-style:solid; border-width:0px 1px 0px 1px;\" ";
					int titleBarCounter = 0;	// タイトルバー出力行数を定義
					// The header row is built once and reused each time it is repeated in the
					// loop.
					StringBuffer sbttl = new StringBuffer();
					sbttl.append("<tr valign=\"bottom\" class=\"SpFedSmallTitleBG\">");
					sbttl.append("<td nowrap class=\"text01\" align=\"center\"><b><font color=\"#FFFFFF\">");
					sbttl.append(rbSpfed.getString("lb.update"));
					sbttl.append("</font></b></td>");
					sbttl.append("<td nowrap class=\"text01\" align=\"center\"><b><font color=\"#FFFFFF\">");
					sbttl.append(rbSpfed.getString("lb.del"));
					sbttl.append("</font></b></td>");
					sbttl.append("<td nowrap class=\"text01 ");
					sbttl.append(sortKey.equals("SP_NAME") ? CLR_CELL_KEY : CLR_CELL);
					sbttl.append("\"><b>");
					// Each sortable header calls launch with its column name and 'sort', so
					// clicking it re-sorts by that column.
					sbttl.append("<a href=\"Javascript:launch('SpFedSearchInput','SP_NAME','','sort','','');\" TARGET=\"SECUREMATRIX_MAIN\">");
					sbttl.append("<font color=\"#FFFFFF\">&nbsp;");
					sbttl.append(rbSpfed.getString("lb.spName"));
					sbttl.append("&nbsp;</font></a></b></td>");
					sbttl.append("<td nowrap class=\"text01 ");
					sbttl.append(sortKey.equals("USER_ID") ? CLR_CELL_KEY : CLR_CELL);
					sbttl.append("\"><b>");
					sbttl.append("<a href=\"Javascript:launch('SpFedSearchInput','USER_ID','','sort','','');\" TARGET=\"SECUREMATRIX_MAIN\">");
					sbttl.append("<font color=\"#FFFFFF\">&nbsp;");
					sbttl.append(rbSpfed.getString("lb.userId"));
					sbttl.append("&nbsp;</font></a></b></td>");
					sbttl.append("<td nowrap class=\"text01 ");
					sbttl.append(sortKey.equals("GROUP_ID") ? CLR_CELL_KEY : CLR_CELL);
					sbttl.append("\"><b>");
					sbttl.append("<a href=\"Javascript:launch('SpFedSearchInput','GROUP_ID','','sort','','');\" TARGET=\"SECUREMATRIX_MAIN\">");
					sbttl.append("<font color=\"#FFFFFF\">&nbsp;");
					sbttl.append(rbSpfed.getString("lb.userGrp"));
					sbttl.append("&nbsp;</font></a></b></td>");
					sbttl.append("<td nowrap class=\"text01 ");
					sbttl.append(sortKey.equals("FEDERATION_TYPE") ? CLR_CELL_KEY : CLR_CELL);
					sbttl.append("\"><b>");
					sbttl.append("<a href=\"Javascript:launch('SpFedSearchInput','FEDERATION_TYPE','','sort','','');\" TARGET=\"SECUREMATRIX_MAIN\">");
					sbttl.append("<font color=\"#FFFFFF\">&nbsp;");
					sbttl.append(rbSpfed.getString("lb.spfedType"));
					sbttl.append("&nbsp;</font></a></b></td>");
					sbttl.append("<td nowrap class=\"text01 ");
					sbttl.append(sortKey.equals("FEDERATION_VALUE") ? CLR_CELL_KEY : CLR_CELL);
					sbttl.append("\"><b>");
					sbttl.append("<a href=\"Javascript:launch('SpFedSearchInput','FEDERATION_VALUE','','sort','','');\" TARGET=\"SECUREMATRIX_MAIN\">");
					sbttl.append("<font color=\"#FFFFFF\">&nbsp;");
					sbttl.append(rbSpfed.getString("lb.spfedValue"));
					sbttl.append("&nbsp;</font></a></b></td>");
					sbttl.append("</tr>");
					String titleBar = sbttl.toString();

					// The loop limit is the smaller of nod and the row count. For example, nod 20
					// with 7 rows gives 7, and with 35 rows gives 20.
					int roopEnd = numberOfDisp;

					if(roopEnd > spfedSearchList.size()) {
						roopEnd = spfedSearchList.size();
					}

					String htmlEscUsrID = null;
					String htmlEscSpname = null;
					String htmlEscSpfedType = null;
					String htmlEscSpfedValue = null;

					String strSpFederationNo = null;

					// Counts from 1 because the cursor's absolute positions are 1-based.
					for (int i=1; i <= roopEnd; i++) {	// for each in numberOfDisp/SpFed.
						spfedSearchList.absolute(i);

						htmlEscUsrID = TagUtil.htmlEscape(spfedSearchList.getString("USER_ID"));
						htmlEscSpname = TagUtil.htmlEscape(spfedSearchList.getString("SP_NAME"));
						htmlEscSpfedType = TagUtil.htmlEscape(spfedSearchList.getFederationType());
						// Unlike the three values above, this one is not passed through
						// htmlEscape; it comes from getFederationValueForHtml.
						htmlEscSpfedValue = spfedSearchList.getFederationValueForHtml();

						// The federation number identifies the row in the update and delete calls
						// below.
						strSpFederationNo = Integer.toString(spfedSearchList.getInt("SP_FEDERATION_NO"));

						// The counter is 0 before rows 1, 11, 21 and so on, so the header repeats
						// every ten rows. For example, 25 rows give three headers.
						if (titleBarCounter == 0) {	// 出力行に達したかを判定
							sb.append(titleBar);
						}
						// Wraps to 0 after the tenth row of each block, which triggers the next
						// header.
						if (++titleBarCounter == 10) { // 現在の出力タイトル行数を加算
							titleBarCounter = 0;
						}

						sb.append("<tr class=\"SpFedItemNameBG\">");

						// update
						sb.append("<td nowrap class=\"text01\" align=\"center\">");
						// The button produces launch('SpFedInput', no, '', 'update', '',
						// presentIndex, nod), so the page position and page size travel with the
						// edit request.
						sb.append("&nbsp;<input type=\"button\" name=\"CHG_BTN\" value=\"");
						sb.append(rbSpfed.getString("bt.update"));
						sb.append("\" onClick=\"launch('SpFedInput','");
						sb.append(strSpFederationNo);
						sb.append("','','update','','");
						sb.append(presentIndex);
						sb.append("','");
						sb.append(nod);
						sb.append("');\">&nbsp;");
						sb.append("</td>");

						// delete
						sb.append("<td nowrap class=\"text01\" align=\"center\">");
						sb.append("&nbsp;<input type=\"button\" name=\"DEL_BTN\" value=\"");
						sb.append(rbSpfed.getString("bt.delete"));
						// The button produces actionDelete(no, 'delete', '', presentIndex, nod),
						// with the same paging values as the update button.
						sb.append("\" onClick=\"actionDelete('");
						sb.append(strSpFederationNo);
						sb.append("','delete','','");
						sb.append(presentIndex);
						sb.append("','");
						sb.append(nod);
						sb.append("');\">&nbsp;");
						sb.append("</td>");

						sb.append("<td nowrap class=\"text01\" ");
						sb.append(sortKey.equals("SP_NAME") ? strCelLine : "");
						sb.append(">");
						sb.append(htmlEscSpname);
						sb.append("<br></td>");

						sb.append("<td nowrap class=\"text01\" ");
						sb.append(sortKey.equals("USER_ID") ? strCelLine : "");
						sb.append(">");
						sb.append(htmlEscUsrID);
						sb.append("<br></td>");

						sb.append("<td nowrap class=\"text01\" ");
						sb.append(sortKey.equals("GROUP_ID") ? strCelLine : "");
						sb.append(">");
						// The group cell is resolved from the row's GROUP_ID through the groups
						// map.
						sb.append(TagUtil.genGroupName(
								groups
								,spfedSearchList.getInt("GROUP_ID")
								));
						sb.append("<br></td>");

						sb.append("<td nowrap class=\"text01\" ");
						sb.append(sortKey.equals("FEDERATION_TYPE") ? strCelLine : "");
						sb.append(">");
						sb.append(htmlEscSpfedType);
						sb.append("<br></td>");

						sb.append("<td nowrap class=\"text01\" ");
						sb.append(sortKey.equals("FEDERATION_VALUE") ? strCelLine : "");
						sb.append(">");
						sb.append(htmlEscSpfedValue);
						sb.append("<br></td>");

						sb.append("</tr>");
					}

					sb.append("</table>");
					sb.append("</td>");
					sb.append("</tr>");
				}
			}
			// Printed even when status is not "result", in which case the buffer is empty.
			pageContext.getOut().print(sb.toString());
			return SKIP_BODY;
		} catch (NumberFormatException e) {
			throw new JspException(e);
		} catch (SQLException e) {
			throw new JspException(e);
		} catch (IOException e) {
			throw new JspException(e);
		}
	}

	/**
	 * 終了タグ処理
	 * @return EVAL_PAGE
	 */
	@Override
	public int doEndTag() {
		// Lets the rest of the page be processed after the tag.
		return EVAL_PAGE;
	}

	/**
	 * @return nodを戻します。
	 */
	public String getNod() {
		return nod;
	}

	/**
	 * @param nod nodを設定します。
	 */
	public void setNod(String nod) {
		this.nod = nod;
	}

	/**
	 * @return presentIndexを戻します。
	 */
	public String getPresentIndex() {
		return presentIndex;
	}

	/**
	 * @param presentIndex presentIndexを設定します。
	 */
	public void setPresentIndex(String presentIndex) {
		this.presentIndex = presentIndex;
	}

	/**
	 * @return statusを戻します。
	 */
	public String getStatus() {
		return status;
	}

	/**
	 * @param status statusを設定します。
	 */
	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * @return spfedSearchConditionを戻します。
	 */
	public SpFedSearchCondition getSpfedSearchCondition() {
		return spfedSearchCondition;
	}

	/**
	 * @param spfedSearchCondition spfedSearchConditionを設定します。
	 */
	public void setSpfedSearchCondition(SpFedSearchCondition spfedSearchCondition) {
		this.spfedSearchCondition = spfedSearchCondition;
	}

	/**
	 * @return spfedSearchListを戻します。
	 */
	public SpFedSearchList getSpfedSearchList() {
		return spfedSearchList;
	}

	/**
	 * @param spfedSearchList spfedSearchListを設定します。
	 */
	public void setSpfedSearchList(SpFedSearchList spfedSearchList) {
		this.spfedSearchList = spfedSearchList;
	}

	/**
	 * @param value groupsを設定します。
	 */
	public void setGroups(LinkedHashMap<Integer, Group> value) {
		// There is no matching getter; the map is used only by doStartTag.
		this.groups = value;
	}

}
