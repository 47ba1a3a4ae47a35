package com.calsanex.pay_google;

public final class R {
  private R() {
  }

  public static final class bool {
    public static final int isPanel = 2130968582;

    private bool() {
    }
  }

  public static final class id {
    public static final int unitySurfaceView = 2131296739;

    private id() {
    }
  }

  public static final class string {
    public static final int game_view_content_description = 2131820692;

    private string() {
    }
  }

  public static final class style {
    public static final int BaseUnityTheme = 2131886275;
    public static final int UnityThemeSelector = 2131886394;
    public static final int UnityThemeSelector_Translucent = 2131886395;

    private style() {
    }
  }
}
