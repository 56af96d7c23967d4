/*
 * Encodes bytes by XORing them with an int key and writing them as hex, and reverses that; mix is
 * its own inverse, so one step serves both ways.
 */
package com.elsavan.app.security;

// the encoding of the font rows and of the font packs' contents:
// each byte XORed with a byte of the int key, written as two hex digits
public class JSEncryption {

	public static String Encrypt(byte[] _data, int _key) {
		return ValueToHex(mix(_data, _key), _data.length);
	}

	public static String Decrypt(byte[] _hex, int _key) {
		byte[] data = new byte[_hex.length / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(new String(_hex, i * 2, 2), 16);
		}
		return new String(mix(data, _key));
	}

	public static String ValueToHex(byte[] _data, int _length) {
		StringBuilder hex = new StringBuilder();
		for (int i = 0; i < _length; i++) {
			// The & 0xff stops sign extension, so byte -1 prints ff, not ffffffff.
			hex.append(String.format("%02x", _data[i] & 0xff));
		}
		return hex.toString();
	}

	private static byte[] mix(byte[] _data, int _key) {
		byte[] out = new byte[_data.length];
		for (int i = 0; i < _data.length; i++) {
			// Byte i is XORed with key byte i % 4, lowest first: for key 0x11223344 the bytes take
			// 0x44, 0x33, 0x22, 0x11, then repeat.
			out[i] = (byte) (_data[i] ^ (_key >>> (8 * (i % 4))));
		}
		return out;
	}
}
