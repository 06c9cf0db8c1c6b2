package com.caldalin.networks.pos;

public final class R {
  private R() {}

  public static final class color {
    public static int ic_launcher_background=0x7f020004;

    private color() {}
  }

  public static final class drawable {
    public static int ic_edit=0x7f040003;
    public static int ic_logo_mark=0x7f040007;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher=0x7f090000;
    public static int ic_launcher_foreground=0x7f090001;
    public static int ic_launcher_round=0x7f090002;

    private mipmap() {}
  }

  public static final class string {
    public static int account_edit_profile=0x7f0b0000;
    public static int app_name=0x7f0b0001;
    public static int gcm_defaultSenderId=0x7f0b000f;
    public static int google_api_key=0x7f0b0010;
    public static int google_app_id=0x7f0b0011;
    public static int google_crash_reporting_api_key=0x7f0b0012;
    public static int google_storage_bucket=0x7f0b0013;
    public static int project_id=0x7f0b0051;

    private string() {}
  }

  public static final class xml {
    public static int file_paths=0x7f0e0000;
    public static int network_security_config=0x7f0e0001;

    private xml() {}
  }
}
