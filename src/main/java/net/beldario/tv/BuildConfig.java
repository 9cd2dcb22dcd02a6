package net.beldario.tv;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "net.beldario.tv";
  public static final String VERSION_NAME = "1.7.7";
  public static final int VERSION_CODE = 61;
  public static final String BUILD_TYPE = "release";
}
