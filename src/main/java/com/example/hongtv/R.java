package com.example.hongtv;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int app_icon = 2131230799;

    public static int donate = 2131230808;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131623936;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131755038;
  }

  public static final class style {
    private style() {}

    public static int Theme_HongTV = 2131820846;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 2131951616;
  }
}
