package com.dallelor.janoslib;

public class JanosLib {
	private static final String VERSION = "11.1./*//*/2350";
	private final static String BUILD_TIME = "build-time:07/20/20 15:16 -04:00";

	public static String getVersion() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < VERSION.length(); i++) {
			char c = VERSION.charAt(i);
			if (c != '+' && c != '/' && c != '*') {
				sb.append(c);
			}
		}

		return sb.toString();
	}

	public static String getBuildTime() {
		// Returns the text after the first colon, dropping the "build-time:" label.
		int colonIndex = BUILD_TIME.indexOf(":");
		return BUILD_TIME.substring(colonIndex + 1);
	}
}
