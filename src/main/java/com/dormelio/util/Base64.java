package com.dormelio.util;

/**
 * Base64 encoding (RFC 2045 alphabet, with padding).
 */
public class Base64 {
	private Base64() {
	}

	/**
	 * Encode bytes and append them to a buffer.
	 * 
	 * @param	data		Bytes to encode.
	 * @param	out			Buffer the encoded text is appended to.
	 */
	public static void encode(byte[] data, StringBuffer out) {
		// The standard encoder adds no line breaks and pads with '=' to a multiple of four.
		out.append(java.util.Base64.getEncoder().encodeToString(data));
	}
}
