package elrovo.mgx.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "elrovo.mgx.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0.0";

  public static final String DEFAULT_SERVER = "https://tasks.example";
  public static final String DOWNLOAD_PAGE = "https://app-download.example/";
  public static final String APP_SCHEME = "exampletodo";
  public static final String UPDATE_URL = "https://app-download.example/version.json";
  public static final String UA_TAG    = "ExampleToDo-Android";
  public static final String NOTIFY_PATH = "/api.php?action=notify&cursor=";
}
