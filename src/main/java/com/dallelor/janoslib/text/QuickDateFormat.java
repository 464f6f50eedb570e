package com.dallelor.janoslib.text;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A date pattern as SimpleDateFormat reads it, but for "fff", the milliseconds. One instance can
 * be shared between threads.
 */
public class QuickDateFormat {
	private final SimpleDateFormat _format;

	public QuickDateFormat(String pattern) {
		_format = new SimpleDateFormat(pattern.replace("fff", "SSS"));
	}

	public synchronized String format(long time) {
		return _format.format(new Date(time));
	}

	public synchronized Date parse(String s) throws ParseException {
		return _format.parse(s);
	}
}
