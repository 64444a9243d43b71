package rgmt.intrum.intrum;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "rgmt.intrum.intrum";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "IntrumAll";
  public static final int VERSION_CODE = 87;
  public static final String VERSION_NAME = "3.03";
  public static final String FORCED_DOMAIN = "";
  public static final String DEFAULT_DOMAIN = "realty.crmhost.example";
  public static final String SUBDOMAINS_MASK = "[a-z0-9-]+.crmhost.example";
  public static final String CACHE_DOMAIN = "cache.crmhost.example";
}
