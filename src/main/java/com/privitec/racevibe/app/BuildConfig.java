package com.privitec.racevibe.app;

public final class BuildConfig {
  // Fields from the Android application plugin
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.privitec.racevibe";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 16;
  public static final String VERSION_NAME = "1.0.0";

  // Server endpoints.
  public static final String PUBLIC_API_ORIGIN = "https://auth.app.example";
  public static final String PTT_CONTROL_URL = "https://ptt.app.example";

  // PTT 용 정적 Bearer 토큰 (현재 비어 있음).
  public static final String PTT_LAB_BEARER = "";

  // Dev-only unlock flag; false on release.
  public static final boolean FIELD_VOICE_DEV_UNLOCK = false;
}
