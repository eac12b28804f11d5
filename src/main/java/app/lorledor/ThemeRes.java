package app.lorledor;

public final class ThemeRes {
  /**
   * Resource ids of the dark and light themes.
   */
  public static final int themeDark = 2132017594;

  public static final int themeLight = 2132017596;
}
