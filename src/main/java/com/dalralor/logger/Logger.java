package com.dalralor.logger;

import android.util.Log;

public class Logger {

	private String mTag;
	private final boolean IS_DEBUG = true;

	public Logger(final String tag) {
		mTag = tag;
	}

	public static Logger getLogger(final Class<?> clazz) {
		String tag = clazz.getName();
		Logger logger = new Logger(tag);
		return logger;
	}

	public boolean isActive() {
		boolean b = IS_DEBUG;
		return b;
	}

	public void debug(final String msg) {
		if (isActive()) {
			Log.d(mTag, msg);
		}
	}
}
