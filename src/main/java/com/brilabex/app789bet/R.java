package com.brilabex.app789bet;

/**
 * Auto-generated resource class.
 */
public final class R {

  private R() {}

  public static final class color {
    private color() {}
    public static int black = 0x7f050021;
    public static int ic_launcher_m_background = 0x7f05006f;
    public static int purple_200 = 0x7f0502ea;
    public static int purple_500 = 0x7f0502eb;
    public static int purple_700 = 0x7f0502ec;
    public static int teal_200 = 0x7f0502f9;
    public static int teal_700 = 0x7f0502fa;
    public static int white = 0x7f0502fd;
  }

  public static final class drawable {
    private drawable() {}
    public static int ic_launcher_background = 0x7f0700aa;
    public static int ic_launcher_foreground = 0x7f0700ab;
    public static int web_forward = 0x7f070100;
    public static int web_goback = 0x7f070101;
    public static int web_home = 0x7f070102;
    public static int web_refresh = 0x7f070103;
  }

  public static final class id {
    private id() {}
    public static int btnBack = 0x7f08005f;
    public static int btnForward = 0x7f080060;
    public static int btnHome = 0x7f080061;
    public static int btnReload = 0x7f080062;
    public static int btnToggleButtons = 0x7f080063;
    public static int btnToggleWebView = 0x7f080064;
    public static int navigationLayout = 0x7f08011f;
    public static int progressBar = 0x7f08014f;
    public static int root = 0x7f08015b;
    public static int webView = 0x7f0801cf;
  }

  public static final class layout {
    private layout() {}
    public static int activity_tg = 0x7f0b001c;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 0x7f0d0000;
    public static int ic_launcher_m = 0x7f0d0001;
    public static int ic_launcher_m_foreground = 0x7f0d0002;
    public static int ic_launcher_m_round = 0x7f0d0003;
    public static int ic_launcher_round = 0x7f0d0004;
  }

  public static final class string {
    private string() {}
    public static int app_name = 0x7f10001c;
    public static int com_google_firebase_crashlytics_mapping_file_id = 0x7f10002f;
    public static int firebase_database_url = 0x7f10004c;
    public static int gcm_defaultSenderId = 0x7f10004d;
    public static int google_api_key = 0x7f10004e;
    public static int google_app_id = 0x7f10004f;
    public static int google_crash_reporting_api_key = 0x7f100050;
    public static int google_storage_bucket = 0x7f100051;
    public static int project_id = 0x7f1000be;
  }

  public static final class style {
    private style() {}
    public static int Theme_Vip777Ph = 0x7f110272;
  }

  public static final class xml {
    private xml() {}
    public static int backup_rules = 0x7f130000;
    public static int data_extraction_rules = 0x7f130001;
  }
}
