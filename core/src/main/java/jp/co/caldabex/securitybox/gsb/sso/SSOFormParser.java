/*
 * Collects name=value pairs from an HTML page as a callback of the Swing HTML parser. It gathers
 * the first form's action query pairs, each named input with its value, and the selected option of
 * each named select, all in document order in param. Once the first form ends, formcnt is positive
 * and every later start or simple tag is ignored.
 */
package jp.co.caldabex.securitybox.gsb.sso;

import java.util.ArrayList;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;

final class SSOFormParser extends HTMLEditorKit.ParserCallback {

	private String name;
	private String method;
	private String action;
	private String uri;
	/**
	 * Holds the ';'-separated segments between the action URI and its query.
	 */
	private ArrayList session = new ArrayList();
	private ArrayList param   = new ArrayList();
	/**
	 * Counts closed forms. Any value above zero stops collection.
	 */
	private int formcnt = 0;
	private String select;

	public ArrayList getParam() {
		return param;
	}

	/**
	 * Inputs are gathered wherever they appear until the first form closes. Values are added as
	 * found, with no URL encoding, and a missing value gives "name=".
	 */
	public void handleSimpleTag(HTML.Tag tag, MutableAttributeSet attr, int pos) {
		if ( formcnt > 0 ) { return; }
		if ( tag == HTML.Tag.INPUT ) {
			String name = (String)attr.getAttribute(HTML.Attribute.NAME);
			if ( name == null ) { return; }
			String value = (String)attr.getAttribute(HTML.Attribute.VALUE);
			if ( value != null ) {
				param.add(name + "=" + value);
			} else {
				param.add(name + "=");
			}
		}
	}

	public void handleStartTag(HTML.Tag tag, MutableAttributeSet attr, int pos) {
		if ( formcnt > 0 ) { return; }
		if ( tag == HTML.Tag.FORM ) {
			name = (String)attr.getAttribute(HTML.Attribute.NAME);
			method = (String)attr.getAttribute(HTML.Attribute.METHOD);
			action = (String)attr.getAttribute(HTML.Attribute.ACTION);
			getParameter();
		} else if ( tag == HTML.Tag.SELECT ) {
			select = (String)attr.getAttribute(HTML.Attribute.NAME);
		} else if ( tag == HTML.Tag.OPTION && select != null ) {
			// Only the presence of the selected attribute counts. A selected option without a
			// value gives "select=".
			String check = (String)attr.getAttribute(HTML.Attribute.SELECTED);
			if ( check != null ) {
				String value = (String)attr.getAttribute(HTML.Attribute.VALUE);
				if ( value != null ) {
					param.add(select + "=" + value);
				} else {
					param.add(select + "=");
				}
			}
		}
	}

	public void handleEndTag(HTML.Tag tag, int pos) {
		if ( tag == HTML.Tag.FORM ) {
			formcnt++;
		} else if ( tag == HTML.Tag.SELECT ) {
			// Closing a select stops later options from being recorded under its name.
			select = null;
		}
	}

	/** action属性をURI、';'区切りのセッション情報、'&'区切りのクエリーパラメータに分解する。 */
	private void getParameter() {
		// For example, "/login.do;sid=X?a=1&b=2" gives uri "/login.do", session ["sid=X"] and
		// params "a=1" and "b=2". Empty segments from repeated separators are skipped.
		if ( action == null ) { return; }
		int ix1 = action.indexOf(';');
		int ix2 = action.indexOf('?');
		if ( ix2 == -1 ) { ix2 = action.length(); }
		if ( ix1 == -1 ) { ix1 = ix2; }
		uri = action.substring(0, ix1);
		int st = ix1+1;
		while ( st < ix2 ) {
			int ed = action.indexOf(';', st);
			if ( ed == -1 ) { ed = ix2; }
			if ( st == ed ) { st++; continue; }
			session.add(action.substring(st, ed));
			st = ed + 1;
		}
		st = ix2+1;
		while ( st < action.length() ) {
			int ed = action.indexOf('&', st);
			if ( ed == -1 ) { ed = action.length(); }
			if ( st == ed ) { st++; continue; }
			param.add(action.substring(st, ed));
			st = ed + 1;
		}
	}
}
