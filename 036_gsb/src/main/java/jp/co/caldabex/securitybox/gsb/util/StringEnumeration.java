/*
 * Walks a String array from front to back as a legacy Enumeration. A null array is treated as
 * empty, so hasMoreElements is false at once and nextElement throws.
 */
package jp.co.caldabex.securitybox.gsb.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

public class StringEnumeration implements Enumeration {

	// Variable
	private String[] name;

	// Control
	private int i = 0;
	private int length = 0;

	public StringEnumeration( String[] name ){

		this.name = name;

		if( name != null ){
			length = name.length;
		}
	}

	public boolean hasMoreElements(){
		
		return ( i < length );
	}
	
	public Object nextElement(){

		if( i >= length ){
			throw new NoSuchElementException( "No More Element" );
		}

		return name[ i++ ];
	}
}
