package com.dallelor.janoslib.messaging;

import com.dallelor.system.JANOS;

import java.util.Vector;

/**
 * Takes the registry-change messages that the unit posts on its own daemon thread, started by the
 * first listener, and hands each key to every listener.
 */
public class MessageLoop {
	private static final Vector<RegistryMessageListener> _registryListeners = new Vector<>();
	private static Thread _thread;

	public static synchronized void addRegistryListener(RegistryMessageListener listener) {
		_registryListeners.addElement(listener);
		if (null == _thread) {
			_thread = new Thread(MessageLoop::run);
			_thread.setDaemon(true);
			_thread.setName("MessageLoop");
			_thread.start();
		}
	}

	private static void run() {
		while (true) {
			try {
				String registryKey = JANOS.takeRegistryMessage();
				for (RegistryMessageListener listener : _registryListeners.toArray(new RegistryMessageListener[0])) {
					listener.registryMessageReceived(registryKey);
				}
			} catch (InterruptedException ex) {
			}
		}
	}
}
