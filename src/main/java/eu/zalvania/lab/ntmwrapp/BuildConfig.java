package eu.zalvania.lab.ntmwrapp;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "se.examplemedia.examplenews";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "examplenews";
  public static final int VERSION_CODE = 400080;
  public static final String VERSION_NAME = "4.0.8";
}
