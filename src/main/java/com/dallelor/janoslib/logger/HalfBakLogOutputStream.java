/*
 * Keeps the log below its size limit: after each write that leaves the file longer than the
 * maximum, halfBakFile moves the oldest lines into the backup file and rewrites the log with the
 * rest. The backup gets its modified time from the date of its last complete line, when that date
 * parses.
 */
package com.dallelor.janoslib.logger;

import com.dallelor.janoslib.utils.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;

public class HalfBakLogOutputStream extends LogOutputStream {
	public HalfBakLogOutputStream(LogOptions logOptions) throws FileNotFoundException {
		super(logOptions);
	}

	@Override
	protected int preWrite(final byte[] b, final int off, final int len) throws IOException {
		return 0;
	}

	@Override
	protected void postWrite(final int len) throws IOException {
		if (_logOptions.getMaxFileSize() < _file.length()) {
			halfBakFile();
		}
	}

	private void halfBakFile() throws IOException {
		long start = System.currentTimeMillis();
		System.out.println("file size: " + _file.length());
		// Example: a maximum of 1000 reads the first 500 bytes; if the last newline among them is
		// at index 480, the backup gets bytes 0 to 480 and the log keeps everything from byte 481.
		int halfSize = _logOptions.getMaxFileSize() / 2;
		byte[] firstHalf = FileUtils.readBytes(_logOptions.getFilePath(), 0, halfSize);
		Date lastEntryDate = null;

		// cut at the last complete line and read the date of that line
		int i = firstHalf.length - 1;
		while (i >= 0) {
			if ('\n' != firstHalf[i]) {
				i--;
				continue;
			}

			// halfSize becomes the index just past the last newline. If no newline is found, it
			// stays at the full length read.
			halfSize = i + 1;
			System.out.println("half size: " + halfSize);
			int lastComma = i;
			// Scanning back to the previous newline leaves lastComma at the line's first comma, so
			// the date is the text before it; a last line with no newline before it gets no date.
			for (int j = i - 1; j >= 0; j--) {
				if (',' == firstHalf[j]) {
					lastComma = j;
				} else if ('\n' == firstHalf[j]) {
					final int dateStart = ++j;
					final String dateString = new String(firstHalf, dateStart, lastComma - dateStart);
					try {
						lastEntryDate = FileLog.LogDateFormat.parse(dateString);
					} catch (Exception e) {
						e.printStackTrace(System.err);
					}
					break;
				}
			}

			break;
		}

		_file.renameTo(_tmpFile);

		final File bakFile = new File(_logOptions.getFilePath() + ".bak");
		if (bakFile.exists()) {
			bakFile.delete();
		}

		FileUtils.writeBytes(_bakFile.getPath(), firstHalf, 0, halfSize);
		if (null != lastEntryDate) {
			_bakFile.setLastModified(lastEntryDate.getTime());
		}

		FileUtils.copyfile(_tmpFile, halfSize, _file, 0);
		_tmpFile.delete();

		long elapsed = System.currentTimeMillis() - start;
		System.out.println(String.format("took %d ms to create half bak file for %s", elapsed, _file.getPath()));
	}
}
