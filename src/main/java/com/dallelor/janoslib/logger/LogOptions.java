/*
 * Carries a log's file path, an optional log type set through a chainable setter that returns the
 * same options, and a maximum file size fixed at 100000 bytes.
 */
package com.dallelor.janoslib.logger;

public class LogOptions {
	private final String _filePath;
	private LogTypes _logType;
	private final int _maxFileSize = 100000;

	public LogOptions(String filePath) {
		_filePath = filePath;
	}

	public LogOptions setLogType(LogTypes logType) {
		_logType = logType;
		return this;
	}

	public LogTypes getLogType() {
		return _logType;
	}

	public String getFilePath() {
		return _filePath;
	}

	public int getMaxFileSize() {
		return _maxFileSize;
	}
}
