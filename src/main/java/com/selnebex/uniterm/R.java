package com.selnebex.uniterm;

public final class R {
  private R() {}

  public static final class drawable {
    public static int app_resources_images_cardtype_amex = 2131165269;

    public static int app_resources_images_cardtype_cup = 2131165270;

    public static int app_resources_images_cardtype_disc = 2131165271;

    public static int app_resources_images_cardtype_gift = 2131165272;

    public static int app_resources_images_cardtype_jcb = 2131165273;

    public static int app_resources_images_cardtype_mc = 2131165274;

    public static int app_resources_images_cardtype_mcdebit = 2131165275;

    public static int app_resources_images_cardtype_visa = 2131165276;

    public static int app_resources_images_cardtype_visadebit = 2131165277;

    public static int app_resources_images_entrymode_check = 2131165278;

    public static int app_resources_images_entrymode_chip = 2131165279;

    public static int app_resources_images_entrymode_keyed = 2131165280;

    public static int app_resources_images_entrymode_swipe = 2131165281;

    public static int app_resources_images_entrymode_tap = 2131165282;

    public static int app_resources_images_logo_fulllogo = 2131165283;

    public static int app_resources_images_tranflags_cardonfile = 2131165284;

    public static int app_resources_images_tranflags_installment = 2131165285;

    public static int app_resources_images_tranflags_recurring = 2131165286;

    public static int ic_launcher_background = 2131165327;

    public static int node_modules_reactnavigationstack_lib_module_vendor_views_assets_backicon = 2131165364;

    public static int node_modules_reactnavigationstack_lib_module_vendor_views_assets_backiconmask = 2131165365;

    private drawable() {}
  }

  public static final class integer {
    public static int react_native_dev_server_port = 2131296308;

    public static int react_native_inspector_proxy_port = 2131296309;

    private integer() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131492864;

    public static int ic_launcher_foreground = 2131492865;

    public static int ic_launcher_round = 2131492866;

    private mipmap() {}
  }

  public static final class raw {
    public static int remove_card = 2131623936;

    private raw() {}
  }

  public static final class string {
    public static int app_name = 2131689501;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 2131755018;

    private style() {}
  }
}
