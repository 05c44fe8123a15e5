package com.torvavia.erp;

public final class R {
  private R() {}
  public static final class drawable {
    public static int ic_launcher = 0x7f040007;
    private drawable() {}
  }
  public static final class string {
    public static int app_name = 0x7f080001;
    private string() {}
  }
  public static final class style {
    public static int Theme_FiniteERP = 0x7f09000a;
    private style() {}
  }
  public static final class xml {
    public static int file_paths = 0x7f0b0000;
    private xml() {}
  }
}
