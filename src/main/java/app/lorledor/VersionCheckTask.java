/*
 * Asks a server for the published app version and then, on the main thread, offers an update
 * dialog, or a rating dialog if the app is current. The constructor splits the installed label
 * into a version and a trailing code. doInBackground skips the request when offline or when
 * isCheckDue declines; otherwise it POSTs to url and returns the body. onPostExecute reads the
 * published version from the first line and a rating flag from the second. Shared preferences
 * carry state across runs: the last check time, the no-update-reminder flag, the rated flag and
 * the postponed rating time.
 */
package app.lorledor;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class VersionCheckTask extends AsyncTask<String, String, String> {

    private final String url;
    private final String storeUrl;
    private final int themeResId;
    /**
     * The rating dialog, set by showRatingDialog and dismissed by its later and never buttons;
     * showUpdateDialog does not assign it.
     */
    AlertDialog dialog;
    private final String logPrefix = "\n[ConsultarVersionTask] ";
    /**
     * Held weakly so the pending task does not keep the screen from being collected.
     */
    private final WeakReference<Context> contextRef;
    /**
     * The constructor does not set this field or the three after it; they are read only while
     * building the result dialogs, and startDate must be non-null whenever the rating branch is
     * reached, since its length is read.
     */
    public int iconResId;
    public String startDate;
    public boolean rateEnabled;
    public String versionName;
    /**
     * Held strongly and used only to get FirebaseAnalytics.
     */
    Context appContext;

    /**
     * Filled by the constructor; installedVersion stays null when the label has no dot after
     * position 0, and onPostExecute then stops before showing anything.
     */
    private String installedVersion = null;
    private int installedVersionCode = 0;

    public VersionCheckTask(Context context, Context appContext, String url, String storeUrl, String versionLabel, int themeResId) {
        this.contextRef = new WeakReference<>(context);
        this.appContext = appContext;
        this.url = url;
        this.storeUrl = storeUrl;
        this.themeResId = themeResId;

        if (versionLabel.startsWith("version=")) {
            versionLabel = versionLabel.substring(8);
        }
        int dotIndex = versionLabel.lastIndexOf(".");
        if (dotIndex > 0) {
            this.installedVersion = versionLabel.substring(0, dotIndex);
            // A trailing dot leaves the code at 0; a non-numeric tail makes the constructor throw
            // NumberFormatException.
            if (versionLabel.length() > dotIndex + 1) {
                this.installedVersionCode = Integer.parseInt(versionLabel.substring(dotIndex + 1));
            }
        }
    }

    /**
     * Compares the current time with the stored last check (0 if never stored). When more than 12
     * milliseconds have passed, it stores now and returns true; otherwise it returns false and
     * leaves the stored time alone. The write happens before the request, so a failed request
     * still counts as a check.
     */
    private boolean isCheckDue() {
        Context context = contextRef.get();
        Date now = Calendar.getInstance().getTime();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        SharedPreferences.Editor editor = preferences.edit();

        long lastCheck = preferences.getLong("ultima_consulta_version", 0L);
        long elapsed = now.getTime() - lastCheck;

        if (elapsed > 12L) {
            editor.putLong("ultima_consulta_version", now.getTime());
            editor.apply();
            return true;
        }
        return false;
    }

    /**
     * True only when the connectivity service exists and reports an active network that is
     * connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) contextRef.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = null;
        if (cm != null) {
            activeNetwork = cm.getActiveNetworkInfo();
        }
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Postpones the rating prompt by 172800 seconds, two days from now, in epoch seconds to match
     * the comparison in onPostExecute.
     */
    private void onLaterClick(Context context, View v) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
        editor.putLong("tiempo_valoracion", (System.currentTimeMillis() / 1000) + 172800L);
        editor.apply();
        dialog.dismiss();
    }

    /**
     * Marks the rating as done so the prompt is not offered again, logs an event with the same
     * bundle the request used, and opens the store page without dismissing the dialog.
     */
    private void onRateClick(Context context, Bundle analyticsData, View v) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
        editor.putBoolean("avisado_valoracion", true);
        editor.apply();

        Logger.printLog(this.logPrefix + "PONEMOS AVISADO_VALORACION A TRUE");
        FirebaseAnalytics.getInstance(this.appContext).logEvent("quiere_valorar", analyticsData);

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl));
        context.startActivity(intent);
    }

    /**
     * Sets the same flag as rating, so the prompt is not offered again, but opens nothing.
     */
    private void onNeverClick(Context context, View v) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
        editor.putBoolean("avisado_valoracion", true);
        editor.apply();
        dialog.dismiss();
    }

    /**
     * Shows the update prompt with publishedVersion inserted into the message. The checkbox only
     * matters through the close button: if it is checked there, avisado_actualizacion is stored,
     * and later runs of onPostExecute return before showing either dialog.
     */
    private void showUpdateDialog(String publishedVersion) {
        Context context = contextRef.get();
        if (context == null) {
            Logger.printLog(logPrefix + "ES NULOOOOOOOOOOOOO");
        }

        // Only the dialog gets themeResId; the checkbox and its layout use the plain context.
        ContextThemeWrapper dialogContext = new ContextThemeWrapper(context, themeResId);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(dialogContext);

        LinearLayout.LayoutParams checkboxParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // setMargins takes pixels: 50 on the left and 40 on top.
        checkboxParams.setMargins(50, 40, 0, 0);

        final CheckBox avisado = new CheckBox(context);
        avisado.setText(StringIds.updateNoRemind);

        LinearLayout layout = new LinearLayout(context);
        layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(avisado, checkboxParams);

        dialogBuilder.setMessage(String.format(context.getString(StringIds.updateMessage), publishedVersion))
                .setPositiveButton(StringIds.updateNow, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Opens storeUrl; the dialog's default button handling dismisses it.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl));
                        context.startActivity(intent);
                    }
                })
                .setView(layout)
                .setNegativeButton(StringIds.updateClose, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (avisado.isChecked()) {
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
                            editor.putBoolean("avisado_actualizacion", true);
                            editor.apply();
                        }
                        dialogInterface.dismiss();
                    }
                });

        // This local variable shadows the field, so the field keeps whatever the rating dialog
        // last set.
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * Logs a rating request, inflates the rating layout, fills in the name, icon and message, and
     * wires the three buttons. The same bundle is reused by onRateClick for its event. The dialog
     * is stored in the field so the button handlers can dismiss it.
     */
    private void showRatingDialog() {
        Logger.printLog(logPrefix + "mostrar_alerta_valoracion()");
        Bundle bundle = new Bundle();
        bundle.putString("screenName", "principal");
        FirebaseAnalytics.getInstance(this.appContext).logEvent("solicita_valoracion", bundle);

        Context context = contextRef.get();
        if (context == null) {
            Logger.printLog(logPrefix + "ES NULOOOOOOOOOOOOO");
        }

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (layoutInflater != null) {
            View layout = layoutInflater.inflate(LayoutIds.ratingDialog, null);

            TextView versionText = layout.findViewById(ViewIds.ratingAppName);
            // Optional views are null-checked so a layout without them still shows; the icon view
            // must exist in the layout.
            if (versionText != null) {
                versionText.setText(versionName);
            }

            ImageView icon = layout.findViewById(ViewIds.ratingIcon);
            icon.setImageResource(iconResId);

            TextView messageText = layout.findViewById(ViewIds.ratingMessage);
            if (messageText != null) {
                // The message reads start text, a space, versionName, then the end text with no
                // space before it.
                messageText.setText(context.getString(StringIds.ratingMessageStart) + " " + versionName + context.getString(StringIds.ratingMessageEnd));
            }

            Button laterButton = layout.findViewById(ViewIds.ratingLaterButton);
            if (laterButton != null) {
                laterButton.setOnClickListener(v -> VersionCheckTask.this.onLaterClick(context, v));
            }

            Button rateButton = layout.findViewById(ViewIds.ratingRateButton);
            if (rateButton != null) {
                rateButton.setOnClickListener(v -> VersionCheckTask.this.onRateClick(context, bundle, v));
            }

            Button neverButton = layout.findViewById(ViewIds.ratingNeverButton);
            if (neverButton != null) {
                neverButton.setOnClickListener(v -> VersionCheckTask.this.onNeverClick(context, v));
            }

            // Built with the plain context, unlike the update dialog, so it takes that context's
            // theme rather than themeResId.
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setView(layout);
            dialog = builder.create();
            dialog.show();
        } else {
            Logger.printLog(logPrefix + "Layout null");
        }
    }

    /**
     * Negative, zero or positive as version a ("1.10") is older than, the same as or newer than b;
     * a missing component counts as 0.
     */
    private static int compareVersions(String a, String b) {
        String[] partsA = a.split("\\.");
        String[] partsB = b.split("\\.");
        // Example: "1.10" against "1.9" finds 1 equal to 1, then 10 above 9, and returns a
        // positive result; "1.2" against "1.2.0" returns 0. A non-numeric part throws
        // NumberFormatException.
        for (int i = 0; i < Math.max(partsA.length, partsB.length); i++) {
            int valueA = i < partsA.length ? Integer.parseInt(partsA[i]) : 0;
            int valueB = i < partsB.length ? Integer.parseInt(partsB[i]) : 0;
            if (valueA != valueB) return Integer.compare(valueA, valueB);
        }
        return 0;
    }

    @Override
    protected String doInBackground(String... params) {
        Logger.printLog(logPrefix + "hace la peticion " + url);

        if (!isNetworkAvailable()) return null;

        if (!isCheckDue()) return null;

        StringBuilder stringBuilder = new StringBuilder();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // The request sends an empty User-Agent and writes no body.
            connection.setRequestProperty("User-Agent", "");
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.connect();

            InputStream stream = connection.getInputStream();
            // Decoded with the platform default charset.
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));

            String line;
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line).append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return stringBuilder.toString();
    }

    @Override
    protected void onPostExecute(String result) {
        Context context = contextRef.get();
        // The screen was collected while the request ran: there is nothing left to show on.
        if (context == null) return;

        if (result != null) {
            Logger.printLog(this.logPrefix + "onPostExecute(result:<" + result + ">");
            // The second line's first character selects the rating request (a leading "0"); a body
            // with fewer than two lines does nothing.
            String[] lines = result.split("\n");

            if (lines.length >= 2) {
                // Rebuilt only for the log line below.
                String installedFullVersion = installedVersion + "." + installedVersionCode;
                String minVersion = lines[1];
                Logger.printLog(logPrefix + "version_publicada<" + lines[0] + "> version_minima<" + minVersion + "> version_instalada<" + installedFullVersion + ">");

                boolean ratingSolicited;
                if (minVersion.startsWith("0")) {
                    Logger.printLog(logPrefix + "Siiiiiiiiiiiiiiiiii solicito la valoracion");
                    ratingSolicited = true;
                } else {
                    Logger.printLog(logPrefix + "Noooooooooooooooooo solicito la valoracion");
                    ratingSolicited = false;
                }

                if (this.installedVersion == null) {
                    Logger.printLog(logPrefix + "ERROR: La version es nula");
                    return;
                }

                boolean updateNeeded = false;
                // Compared component by component as numbers, so "1.10" is newer than "1.9".
                String publishedVal = "0";
                int dotIndex = lines[0].lastIndexOf(".");
                // If the published line has no dot past position 0, publishedVal stays "0".
                if (dotIndex > 0) {
                    publishedVal = lines[0].substring(0, dotIndex);
                }
                int comparison = compareVersions(installedVersion, publishedVal);

                Logger.printLog(logPrefix + "valor_instalado<" + installedVersion + "> valor_publicado<" + publishedVal + ">");

                if (comparison < 0) {
                    updateNeeded = true;
                } else if (comparison == 0) {
                    // Reached only when the version parts compare equal; the text after the last
                    // dot must be an integer, or parseInt throws.
                    int publishedVersionCode = Integer.parseInt(lines[0].substring(dotIndex + 1));
                    Logger.printLog(logPrefix + "versioncodepub<" + publishedVersionCode + "> versioncode<" + installedVersionCode + ">");
                    if (publishedVersionCode > installedVersionCode) {
                        updateNeeded = true;
                    }
                }

                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
                boolean hasNotifiedUpdate = preferences.getBoolean("avisado_actualizacion", false);

                // Once the user asked not to be reminded, both dialogs are suppressed, including
                // the rating prompt.
                if (hasNotifiedUpdate) {
                    Logger.printLog(logPrefix + "ATENCION: Ya fue avisado le dio a no ver mensaje mas");
                    return;
                }

                if (updateNeeded) {
                    showUpdateDialog(lines[0]);
                } else {
                    Logger.printLog(logPrefix + "App actualizada a la ultima version valoracion: " + rateEnabled + " pedir_valoracion:" + ratingSolicited);

                    if (ratingSolicited && rateEnabled) {
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
                        boolean hasRatedBefore = sp.getBoolean("avisado_valoracion", false);
                        long ratingDelayTime = sp.getLong("tiempo_valoracion", 0L);
                        // Epoch seconds, the same unit onLaterClick stores in tiempo_valoracion.
                        long currentTimeSec = System.currentTimeMillis() / 1000;
                        Logger.printLog(logPrefix + "avisado_valoracion:" + hasRatedBefore + "  tiempo_valoracion:" + ratingDelayTime + "  ahora " + currentTimeSec);

                        // Counts whole 30-day blocks since startDate at 10:00:01. It stays 0 when
                        // startDate is empty or cannot be parsed, which blocks the prompt.
                        int monthsSince = 0;
                        if (startDate.length() > 0) {
                            long diffDays;
                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
                            Date hoy = new Date();
                            String horaActual = format.format(hoy);
                            try {
                                Date fechaAlta = format.parse(startDate + " 10:00:01");
                                long difference = hoy.getTime() - fechaAlta.getTime();
                                Logger.printLog(logPrefix + "HOY " + hoy.getTime() + "  alta " + fechaAlta.getTime());
                                // Whole days, truncated; 210 days gives 7 months, enough for the
                                // check below, while 209 gives 6, which is not.
                                diffDays = difference / DateUtils.DAY_IN_MILLIS;
                                monthsSince = ((int) diffDays) / 30;
                                Logger.printLog(logPrefix + " meses " + monthsSince);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            Logger.printLog(logPrefix + "fecha_alta " + startDate + "    hoy " + horaActual);
                        }

                        if (!hasRatedBefore) {
                            // Requires a never-rated user, a postpone time that is unset or
                            // already past, and more than six 30-day months since startDate.
                            if ((ratingDelayTime == 0 || ratingDelayTime < currentTimeSec) && monthsSince > 6) {
                                showRatingDialog();
                            }
                        }
                    }
                }
            }
        } else {
            // A null result comes from being offline, from isCheckDue declining, or from an I/O
            // error; the network is checked again here, and only the offline case is told apart.
            if (!isNetworkAvailable()) {
                Logger.printLog(logPrefix + "ERROR: No hay conexion a internet");
            } else {
                Logger.printLog(logPrefix + "ERROR: result=NULL Otro motivo");
            }
        }
    }
}
