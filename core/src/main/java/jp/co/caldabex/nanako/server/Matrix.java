/*
 * Picks a matrix resource generator from the request's authMethod and matrixGenMode once, at
 * construction, and keeps it for subclasses through getGenerator. A null or empty authMethod, or
 * any value other than "original", selects ComServ. "original" selects FlashMatrixGenerator when
 * the mode is "flash" and OfflineMatrixGenerator otherwise.
 */
package jp.co.caldabex.nanako.server;

import jp.co.caldabex.nanako.server.offline.FlashMatrixGenerator;
import jp.co.caldabex.nanako.server.offline.OfflineMatrixGenerator;

import org.apache.log4j.Logger;

/**
 * Matrixの為のディスパッチクラスです。<br>
 * authMethodを引数に受け取ってその後Matrixクラスを選択します。<br>
 * <br>
 */
public abstract class Matrix {

	private static Logger log = Logger.getLogger(Matrix.class);
	private static boolean LOGGER_DEBUG = log.isDebugEnabled();

	/**
	 * Matrix生成インターフェースを利用する。
	 */
	private MatrixResourceGenerator matrixResourceGenerator = null;

	/**
	 * 本クラスのインスタンスを生成します。<br>
	 * public Matrix(final String authMethod,final String matrixGenMode) <br>
	 * 
	 * @param authMethod authMethod
	 * @param matrixGenMode matrixGenMode
	 */
	public Matrix(final String authMethod, final String matrixGenMode) {
		if (LOGGER_DEBUG) {
			log.debug("Matrix Constructor.");
		}
		//引数のauthMethodからCC or Offlineを選択
		this.matrixResourceGenerator = select(authMethod, matrixGenMode);
	}

	/**
	 * select()で生成されたインタフェースを返す。
	 * @return インタフェース
	 */
	protected MatrixResourceGenerator getGenerator() {
		// Never null after construction, because every branch of select assigns a generator.
		return matrixResourceGenerator;
	}

	/**
	 * authmethodの値にCCかOriginalかでインスタンスを分けます。<br>
	 * private MatrixResourceGenerator select(String authMethod, String matrixGenMode)<br>
	 *
	 * @param authMethod authMethod
	 * @param matrixGenMode matrixGenMode
	 * @return MatrixResourceGenerator
	 */
	private MatrixResourceGenerator select(final String authMethod, final String matrixGenMode) {

		String matrixGenerateMode = matrixGenMode;
		MatrixResourceGenerator mg = null;

		if (matrixGenerateMode == null) {
			// A null mode is replaced by "others". This keeps the equals call below from seeing
			// null, and it sends "original" to OfflineMatrixGenerator.
			matrixGenerateMode = "others";
			if (LOGGER_DEBUG) {
				log.debug("matrixGenMode is null."
						+ "Different version access.Set matrixGenMode=" + matrixGenerateMode);
			}
		} else {
			if (LOGGER_DEBUG) {
				log.debug("matrixGenMode = " + matrixGenerateMode);
			}
		}

		if ((authMethod == null) || (authMethod.length() == 0)) {
			//authMethodが未指定(空要素)のリクエスト
			if (LOGGER_DEBUG) {
				log.debug("--> select cc");
			}

			// Null or empty authMethod is handled first, so the equals call below never sees null;
			// it gets the same ComServ as "cc".
			mg = new ComServ();

		} else if (authMethod.equals("original")) {

			//O）authmethodがオフラインで作動する場合
			if (matrixGenerateMode.equals("flash")) {
				//Flashの場合
				if (LOGGER_DEBUG) {
					log.debug("--> select original (Flash)");
				}
				mg = new FlashMatrixGenerator();
			} else {
				if (LOGGER_DEBUG) {
					log.debug("--> select original");
				}
				mg = new OfflineMatrixGenerator();
			}
		} else {
			//C）authmethodがccで作動する場合

			if (LOGGER_DEBUG) {
				log.debug("--> select cc");
			}
			// Any unrecognized authMethod, not only "cc", ends up with ComServ.
			mg = new ComServ();
		}

		return mg;
	}
}
