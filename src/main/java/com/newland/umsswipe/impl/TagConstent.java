package com.newland.umsswipe.impl;

/**
 * Constants shared by the driver.
 */
public class TagConstent {

	/** Connection state of the reader as the driver sees it. */
	public enum BTDeviceInnerState {
		/**
		 * Only these two states exist; nothing marks a connection in progress.
		 */
		STATE_CONNECTED, STATE_DISCONNECTED
	}
}
