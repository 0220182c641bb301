/*
 * An OfflineMatrixGenerator variant that hands the separator "a" to the base class through
 * getSeparator and adds a getInstance factory that builds a new generator from the same arguments.
 */
package jp.co.caldabex.nanako.server.offline;

import org.apache.log4j.Category;

public class FlashMatrixGenerator extends OfflineMatrixGenerator {

	private static Category log = Category.getInstance(FlashMatrixGenerator.class);
	/**
	 * Read once when the class loads, so later changes to the log level do not turn the debug line
	 * on or off.
	 */
	private static final boolean LOGGER_DEBUG = log.isDebugEnabled();
	private static final String PATTERN_NO_SEPARATOR = "a";

	public FlashMatrixGenerator() {}

	public FlashMatrixGenerator(String patternPrefix, String loginID,CharCheck enmCharCheck, HashType enmHashType) {

		super(patternPrefix, loginID, enmCharCheck,enmHashType);
		
	}

	@Override
	public FlashMatrixGenerator getInstance(String patternPrefix, String loginID,CharCheck enmCharCheck, HashType enmHashType) {
		if(LOGGER_DEBUG)log.debug("FlashMatrixGenerator getInstance");
		return new FlashMatrixGenerator(patternPrefix,loginID,enmCharCheck,enmHashType);
	}

	
	@Override
	protected String getSeparator() {
		return PATTERN_NO_SEPARATOR;
	}
}
