package com.cyvelin.auth;

/**
 * Build constants for the SDK.
 */
public final class BuildConfig {
  public static final String LIBRARY_PACKAGE_NAME = "com.cyvelin.auth";
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final String VERSION = "2.0.0";
}
