package com.dallelor.janoslib.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FileUtils {
	/**
	 * Reads up to length bytes from offset; fewer where the file is shorter.
	 */
	public static byte[] readBytes(String path, long offset, int length) throws IOException {
		try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
			int count = (int) Math.max(0, Math.min(length, file.length() - offset));
			byte[] bytes = new byte[count];
			file.seek(offset);
			file.readFully(bytes);
			return bytes;
		}
	}

	/**
	 * Creates or replaces the file with the given bytes.
	 */
	public static void writeBytes(String path, byte[] bytes, int offset, int length) throws IOException {
		try (FileOutputStream out = new FileOutputStream(path)) {
			out.write(bytes, offset, length);
		}
	}

	/**
	 * Copies from fromOffset to the end of from into to at toOffset, and ends to there.
	 */
	public static void copyfile(File from, long fromOffset, File to, long toOffset) throws IOException {
		try (RandomAccessFile in = new RandomAccessFile(from, "r"); RandomAccessFile out = new RandomAccessFile(to, "rw")) {
			in.seek(fromOffset);
			out.seek(toOffset);
			byte[] buffer = new byte[4096];
			int count;
			while (-1 != (count = in.read(buffer))) {
				out.write(buffer, 0, count);
			}
			out.setLength(out.getFilePointer());
		}
	}
}
