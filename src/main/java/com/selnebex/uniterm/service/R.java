package com.selnebex.uniterm.service;

public final class R {
  private R() {}

  public static final class mipmap {
    public static int ic_launcher = 2131492864;

    private mipmap() {}
  }

  public static final class raw {
    public static int uniterm_ini = 2131623937;

    private raw() {}
  }

  public static final class string {
    public static int app_name = 2131689501;

    private string() {}
  }
}
