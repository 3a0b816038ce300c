package lt.c4y.kamera;

/**
 * Minimal R class.
 * Normally generated automatically by the Gradle Android Plugin.
 */
public final class R {

  private R() {}

  // ── layout ────────────────────────────────────────────────────────────────
  public static final class layout {
    private layout() {}
    public static int activity_main = 0x7f0d001c;
  }

  // ── id ───────────────────────────────────────────────────────────────────
  public static final class id {
    private id() {}
    public static int rootContainer = 0x7f0a00c5;
    public static int playerView = 0x7f0a00bd;
    public static int touchInterceptor = 0x7f0a0100;
    public static int controlsOverlay = 0x7f0a0058;
    public static int tvCameraTitle = 0x7f0a0101;
    public static int btnSwitchCamera = 0x7f0a004b;
    public static int btnToggleFullscreen = 0x7f0a004c;
    public static int btnReloadStream = 0x7f0a0049;
    public static int tvStreamInfo = 0x7f0a0106;
    public static int btnExitApp = 0x7f0a0046;
    public static int reconnectBadge = 0x7f0a00c2;
    public static int tvReconnectText = 0x7f0a0104;
    public static int etUsername = 0x7f0a0064;
    public static int etPassword = 0x7f0a0063;
    public static int sectionLoginCreds = 0x7f0a00d4;
    public static int btnSaveAndStart = 0x7f0a004a;
    public static int tvSetupError = 0x7f0a0105;
    public static int cbAutoStartBoot = 0x7f0a004f;
    public static int systemSettingsLinks = 0x7f0a00e6;
    public static int btnOpenSettings = 0x7f0a0048;
    public static int btnCancelSetup = 0x7f0a0045;
    public static int boxOverlayPermission = 0x7f0a0043;
    public static int btnGrantOverlayPerm = 0x7f0a0047;
    public static int boxTelegramWait = 0x7f0a0044;
    public static int tvTelegramWaitDesc = 0x7f0a0107;
    public static int setupOverlay = 0x7f0a00d6;
    public static int tvOverlayPermDesc = 0x7f0a0102;
    public static int tvOverlayPermStatus = 0x7f0a0103;
  }

  // ── string ────────────────────────────────────────────────────────────────
  public static final class string {
    private string() {}
    public static int app_name = 0x7f10001c;
  }

  // ── color ────────────────────────────────────────────────────────────────
  public static final class color {
    private color() {}
    public static int bg_black = 0x7f060021;
    public static int bg_card = 0x7f060022;
    public static int bg_overlay = 0x7f060023;
    public static int c4y_blue = 0x7f06002c;
    public static int c4y_blue_dark = 0x7f06002d;
    public static int c4y_orange = 0x7f06002f;
    public static int c4y_green = 0x7f06002e;
    public static int c4y_red = 0x7f060030;
    public static int text_white = 0x7f060069;
    public static int text_muted = 0x7f060068;
  }

  // ── drawable ──────────────────────────────────────────────────────────────
  public static final class drawable {
    private drawable() {}
    public static int bg_input = 0x7f080053;
    public static int tv_banner = 0x7f0800c4;
    public static int bg_btn_danger = 0x7f08004f;
    public static int bg_btn_primary = 0x7f080050;
    public static int bg_btn_secondary = 0x7f080051;
    public static int bg_card = 0x7f080052;
    public static int bg_pill = 0x7f080054;
    public static int ic_launcher_background = 0x7f0800b2;
    public static int ic_launcher_foreground = 0x7f0800b3;
  }

  // ── style ─────────────────────────────────────────────────────────────────
  public static final class style {
    private style() {}
    public static int Theme_C4YKamera = 0x7f11012f;
  }

  // ── mipmap ────────────────────────────────────────────────────────────────
  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 0x7f0e0000;
    public static int ic_launcher_round = 0x7f0e0001;
  }
}
