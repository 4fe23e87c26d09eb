package weldadex.driverapp;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "id.weldadex.driverapp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "id";
  public static final int VERSION_CODE = 81;
  public static final String VERSION_NAME = "";
}
