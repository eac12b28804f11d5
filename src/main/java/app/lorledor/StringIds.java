/*
 * Maps string resource ids to field names, which screens pass to getString or to widgets that take
 * a resource id. Only ids are held here, and the texts themselves are resolved at run time for the
 * device's locale.
 */
package app.lorledor;

public final class StringIds {
  /**
   * Resource ids of the texts.
   */
  public static final int acercadeTitle = R.string.acercade_title;

  public static final int versionPrefix = R.string.version_prefix;

  public static final int supportTitle = R.string.support_title;

  public static final int advancedOptions = R.string.advanced_options;

  public static final int enabled = R.string.enabled;

  public static final int disabled = R.string.disabled;

  public static final int hiddenOptionsMessage = R.string.hidden_options_message;

  public static final int configSent = R.string.config_sent;

  public static final int debugMode = R.string.debug_mode;

  public static final int started = R.string.started;

  public static final int invalidCode = R.string.invalid_code;

  public static final int copied = R.string.copied;

  public static final int depuracionTitle = R.string.depuracion_title;

  public static final int noFavorites = R.string.no_favorites;

  public static final int emailSubject = R.string.email_subject;

  public static final int chooserTitle = R.string.chooser_title;

  public static final int comentariosTitle = R.string.comentarios_title;

  public static final int networkUnavailable = R.string.network_unavailable;

  public static final int updateMessage = R.string.update_message;

  public static final int updateNoRemind = R.string.update_no_remind;

  public static final int updateNow = R.string.update_now;

  public static final int updateClose = R.string.update_close;

  public static final int ratingMessageStart = R.string.rating_message_start;

  public static final int ratingMessageEnd = R.string.rating_message_end;

  /**
   * This is the app's own string and shares nothing with android.R.string.ok, which lives in the
   * platform's R class.
   */
  public static final int ok = R.string.ok;

  public static final int chooseFile = R.string.choose_file;

  public static final int cameraRationale = R.string.camera_rationale;

  /**
   * From here on the field names do not match the resource names, for example registro_fendevia
   * and titulo_dialogo, so a search by field name will not find the resource entry.
   */
  public static final int registerTitle = R.string.registro_fendevia;

  public static final int dialogTitle = R.string.titulo_dialogo;

  public static final int logoutMessage = R.string.mensaje_cerrar_sesion;

  public static final int eulaMessage = R.string.eula_mensaje;

  public static final int eulaAccept = R.string.eula_aceptar;

  public static final int eulaDecline = R.string.eula_rechazar;

  public static final int eulaLink = R.string.eula_enlace;
}
