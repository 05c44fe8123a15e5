package com.torvavia.erp;

public final class R {
  private R() {}

  public static final class drawable {
    public static int brand_logo=0x7f040001;
    public static int ic_launcher=0x7f040007;
    public static int ic_launcher_background=0x7f040008;
    public static int ic_launcher_foreground=0x7f040009;
    public static int logo=0x7f04000a;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher=0x7f080000;
    public static int ic_launcher_round=0x7f080001;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name=0x7f090001;

    private string() {}
  }

  public static final class style {
    public static int Theme_FiniteERP=0x7f0a000a;

    private style() {}
  }

  public static final class xml {
    public static int file_paths=0x7f0c0000;

    private xml() {}
  }
}
