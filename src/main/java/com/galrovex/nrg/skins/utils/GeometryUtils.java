package com.galrovex.nrg.skins.utils;

/**
 * Angles for the circular controls.
 */
public final class GeometryUtils {

	/**
	 * Angle of the point (x, y), taken from the centre, in half turns: 0 straight up, 0.5 right,
	 * 1 down, 1.5 left, growing clockwise in screen coordinates and always in [0, 2).
	 */
	public static double getAngle(double x, double y) {
		double angle = Math.atan2(x, -y) / Math.PI;
		return angle < 0 ? angle + 2 : angle;
	}
}
