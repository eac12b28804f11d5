package app.lorledor;

public final class MenuRes {
  /**
   * Resource id of a menu.
   */
  public static final int menuBase = 2131689488;

  public static final int menuExtra = 2131689492;

  public static final int menuMain = 2131689489;
}
