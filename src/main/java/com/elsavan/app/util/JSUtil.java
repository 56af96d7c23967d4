/*
 * A shared helper instance for timestamps, SQL quoting and file removal.
 */
package com.elsavan.app.util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class JSUtil {
	private static final JSUtil mInstance = new JSUtil();

	public static JSUtil getInstance() {
		return mInstance;
	}

	// now, in the form of the fonts' purchase and expiry times
	public String getCurrentTimeStr() {
		// Fourteen digits of local time, year down to second; Locale.US keeps the digits ASCII.
		return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
	}

	// a value as a quoted SQL string
	public String Query4String(String _value) {
		// Single quotes are doubled: it's becomes 'it''s'.
		return "'" + _value.replace("'", "''") + "'";
	}

	public void removeFile(String _path) {
		new File(_path).delete();
	}
}
