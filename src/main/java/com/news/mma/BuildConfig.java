package com.news.mma;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.news.mma.paid";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "mmanewspaid";
  public static final int VERSION_CODE = 34;
  public static final String VERSION_NAME = "2.3.1";
}
