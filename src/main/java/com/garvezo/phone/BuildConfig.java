package com.garvezo.phone;

/**
 * Version: 0.101.0-CHANNELRESTORE (108)
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.garvezo.phone";
  public static final String BUILD_TYPE = "debug";
  public static final String VERSION_NAME = "0.101.0-CHANNELRESTORE";
  public static final int VERSION_CODE = 108;
  /**
   * Default bridge base.
   */
  public static final String BRIDGE_BASE = "http://127.0.0.1:8777";
  public static final boolean FCM_ENABLED = true;
}
