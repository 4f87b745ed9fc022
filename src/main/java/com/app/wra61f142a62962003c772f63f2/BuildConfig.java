package com.app.wra61f142a62962003c772f63f2;

public final class BuildConfig {

  public static final String APPLICATION_ID = "com.app.wra61f142a62962003c772f63f2";

  public static final String BUILD_TYPE = "release";

  public static final boolean DEBUG = false;

  public static final int VERSION_CODE = 30021;

  public static final String VERSION_NAME = "3.0.21";
}
