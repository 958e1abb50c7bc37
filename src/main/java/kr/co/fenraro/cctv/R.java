package kr.co.fenraro.cctv;

public final class R {
  private R() {}

  public static final class color {
    public static int fenraro_accent = 0x7f0502f9;
    public static int fenraro_bg = 0x7f0502fa;
    public static int fenraro_border = 0x7f0502fb;
    public static int fenraro_danger = 0x7f0502fc;
    public static int fenraro_muted = 0x7f0502fd;
    public static int fenraro_panel = 0x7f0502fe;
    public static int fenraro_panel_2 = 0x7f0502ff;
    public static int fenraro_text = 0x7f050300;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_foreground = 0x7f070090;
    public static int ic_fenraro_foreground = 0x7f070098;
    public static int fenraro_logo_white = 0x7f0700e3;

    private drawable() {}
  }

  public static final class id {
    public static int appLockBtn = 0x7f08004a;
    public static int closeLockBtn = 0x7f08006a;
    public static int confirmLockInput = 0x7f08006d;
    public static int confirmLockToggleBtn = 0x7f08006e;
    public static int curLockInput = 0x7f080078;
    public static int curLockToggleBtn = 0x7f080079;
    public static int curLockWrap = 0x7f08007a;
    public static int disableLockBtn = 0x7f08008d;
    public static int errorPanel = 0x7f0800a4;
    public static int errorText = 0x7f0800a5;
    public static int lockStateBadge = 0x7f0800df;
    public static int lockTitle = 0x7f0800e0;
    public static int newLockInput = 0x7f080124;
    public static int newLockLabel = 0x7f080125;
    public static int newLockToggleBtn = 0x7f080126;
    public static int progress = 0x7f08014e;
    public static int retryBtn = 0x7f080155;
    public static int saveBtn = 0x7f08015d;
    public static int saveLockBtn = 0x7f08015e;
    public static int serverInput = 0x7f080176;
    public static int settingsBtn = 0x7f080177;
    public static int settingsGroup = 0x7f080178;
    public static int settingsStatus = 0x7f080179;
    public static int statusText = 0x7f080196;
    public static int unlockBtn = 0x7f0801cf;
    public static int unlockError = 0x7f0801d0;
    public static int unlockGroup = 0x7f0801d1;
    public static int unlockInput = 0x7f0801d2;
    public static int unlockToggleBtn = 0x7f0801d3;
    public static int webView = 0x7f0801dd;

    private id() {}
  }

  public static final class layout {
    public static int activity_app_lock = 0x7f0b001c;
    public static int activity_main = 0x7f0b001d;
    public static int activity_setup = 0x7f0b001e;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0d0000;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f10001c;
    public static int default_server_url = 0x7f100030;
    public static int qr_prompt = 0x7f1000ac;
    public static int retry = 0x7f1000ad;
    public static int fenraro_footer = 0x7f1000ae;
    public static int server_settings = 0x7f1000b3;
    public static int setup_hint = 0x7f1000b4;
    public static int setup_save = 0x7f1000b5;
    public static int setup_title = 0x7f1000b6;
    public static int setup_url_hint = 0x7f1000b7;

    private string() {}
  }

  public static final class style {
    public static int Theme_Fenraro = 0x7f110274;

    private style() {}
  }
}
