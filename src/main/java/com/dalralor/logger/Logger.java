/*
 * Wraps android.util.Log.d under one tag per instance, logging only while isActive returns
 * IS_DEBUG, which is fixed at true; getLogger uses the class's full name as tag.
 */
package com.dalralor.logger;

import android.util.Log;

public class Logger {

	private String mTag;
	private final boolean IS_DEBUG = true;

	public Logger(final String tag) {
		mTag = tag;
	}

	public static Logger getLogger(final Class<?> clazz) {
		return new Logger(clazz.getName());
	}

	public boolean isActive() {
		return IS_DEBUG;
	}

	public void debug(final String msg) {
		if (isActive()) {
			Log.d(mTag, msg);
		}
	}
}
