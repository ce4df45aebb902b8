package com.callerex.cplay;

/**
 * Wrapper class for accessing Android resources.
 */
public final class R {
  private R() {}

  public static final class color {
    public static final int black = 0x7f050021;
    public static final int ic_launcher_background = 0x7f05006d;
    public static final int purple_200 = 0x7f0502e7;
    public static final int purple_500 = 0x7f0502e8;
    public static final int purple_700 = 0x7f0502e9;
    public static final int teal_200 = 0x7f0502f6;
    public static final int teal_700 = 0x7f0502f7;
    public static final int white = 0x7f0502fa;
    private color() {}
  }

  public static final class drawable {
    public static final int ic_launcher_background = 0x7f0700a0;
    public static final int ic_launcher_foreground = 0x7f0700a1;
    public static final int play = 0x7f0700f1;
    public static final int play2 = 0x7f0700f2;
    public static final int play22 = 0x7f0700f3;
    private drawable() {}
  }

  public static final class id {
    public static final int play = 0x7f080158;
    public static final int sino = 0x7f080194;
    private id() {}
  }

  public static final class layout {
    public static final int activity_main = 0x7f0b001c;
    private layout() {}
  }

  public static final class mipmap {
    public static final int ic_launcher = 0x7f0d0000;
    public static final int ic_launcher_foreground = 0x7f0d0001;
    public static final int ic_launcher_round = 0x7f0d0002;
    private mipmap() {}
  }

  public static final class string {
    public static final int app_name = 0x7f10001c;
    public static final int gcm_defaultSenderId = 0x7f100044;
    public static final int google_api_key = 0x7f100045;
    public static final int google_app_id = 0x7f100046;
    public static final int google_crash_reporting_api_key = 0x7f100047;
    public static final int google_storage_bucket = 0x7f100048;
    public static final int project_id = 0x7f1000b4;
    private string() {}
  }

  public static final class style {
    public static final int Theme_Cplay = 0x7f110218;
    private style() {}
  }

  public static final class xml {
    public static final int backup_rules = 0x7f130000;
    public static final int data_extraction_rules = 0x7f130001;
    private xml() {}
  }
}
