package com.cyrinia.reptrax;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.cyrinia.reptrax";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 24200;
  public static final String VERSION_NAME = "1.202420.02";
}
