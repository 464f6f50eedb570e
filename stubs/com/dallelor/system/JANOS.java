/*
 * Stand-in for the unit's operating system, for a machine that lacks the device: the members the
 * program calls, over a registry read from a file and I/O states kept as bit masks. Console lines
 * on standard input change them: "reg KEY=VALUE", "din N on|off", "rout N on|off" (N 1-based).
 * Started by its own main, it also plays a remote unit that JniorConnection logs in to.
 */
package com.dallelor.system;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

public class JANOS {
	private static final Map<String, String> _registry = new ConcurrentHashMap<>();
	private static final BlockingQueue<String> _registryMessages = new LinkedBlockingQueue<>();
	/** Logged-in remote clients, sent a monitor message at every I/O change. */
	private static final List<DataOutputStream> _clients = new CopyOnWriteArrayList<>();
	private static int _inputs;
	private static int _heldOn;
	private static int _heldOff;
	private static int _outputs;
	private static int _shownInputs;
	private static int _shownOutputs;

	static {
		String path = System.getProperty("janos.registry", "registry.properties");
		try {
			for (String line : Files.readAllLines(Paths.get(path))) {
				int equals = line.indexOf('=');
				if (0 < equals && !line.startsWith("#")) {
					_registry.put(line.substring(0, equals).trim(), line.substring(equals + 1).trim());
				}
			}
		} catch (NoSuchFileException ex) {
			System.out.println("no registry file " + path);
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}

		Thread console = new Thread(JANOS::readConsole);
		console.setDaemon(true);
		console.setName("console");
		console.start();
	}

	public static String getRegistryString(String key, String defaultValue) {
		return _registry.getOrDefault(key, defaultValue);
	}

	/** The console's states, less inputs held off, plus inputs held on. */
	public static synchronized int getInputStates() {
		return (_inputs & ~_heldOff) | _heldOn;
	}

	public static synchronized int getOutputStates() {
		return _outputs;
	}

	/** Only the outputs in mask change. */
	public static synchronized void setOutputStates(int states, int mask) throws IOException {
		_outputs = (_outputs & ~mask) | (states & mask);
		changed();
	}

	/** Channel is 0-based: mode 3 holds the input on, 2 holds it off, any other releases it. */
	public static synchronized void setInputConditioning(int channel, int mode) {
		int bit = 1 << channel;
		_heldOn = 3 == mode ? _heldOn | bit : _heldOn & ~bit;
		_heldOff = 2 == mode ? _heldOff | bit : _heldOff & ~bit;
		changed();
	}

	/** CRC-16/CCITT (polynomial 0x1021, most significant bit first) from the seed. */
	public static int CRC16(byte[] data, int offset, int length, int seed) {
		int crc = seed & 0xFFFF;
		for (int i = offset; i < offset + length; i++) {
			crc ^= (data[i] & 0xFF) << 8;
			for (int bit = 0; bit < 8; bit++) {
				crc = 0 != (crc & 0x8000) ? (crc << 1) ^ 0x1021 : crc << 1;
			}
			crc &= 0xFFFF;
		}
		return crc;
	}

	/** A unit restarts when this is not called again within timeout seconds; here nothing watches. */
	public static void refreshWatchdog(int timeout) {
	}

	/** Blocks until a registry key changes and returns the key. */
	public static String takeRegistryMessage() throws InterruptedException {
		return _registryMessages.take();
	}

	private static void readConsole() {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
			String line;
			while (null != (line = reader.readLine())) {
				String[] words = line.trim().split("\\s+");
				if (line.startsWith("reg ") && line.contains("=")) {
					String key = line.substring(4, line.indexOf('=')).trim();
					String value = line.substring(line.indexOf('=') + 1).trim();
					if (value.isEmpty()) {
						_registry.remove(key);
					} else {
						_registry.put(key, value);
					}
					_registryMessages.add(key);
				} else if (3 == words.length && words[1].matches("\\d+") && words[2].matches("on|off")
						&& words[0].matches("din|rout")) {
					setState(words[0].equals("din"), 1 << (Integer.parseInt(words[1]) - 1), words[2].equals("on"));
				} else if (!line.trim().isEmpty()) {
					System.out.println("unknown command, use: reg KEY=VALUE, din N on|off, rout N on|off");
				}
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	private static synchronized void setState(boolean input, int bit, boolean on) {
		if (input) {
			_inputs = on ? _inputs | bit : _inputs & ~bit;
		} else {
			_outputs = on ? _outputs | bit : _outputs & ~bit;
		}
		changed();
	}

	/** Prints the states that changed and sends them to every logged-in client. */
	private static synchronized void changed() {
		int inputs = getInputStates();
		if (inputs == _shownInputs && _outputs == _shownOutputs) {
			return;
		}
		if (inputs != _shownInputs) {
			System.out.println(String.format("inputs 0x%04X", inputs));
		}
		if (_outputs != _shownOutputs) {
			System.out.println(String.format("outputs 0x%04X", _outputs));
		}
		_shownInputs = inputs;
		_shownOutputs = _outputs;
		for (DataOutputStream client : _clients) {
			try {
				sendMonitor(client);
			} catch (IOException ex) {
				_clients.remove(client);
			}
		}
	}

	/**
	 * Plays a remote unit on the port of the property janos.port (default 9200), with the one user
	 * of janos.username and janos.password (default jnior/jnior).
	 */
	public static void main(String[] args) throws IOException {
		int port = Integer.getInteger("janos.port", 9200);
		try (ServerSocket server = new ServerSocket(port)) {
			System.out.println("remote unit " + getRegistryString("$Model", "410") + " listening on port " + port);
			while (true) {
				Socket socket = server.accept();
				Thread thread = new Thread(() -> serve(socket));
				thread.setDaemon(true);
				thread.start();
			}
		}
	}

	/** Frames are byte 1, a 2-byte length, a 2-byte CRC-16 of the payload, then the payload. */
	private static void serve(Socket socket) {
		DataOutputStream out = null;
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			while (true) {
				// anything outside a frame, such as the keep-alive byte 6, is passed over
				if (1 != in.readByte()) {
					continue;
				}
				byte[] msg = new byte[in.readUnsignedShort()];
				int crc = in.readUnsignedShort();
				in.readFully(msg);
				if (0 == msg.length || 0x7e != msg[0] || crc != CRC16(msg, 0, msg.length, 0)) {
					continue;
				}
				DataInputStream login = new DataInputStream(new ByteArrayInputStream(msg, 1, msg.length - 1));
				boolean good = readString(login).equals(System.getProperty("janos.username", "jnior"))
						& readString(login).equals(System.getProperty("janos.password", "jnior"));
				System.out.println("login from " + socket.getInetAddress().getHostAddress() + (good ? " accepted" : " refused"));
				synchronized (JANOS.class) {
					send(out, new byte[] { 0x7d, (byte) (good ? 1 : -1) });
					if (good) {
						sendMonitor(out);
						_clients.add(out);
					}
				}
			}
		} catch (IOException ex) {
			_clients.remove(out);
			try {
				socket.close();
			} catch (IOException ignored) {
			}
		}
	}

	private static String readString(DataInputStream in) throws IOException {
		byte[] bytes = new byte[in.readUnsignedByte()];
		in.readFully(bytes);
		return new String(bytes);
	}

	/**
	 * Type 1: the "model version" string, 8 inputs of 8 bytes (the state first), 8 output bytes
	 * and the time. A 412 or 414 follows it with type 2: the channels above 8, counted.
	 */
	private static void sendMonitor(DataOutputStream out) throws IOException {
		String model = getRegistryString("$Model", "410");
		int inputs = getInputStates();
		long time = System.currentTimeMillis();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream msg = new DataOutputStream(bytes);
		msg.writeByte(1);
		msg.writeByte(model.length() + 9);
		msg.writeBytes(model + " stand-in");
		writeChannels(msg, inputs, 0, 8, 8);
		writeChannels(msg, _outputs, 0, 8, 1);
		msg.writeLong(time);
		send(out, bytes.toByteArray());

		if (model.startsWith("412") || model.startsWith("414")) {
			bytes.reset();
			int inputCount = model.startsWith("414") ? 4 : 0;
			int outputCount = model.startsWith("412") ? 4 : 0;
			msg.writeByte(2);
			msg.writeByte(inputCount);
			writeChannels(msg, inputs, 8, inputCount, 8);
			msg.writeByte(outputCount);
			writeChannels(msg, _outputs, 8, outputCount, 1);
			msg.writeLong(time);
			send(out, bytes.toByteArray());
		}
	}

	private static void writeChannels(DataOutputStream msg, int states, int first, int count, int size) throws IOException {
		for (int n = first; n < first + count; n++) {
			msg.writeByte((states >> n) & 1);
			msg.write(new byte[size - 1]);
		}
	}

	private static void send(DataOutputStream out, byte[] payload) throws IOException {
		out.writeByte(1);
		out.writeShort(payload.length);
		out.writeShort(CRC16(payload, 0, payload.length, 0));
		out.write(payload);
		out.flush();
	}
}
