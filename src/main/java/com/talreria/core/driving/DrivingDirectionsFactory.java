/*
 * Lets callers outside this package get a DrivingDirections, whose constructor is package-private.
 */
package com.talreria.core.driving;

public class DrivingDirectionsFactory {

	public static DrivingDirections createDrivingDirections() {
		return new DrivingDirections();
	}
}
