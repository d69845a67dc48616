package com.dradanex.reelsblocker;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_feed_background = 0x7f05005f;
    public static int ic_launcher_background = 0x7f050060;
    public static int overlay_bg = 0x7f0502f1;
    public static int overlay_sub = 0x7f0502f2;
    public static int overlay_text = 0x7f0502f3;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_feed_foreground = 0x7f07008f;
    public static int ic_launcher_foreground = 0x7f070091;
  }

  public static final class id {
    private id() {}

    public static int btn_accessibility = 0x7f080058;
    public static int btn_battery = 0x7f080059;
    public static int btn_import_rules = 0x7f08005a;
    public static int btn_pause15 = 0x7f08005b;
    public static int btn_pause60 = 0x7f08005c;
    public static int btn_reload_rules = 0x7f08005d;
    public static int btn_resume = 0x7f08005e;
    public static int sw_debug = 0x7f08018a;
    public static int sw_dm_reels = 0x7f08018b;
    public static int sw_explore = 0x7f08018c;
    public static int sw_hide_feed_ads = 0x7f08018d;
    public static int sw_hide_reels_icon = 0x7f08018e;
    public static int sw_hide_suggested = 0x7f08018f;
    public static int sw_master = 0x7f080190;
    public static int sw_reels = 0x7f080191;
    public static int sw_skip_story_ads = 0x7f080192;
    public static int tv_battery_body = 0x7f0801c4;
    public static int tv_overlay_sub = 0x7f0801c5;
    public static int tv_overlay_title = 0x7f0801c6;
    public static int tv_pause_status = 0x7f0801c7;
    public static int tv_service_status = 0x7f0801c8;
    public static int tv_stats = 0x7f0801c9;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 0x7f0b001c;
    public static int overlay_blocked = 0x7f0b0068;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_feed = 0x7f0d0000;
    public static int ic_launcher = 0x7f0d0001;
  }

  public static final class string {
    private string() {}

    public static int allow_dm_reels = 0x7f0f001b;
    public static int app_name = 0x7f0f001d;
    public static int battery_body = 0x7f0f001f;
    public static int battery_button = 0x7f0f0020;
    public static int battery_ok = 0x7f0f0021;
    public static int battery_title = 0x7f0f0022;
    public static int block_explore = 0x7f0f0023;
    public static int block_reels = 0x7f0f0024;
    public static int debug_mode = 0x7f0f0036;
    public static int explore_cover = 0x7f0f0039;
    public static int feed_app_name = 0x7f0f003d;
    public static int hide_feed_ads = 0x7f0f003f;
    public static int hide_reels_icon = 0x7f0f0040;
    public static int hide_suggested = 0x7f0f0041;
    public static int import_rules = 0x7f0f0043;
    public static int master_switch = 0x7f0f0055;
    public static int not_paused = 0x7f0f00aa;
    public static int open_accessibility_settings = 0x7f0f00ab;
    public static int overlay_explore = 0x7f0f00ac;
    public static int overlay_reels = 0x7f0f00ad;
    public static int overlay_sub = 0x7f0f00ae;
    public static int pause_15 = 0x7f0f00b4;
    public static int pause_60 = 0x7f0f00b5;
    public static int pause_title = 0x7f0f00b6;
    public static int paused_until = 0x7f0f00b7;
    public static int reload_rules = 0x7f0f00b8;
    public static int restricted_hint = 0x7f0f00b9;
    public static int resume_now = 0x7f0f00ba;
    public static int service_description = 0x7f0f00bf;
    public static int skip_story_ads = 0x7f0f00c2;
    public static int stats_today = 0x7f0f00c3;
    public static int status_service_off = 0x7f0f00c5;
    public static int status_service_on = 0x7f0f00c6;
    public static int status_service_stuck = 0x7f0f00c7;
    public static int update_download = 0x7f0f00c8;
    public static int update_later = 0x7f0f00c9;
    public static int update_message = 0x7f0f00ca;
    public static int update_skip = 0x7f0f00cb;
    public static int update_title = 0x7f0f00cc;
  }

  public static final class style {
    private style() {}

    public static int Theme_ReelsBlocker = 0x7f100274;
    public static int Theme_ReelsBlocker_Feed = 0x7f100275;
  }

  public static final class xml {
    private xml() {}

    public static int accessibility_service_config = 0x7f120000;
    public static int file_paths = 0x7f120001;
  }
}
