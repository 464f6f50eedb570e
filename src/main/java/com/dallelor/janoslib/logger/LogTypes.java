/*
 * Names the kinds of log a LogOptions can carry.
 */
package com.dallelor.janoslib.logger;

public enum LogTypes {
	Rolling,
	SingleBak,
	FlashBakDate,
	HalfBak
}
