/*
 * Holds three menu resource ids as constants, and RegisterActivity inflates menuMain.
 */
package app.lorledor;

public final class MenuRes {
  public static final int menuBase = R.menu.menu_base;

  public static final int menuExtra = R.menu.menu_extra;

  public static final int menuMain = R.menu.menu_main;
}
