package uni.UNI9D7CFAC;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "uni.UNI9D7CFAC";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 103;
  public static final String VERSION_NAME = "1.0.3";
  // Fields from build type: release
  public static final String OAK = "YOUR_OAK_KEY";
  public static final String UTSVersion = "39443743464143";
}
