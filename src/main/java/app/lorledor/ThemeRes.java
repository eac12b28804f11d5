/*
 * Holds the dark and light theme style ids chosen by RegisterActivity.
 */
package app.lorledor;

public final class ThemeRes {
  public static final int themeDark = R.style.AppTheme_Dark;

  public static final int themeLight = R.style.AppTheme;
}
