/*
 * One shared instance, built by the private constructor and handed out by getLogger; flush passes
 * to the Logger's print stream.
 */
package com.dallelor.janoslib.logger;

/**
 * A Logger that prints to System.out.
 */
public class SystemOutLog extends Logger {
	private static final SystemOutLog INSTANCE = new SystemOutLog();

	private SystemOutLog() {
		setPrintStream(System.out);
	}

	public static Logger getLogger() {
		return INSTANCE;
	}

	protected void flush() {
		_printStream.flush();
	}
}
