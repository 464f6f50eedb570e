package com.dallelor.janoslib.utils;

import java.util.ArrayList;

public class StringUtils {
	/**
	 * Splits at each occurrence of the literal delimiter and keeps empty fields: "a,,b," gives
	 * "a", "", "b" and "".
	 */
	public static String[] split(String s, String delimiter) {
		ArrayList<String> parts = new ArrayList<>();
		int start = 0;
		int end;
		while (-1 != (end = s.indexOf(delimiter, start))) {
			parts.add(s.substring(start, end));
			start = end + delimiter.length();
		}
		parts.add(s.substring(start));
		return parts.toArray(new String[0]);
	}
}
