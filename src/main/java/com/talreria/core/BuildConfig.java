package com.talreria.core;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.cannery.TheMeadows";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "theMeadows";
  public static final int VERSION_CODE = 24;
  public static final String VERSION_NAME = "2.3.7.2.730";
}
