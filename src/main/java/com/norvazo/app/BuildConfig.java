package com.norvazo.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.eden.norvazo";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "pro_";
  public static final int VERSION_CODE = 12;
  public static final String VERSION_NAME = "1.12";
  public static final String BUILD_VARIANT = "pro";
}
