/*
 * Holds one nullable Boolean in a public, mutable field that callers read and assign directly.
 */
package jp.co.caldabex.nanako.setup.bean;

//------------------------------------------------------
// Boolean Bean
//------------------------------------------------------
public class BeanBoolean {

	public  Boolean bln;

	/**
	 * Starts empty, so bln stays null until a caller sets it.
	 */
	public BeanBoolean() {
		bln = null;
	}
	public BeanBoolean(Boolean bln_) {
		bln = bln_;
	}
	public BeanBoolean(boolean bln_) {
		bln = new Boolean(bln_);
	}
}
