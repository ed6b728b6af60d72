package com.melretia.fddfusync.gbrone;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.melretia.fddfusync.gbrone";
  public static final String BUILD_TYPE = "release";
  public static final boolean IS_TEST = true;
  public static final int VERSION_CODE = 9;
  public static final String VERSION_NAME = "1.9";
}
