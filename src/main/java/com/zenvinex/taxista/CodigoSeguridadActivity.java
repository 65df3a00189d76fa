/*
 * Decides whether this device may reach the login screen by checking a one-time security code.
 * onCreate reads device details into fields and checks the "codigoSeguridad" flag in the "wsLogin"
 * preferences. If the flag is set, it goes straight to LoginActivity. Otherwise ExisteAndroidID
 * asks the server whether this Android ID is already known: "ok" saves the flag and opens login,
 * and any other status shows the code-entry layout. There the button runs CodigoSeguridad, which
 * sends the code plus every device field, so those fields must be filled before it runs. Failures
 * show a dialog that closes the activity.
 */
package com.zenvinex.taxista;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.zenvinex.taxista.handler.RequestHandler;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class CodigoSeguridadActivity extends AppCompatActivity {
    public static final String TAG = "CodigoSeguridad";
    /**
     * Filled once in onCreate and read later by CodigoSeguridad.doInBackground on a worker thread
     * to build the request body.
     */
    private String android_id;
    private String os_version;
    private String os_api_level;
    private String cpu;
    private String brand;
    private String manufacturer;
    private String model;
    private String serial;
    private String device_name;
    private String memoria_ram;
    private String almacenamiento_total;
    private String almacenamiento_usable;
    /**
     * Holds the "codigoSeguridad" flag, which is set to true only after the server answers "ok",
     * so later launches skip both server checks.
     */
    private SharedPreferences wsLoginSettings;
    private EditText valueCodigo;
    private Button btnContinuar;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        os_version = Build.VERSION.RELEASE;
        os_api_level = Build.VERSION.SDK_INT + "";
        cpu = Build.CPU_ABI;
        brand = Build.BRAND;
        manufacturer = Build.MANUFACTURER;
        model = Build.MODEL;
        serial = Build.SERIAL;
        device_name = "Nombre Generico";
        // Becomes an empty string if /proc/meminfo cannot be read, and is sent to the server as
        // is.
        memoria_ram = this.getTotalRAM();
        almacenamiento_total = formatSize(Environment.getDataDirectory().getTotalSpace());
        almacenamiento_usable = formatSize(Environment.getDataDirectory().getUsableSpace());
        wsLoginSettings = getSharedPreferences("wsLogin", Context.MODE_PRIVATE);
        // Defaults to false, so a fresh install always asks the server first.
        boolean codigoSeguridad = wsLoginSettings.getBoolean("codigoSeguridad", false);
        if (codigoSeguridad) {
            irALogin();
        } else {
            // No content view is set on this path, so the screen stays blank until the server
            // replies and pedirCodigoSeguridad or irALogin runs.
            new ExisteAndroidID().execute(android_id);
        }
    }

    private void pedirCodigoSeguridad() {
        setContentView(R.layout.activity_codigo_seguridad);
        valueCodigo = findViewById(R.id.value_codigo);
        btnContinuar = findViewById(R.id.btn_continuar);
        // Starts disabled because the field starts empty; the TextWatcher below enables it once
        // text appears.
        btnContinuar.setEnabled(false);
        final float density = getResources().getDisplayMetrics().density;
        final Drawable password = getResources().getDrawable(R.drawable.elegir_contrasena);
        final Drawable password_focus = getResources().getDrawable(R.drawable.elegir_contrasena_focus);

        // Converts 20 dp to pixels, e.g. density 2.0 gives 40 px; setCompoundDrawables uses the
        // bounds already set on each drawable, so setBounds must come first.
        final int width = Math.round(20 * density);    // Remember to convert dp to px
        final int height = Math.round(20 * density);
        password.setBounds(0, 0, width, height);
        password_focus.setBounds(0, 0, width, height);
        valueCodigo.setCompoundDrawables(password, null, null, null);

        valueCodigo.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus) {

                // Swaps between the two icons so the field shows the focused icon only while it
                // has focus.
                if (!hasFocus) {
                    valueCodigo.setCompoundDrawables(password, null, null, null);
                } else {
                    valueCodigo.setCompoundDrawables(password_focus, null, null, null);
                }
            }
        });

        valueCodigo.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable a) { }
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) { }
            public void onTextChanged(CharSequence user_cel, int arg1, int arg2, int arg3) {
                // Checks only for an empty string, so text made only of spaces still enables the
                // button.
                if (user_cel.toString().equals("")) {
                    btnContinuar.setEnabled(false);
                } else {
                    btnContinuar.setEnabled(true);
                }
            }
        });

        btnContinuar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                new CodigoSeguridad().execute(valueCodigo.getText().toString());
            }
        });
    }

    /**
     * Finishing removes this screen from the back stack, so Back from login does not return here.
     */
    private void irALogin() {
        Intent intent = new Intent().setClass(this,
                LoginActivity.class);
        startActivity(intent);
        this.finish();
    }

    /**
     * Divides by 1024 at most twice and truncates, then adds commas. For example, 5,000,000,000
     * bytes becomes 4882812 KB, then 4768 MB, and is shown as "4,768MB". Values under 1024 keep no
     * suffix, so 512 gives "512".
     */
    private static String formatSize(long size) {
        String suffix = null;

        if (size >= 1024) {
            suffix = "KB";
            size /= 1024;
            if (size >= 1024) {
                suffix = "MB";
                size /= 1024;
            }
        }

        StringBuilder resultBuffer = new StringBuilder(Long.toString(size));

        // Inserts a comma every three digits from the right; the loop stops at offset 0 so no
        // comma leads the number, e.g. "1234567" becomes "1,234,567".
        int commaOffset = resultBuffer.length() - 3;
        while (commaOffset > 0) {
            resultBuffer.insert(commaOffset, ',');
            commaOffset -= 3;
        }

        if (suffix != null) resultBuffer.append(suffix);
        return resultBuffer.toString();
    }

    /**
     * Reads only the first line of /proc/meminfo and treats its number as kilobytes. It picks the
     * largest unit whose value exceeds 1, e.g. 3906252 gives about 3.725 GB and is shown as "3.73
     * GB". Returns "" if the file cannot be read.
     */
    public String getTotalRAM() {

        String strRamSize = "";
        DecimalFormat df = new DecimalFormat("#.##");
        double ramSizeKb;
        double ramSizeMb;
        double ramSizeGb;
        double ramSizeTb;
        RandomAccessFile reader = null;
        String load = "";
        try {
            reader = new RandomAccessFile("/proc/meminfo", "r");
            load = reader.readLine();

            // The loop keeps the last run of digits on the line, which becomes the value that is
            // parsed.
            Pattern p = Pattern.compile("(\\d+)");//regular expression
            Matcher m = p.matcher(load);
            String value = "";
            while (m.find()) {
                value = m.group(1);
            }
            reader.close();

            ramSizeKb = Double.parseDouble(value);
            ramSizeMb = ramSizeKb / 1024;
            ramSizeGb = ramSizeKb / (1024 * 1024);
            ramSizeTb = ramSizeKb / (1024 * 1024 * 1024);

            // The comparisons are strict, so exactly 1 GB (1048576 KB) is shown as "1024 MB".
            if (ramSizeTb > 1) {
                strRamSize = strRamSize + df.format(ramSizeTb) + " TB";
            } else {
                if (ramSizeGb > 1) {
                    strRamSize = strRamSize + df.format(ramSizeGb) + " GB";
                } else {
                    if (ramSizeMb > 1) {
                        strRamSize = strRamSize + df.format(ramSizeMb) + " MB";
                    } else {
                        strRamSize = strRamSize + df.format(ramSizeKb) + " KB";
                    }
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return strRamSize;
    }

    /**
     * The dialog cannot be dismissed by tapping outside it, and its only button finishes the
     * activity. Any exception thrown while building or showing it is ignored.
     */
    public void mostrarAlertaError() {
        try {
            // 1. Instantiate an AlertDialog.Builder with its constructor
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            // 2. Chain together various setter methods to set the dialog characteristics
            builder.setTitle("Atención")
                    .setMessage("Se presento un error al validar el código de seguridad, por favor intente nuevamente.")
                    .setCancelable(false)
                    .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    });

            // 3. Get the AlertDialog from create()
            AlertDialog dialog = builder.create();
            // 4. Mostar el Alert
            if (dialog != null) {
                dialog.show();
            }
        } catch (Exception e) {
        }
    }

    // ****************************************************************  EXISTE ANDROID ID

    class ExisteAndroidID extends AsyncTask<String, String, String> {

        /**
         * Runs off the UI thread. Any exception becomes an "Exception: ..." string, which is not
         * valid JSON, so onPostExecute fails to parse it and shows the error dialog.
         */
        @Override
        protected String doInBackground(String... args) {

            String android_id = args[0];
            try {
                JSONObject parametros = new JSONObject();

                parametros.put("android_id", android_id);

                RequestHandler peticion = new RequestHandler();

                String resultado = peticion.sendPost("instalacionapp/existeAndroidIDV2", parametros);

                return resultado;

            } catch (Exception e) {
                return "Exception: " + e.getMessage();
            }
        }

        /**
         * Runs on the UI thread, so it can change the layout or start the login activity.
         */
        protected void onPostExecute(String respuesta) {
            Log.e(TAG, "ExisteAndroidID: " + respuesta);
            try {
                // A null reply goes straight to the error dialog; a reply without a "status" key
                // throws in getString and also ends in the dialog.
                if (respuesta == null) {
                    mostrarAlertaError();
                } else {
                    JSONObject jsonRespuesta = new JSONObject(respuesta);
                    String status = jsonRespuesta.getString("status");

                    // "ok" means the server already knows this Android ID, so the flag is stored
                    // and no code is asked; every other status shows the code-entry screen.
                    if (status.equals("ok")) {
                        SharedPreferences.Editor et = wsLoginSettings.edit();
                        et.putBoolean("codigoSeguridad", true);
                        et.apply();
                        irALogin();
                    } else {
                        pedirCodigoSeguridad();
                    }
                }
            } catch (final Exception ee) {
                Log.e(TAG, "Error ExisteAndroidID " + ee.getMessage());
                mostrarAlertaError();
            } catch (final Throwable jsonError) {
                Log.e(TAG, "Could not parse malformed JSON: \"" + respuesta + "\"");
                mostrarAlertaError();
            }
        }
    }

    // ****************************************************************  CODIGO SEGURIDAD

    class CodigoSeguridad extends AsyncTask<String, String, String> {

        /**
         * The progress bar exists only in the layout set by pedirCodigoSeguridad, which is always
         * shown before this task can start.
         */
        @Override
        protected void onPreExecute() {
            progressBar = findViewById(R.id.progressBar);
            progressBar.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        /**
         * Sends the typed code with every device field collected in onCreate in one JSON body.
         */
        @Override
        protected String doInBackground(String... args) {

            String codigo = args[0];
            try {
                JSONObject parametros = new JSONObject();

                parametros.put("codigoSeguridad", codigo);
                parametros.put("android_id", android_id);
                parametros.put("os_version", os_version);
                parametros.put("os_api_level", os_api_level);
                parametros.put("cpu", cpu);
                parametros.put("brand", brand);
                parametros.put("manufacturer", manufacturer);
                parametros.put("model", model);
                parametros.put("serial", serial);
                parametros.put("device_name", device_name);
                parametros.put("memoria_ram", memoria_ram);
                parametros.put("almacenamiento_total", almacenamiento_total);
                parametros.put("almacenamiento_usable", almacenamiento_usable);

                RequestHandler peticion = new RequestHandler();

                String resultado = peticion.sendPost("instalacionapp/confirmarCodigoSeguridadV2", parametros);

                return resultado;

            } catch (Exception e) {
                return "Exception: " + e.getMessage();
            }
        }

        protected void onPostExecute(String respuesta) {
            Log.e(TAG, "CodigoSeguridad: " + respuesta);
            try {
                // Hidden before parsing so the bar also goes away when the reply is malformed and
                // the error dialog opens.
                progressBar.setVisibility(View.GONE); //hide progress bar
                JSONObject jsonRespuesta = new JSONObject(respuesta);
                String status = jsonRespuesta.getString("status");

                if (status.equals("ok")) {
                    SharedPreferences.Editor et = wsLoginSettings.edit();
                    et.putBoolean("codigoSeguridad", true);
                    et.apply();
                    irALogin();
                } else {
                    // On rejection the screen stays open with the typed code, so the user can edit
                    // it and tap again.
                    Toast.makeText(getApplicationContext(), "Codigo de seguridad no valido!", Toast.LENGTH_LONG).show();
                }

            } catch (final Exception ee) {
                Log.e(TAG, "Error CodigoSeguridad " + ee.getMessage());
                mostrarAlertaError();
            } catch (final Throwable jsonError) {
                Log.e(TAG, "Could not parse malformed JSON: \"" + respuesta + "\"");
                mostrarAlertaError();
            }
        }
    }

}
