package de.talvifen.iris;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "de.talvifen.iris";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 78042;
  public static final String VERSION_NAME = "7.80.42";
}
