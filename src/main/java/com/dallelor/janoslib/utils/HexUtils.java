package com.dallelor.janoslib.utils;

public class HexUtils {
	/**
	 * 16 bytes a line: the offset, the bytes in hex and the printable characters, with a dot for
	 * any other byte.
	 */
	public static String hexDump(byte[] data, int offset, int length) {
		StringBuilder sb = new StringBuilder();
		for (int line = 0; line < length; line += 16) {
			if (0 < line) {
				sb.append("\r\n");
			}
			sb.append(String.format("%04X ", line));
			int count = Math.min(16, length - line);
			for (int i = 0; i < 16; i++) {
				sb.append(i < count ? String.format(" %02X", data[offset + line + i] & 0xFF) : "   ");
			}
			sb.append("  ");
			for (int i = 0; i < count; i++) {
				char c = (char) (data[offset + line + i] & 0xFF);
				sb.append(' ' <= c && c < 0x7F ? c : '.');
			}
		}
		return sb.toString();
	}
}
