package com.ralsadex.mibc.library;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ralsadex.mibc.library";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 21709801;
  public static final String VERSION_NAME = "v7.0.0.0.0318.0";
  public static final boolean ENABLE_CU = false;
  public static final boolean ENABLE_PUSH_NP = false;
  public static final int MESSAGE_VERSION = 2;
}
