package com.dallelor.janoslib.messaging;

public interface RegistryMessageListener {
	/**
	 * Called with the key of each registry change.
	 */
	void registryMessageReceived(String registryKey);
}
