package app.lorledor;

public final class DrawableIds {
  /**
   * Resource ids of the app icons shown on the about screen.
   */
  public static final int callbackIcon = R.drawable.ic_callback;

  public static final int voipIcon = R.drawable.ic_voip;

  public static final int mensajeIcon = R.drawable.ic_mensaje;

  public static final int llamadaIcon = R.drawable.ic_llamada;

  public static final int faxIcon = R.drawable.ic_fax;

  public static final int relojIcon = R.drawable.ic_reloj;
}
