/*
 * Base class for the loggers: each level method prefixes its text with a marker, such as "##" for
 * vital or "**" for error, and hands it to println, which subclasses can override to add
 * timestamps and buffering. Error forms that take an exception also pass it to AppLog.
 */
package com.dallelor.janoslib.logger;

import com.dallelor.janoslib.io.AppLog;

import java.io.PrintStream;

public abstract class Logger {
	protected PrintStream _printStream;
	protected boolean _finalized = false;

	static {
		// Starts the log service when the class is first loaded, before any logger is built.
		FileLogService.start();
	}

	protected void setPrintStream(PrintStream printStream) {
		_printStream = printStream;
	}

	public PrintStream getPrintStream() {
		return _printStream;
	}

	public void vital(String vitalString) {
		println(String.format("## %s", vitalString));
	}

	public void info(String infoString) {
		println(infoString);
	}

	public void debug(String debugString) {
		println(String.format("?? %s", debugString));
	}

	public void warn(String warningString) {
		println(String.format(" * %s", warningString));
	}

	public void error(String errorString, Throwable ex) {
		if (null != ex) {
			AppLog.error(errorString, ex);
			String exceptionMessage = ex.getMessage();
			// An exception without a message is shown by its class name.
			if (null == exceptionMessage) {
				exceptionMessage = ex.getClass().getName();
			}
			println(String.format("** %s: %s", errorString, exceptionMessage));
		} else {
			error(errorString);
		}
	}

	public void error(String errorString) {
		println(String.format("** %s", errorString));
	}

	public void error(Throwable ex) {
		println(String.format("** %s", ex.getMessage()));
		AppLog.error(ex);
	}

	public void fatal(String fatalString) {
		println(String.format("*** %s", fatalString));
	}

	protected void println(String s) {
		_printStream.println(s);
	}

	protected void print(String s) {
		_printStream.print(s);
	}

	protected abstract void flush();
}
