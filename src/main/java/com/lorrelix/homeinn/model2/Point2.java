/*
 * Mutable pair of int coordinates; the no-arg constructor leaves both at zero.
 */
package com.lorrelix.homeinn.model2;

public final class Point2 {

	public Point2() {
	}

	public Point2(int x2, int y2) {
		x = x2;
		y = y2;
	}

	public int x;
	public int y;
}
