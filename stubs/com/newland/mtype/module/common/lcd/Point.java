// Stand-in for the card reader's SDK: a screen position.
package com.newland.mtype.module.common.lcd;

public class Point {
	public final int x;
	public final int y;

	public Point(int x, int y) {
		this.x = x;
		this.y = y;
	}
}
