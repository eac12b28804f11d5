/*
 * Gives each layout resource id a field name, so screens inflate or set their layouts through this
 * class instead of through R.layout directly.
 */
package app.lorledor;

public final class LayoutIds {
  /**
   * Resource ids of the layouts.
   */
  public static final int acercadeLayout = R.layout.acercade;

  public static final int activitySupport = R.layout.activity_support;

  public static final int depuracionLayout = R.layout.depuracion;

  public static final int comentariosLayout = R.layout.comentarios;

  public static final int ratingDialog = R.layout.rating_dialog;

  public static final int activityBarcodeCapture = R.layout.activity_barcode_capture;

  public static final int preRegister = R.layout.pre_registro;

  public static final int register = R.layout.registro;

  /**
   * The field name differs from the resource name informacion_aux, as preRegister and register
   * differ from theirs above.
   */
  public static final int registeredUser = R.layout.informacion_aux;
}
