package com.dallelor.janoslib.system;

import com.dallelor.system.JANOS;

public class Application {
	private static String _appName;

	/**
	 * Records the application. Creating the assembly has already run its static block.
	 */
	public static void init(AssemblyBase assembly) {
		_appName = AssemblyBase.NAME;
	}

	/**
	 * Log files are named after it.
	 */
	public static String getAppName() {
		return _appName;
	}

	/**
	 * True when no console is attached.
	 */
	public static boolean isBackground() {
		return null == System.console();
	}

	/**
	 * Arms the unit's watchdog with the timeout, in seconds, and refreshes it from a daemon
	 * thread at half that period.
	 */
	public static void enableApplicationWatchdog(final int timeout) {
		JANOS.refreshWatchdog(timeout);
		Thread thread = new Thread(() -> {
			while (true) {
				try {
					Thread.sleep(timeout * 500L);
				} catch (InterruptedException ex) {
				}
				JANOS.refreshWatchdog(timeout);
			}
		});
		thread.setDaemon(true);
		thread.setName("ApplicationWatchdog");
		thread.start();
	}

	/**
	 * Blocks the caller for good.
	 */
	public static void sleepForever() {
		while (true) {
			try {
				Thread.sleep(Long.MAX_VALUE);
			} catch (InterruptedException ex) {
			}
		}
	}
}
