package com.rentalix.yhagency;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.rentalix.yhagency";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "yudis";
  public static final int VERSION_CODE = 7;
  public static final String VERSION_NAME = "1.0.3";
  public static final String apiPrd = "http://server.example:80";
  public static final int StoreDistance = 250;
  public static final String TimeStamp = "yyyy-MM-dd HH:mm:ss";
  public static final int Type = 0;
}
