package com.dallelor.janoslib.logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Appends to the log file, opened anew for each write, so that a rename or cut made by preWrite
 * or postWrite takes effect on the next write.
 */
public abstract class LogOutputStream extends OutputStream {
	protected final LogOptions _logOptions;
	protected final File _file;
	protected final File _tmpFile;
	protected final File _bakFile;

	public LogOutputStream(LogOptions logOptions) {
		_logOptions = logOptions;
		_file = new File(logOptions.getFilePath());
		_tmpFile = new File(logOptions.getFilePath() + ".tmp");
		_bakFile = new File(logOptions.getFilePath() + ".bak");
	}

	/**
	 * Called before each write; returns the number of bytes it dropped from the file.
	 */
	protected abstract int preWrite(final byte[] b, final int off, final int len) throws IOException;

	/**
	 * Called after each write with the number of bytes written.
	 */
	protected abstract void postWrite(final int len) throws IOException;

	@Override
	public synchronized void write(byte[] b, int off, int len) throws IOException {
		preWrite(b, off, len);
		try (FileOutputStream out = new FileOutputStream(_file, true)) {
			out.write(b, off, len);
		}
		postWrite(len);
	}

	@Override
	public void write(int b) throws IOException {
		write(new byte[] { (byte) b }, 0, 1);
	}
}
