package com.brireno.jxczpt.run;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.brireno.jxczpt.run";
  public static final String BUILD_TYPE = "release";
  public static final String OAK = "YOUR_OAK_PLACEHOLDER";
  public static final String UTSVersion = "44443238394532";
  public static final int VERSION_CODE = 202;
  public static final String VERSION_NAME = "2.0.2";
}
