/*
 * Supplies one cached file logger per path and writes timestamped lines through a buffered stream
 * whose rollover behaviour follows the log type. The four typed factories set the type on the
 * given options and call getLog, which keys a shared cache by the lower-cased path, so a later
 * call for the same file returns the first logger and ignores the new options. println prefixes
 * each line with the time, echoes it to the console unless the application runs in the background,
 * and sets a deadline that flush checks before writing.
 */
package com.dallelor.janoslib.logger;

import com.dallelor.janoslib.system.Application;
import com.dallelor.janoslib.text.QuickDateFormat;

import java.io.FileNotFoundException;
import java.io.PrintStream;

public class FileLog extends Logger {
	public static final QuickDateFormat LogDateFormat = new QuickDateFormat("MM/dd/yy HH:mm:ss.fff zzz");
	private final LogOptions _logOptions;
	private final String _firstEntry = String.format("%s, %s", LogDateFormat.format(System.currentTimeMillis()), "--------------------------------------------------");
	/**
	 * Long.MAX_VALUE means no flush is due.
	 */
	private long _nextFlushTime = Long.MAX_VALUE;
	private boolean _firstWrite = true;
	private boolean _isBackground;

	public static Logger getRollingLog(LogOptions logOptions) {
		logOptions.setLogType(LogTypes.Rolling);
		return getLog(logOptions);
	}

	public static Logger getBackupLog(LogOptions logOptions) {
		logOptions.setLogType(LogTypes.SingleBak);
		return getLog(logOptions);
	}

	public static Logger getFlashBackupLog(LogOptions logOptions) {
		logOptions.setLogType(LogTypes.FlashBakDate);
		return getLog(logOptions);
	}

	public static Logger getHalfBackupLog(LogOptions logOptions) {
		logOptions.setLogType(LogTypes.HalfBak);
		return getLog(logOptions);
	}

	public static Logger getLog(LogOptions logOptions) {
		try {
			synchronized (FileLogService.LOGS_CACHE) {
				String filename = logOptions.getFilePath().toLowerCase();
				if (!FileLogService.LOGS_CACHE.containsKey(filename)) {
					System.out.println(logOptions.getLogType() + " log file: " + filename + " with max size of " + logOptions.getMaxFileSize());
					FileLog fileLog = new FileLog(logOptions);
					FileLogService.LOGS_CACHE.put(filename, fileLog);
				}

				return FileLogService.LOGS_CACHE.get(filename);
			}
		} catch (Exception e) {
			e.printStackTrace(System.out);
			return SystemOutLog.getLogger();
		}
	}

	private FileLog(LogOptions logOptions) throws FileNotFoundException {
		_logOptions = logOptions;

		LogOutputStream logOutputStream = null;
		// FlashBakDate keeps one backup, as SingleBak does. A log with no type gets no stream.
		if (null != _logOptions.getLogType()) {
			switch (_logOptions.getLogType()) {
			case HalfBak:
				logOutputStream = new HalfBakLogOutputStream(logOptions);
				break;
			case Rolling:
				logOutputStream = new RollingLogOutputStream(logOptions);
				break;
			case SingleBak:
			case FlashBakDate:
				logOutputStream = new BakLogOutputStream(logOptions);
				break;
			}
		}

		if (null != logOutputStream) {
			super.setPrintStream(new PrintStream(new BufferedLineOutputStream(logOutputStream, 1024)));
		}

		_isBackground = Application.isBackground();
	}

	protected void println(String s) {
		synchronized (this) {
			if (_firstWrite) {
				super.println(_firstEntry);
				_firstWrite = false;
			}

			if (!_isBackground) {
				System.out.println(s);
			}

			super.print(String.format("%s, %s\r\n", LogDateFormat.format(System.currentTimeMillis()), s));

			// Each line moves the deadline five seconds ahead, so flush writes buffered data only
			// after five seconds without a new line; after finalize every line is flushed at once.
			_nextFlushTime = System.currentTimeMillis() + 5000;
			if (_finalized) {
				_nextFlushTime = System.currentTimeMillis();
				this.flush();
			}
		}
	}

	public void flush() {
		synchronized (this) {
			if (System.currentTimeMillis() >= _nextFlushTime) {
				if (null != _printStream) {
					_printStream.flush();
				}
				_nextFlushTime = Long.MAX_VALUE;
			}
		}
	}

	/**
	 * Sets _finalized after its own forced flush, which switches println to flushing each line.
	 */
	public void finalize() {
		if (null != _logOptions) {
			System.out.println(String.format("%s finalize", _logOptions.getFilePath()));
			_nextFlushTime = System.currentTimeMillis();
			this.flush();
			_finalized = true;
		}
	}
}
