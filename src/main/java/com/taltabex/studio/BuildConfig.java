package com.taltabex.studio;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.taltabex.studio.demo";

  public static final String BUILD_TYPE = "release";

  public static final String FLAVOR = "ntrackstudiodemo";
  public static final int VERSION_CODE = 1000511030;
  public static final String VERSION_NAME = "10.5.210";
}
