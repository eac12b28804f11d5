/*
 * Each field copies one R.id value, giving screens a single place to look up widgets and menu
 * items by name. The values come from the build's generated resources and can change between
 * builds, so they are fit for lookups within one build but not for storing.
 */
package app.lorledor;

public final class ViewIds {
  /**
   * Resource ids of the views and menu items that the help screens look up.
   */
  public static final int appIcon = R.id.app_icon;

  public static final int headerLayout = R.id.header_layout;

  public static final int versionText = R.id.version_text;

  public static final int copyrightText = R.id.copyright_text;

  public static final int nonceText = R.id.nonce_text;

  public static final int codeText = R.id.code_text;

  public static final int sendButton = R.id.send_button;

  public static final int copyButton = R.id.copy_button;

  public static final int showConfig = R.id.show_config;

  public static final int openDebug = R.id.open_debug;

  public static final int sendConfig = R.id.send_config;

  public static final int voipOptions = R.id.voip_options;

  public static final int callOptions = R.id.call_options;

  public static final int showFavoritesButton = R.id.show_favorites_button;

  public static final int favoritesText = R.id.favorites_text;

  public static final int clearFavoritesButton = R.id.clear_favorites_button;

  public static final int sendFileCheckBox = R.id.send_file_check_box;

  public static final int printfCheckBox = R.id.printf_check_box;

  public static final int serverGroup = R.id.server_group;

  /**
   * server0 to server4 are five separate fields with no array over them, so code that walks the
   * servers has to name each field.
   */
  public static final int server0 = R.id.server0;

  public static final int server1 = R.id.server1;

  public static final int server2 = R.id.server2;

  public static final int server3 = R.id.server3;

  public static final int server4 = R.id.server4;

  public static final int pingButton = R.id.ping_button;

  public static final int progressBar = R.id.progress_bar;

  public static final int resultLayout = R.id.result_layout;

  public static final int resultText = R.id.result_text;

  public static final int emailButton = R.id.email_button;

  public static final int webView = R.id.web_view;

  public static final int ratingAppName = R.id.rating_app_name;

  public static final int ratingIcon = R.id.rating_icon;

  public static final int ratingMessage = R.id.rating_message;

  public static final int ratingLaterButton = R.id.rating_later_button;

  public static final int ratingRateButton = R.id.rating_rate_button;

  public static final int ratingNeverButton = R.id.rating_never_button;

  /**
   * Short names such as preview and browse are plain R.id names: any layout that declares the same
   * id name gets this same value, so the lookup has to run on the intended layout.
   */
  public static final int preview = R.id.preview;

  public static final int browse = R.id.browse;

  public static final int continueButton = R.id.continue_button;

  public static final int registerButton = R.id.register_button;

  public static final int userLabel = R.id.user_label;

  public static final int logoutButton = R.id.logout_button;

  public static final int userField = R.id.user_field;

  public static final int passwordField = R.id.password_field;

  public static final int showPasswordButton = R.id.show_password_button;

  public static final int loginButton = R.id.login_button;

  public static final int remindButton = R.id.remind_button;

  public static final int signUpButton = R.id.sign_up_button;

  /**
   * Menu items take their ids from R.id too, so these compare equal to the id of a selected menu
   * item with that name.
   */
  public static final int menuBack = R.id.menu_back;

  public static final int menuFeedback = R.id.menu_feedback;
}
