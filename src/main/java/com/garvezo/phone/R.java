package com.garvezo.phone;

public final class R {
  private R() { }

  public static final class color {
    private color() { }
    /** ic_launcher background */
    public static int ic_launcher_background = 0x7f050069;
  }

  public static final class drawable {
    private drawable() { }
    /** ic_launcher foreground */
    public static int ic_launcher_foreground = 0x7f07009b;
    public static int garvezo_premium = 0x7f070073;
    public static int garvezo_premium_inset = 0x7f070074;
  }

  public static final class mipmap {
    private mipmap() { }
    public static int ic_launcher = 0x7f0c0000;
  }

  public static final class raw {
    private raw() { }
    public static int level_triple = 0x7f0d0002;
  }

  public static final class style {
    private style() { }
    public static int Theme_GarveZo = 0x7f0f012f;
  }

  public static final class string {
    private string() { }
    public static int app_name = 0x7f0e001e;

    public static int chart_title = 0x7f0e002a;
    public static int alerts_title = 0x7f0e001c;
    public static int alert_history_title = 0x7f0e001b;
    public static int close_all_title = 0x7f0e002b;
    public static int widget_desc = 0x7f0e00a0;
    public static int widget_label = 0x7f0e00a1;

    public static int google_api_key = 0x7f0e0054;
    public static int google_app_id = 0x7f0e0055;
    public static int google_crash_reporting_api_key = 0x7f0e0056;
    public static int google_storage_bucket = 0x7f0e0057;
    public static int project_id = 0x7f0e0092;

    public static int gcm_defaultSenderId = 0x7f0e004d;
  }

  public static final class xml {
    private xml() { }
    public static int bucks_widget_info = 0x7f110000;
  }
}
