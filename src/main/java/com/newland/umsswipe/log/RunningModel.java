package com.newland.umsswipe.log;

/**
 * Running mode of the driver: debug output is written only while isDebugEnabled is on
 * (NewlandMe30Pos.logSwitch).
 */
public class RunningModel {
	/**
	 * Volatile so that a change made on one thread reaches loggers on other threads.
	 */
	public static volatile boolean isDebugEnabled = false;
}
