package de.velrarex.driver;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "de.velrarex.driver";
  public static final String BUILD_TYPE = "internal";
  public static final String VERSION_NAME = "0.2.43";
  public static final int VERSION_CODE = 45;
  public static final boolean INTERNAL_APK_UPDATES = true;
}
