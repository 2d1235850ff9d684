package com.kakao.s2;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.kakao.s2";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "fullReal";
  public static final int VERSION_CODE = 64;
  public static final String VERSION_NAME = "1.8.0";
  public static final String FLAVOR_adid = "full";
  public static final String FLAVOR_phase = "real";
  public static final String DEPLOY_PHASE = "real";
}
