package com.dallelor.janoslib.logger;

import java.io.IOException;

/**
 * Once the file is over its maximum size it moves whole to the one ".bak" file, replacing the
 * last, and the log starts empty.
 */
public class BakLogOutputStream extends LogOutputStream {
	public BakLogOutputStream(LogOptions logOptions) {
		super(logOptions);
	}

	@Override
	protected int preWrite(final byte[] b, final int off, final int len) throws IOException {
		return 0;
	}

	@Override
	protected void postWrite(final int len) throws IOException {
		if (_logOptions.getMaxFileSize() < _file.length()) {
			_bakFile.delete();
			_file.renameTo(_bakFile);
		}
	}
}
