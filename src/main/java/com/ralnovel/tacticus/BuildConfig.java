package com.ralnovel.tacticus;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ralnovel.tacticus";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1523;
  public static final String VERSION_NAME = "1.33.77";
}
