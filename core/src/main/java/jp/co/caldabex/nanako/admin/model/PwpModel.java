package jp.co.caldabex.nanako.admin.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import jp.co.caldabex.nanako.server.ComServ;
import jp.co.caldabex.util.Utilities;

/**
 * The full password policy model for the admin screens. The checked setters come from PwpAuth;
 * this class adds the password type, the default passwords, the prohibited image list and the
 * screen helpers that PwpAuth leaves empty. The image helpers read the default image password,
 * stored encrypted as in password_info (pairs "F"+char for fixed characters and "P"+two-digit
 * matrix position for image cells).
 */
public class PwpModel extends PwpAuth implements Pwp {

	private String password_type;
	private String default_password;
	private String default_image_password;
	private String pwpol_prohibition;
	private ArrayList prohibitionImage;
	private Hashtable urlParameters;

	public String getPassword_type() {
		return password_type;
	}
	public void setPassword_type(String password_type) {
		this.password_type = password_type;
	}

	public String getDefault_password() {
		return default_password;
	}
	public void setDefault_password(String default_password) {
		this.default_password = default_password;
	}

	/**
	 * The default password as the input field shows it: the characters of the decrypted value
	 * ("F"+char pairs), HTML-escaped. An empty value gives "".
	 */
	public String getDefault_passwordForJSP() {
		if (default_password == null || default_password.length() == 0) {
			return "";
		}
		String strOriginalDP = ComServ.deCrypt(default_password);
		StringBuffer sbRetDP = new StringBuffer();
		// Each stored character takes two positions, the "F" and the character, so only the odd
		// positions are kept. For example, "FaFb" gives "ab", and an unpaired last position is
		// dropped by the integer division.
		int iTimes = strOriginalDP.length() / 2;
		for (int i = 0; i < iTimes; i++) {
			sbRetDP.append(strOriginalDP.substring((i * 2) + 1, (i * 2) + 2));
		}
		return Utilities.HTMLEscape(sbRetDP.toString());
	}

	public String getDefault_image_password() {
		return default_image_password;
	}
	public void setDefault_image_password(String default_image_password) {
		this.default_image_password = default_image_password;
	}

	public String getPwpol_prohibition() {
		return pwpol_prohibition;
	}
	public void setPwpol_prohibition(String pwpol_prohibition) {
		this.pwpol_prohibition = pwpol_prohibition;
	}

	public ArrayList getProhibitionImage() {
		return prohibitionImage;
	}
	public void setProhibitionImage(ArrayList prohibitionImage) {
		this.prohibitionImage = prohibitionImage;
	}

	public Hashtable getUrlParameters() {
		return urlParameters;
	}
	public void setUrlParameters(Hashtable urlParameters) {
		this.urlParameters = urlParameters;
	}

	/**
	 * " checked" when the password type (from the returned URL parameters when set, else from
	 * the model) equals iType, else "".
	 */
	public String getTypeChecked(int iType) {
		// Once urlParameters is set, a missing PASSWORD_TYPE gives "" even when password_type has
		// a value.
		String s = (urlParameters == null) ? password_type : (String) urlParameters.get("PASSWORD_TYPE");
		try {
			// A value that is not a number is caught below and also gives "", so a bad parameter
			// only leaves every type unchecked.
			if (s == null || s.equals("") || Integer.parseInt(s) != iType) {
				return "";
			}
			return " checked";
		} catch (NumberFormatException e) {
			return "";
		}
	}

	private String decryptedImage() {
		// Null and empty both give "", so the image helpers return an empty map, empty text, or a
		// grid of all "□".
		if (default_image_password == null || default_image_password.length() == 0) {
			return "";
		}
		return ComServ.deCrypt(default_image_password);
	}

	/**
	 * Matrix position (as a string without leading zero) to the click numbers (1-based) made on
	 * it.
	 */
	public HashMap getImageMap() {
		HashMap imgMap = new HashMap();
		String strOriginalIP = decryptedImage();
		int index = 0;
		int count = 1;
		// A "P" entry takes three positions and any other entry takes two. Each "P" must be
		// followed by two digits, or substring or parseInt throws.
		while (strOriginalIP.length() > index) {
			if (strOriginalIP.charAt(index) == 'P') {
				// Parsing drops the leading zero, so "05" and "5" both give the key "5".
				String strMap = String.valueOf(Integer.parseInt(strOriginalIP.substring(index + 1, index + 3)));
				Vector mapClkNo = (Vector) imgMap.get(strMap);
				if (mapClkNo == null) {
					mapClkNo = new Vector();
					imgMap.put(strMap, mapClkNo);
				}
				mapClkNo.add(Integer.toString(count));
				// Only image cells advance the click number. For example, "FaP05FbP05" maps "5" to
				// ["1", "2"].
				count++;
				index = index + 3;
			} else {
				index = index + 2;
			}
		}
		return imgMap;
	}

	/** The image password as text: fixed characters as they are, each image cell as "*". */
	public String getImageText() {
		StringBuffer image_text = new StringBuffer();
		String strOriginalIP = decryptedImage();
		int index = 0;
		while (strOriginalIP.length() > index) {
			if (strOriginalIP.charAt(index) == 'P') {
				image_text.append("*");
				// For example, "FaP12Fb" gives "a*b".
				index = index + 3;
			} else {
				image_text.append(strOriginalIP.substring(index + 1, index + 2));
				index = index + 2;
			}
		}
		return image_text.toString();
	}

	/** The 64 matrix cells as four 4x4 blocks side by side, used cells as "■", others "□". */
	public String getSimpleImage() {
		String strOriginalIP = decryptedImage();
		String[] portion = new String[64];
		for (int i = 0; i < portion.length; i++) {
			portion[i] = "□";
		}
		int index = 0;
		while (strOriginalIP.length() > index) {
			if (strOriginalIP.charAt(index) == 'P') {
				// The two digits must be 00 to 63 to index the 64-cell grid.
				portion[Integer.parseInt(strOriginalIP.substring(index + 1, index + 3))] = "■";
				index = index + 3;
			} else {
				index = index + 2;
			}
		}
		StringBuffer sbRetDP = new StringBuffer();
		for (int y = 0; y < 4; y++) {
			for (int tableIndex = 0; tableIndex < 4; tableIndex++) {
				// Cells 0 to 15 form the first block, 16 to 31 the second, and so on. For example,
				// block 2 at row 1 starts at 32 + 4 = 36, so it shows cells 36 to 39.
				int startPoint = (tableIndex * 16) + (y * 4);
				for (int x = 0; x < 4; x++) {
					sbRetDP.append(portion[startPoint + x]);
				}
				// The spacer goes only between blocks and "<BR>" only between rows, so nothing
				// follows the last cell.
				if (tableIndex < 3) {
					sbRetDP.append("&nbsp&nbsp&nbsp&nbsp");
				}
			}
			if (y < 3) {
				sbRetDP.append("<BR>");
			}
		}
		return sbRetDP.toString();
	}
}
