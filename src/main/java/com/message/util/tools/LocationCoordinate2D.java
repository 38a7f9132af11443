package com.message.util.tools;

/**
 * The position carried by a location message.
 */
public class LocationCoordinate2D {
	public double latitude;
	public double longitude;

	public LocationCoordinate2D(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
