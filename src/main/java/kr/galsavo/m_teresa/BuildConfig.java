package kr.galsavo.m_teresa;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "kr.galsavo.m_teresa";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "release1";
  public static final int VERSION_CODE = 37;
  public static final String VERSION_NAME = "2.7.0.0(37)";
}
