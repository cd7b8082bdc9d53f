package teldato.hk.ingenium;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "cc.megaman.ingeniumblu2";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "2.0.17";
  public static final String BASE_URL = "http://firmware.vendor.example/ingeniumblu2/api";
  public static final String TRACKING_ID = "UA-00000000-0";
}
