package com.zentano.sutang;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.zentano.sutang";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "st_huawei";
  public static final int VERSION_CODE = 30;
  public static final String VERSION_NAME = "0.1.7";
  // Fields from the variant
  public static final boolean HIDE_MONEY = false;
  public static final boolean IS_TEST_SERVER = false;
  public static final boolean HIDE_VIDEO = false;
}
