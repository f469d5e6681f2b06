package es.valdelix.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "es.valdelix.app.debug";
  public static final String BUILD_TYPE = "debug";
  public static final String VERSION_NAME = "0.7.0";
  public static final int VERSION_CODE = 8;
}
