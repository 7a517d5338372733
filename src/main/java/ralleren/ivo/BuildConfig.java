package ralleren.ivo;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ralleren.ivo.apta";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "aapta";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "9.5";
  public static final String SERVER_URL = "http://203.0.113.14:8084/api/";
}
