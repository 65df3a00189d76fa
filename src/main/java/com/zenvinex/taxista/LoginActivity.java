/*
 * Runs the driver sign-in screen. If the saved preferences already mark the user as authenticated,
 * it goes straight to MainActivity. Otherwise it checks the login fields, posts the credentials in
 * the background, and on success lists the returned entries in a dialog. One entry must be picked
 * there before MainActivity starts with that choice and the driver's name and photo. The
 * background task and the dialog button share activity fields: the adapter, the driver name and
 * the photo, all set from the task's result. On start it also asks for phone-state permission,
 * storing a device identifier once granted, and shows a dialog requesting location permission that
 * closes the screen if refused.
 */
package com.zenvinex.taxista;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.zenvinex.taxista.adapter.AdapterRefrendados;
import com.zenvinex.taxista.handler.RequestHandler;
import com.zenvinex.taxista.model.Refrendados;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    /**
     * Request code matched in onRequestPermissionsResult to tell the location answer apart from
     * the phone-state answer, which uses PHONESTATS.
     */
    private static final int PERMISSIONS_REQUEST_LOCATION = 100;

    private static String TAG = "LoginActivity";

    /**
     * Request code for the phone-state permission; the Integer is unboxed when compared with the
     * int requestCode.
     */
    static final Integer PHONESTATS = 0x1;

    //Variables de actividad
    private Button btnContinuar;
    private EditText valueCedula, valuePassword;
    /**
     * Built once in onCreate and reused for every successful login, so repeated logins show the
     * same dialog with a refreshed list.
     */
    private AlertDialog dialogSelectLateral;
    private AlertDialog dialogGPS;

    /**
     * Starts empty and is replaced by the photo from a login response with status "ok"; passed on
     * to MainActivity as an extra.
     */
    private String fotoConductor = "";

    private ProgressBar progressBarInicioSesion;

    /**
     * Stays null until a login response with status "ok" sets it.
     */
    private String nombreConductor;

    private SharedPreferences wsLoginSettings;

    /**
     * Holds the entries shown in the lateral dialog. Both click listeners and LoginTask read or
     * change it; it is created further down in onCreate, before any click can reach it.
     */
    private AdapterRefrendados mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        //Inicializar componentes de la vista
        valueCedula = findViewById(R.id.value_cedula);
        valuePassword = findViewById(R.id.value_password);
        btnContinuar = findViewById(R.id.btn_continuar);
        progressBarInicioSesion = findViewById(R.id.progressBarInicioSesion);

        // "wsLogin" holds the authenticated flag and the device id written by obtenerIMEI.
        wsLoginSettings = getSharedPreferences("wsLogin", Context.MODE_PRIVATE);
        String tokenNotificacion = wsLoginSettings.getString("tokennotificacion", "");
        boolean aut = wsLoginSettings.getBoolean("autenticado", false);

        // The rest of the setup below is skipped on this path. MainActivity gets no extras here,
        // unlike the one started from the lateral dialog.
        if (aut){
            Intent inte = new Intent(LoginActivity.this, MainActivity.class);
            startActivity(inte);
            finish();
            return;
        }
        //Inicializar TextView de logo
        TextView title_primertax_app = findViewById(R.id.title_primertax_app);

        // The title is built from three HTML font spans so the middle word gets its own color.
        title_primertax_app.setText(Html.fromHtml("<font color=#000000>Primer</font><font color=#f4d600>Tax</font><font color=#000000>App</font>"));

        /** Adaptador para lateral **/
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(LoginActivity.this);
        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Obtener la vista personalizada del Dialog
        final View parentDialogView = li.inflate(R.layout.dialog_seleccionar_lateral, null);

        RecyclerView listRefrendados = parentDialogView.findViewById(R.id.list_refrendados);
        Button btnDialogContinuar = parentDialogView.findViewById(R.id.btn_dialog_continuar);

        alertDialogBuilder.setView(parentDialogView);

        // Creacion del Alert Dialog
        dialogSelectLateral = alertDialogBuilder.create();

        /** Cambiar las imagenes del login **/

        // Get the screen's density scale
        final float scale = this.getResources().getDisplayMetrics().density;
        // Each field has a normal and a focused icon; the focus listeners below swap between them.
        final Drawable correo = this.getResources().getDrawable(R.drawable.usuario_normal);
        final Drawable correo_focus = this.getResources().getDrawable(R.drawable.usuario_focus);
        final Drawable contrasena = this.getResources().getDrawable (R.drawable.elegir_contrasena);
        final Drawable contrasena_focus = this.getResources().getDrawable (R.drawable.elegir_contrasena_focus);

        // Convert the dps to pixels, based on density scale
        final int pixels = (int) (20 * scale + 0.5f);

        correo.setBounds(0, 0, pixels, pixels);
        correo_focus.setBounds(0, 0, pixels, pixels);
        contrasena.setBounds(0, 0, pixels, pixels);
        contrasena_focus.setBounds(0, 0, pixels, pixels);

        valueCedula.setCompoundDrawables(correo, null, null, null);
        valuePassword.setCompoundDrawables(contrasena, null, null, null);

        valueCedula.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, final boolean hasFocus) {
                if (!hasFocus) {
                    valueCedula.setCompoundDrawables(correo, null, null, null);
                } else {
                    valueCedula.setCompoundDrawables(correo_focus, null, null, null);
                }
            }
        });

        valuePassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, final boolean hasFocus) {
                if (!hasFocus) {
                    valuePassword.setCompoundDrawables(contrasena, null, null, null);
                } else {
                    valuePassword.setCompoundDrawables(contrasena_focus, null, null, null);
                }
            }
        });

        btnContinuar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empties the list left by an earlier attempt before a new request adds entries to
                // it.
                mAdapter.clear();
                // Blank or whitespace-only input is rejected, but the untrimmed text is what gets
                // sent.
                if (valueCedula.getText().toString().trim().equals("") || valuePassword.getText().toString().trim().equals("")) {
                    showMessage("Por favor ingresar su usuario y contraseña!");
                } else {
                    // The button stays disabled and the progress bar visible until onPostExecute
                    // restores them, so a second tap cannot start a parallel request.
                    btnContinuar.setEnabled(false);
                    progressBarInicioSesion.setVisibility(View.VISIBLE);
                    String userLogin = valueCedula.getText().toString();
                    String userPassword = valuePassword.getText()
                            .toString();
                    LoginTask loginTask = new LoginTask(userLogin, userPassword);
                    loginTask.execute();
                }
            }
        });

        btnDialogContinuar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty string from the adapter is treated as no selection.
                String lateralSelected = mAdapter.getLateral();
                if (lateralSelected.equals("")){
                    showMessage("Por favor seleccionar un lateral");
                } else {
                    if (dialogSelectLateral != null && dialogSelectLateral.isShowing()) {
                        dialogSelectLateral.dismiss();
                    }
                    Intent dashboard = new Intent(LoginActivity.this, MainActivity.class);
                    dashboard.putExtra("lateral", lateralSelected);
                    dashboard.putExtra("usuario", valueCedula.getText().toString());
                    dashboard.putExtra("nombreConductor", nombreConductor);
                    dashboard.putExtra("fotoConductor", fotoConductor);
                    dashboard.putExtra("autenticado", true);
                    startActivity(dashboard);
                    // Finishing removes this screen from the back stack, so Back from MainActivity
                    // does not return to the login form.
                    finish();
                }
            }
        });

        // Configuracion RecylerView
        listRefrendados.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new AdapterRefrendados(this);
        listRefrendados.setAdapter(mAdapter);
        listRefrendados.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        listRefrendados.setItemAnimator(new DefaultItemAnimator());
        listRefrendados.setAdapter(mAdapter);

        // The permission answer arrives later in onRequestPermissionsResult; if the permission is
        // already held, the identifier is read at once.
        consultarPermiso();

        /**
         * Alert Dialog de GPS
         */
        AlertDialog.Builder alertDialogBuilderGPS = new AlertDialog.Builder(this);
        LayoutInflater liGPS = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Obtener la vista personalizada del Dialog
        final View parentDialogViewGPS = liGPS.inflate(R.layout.dialog_gps, null);

        Button btnOkGPS = parentDialogViewGPS.findViewById(R.id.locOkButton);
        Button btnNegativeGPS = parentDialogViewGPS.findViewById(R.id.locNegativeButton);

        alertDialogBuilderGPS.setView(parentDialogViewGPS);

        // Creacion del Alert Dialog
        dialogGPS = alertDialogBuilderGPS.create();

        btnOkGPS.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asks for both location permissions in one request. The answer is handled under
                // PERMISSIONS_REQUEST_LOCATION, which dismisses this dialog when either permission
                // is granted.
                ActivityCompat.requestPermissions(LoginActivity.this, new String[]{
                        "android.permission.ACCESS_FINE_LOCATION",
                        "android.permission.ACCESS_COARSE_LOCATION"
                }, PERMISSIONS_REQUEST_LOCATION);
            }
        });

        btnNegativeGPS.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
               Toast.makeText(LoginActivity.this, "La app requiere del GPS para funcionar", Toast.LENGTH_LONG).show();
               finish();
            }
        });

        // The dialog appears only when neither location permission is held; either one is enough
        // to skip it.
        if ( ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            // Both branches show the same dialog. The rationale branch, taken after an earlier
            // denial, adds an explanatory toast.
            if (ActivityCompat.shouldShowRequestPermissionRationale
                    (this, Manifest.permission.ACCESS_FINE_LOCATION)) {

                dialogGPS.show();
                Toast.makeText(this,  "Para que la app funcione correctamente requiere acceso al GPS del dispositivo",
                        Toast.LENGTH_LONG).show();

            } else {
                dialogGPS.show();
            }
        }
    }

    private void showMessage(String msg) {
        // Any failure while showing the toast is swallowed, so a message never breaks the caller.
        try {
            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
        } catch (Exception e) { }
    }


    /**
     * Called when the response is null or cannot be processed. The dialog is not cancelable, so
     * the user must tap the button, whose listener does nothing beyond closing it.
     */
    public void mostrarAlertaError() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
            builder.setTitle("Atención").setMessage(
                    "No se pudo iniciar sesión, por favor revise su conexión a internet e intente nuevamente.")
                    .setCancelable(false).setPositiveButton("Aceptar",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
            AlertDialog alert = builder.create();
            if (alert != null) {
                alert.show();
            }
        } catch (Exception e) {
        }
    }

    //En tiempo de ejecución verificar permisos
    private void consultarPermiso() {

        // When the permission is missing, a request is issued and the identifier is read later
        // from the PHONESTATS result.
        if (ContextCompat.checkSelfPermission(LoginActivity.this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(LoginActivity.this, Manifest.permission.READ_PHONE_STATE)) {
                //El permiso ya se nego antes, volver a solicitarlo
                ActivityCompat.requestPermissions(LoginActivity.this, new String[]{Manifest.permission.READ_PHONE_STATE}, PHONESTATS);
            } else {
                //Nunca se consulto o se presiono que no se volviera a consultar
                ActivityCompat.requestPermissions(LoginActivity.this, new String[]{Manifest.permission.READ_PHONE_STATE}, PHONESTATS);
            }
        } else {
            //El permiso ya estaba aceptado por el usuario
            obtenerIMEI();
        }
    }

    //Respuesta del usuario cuando si aceptado o negado el permiso
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == PHONESTATS) {
            //Responses esta vacio cuando se cancela la acción de aceptar o negar el permiso
            //Resultado obtenido
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                obtenerIMEI();
            } else {
                //Permiso no aceptado por usuario
                showMessage("Se ha negado el permiso a la aplicación");
            }
        }

        if (requestCode == PERMISSIONS_REQUEST_LOCATION) {
            // Fine or coarse location is enough, as for the check in onCreate. An empty array, as
            // when the request is cancelled, closes the activity just like a denial.
            if ((grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    || (grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                dialogGPS.dismiss();
            } else {
                Toast.makeText(this, "La app requiere del GPS para funcionar", Toast.LENGTH_LONG).show();
                finish();
            }
        }

    }

    /**
     * Runs the login request off the main thread and applies the answer on it. The credentials
     * come through the constructor, so execute() is called with no parameters and params stays
     * empty.
     */
    class LoginTask extends AsyncTask<String, String, String> {

        String login;
        String password;

        LoginTask(String login, String password) {
            this.login = login;
            this.password = password;
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                JSONObject datosEntrada = new JSONObject();
                datosEntrada.put("login", login);
                datosEntrada.put("pass", password);

                // Request Handler API
                RequestHandler reh = new RequestHandler();
                // The request body carries the keys "login" and "pass"; the handler's return value
                // is passed on as the result.
                return reh.sendPost("conductorapp/loginV2", datosEntrada);
            } catch (Exception exception) {
                // A failure becomes a string result instead of an exception, so onPostExecute
                // still runs and re-enables the button. That text is then handed to the parser
                // like any response.
                return "Exception: " + exception.getMessage();
            }
        }

        protected void onProgressUpdate(Float... progress) {
            progressBarInicioSesion.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(String resp) {
            try {
                // These are restored first, so every outcome below, including a caught exception,
                // leaves the form usable again.
                progressBarInicioSesion.setVisibility(View.GONE);
                btnContinuar.setEnabled(true);

                if (resp != null) {
                    System.out.println("LoginTask: " + resp);
                    Gson gson = new Gson();
                    Refrendados refrendadosResponse = gson.fromJson(resp, Refrendados.class);
                    // A response without a status makes equals throw a NullPointerException, which
                    // lands in the catch below and shows the connection alert.
                    if (refrendadosResponse.getStatus().equals("ok")){
                        // Mostrar dialogo para elegir refrendado
                        dialogSelectLateral.show();
                        mAdapter.addAll(refrendadosResponse.getRefrendados());
                        nombreConductor = refrendadosResponse.getNombre();
                        fotoConductor = refrendadosResponse.getFoto();
                    } else if (refrendadosResponse.getStatus().equals("error")){
                        String message = refrendadosResponse.getMessage();
                        // Maps server codes to user messages; an unknown code falls to default. A
                        // null message makes the String switch throw a NullPointerException, which
                        // ends in the catch below.
                        switch (message) {
                            case "Username":
                                showMessage("\u00a1El usuario no existe!");
                                break;
                            case "Password":
                                showMessage("\u00a1La contrase\u00f1a no es correcta!");
                                break;
                            case "NoRefrendado":
                                showMessage("\u00a1El usuario no est\u00e1 refrendado!");
                                break;
                            case "Sancion":
                                showMessage("\u00a1El usuario esta Sancionado, por favor presentarse en Primer Tax!");
                                break;
                            default:
                                showMessage("\u00a1Error desconocido al iniciar sesi\u00f3n!");
                                break;
                        }
                    } else {
                        showMessage("Error al iniciar sesión!");
                    }


                } else {
                    mostrarAlertaError();
                }

            } catch (Exception e) {
                Log.e(TAG, "Error " + e.getMessage());
                mostrarAlertaError();
            } catch (Throwable t) {
                Log.e(TAG, "Could not parse malformed JSON: \"" + resp + "\"");
                mostrarAlertaError();
            }
        }
    }

    private void obtenerIMEI() {

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String imei = null;
        System.out.println( "Build.VERSION.SDK_INT" +  android.os.Build.VERSION.SDK_INT);

        // On API 26 through 28 getImei is used, and below 26 getDeviceId. From API 29 on, neither
        // is called and imei stays null.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O && android.os.Build.VERSION.SDK_INT <
                Build.VERSION_CODES.Q) {
            // Avisar si el permiso no fue concedido
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                // The message is shown, but the read below still runs.
                showMessage("Se ha negado el permiso a la aplicación");
            }
            imei = telephonyManager.getImei();
        }  else if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            imei = telephonyManager.getDeviceId();
        }
        // Validar el imei
        if (imei == null || imei.length() == 0) {
            imei = "";
        }

        SharedPreferences.Editor editor = wsLoginSettings.edit();
        editor.putString("imei", imei);
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();

        System.out.println("ANDROID_ID: " + imei);
    }
}
