/*
 * Returns the first line, trimmed, of the key file for a key code, and throws IOException when no
 * such file exists.
 */
package com.elsavan.app.security;

import android.content.Context;

import com.elsavan.app.st.CONSTANT;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

// the keys of the font packs: the font service places the key of each key code
// in the app's package folder, as the file key_<code>; this only reads it
public class FIdManager {

	public static String getKey(Context _context, byte _keyCode) throws IOException {
		// The byte code prints in decimal with its sign: code 7 reads key_7, code -1 reads key_-1.
		File file = new File(CONSTANT.FONTS_KEY_FILE_PATH, "key_" + _keyCode);
		if (!file.exists()) {
			throw new IOException("no key placed for key code " + _keyCode);
		}
		BufferedReader in = new BufferedReader(new FileReader(file));
		try {
			return in.readLine().trim();
		} finally {
			in.close();
		}
	}
}
