package com.dallerel.app;

public final class R {
  private R() {}

  public static final class color {
    public static int activityBackground = 2131099675;

    public static int colorPrimary = 2131099699;

    public static int iconBackground = 2131099748;

    public static int splashscreen_background = 2131100590;

    private color() {}
  }

  public static final class drawable {
    public static int assets_logomark = 2131230839;

    public static int ic_launcher_background = 2131230872;

    public static int node_modules_exporouter_assets_arrow_down = 2131230945;

    public static int node_modules_exporouter_assets_arrow_right = 2131230946;

    public static int node_modules_exporouter_assets_checkmark = 2131230947;

    public static int node_modules_exporouter_assets_error = 2131230948;

    public static int node_modules_exporouter_assets_file = 2131230949;

    public static int node_modules_exporouter_assets_forward = 2131230950;

    public static int node_modules_exporouter_assets_pkg = 2131230951;

    public static int node_modules_exporouter_assets_reactnavigation_elements_backicon = 2131230952;

    public static int node_modules_exporouter_assets_reactnavigation_elements_backiconmask = 2131230953;

    public static int node_modules_exporouter_assets_reactnavigation_elements_clearicon = 2131230954;

    public static int node_modules_exporouter_assets_reactnavigation_elements_closeicon = 2131230955;

    public static int node_modules_exporouter_assets_reactnavigation_elements_searchicon = 2131230956;

    public static int node_modules_exporouter_assets_sitemap = 2131230957;

    public static int node_modules_exporouter_assets_unmatched = 2131230958;

    public static int rn_edit_text_material = 2131230976;

    public static int splashscreen_logo = 2131230978;

    private drawable() {}
  }

  public static final class integer {
    public static int react_native_dev_server_port = 2131361863;

    private integer() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131623936;

    public static int ic_launcher_background = 2131623937;

    public static int ic_launcher_foreground = 2131623938;

    public static int ic_launcher_monochrome = 2131623939;

    public static int ic_launcher_round = 2131623940;

    private mipmap() {}
  }

  public static final class raw {
    public static int keep = 2131755008;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_antdesign = 2131755009;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_entypo = 2131755010;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_evilicons = 2131755011;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_feather = 2131755012;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome = 2131755013;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_brands = 2131755014;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_regular = 2131755015;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_solid = 2131755016;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_brands = 2131755017;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_regular = 2131755018;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_solid = 2131755019;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontisto = 2131755020;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_foundation = 2131755021;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_ionicons = 2131755022;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialcommunityicons = 2131755023;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialicons = 2131755024;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_octicons = 2131755025;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_simplelineicons = 2131755026;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_zocial = 2131755027;

    public static int node_modules_expogooglefonts_materialsymbols_400regular_materialsymbols_400regular = 2131755028;

    private raw() {}
  }

  public static final class string {
    public static int app_name = 2131820575;

    public static int expo_splash_screen_resize_mode = 2131820640;

    public static int react_native_dev_server_ip = 2131820855;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 2131886093;

    public static int Theme_App_SplashScreen = 2131886693;

    private style() {}
  }
}
