package com.dallelor.janoslib.logger;

import java.util.Hashtable;

/**
 * Holds every FileLog by lower-cased path and calls flush() on each about once a second; a log
 * writes its entries out once they are 5 seconds old.
 */
public class FileLogService {
	public static final Hashtable<String, Logger> LOGS_CACHE = new Hashtable<>();
	private static Thread _thread;

	public static synchronized void start() {
		if (null != _thread) {
			return;
		}
		_thread = new Thread(() -> {
			while (true) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ex) {
				}
				Logger[] logs;
				synchronized (LOGS_CACHE) {
					logs = LOGS_CACHE.values().toArray(new Logger[0]);
				}
				for (Logger log : logs) {
					log.flush();
				}
			}
		});
		_thread.setDaemon(true);
		_thread.setName("FileLogService");
		_thread.start();
	}
}
