package com.dallelor.janoslib.system;

/**
 * An application's name, version and build time, set by a subclass in its static block.
 */
public abstract class AssemblyBase {
	protected static String NAME;
	protected static String VERSION;
	protected static String BUILD_TIME;
}
