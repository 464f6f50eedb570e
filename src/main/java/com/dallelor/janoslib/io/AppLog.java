package com.dallelor.janoslib.io;

import com.dallelor.janoslib.logger.FileLog;
import com.dallelor.janoslib.logger.LogOptions;
import com.dallelor.janoslib.logger.Logger;
import com.dallelor.janoslib.system.Application;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The application's own log, a HalfBak file named after the application. Errors carry their
 * stack trace.
 */
public class AppLog {
	private static Logger _log;

	private static synchronized Logger getLog() {
		if (null == _log) {
			_log = FileLog.getHalfBackupLog(new LogOptions(Application.getAppName() + ".log"));
		}
		return _log;
	}

	public static void info(String infoString) {
		getLog().info(infoString);
	}

	public static void warn(String warningString) {
		getLog().warn(warningString);
	}

	// Logger.error(String, Throwable) and Logger.error(Throwable) call back here, so only
	// Logger.error(String) is used.
	public static void error(String errorString, Throwable ex) {
		getLog().error(errorString + ": " + getStackTrace(ex));
	}

	public static void error(Throwable ex) {
		getLog().error(getStackTrace(ex));
	}

	private static String getStackTrace(Throwable ex) {
		StringWriter sw = new StringWriter();
		ex.printStackTrace(new PrintWriter(sw));
		return sw.toString().trim();
	}
}
