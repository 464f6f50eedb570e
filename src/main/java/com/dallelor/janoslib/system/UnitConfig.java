package com.dallelor.janoslib.system;

import com.dallelor.system.JANOS;

public class UnitConfig {
	/**
	 * The model is the registry key "$Model", 410 when absent: a 412 has 4 inputs, a 414 has 12
	 * and others 8.
	 */
	public static int getInputCount() {
		String model = JANOS.getRegistryString("$Model", "410");
		return model.startsWith("412") ? 4 : model.startsWith("414") ? 12 : 8;
	}
}
