package com.valrovex.musicplayer;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.valrovex.musicplayer";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "pub";
  public static final int VERSION_CODE = 172;
  public static final String VERSION_NAME = "2.4.2";
  public static final boolean RELEASE = true;
}
