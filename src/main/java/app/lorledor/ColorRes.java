/*
 * Holds one color resource id as a constant, read by the EULA dialog.
 */
package app.lorledor;

public final class ColorRes {
  public static final int textColor = R.color.eula_texto;
}
