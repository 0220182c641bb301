/*
 * Builds one service-provider row from an SP info bean and its group and virtual-group permission
 * beans. The ID, kind, access path, assertion term, metadata and summary are read into a SAML
 * response object, from which a permission object and a normalized URL scheme are derived. SQL
 * failures from the bean getters are rethrown as SPException with their own code. The string form
 * joins the fields with tabs.
 */
package jp.co.caldabex.securitybox.gsb.sp;

import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;

import jp.co.caldabex.nanako.admin.bean.SPGrpPermit;
import jp.co.caldabex.nanako.admin.bean.SPInfo;
import jp.co.caldabex.nanako.admin.bean.SPVgrpPermit;
import jp.co.caldabex.nanako.saml.SAMLException;
import jp.co.caldabex.nanako.saml.SPSAMLResponse;

final class SPRow {

	int sp_no;

	String access_path;

	SPSAMLResponse assertion;

	SPPermission permission;

	String scheme;

	private static final String SP_NO = "SP_ID";

	private static final String SP_KIND = "SP_KIND";

	private static final String SP_ACCESS_PATH = "ACCESS_PATH";

	private static final String SP_METADATA = "SP_METADATA";

	private static final String SP_ASSERTION_TERM = "SAML_ASSERTION_TERM";

	private static final String SP_SUMMARY = "SP_SUMMARY";

	private static final String ERR_NULL_BEAN = "SPC006";

	private static final String ERR_INVALID_URL = "SPC007";

	private static final String ERR_INVALID_SCHEME = "SPC008";

	private static final String ERR_FAILED_SP_INFO = "SPC010";

	private static final String ERR_INVALID_ARGUMENT = "SPC011";

	SPRow(final SPInfo sp, final SPGrpPermit grp, final SPVgrpPermit vgrp)
			throws SPException, SAMLException {
		if (sp == null) {
			throw new SPException(ERR_NULL_BEAN);
		}

		try {
			this.sp_no = sp.getInt(SP_NO);
			// IDs of zero or below are rejected before any other column is read.
			if (this.sp_no <= 0) {
				throw new SPException(ERR_INVALID_ARGUMENT);
			}

			final int sp_kind = sp.getInt(SP_KIND);
			this.access_path = sp.getString(SP_ACCESS_PATH);
			final int assertionTerm = sp.getInt(SP_ASSERTION_TERM);
			final byte[] metadata = sp.getBytes(SP_METADATA);
			final String summary = sp.getString(SP_SUMMARY);

			this.assertion = new SPSAMLResponse(assertionTerm, metadata,
					sp_kind, summary);
		} catch (final SQLException e) {
			throw new SPException(ERR_FAILED_SP_INFO, e);
		}

		// The permission object receives the ID only after it has passed the check above.
		this.permission = SPPermission.newInstance(this.sp_no, grp, vgrp);

		// only http and https action URLs are accepted
		final URL url;
		try {
			// The action URL is read back from the assertion just built, so a bad URL is reported
			// only after the SAML object has been created.
			url = new URL(this.assertion.getActionParameter());
		} catch (final MalformedURLException e) {
			throw new SPException(ERR_INVALID_URL, e);
		}
		final String scm = url.getProtocol();
		if ("http".equalsIgnoreCase(scm)) {
			this.scheme = "http";
		} else if ("https".equalsIgnoreCase(scm)) {
			this.scheme = "https";
		} else {
			throw new SPException(ERR_INVALID_SCHEME);
		}
	}

	@Override
	public String toString() {
		final StringBuffer buf = new StringBuffer();

		// Output is the class description followed by each field, with a tab before each.
		buf.append(this.getClass().toString());
		buf.append("\t");
		buf.append(this.sp_no);
		buf.append("\t");
		buf.append(this.access_path);
		buf.append("\t");
		buf.append(this.assertion.toString());
		buf.append("\t");
		buf.append(this.permission.toString());
		buf.append("\t");
		buf.append(this.scheme);

		return buf.toString();
	}
}
