/*
 * A single shared instance that passes debug and info messages straight to android.util.Log with
 * the caller's tag.
 */
package com.elsavan.app.util;

import android.util.Log;

public class JSLog {
	private static final JSLog mInstance = new JSLog();

	public static JSLog getInstance() {
		return mInstance;
	}

	public void d(String _tag, String _msg) {
		Log.d(_tag, _msg);
	}

	public void i(String _tag, String _msg) {
		Log.i(_tag, _msg);
	}
}
