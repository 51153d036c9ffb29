// Stand-in for the card reader's SDK: a screen position.
package com.newland.mtype.module.common.lcd;

public class Point {
	/**
	 * Coordinates are dropped here; the SDK's Point keeps them.
	 */
	public Point(int x, int y) {
	}
}
