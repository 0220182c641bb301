package jp.co.caldabex.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

/** Class to convert characters using the UnicodeAB table. */
public class UnicodeConversion {

	/** 変換テーブルクラス. */
	CharMap map;

	/** Converter from the first to the second character of each UnicodeAB pair. */
	public static UnicodeConversion atob;

	/** Converter from the second to the first character of each UnicodeAB pair. */
	public static UnicodeConversion btoa;

	/*
	 * Default encoding.
	 */
	static final String encoding = "utf-8";

	/**
	 * Constructor.
	 * @param _map conversion table
	 */
	public UnicodeConversion(final CharMap _map) {
		map = _map;
	}



  /*
   * Build both conversion tables from UnicodeAB.
   */
	static {
		// Built once at class load; atob and btoa share nothing and are not rebuilt.
		CharMap ab = new CharMap();
		CharMap ba = new CharMap();

		char[][] vs = UnicodeAB.vs;
		for (int i = 0; i < vs.length; i++) {
			char[] v = vs[i];
			// For a duplicate key the later pair wins.
			ab.put(v[0], v[1]);
			ba.put(v[1], v[0]);
		}

		atob = new UnicodeConversion(ab);
		btoa = new UnicodeConversion(ba);
	}

	/**
	 * Convert.
	 * @param bytes byte[]
	 * @return Converted string
	 */
	public String convert(final byte[] bytes) {
		// Returns null only if the fixed UTF-8 charset were unsupported.
		String result = null;
		try {
			result = convert(new ByteArrayInputStream(bytes), encoding);
		} catch (UnsupportedEncodingException ex) {
		}
		return result;
	}

	/**
	 * Convert.
	 * @param bytes byte[]
	 * @param _encoding encoding
	 * @return Converted string
	 * @throws UnsupportedEncodingException
	 */
	public String convert(final byte[] bytes, final String _encoding) throws UnsupportedEncodingException {
		return convert(new ByteArrayInputStream(bytes), _encoding);
	}

	/**
	 * Convert.
	 * @param ch char
	 * @return char
	 */
	public char convert(final char ch) {
		return map.at(ch);
	}

	/**
	 * Convert.
	 * @param in InputStream
	 * @return Converted string
	 */
	public String convert(final InputStream in) {
		String result = null;
		try {
			result = convert(in, encoding);
		} catch (UnsupportedEncodingException ex) {
		}
		return result;
	}

	/**
	 * Convert.
	 * @param in InputStream
	 * @param _encoding encoding.
	 * @return Converted string
	 * @throws UnsupportedEncodingException
	 */
	public String convert(final InputStream in, final String _encoding) throws UnsupportedEncodingException {
		InputStreamReader reader = new InputStreamReader(in, _encoding);
		StringBuffer buf = new StringBuffer();

		int ch;
		try {
			while ((ch = reader.read()) != -1) {
				// Each UTF-16 unit is mapped separately, so surrogate halves pass through
				// unchanged unless the table maps them.
				buf.append(map.at(ch));
			}
			// A read error gives null, as an unknown encoding does for convert(InputStream); the
			// reader is not closed on error.
			reader.close();
		} catch (IOException ex) {
			return null;
		}
		return buf.toString();
	}

	/**
	 * Convert.
	 * @param str String
	 * @return Converted string
	 */
	public String convert(final String str) {
		int len = str.length();
		StringBuffer buf = new StringBuffer(len);
		for (int i = 0; i < len; i++) {
			buf.append(map.at(str.charAt(i)));
		}
		return buf.toString();
	}

	/**
	 * Convert.
	 * @param str String
	 * @return Converted bytes
	 */
	public byte[] convertToBytes(final String str) {
		byte[] result = null;
		try {
			result = convertToBytes(str, encoding);
		} catch (UnsupportedEncodingException ex) {
		}
		return result;
	}

	/**
	 * Convert.
	 * @param str String
	 * @param _encoding encoding.
	 * @return Converted bytes
	 * @throws UnsupportedEncodingException
	 */
	public byte[] convertToBytes(final String str, final String _encoding) throws UnsupportedEncodingException {
		int len = str.length();
		ByteArrayOutputStream ba = new ByteArrayOutputStream(len);
		OutputStreamWriter out = new OutputStreamWriter(ba, _encoding);

		try {
			for (int i = 0; i < len; i++) {
				// Converted before encoding, so the bytes reflect the mapped characters; write
				// errors yield the bytes written so far.
				out.write(map.at(str.charAt(i)));
			}
			out.close();
		} catch (IOException ex) {
		}
		return ba.toByteArray();
	}
}
