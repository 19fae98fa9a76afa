package com.moengage.firebase;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.moengage.firebase";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "acme";
  public static final String MOENGAGE_FIREBASE_VERSION = "8.0.0";
}
