/*
 * Loads message templates from one or more resource bundle base names for a single chosen locale
 * and formats them on request. Loaded bundles are copied into Properties and kept in a static
 * two-level cache keyed by locale and then base name. Every instance therefore shares the same
 * loaded text. A constructor call resolves the locale and fills an array of Properties in
 * base-name order. The getMessage overloads then search that array and optionally apply
 * MessageFormat arguments.
 */
package jp.co.caldabex.securitybox.gsb.smxbridge;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

/**
 * メッセージプロパティを格納するクラス。<br>
 * 同じロケールのプロパティを読み込んだら、それをキャッシュする。<br>
 */
public class SMXBridgeMessageBundle {

	private static Logger logger = Logger
			.getLogger(SMXBridgeMessageBundle.class.getName());
	private static boolean LOGGER_DEBUG = logger.isDebugEnabled();

	/**
	 * One entry per base name, in the constructor's order; earlier entries win when a key appears
	 * in more than one.
	 */
	private Properties[] propses;
	/**
	 * Static, so a bundle loaded for a locale is reused by every later instance asking for the
	 * same locale and base name.
	 */
	private static HashMap<Locale, HashMap<String, Properties>> localeProps = new HashMap<Locale, HashMap<String, Properties>>();

	private static final String LANGUAGE_ENGLISH = "english";
	private static final String LANGUAGE_JAPANESE = "japanese";

	/**
	 * baseNames を一括で読み込むためのコンストラクタ。<br>
	 * @see java.util.ResourceBundle#getBundle(String).
	 * @param baseNames baseNames プロパティのベース名(複数指定でファイルは別れる)
	 * @param locale locale
	 * @param language language
	 */
	public SMXBridgeMessageBundle(String[] baseNames, Locale locale, String language) {
		if (LOGGER_DEBUG) {
			logger.debug("SMXBridgeMessageBundle");
		}
		// The language argument overrides the locale argument, which overrides the JVM default.
		// For example, locale JAPANESE with language "english" gives ENGLISH. An unrecognised or
		// differently cased language such as "English" keeps the locale.
		Locale usedLocale = Locale.getDefault();
		if (locale != null) {
			usedLocale = locale;
		}
		if (language != null) {
			if (language.equals(LANGUAGE_ENGLISH)) {
				usedLocale = Locale.ENGLISH;
			} else if (language.equals(LANGUAGE_JAPANESE)) {
				usedLocale = Locale.JAPANESE;
			}
		}
		if (LOGGER_DEBUG) {
			logger.debug("locale :" + usedLocale);
		}

		if (baseNames == null) {
			logger.warn("baseNames is null");
			// An empty array makes every non-empty key lookup return null.
			propses = new Properties[0];
			return;
		}

		propses = new Properties[baseNames.length];
		for (int i = 0; i < baseNames.length; i++) {
			String baseName = baseNames[i];
			propses[i] = getProperties(baseName, usedLocale);
		}
	}

	/**
	 * ロケールごとに基づきプロパティを取得する
	 * @param baseName baseNames プロパティのベース名(複数指定でファイルは別れる)
	 * @param locale ロケール
	 * @return プロパティ情報
	 */
	private Properties getProperties(String baseName, Locale locale) {
		if (LOGGER_DEBUG) {
			logger.debug("getProperties");
		}
		if (baseName == null) {
			logger.warn("baseName is null");
			return new Properties();
		}
		// First level of the cache: a new per-locale map is created and registered the first time
		// a locale is seen.
		HashMap<String, Properties> localeMap = localeProps.get(locale);
		if (localeMap == null) {
			synchronized (localeProps) {
				if (LOGGER_DEBUG) {
					logger.debug("create new localMap:" + locale);
				}
				localeMap = new HashMap<String, Properties>();
				localeProps.put(locale, localeMap);
			}
		}
		Properties props = localeMap.get(baseName);
		if (props == null) {
			synchronized (localeMap) {
				// A missing bundle is stored as an empty Properties, so later calls reuse it and
				// do not try to load it again.
				props = createProperties(baseName, locale);
				if (props == null) {
					props = new Properties();
				}
				localeMap.put(baseName, props);
			}
		}
		return props;
	}

	/**
	 * プロパティ情報を生成する
	 * @param baseName baseNames プロパティのベース名(複数指定でファイルは別れる)
	 * @param locale ロケール
	 * @return プロパティ情報
	 */
	private Properties createProperties(String baseName, Locale locale) {
		if (LOGGER_DEBUG) {
			logger.debug("createProperties");
		}
		Properties props = null;
		if (baseName != null && locale != null) {
			ResourceBundle bundle;
			try {
				// getBundle applies the standard fallback from the requested locale through the
				// default locale to the base bundle, and throws MissingResourceException only if
				// none is found.
				bundle = ResourceBundle.getBundle(baseName, locale);
			} catch (MissingResourceException e) {
				logger.error("failed getBoundle :" + e.getMessage());
				e.printStackTrace();
				return new Properties();
			}
			props = new Properties();
			// ResourceBundle.getKeys includes keys inherited from parent bundles, so fallback text
			// is copied into the Properties too.
			Enumeration<String> enume = bundle.getKeys();
			while (enume.hasMoreElements()) {
				String key = (String) enume.nextElement();
				String value = (String) bundle.getString(key);
				props.setProperty(key, value);
			}
		} else {
			logger.warn("baseName or locale is null");
			return new Properties();
		}
		return props;
	}

	/**
	 * キーを指定して、メッセージを取得する
	 * @param key メッセージのキー
	 * @return メッセージ
	 */
	public String getMessage(String key) {
		String strRet;
		if (key == null) {
			logger.fatal("Argument null");
			return null;
		}
		// An empty key returns "" directly without searching or logging.
		if (key.equals("")) {
			return "";
		}
		strRet = null;
		// The search stops at the first Properties holding the key. Null is returned, with a fatal
		// log, only if no base name defines it.
		for (Properties props : propses) {
			strRet = props.getProperty(key);
			if (strRet != null) {
				break;
			}
		}
		if (strRet == null) {
			logger.fatal("Can't find resource for bundle " + key);
		}
		return strRet;
	}

	/**
	 * メッセージテンプレートに引数（String型）を適用し、メッセージを取得する
	 * @param key メッセージのキー
	 * @param arg 引き数
	 * @return 加工済メッセージ
	 */
	public String getMessage(String key, String arg) {
		String strFormat = getMessage(key);
		if (strFormat == null) {
			return null;
		}
		if (arg == null) {
			logger.fatal("Argument null");
			return null;
		}
		// The argument fills {0}: a template "User {0} locked" with "abc" gives "User abc locked".
		// MessageFormat treats single quotes as escapes, so a literal apostrophe in a template
		// must be doubled.
		return MessageFormat.format(strFormat, arg);
	}

	/**
	 * メッセージテンプレートに引数（String型の配列）を適用し、メッセージを取得する
	 * @param key メッセージのキー
	 * @param args 引き数の配列
	 * @return 加工済メッセージ
	 */
	public String getMessage(String key, String[] args) {
		String strFormat = getMessage(key);
		if (strFormat == null) {
			return null;
		}
		if (args == null) {
			logger.fatal("Argument null");
			return null;
		}
		// The cast spreads the array as the varargs list, so args[0] fills {0}, args[1] fills {1},
		// and so on.
		return MessageFormat.format(strFormat, (Object[]) args);
	}
}
