/*
 * Writes 3000 dated entries of about 40 bytes each through each size-limiting stream into a
 * temporary folder, then judges from the bytes on disk how the stream cut the file. HalfBak must
 * move about the first half, up to a line end, into the .bak and date it by that part's last
 * entry. SingleBak must move the whole file once it passes 100000 bytes, and Rolling must keep
 * only the newest whole lines under the maximum. A last test writes one entry through a
 * flash-backup Logger.
 */
package com.dallelor.janoslib.logger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LogOutputStreamTest {
	/**
	 * A fixed start in milliseconds: entry i is stamped START + i minutes, so the .bak's expected
	 * modification time follows from its last entry number.
	 */
	private static final long START = 1780000000000L;

	@Rule
	public TemporaryFolder _folder = new TemporaryFolder();

	/**
	 * Writes dated entries a minute apart, one write each, until the file has passed its maximum.
	 */
	private byte[] writeEntries(LogOutputStream stream, int count) throws IOException {
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		for (int i = 0; i < count; i++) {
			byte[] entry = String.format("%s, entry %d\r\n", FileLog.LogDateFormat.format(START + i * 60000L), i).getBytes();
			stream.write(entry, 0, entry.length);
			written.write(entry);
		}
		return written.toByteArray();
	}

	private static byte[] read(File file) throws IOException {
		return file.exists() ? Files.readAllBytes(file.toPath()) : new byte[0];
	}

	@Test
	public void halfBakMovesTheFirstHalfUpToALineEnd() throws Exception {
		File log = new File(_folder.getRoot(), "half.log");
		// 3000 entries of about 40 bytes pass 100000 bytes once
		byte[] written = writeEntries(new HalfBakLogOutputStream(new LogOptions(log.getPath())), 3000);
		byte[] bak = read(new File(log.getPath() + ".bak"));
		byte[] rest = read(log);

		// At most half of the 100000-byte maximum went to the .bak, ending on a line end, and .bak
		// followed by the live file must be every written byte in order.
		assertTrue(bak.length <= 50000 && bak.length > 49000);
		assertEquals('\n', written[bak.length - 1]);
		assertArrayEquals(written, concat(bak, rest));
		// the .bak is dated by its last entry
		String lastEntry = new String(bak).substring(new String(bak).lastIndexOf('\n', bak.length - 2) + 1);
		int entry = Integer.parseInt(lastEntry.substring(lastEntry.indexOf("entry ") + 6).trim());
		// Both sides are divided by 1000, so the check still holds where the file system keeps
		// times only to the second.
		assertEquals((START + entry * 60000L) / 1000, new File(log.getPath() + ".bak").lastModified() / 1000);
	}

	@Test
	public void singleBakMovesTheWholeFileOnceOverItsMaximum() throws Exception {
		File log = new File(_folder.getRoot(), "single.log");
		BakLogOutputStream stream = new BakLogOutputStream(new LogOptions(log.getPath()));
		byte[] written = writeEntries(stream, 3000);
		int moved = read(new File(log.getPath() + ".bak")).length;

		// The .bak holds the first bytes written, up to just past the maximum, and the live file
		// holds the rest.
		assertTrue(moved > 100000);
		assertArrayEquals(Arrays.copyOfRange(written, moved, written.length), read(log));
		assertArrayEquals(Arrays.copyOf(written, moved), read(new File(log.getPath() + ".bak")));
	}

	@Test
	public void rollingDropsTheOldestWholeLines() throws Exception {
		File log = new File(_folder.getRoot(), "rolling.log");
		byte[] written = writeEntries(new RollingLogOutputStream(new LogOptions(log.getPath())), 3000);
		byte[] kept = read(log);

		assertTrue(kept.length <= 100000 && kept.length > 99900);
		// The byte just before the kept part is a line end, so the cut fell between two lines.
		assertEquals('\n', written[written.length - kept.length - 1]);
		assertArrayEquals(Arrays.copyOfRange(written, written.length - kept.length, written.length), kept);
	}

	@Test
	public void aFlashBackupLogWritesItsEntries() throws Exception {
		File log = new File(_folder.getRoot(), "flash.log");
		Logger logger = FileLog.getFlashBackupLog(new LogOptions(log.getPath()));
		logger.info("entry");
		// Flushes the print stream here so the entry is in the file before the test reads it.
		logger.getPrintStream().flush();
		assertTrue(new String(read(log)).endsWith(", entry\r\n"));
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] both = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, both, a.length, b.length);
		return both;
	}
}
