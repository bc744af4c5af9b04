package elrovo.mgx.app;

public final class R {
  private R() {
  }

  public static final class color {
    public static int bottom_nav_item = 2131034145;

    public static int brand = 2131034146;

    public static int brand_dark = 2131034147;

    public static int ic_launcher_background = 2131034210;

    public static int nav_inactive = 2131034865;

    public static int white = 2131034890;

    private color() {
    }
  }

  public static final class drawable {
    public static int ic_launcher_foreground = 2131165330;

    public static int ic_launcher_monochrome = 2131165331;

    public static int ic_logo = 2131165332;

    public static int ic_notification = 2131165340;

    public static int ic_shortcut_important = 2131165342;

    public static int ic_shortcut_mine = 2131165343;

    public static int ic_shortcut_myday = 2131165344;

    public static int ic_shortcut_planned = 2131165345;

    public static int ic_tab_calendar = 2131165346;

    public static int ic_tab_home = 2131165347;

    public static int ic_tab_list = 2131165348;

    public static int ic_tab_lock = 2131165349;

    public static int ic_tab_menu = 2131165350;

    public static int ic_tab_person = 2131165351;

    public static int ic_tab_star = 2131165352;

    public static int ic_tab_sun = 2131165353;

    public static int splash_icon = 2131165428;

    private drawable() {
    }
  }

  public static final class id {
    public static int bottomNav = 2131230807;

    public static int btnCheckUpdates = 2131230809;

    public static int btnClearCache = 2131230810;

    public static int btnRetry = 2131230811;

    public static int btnSignOut = 2131230812;

    public static int editServer = 2131230873;

    public static int offline = 2131231013;

    public static int progress = 2131231046;

    public static int swipe = 2131231116;

    public static int switchNotifications = 2131231117;

    public static int txtVersion = 2131231167;

    public static int web = 2131231180;

    private id() {
    }
  }

  public static final class layout {
    public static int activity_main = 2131427356;

    public static int dialog_settings = 2131427373;

    public static int view_offline = 2131427438;

    private layout() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 2131558400;

    public static int ic_launcher_round = 2131558401;

    private mipmap() {
    }
  }

  public static final class string {
    public static int app_name = 2131689500;

    public static int app_settings = 2131689501;

    public static int attach_files = 2131689503;

    public static int cache_cleared = 2131689510;

    public static int cancel = 2131689518;

    public static int channel_tasks = 2131689519;

    public static int channel_tasks_desc = 2131689520;

    public static int check_updates = 2131689524;

    public static int clear_cache = 2131689525;

    public static int close = 2131689527;

    public static int download_unsupported = 2131689528;

    public static int downloading = 2131689529;

    public static int invalid_server = 2131689537;

    public static int no_app_for_link = 2131689639;

    public static int notif_summary = 2131689640;

    public static int notifications = 2131689641;

    public static int notifications_hint = 2131689642;

    public static int offline_body = 2131689643;

    public static int offline_title = 2131689644;

    public static int save = 2131689650;

    public static int sc_important = 2131689651;

    public static int sc_mine = 2131689652;

    public static int sc_myday = 2131689653;

    public static int sc_planned = 2131689654;

    public static int server_address = 2131689659;

    public static int sign_out = 2131689662;

    public static int sign_out_confirm = 2131689663;

    public static int try_again = 2131689665;

    public static int up_to_date = 2131689666;

    public static int update_available = 2131689667;

    public static int update_check_failed = 2131689668;

    public static int update_download = 2131689669;

    public static int update_later = 2131689670;

    public static int version_fmt = 2131689671;

    private string() {
    }
  }

  public static final class style {
    public static int Theme_ElroVo = 2131755643;

    public static int Theme_ElroVo_Starting = 2131755644;

    private style() {
    }
  }

  public static final class xml {
    public static int file_paths = 2131886080;

    public static int shortcuts = 2131886081;

    private xml() {
    }
  }
}
