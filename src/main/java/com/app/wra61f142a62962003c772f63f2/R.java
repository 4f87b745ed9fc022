package com.app.wra61f142a62962003c772f63f2;

public final class R {

  private R() {}

  public static final class bool {

    public static int fb_advertiser_id_collection_enabled = 2131034117;

    public static int fb_auto_log_app_events_enabled = 2131034118;

    public static int fb_hybrid_app_events = 2131034119;

    private bool() {}
  }

  public static final class color {

    public static int background = 2131099677;

    public static int cdv_splashscreen_background = 2131099698;

    private color() {}
  }

  public static final class drawable {

    public static int ic_action_next_item = 2131230934;

    public static int ic_action_previous_item = 2131230935;

    public static int ic_action_remove = 2131230936;

    public static int ic_cdv_splashscreen = 2131230937;

    public static int notification = 2131230948;

    private drawable() {}
  }

  public static final class mipmap {

    public static int ic_launcher = 2131623936;

    public static int ic_launcher_foreground = 2131623937;

    public static int ic_launcher_round = 2131623938;

    private mipmap() {}
  }

  public static final class string {

    public static int activity_name = 2131820571;

    public static int app_name = 2131820573;

    public static int default_web_client_id = 2131820616;

    public static int ewv_cancel = 2131820617;

    public static int ewv_continue = 2131820618;

    public static int ewv_error_html_goto = 2131820619;

    public static int ewv_error_html_title = 2131820620;

    public static int ewv_error_invalid_ssl_cert = 2131820621;

    public static int ewv_error_network_msg = 2131820622;

    public static int ewv_error_network_reload = 2131820623;

    public static int ewv_error_network_title = 2131820624;

    public static int fb_app_id = 2131820681;

    public static int fb_app_name = 2131820682;

    public static int firebase_database_url = 2131820684;

    public static int gcm_defaultSenderId = 2131820685;

    public static int google_api_key = 2131820686;

    public static int google_app_id = 2131820687;

    public static int google_crash_reporting_api_key = 2131820688;

    public static int google_storage_bucket = 2131820689;

    public static int launcher_name = 2131820690;

    public static int project_id = 2131820702;

    private string() {}
  }

  public static final class style {

    public static int Theme_AppCompat_Translucent = 2131886409;

    public static int Theme_App_SplashScreen = 2131886386;

    private style() {}
  }

  public static final class xml {

    public static int camera_provider_paths = 2132017152;

    public static int cdv_core_file_provider_paths = 2132017153;

    public static int config = 2132017154;

    public static int sharing_paths = 2132017156;

    private xml() {}
  }
}
