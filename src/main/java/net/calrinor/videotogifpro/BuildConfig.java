package net.calrinor.videotogifpro;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String PACKAGE_NAME = "net.calrinor.videotogif";
  public static final int VERSION_CODE = 8628;
  public static final String VERSION_NAME = "1.3";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "armFree";
  // Fields from product flavor: armFree
  public static final String FLAVOR_abi = "arm";
  public static final String FLAVOR_version = "free";
}
