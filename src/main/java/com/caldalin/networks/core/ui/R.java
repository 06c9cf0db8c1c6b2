package com.caldalin.networks.core.ui;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_back=0x7f040000;

    private drawable() {}
  }

  public static final class font {
    public static int cairo=0x7f050000;
    public static int cairo_bold=0x7f050001;
    public static int cairo_medium=0x7f050002;
    public static int cairo_regular=0x7f050003;
    public static int cairo_semibold=0x7f050004;

    private font() {}
  }

  public static final class style {
    public static int Theme_T4L=0x7f0c000a;

    private style() {}
  }
}
