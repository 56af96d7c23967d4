/*
 * Builds Typefaces from font files and caches them by family name, so getTypeface returns only
 * what an earlier addTypefaceST managed to load.
 */
package com.elsavan.app.fonts;

import android.graphics.Typeface;

import com.elsavan.app.st.CONSTANT;

import java.io.File;
import java.util.HashMap;

// the typefaces of the listed fonts, made from their files and kept by family
public class TypefaceManager {
	private HashMap<String, Typeface> mTypefaces = new HashMap<String, Typeface>();

	public Typeface addTypefaceST(int _index, int _grade, String _family, String _format) {
		String fileName = _family + "." + _format;
		File file = new File(CONSTANT.FONT_SYSTEM_PATH + fileName);
		// downloaded fonts, and default fonts that the app copied, are in its tmp folder
		if (_grade != CONSTANT.GRADE_DEFAULT || !file.exists()) {
			file = new File(CONSTANT.DEFAULTS_FONT_PATH + fileName);
		}
		Typeface tf = null;
		// When neither folder has the file, null is returned and the cache keeps any earlier
		// typeface for the family; a later success for the same family replaces it.
		if (file.exists()) {
			tf = Typeface.createFromFile(file);
			mTypefaces.put(_family, tf);
		}
		return tf;
	}

	public Typeface getTypeface(String _family) {
		return mTypefaces.get(_family);
	}
}
