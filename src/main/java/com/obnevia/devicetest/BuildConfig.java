package com.obnevia.devicetest;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.obnevia";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "customer";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "0.1.0";
  public static final String OBNEVIA_APP_KIND = "customer";
  public static final String OBNEVIA_DEFAULT_ROLE = "Guest/Reader";
  public static final String OBNEVIA_DEFAULT_BASE_URL = "https://payments.example";
  public static final String OBNEVIA_BUILD_COMMIT = "local";
  public static final String OBNEVIA_BUILD_TIMESTAMP = "2026-05-28 13:16:09";
}
