/*
 * Holds permission-name strings as compile-time constants in the shape of an Android Manifest
 * class.
 */
package com.talreria.core;

public final class Manifest 
{
	public static final class permission
	{
		public static final java.lang.String C2D_MESSAGE = "com.cannery.TheMeadows.permission.C2D_MESSAGE";
		public static final java.lang.String MAPS_RECEIVE = "com.cannery.TheMeadows.permission.MAPS_RECEIVE";
	}
}
