package com.dallelor.janoslib.logger;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Holds what is written until it is flushed or the buffer fills. A full buffer hands on its whole
 * lines, or all of it when it holds no line end.
 */
public class BufferedLineOutputStream extends OutputStream {
	private final OutputStream _out;
	private final byte[] _buffer;
	private int _count = 0;

	public BufferedLineOutputStream(OutputStream out, int size) {
		_out = out;
		_buffer = new byte[size];
	}

	@Override
	public synchronized void write(int b) throws IOException {
		if (_buffer.length == _count) {
			int end = _count;
			while (0 < end && '\n' != _buffer[end - 1]) {
				end--;
			}
			handOn(0 == end ? _count : end);
		}
		_buffer[_count++] = (byte) b;
	}

	@Override
	public synchronized void flush() throws IOException {
		handOn(_count);
		_out.flush();
	}

	@Override
	public synchronized void close() throws IOException {
		flush();
		_out.close();
	}

	private void handOn(int length) throws IOException {
		if (0 < length) {
			_out.write(_buffer, 0, length);
			_count -= length;
			System.arraycopy(_buffer, length, _buffer, 0, _count);
		}
	}
}
