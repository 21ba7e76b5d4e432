package com.dravinor.witcher;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.dravinor.witcher";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 49;
  public static final String VERSION_NAME = "1.4.9";
}
