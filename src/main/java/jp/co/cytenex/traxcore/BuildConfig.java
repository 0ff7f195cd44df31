package jp.co.cytenex.traxcore;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  @Deprecated
  public static final String APPLICATION_ID = "jp.co.cytenex.traxcore";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "pub";
  public static final int VERSION_CODE = -1;
  public static final String VERSION_NAME = "";
  public static final String AUTHORITY = "pub.jp.co.cytenex.traxcore.provider.MediaMonkeyStoreProvider";
  public static final String LIBRARY_PACKAGE_NAME = "jp.co.cytenex.traxcore";
}
