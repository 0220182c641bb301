/*
 * Reads messages from one or more resource bundles for a chosen locale and looks up a key in the
 * order the base names were given. Each bundle's entries are copied into a Properties object and
 * cached in a static map keyed by locale and then by base name, so later instances with the same
 * locale and base name reuse that object. The formatted getMessage variants fill placeholders with
 * MessageFormat.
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
 * メッセージバンドルクラス
 */
public class SMXBridgeMessageBundle {

	/** ロガー */
	private static Logger logger = Logger.getLogger(SMXBridgeMessageBundle.class.getName());
	/** ロガーdebug有効判定 */
	private static boolean LOGGER_DEBUG = logger.isDebugEnabled();

	// FIELD
	/** プロパティ */
	private Properties[] propses;


	// MEMBER

	/** ロケールごとのプロパティマップ */
	private static HashMap<Locale, HashMap<String, Properties>> localeProps = new HashMap<Locale, HashMap<String, Properties>>();

	// CONSTANTS
	/** 言語 english */
	private static final String LANGUAGE_ENGLISH   = "english";
	/** 言語 japanese */
	private static final String LANGUAGE_JAPANESE = "japanese";


	// METHOD

	/**
	 * コンストラクタ
	 * @param baseNames ベース名
	 * @param locale ロケール
	 * @param localeText ロケールテキスト
	 */
	public SMXBridgeMessageBundle(String[] baseNames, Locale locale, String localeText) {
		if( LOGGER_DEBUG )
			logger.debug("SMXBridgeMessageBundle");
		// Precedence runs from localeText ("english" or "japanese") to the locale argument to the
		// JVM default; any other text is ignored.
		Locale localeUse = Locale.getDefault();
		if( locale != null ) localeUse = locale;
		if( localeText  != null ) {
			if( localeText.equals(LANGUAGE_ENGLISH) )
				localeUse = Locale.ENGLISH;
			else if( localeText.equals(LANGUAGE_JAPANESE) )
				localeUse = Locale.JAPANESE;
		}
		if( LOGGER_DEBUG )
			logger.debug("locale :"+localeUse);

		if( baseNames == null ) {
			logger.warn("baseNames is null");
			// An empty array makes every non-empty lookup return null.
			propses = new Properties[0];
			return;
		}
		propses = new Properties[baseNames.length];

		for( int i=0 ; i<baseNames.length; i++ ) {
			String baseName = baseNames[i];
			// The array keeps the order of baseNames, so for a key that appears in several
			// bundles, the earliest base name wins.
			propses[i] = this.getProperties(baseName, localeUse);
		}
	}

	/**
	 * メソッド プロパティの取得
	 * @param baseName ベース名
	 * @param locale ロケール
	 * @return プロパティ
	 */
	private Properties getProperties(String baseName, Locale locale) {
		if( LOGGER_DEBUG )
			logger.debug("getProperties");
		if( baseName == null ) {
			logger.warn("baseName is null");
			return new Properties();
		}

		// ロケール単位のマップを取得
		HashMap<String, Properties> localeMap = localeProps.get(locale);
		if( localeMap == null ) {
			synchronized(localeProps) {
				if( LOGGER_DEBUG )
					logger.debug("create new localMap:"+locale);
				localeMap = new HashMap<String, Properties>();
				localeProps.put(locale, localeMap);
			}
		}

		// プロパティ作成
		Properties props = localeMap.get(baseName);
		if( props == null ) {
			synchronized(localeMap) {
				// A bundle that cannot be loaded yields empty Properties, and that empty object is
				// cached too, so this locale and base name are not loaded again.
				props = createProperties(baseName, locale);
				if( props == null ) {
					// 念のため空のプロパティを作成
					props = new Properties();
				}
				localeMap.put(baseName, props);
			}
		}
		return props;
	}

	/**
	 * メソッド プロパティの作成
	 * @param baseName ベース名
	 * @param locale ロケール
	 * @return プロパティ
	 */
	private Properties createProperties(String baseName, Locale locale) {
		if( LOGGER_DEBUG )
			logger.debug("createProperties");
		Properties props = null;

		if( baseName != null && locale != null ) {
			// ベース名とロケールよりバンドルを取得
			ResourceBundle bundle;
			try {
				// ResourceBundle may fall back to a parent or default-locale bundle when no exact
				// match exists.
				bundle = ResourceBundle.getBundle(baseName, locale);
			} catch( MissingResourceException e ) {
				logger.error("failed getBoundle :"+e.getMessage());
				e.printStackTrace();
				return new Properties();
			}
			props = new Properties();

			// ResouseBundleからキーを取得
			Enumeration<String> enume = bundle.getKeys();
			// getKeys also includes keys inherited from parent bundles, so fallback entries get
			// copied as well.
			while( enume.hasMoreElements() ) {
				String key = enume.nextElement();
				String value = bundle.getString(key);
				props.setProperty(key, value);
			}
		} else {
			logger.warn("baseName or locale is null");
			props = new Properties();
		}
		return props;
	}

	/**
	 * キーに対応するメッセージを返す。
	 * @param key キー
	 * @return キーに対応するメッセージ
	 */
	public String getMessage(String key) {
		if( key == null ) {
			logger.fatal("Argument null");
			return null;
		}
		// An empty key returns "" without searching any bundle.
		if( key.equals("") )
			return "";

		String strRet = null;
		for( Properties props : propses ) {
			strRet = props.getProperty(key);
			if( strRet != null )
				break;
		}
		// null is returned when no loaded bundle has the key.
		if( strRet == null )
			logger.fatal("Can't find resource for bundle "+key);

		return strRet;
	}

	/**
	 * メッセージを返す。
	 * @param key キー
	 * @param arg 引数
	 * @return メッセージ
	 */
	public String getMessage(String key, String arg) {
		String strFormat = getMessage(key);
		// A missing format or a null arg both give null rather than a partly filled message.
		if( strFormat == null ) {
			return null;
		}
		if( arg == null ) {
			logger.fatal("Argument null");
			return null;
		}
		// arg fills placeholder {0} in the stored pattern.
		return MessageFormat.format(strFormat, arg);
	}

	/**
	 * メッセージを返す。
	 * @param key キー
	 * @param args 引数の配列
	 * @return メッセージ
	 */
	public String getMessage(String key, String[] args) {
		String strFormat = getMessage(key);
		if( strFormat == null ) {
			return null;
		}
		if( args == null ) {
			logger.fatal("Argument null");
			return null;
		}
		// The cast passes the array as the varargs list, so args[0] fills {0}, args[1] fills {1},
		// and so on.
		return MessageFormat.format(strFormat, (Object[]) args);
	}
}
