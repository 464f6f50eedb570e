package com.dallelor.janoslib.logger;

import com.dallelor.janoslib.utils.FileUtils;

import java.io.IOException;

/**
 * Keeps the file under its maximum size by dropping its oldest whole lines before a write.
 */
public class RollingLogOutputStream extends LogOutputStream {
	public RollingLogOutputStream(LogOptions logOptions) {
		super(logOptions);
	}

	@Override
	protected int preWrite(final byte[] b, final int off, final int len) throws IOException {
		long length = _file.length();
		long excess = length + len - _logOptions.getMaxFileSize();
		if (0 >= excess) {
			return 0;
		}

		// The cut ends at the first line end from the last byte that must go.
		byte[] rest = FileUtils.readBytes(_file.getPath(), excess - 1, (int) Math.max(0, length - excess + 1));
		int cut = 0;
		while (cut < rest.length && '\n' != rest[cut]) {
			cut++;
		}
		cut = Math.min(cut + 1, rest.length);
		FileUtils.writeBytes(_file.getPath(), rest, cut, rest.length - cut);
		return (int) (length - (rest.length - cut));
	}

	@Override
	protected void postWrite(final int len) throws IOException {
	}
}
