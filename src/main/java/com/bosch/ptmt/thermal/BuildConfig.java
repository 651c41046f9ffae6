package com.bosch.ptmt.thermal;

public final class BuildConfig {
  public static final boolean NA = false;
  public static final boolean NorthAmerica = false;
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.bosch.ptmt.thermal";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "thermal";
  public static final int VERSION_CODE = 7;
  public static final String VERSION_NAME = "1.0.3";
  public static final String PROJECT_FOLDER = "Thermal";
}
