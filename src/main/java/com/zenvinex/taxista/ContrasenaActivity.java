/*
 * Lets the logged-in driver change the password. The driver is read once from the "wsLogin"
 * preferences; a click checks that both fields are filled, locks the button and runs
 * CambiarContrasena. That task POSTs login, current and new password to
 * conductorapp/cambiarContrasenaV2 through RequestHandler, and its onPostExecute turns the reply
 * into a toast, closing the screen only on success.
 */
package com.zenvinex.taxista;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zenvinex.taxista.handler.RequestHandler;

import org.json.JSONObject;

/**
 * Password change for the logged-in driver: the current password and the new one.
 */
public class ContrasenaActivity extends AppCompatActivity {

    private static final String TAG = "ContrasenaActivity";
    private EditText valuePasswordActual, valuePasswordNueva;
    private Button btnCambiar;
    private ProgressBar progressBar;
    private String usuario;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contrasena);

        valuePasswordActual = findViewById(R.id.value_password_actual);
        valuePasswordNueva = findViewById(R.id.value_password_nueva);
        btnCambiar = findViewById(R.id.btn_cambiar);
        progressBar = findViewById(R.id.progressBar);
        // Read once at creation; if no user has been stored, the literal "None" is sent as the
        // login.
        usuario = getSharedPreferences("wsLogin", Context.MODE_PRIVATE).getString("usuario", "None");

        btnCambiar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String actual = valuePasswordActual.getText().toString();
                String nueva = valuePasswordNueva.getText().toString();
                // Blank is judged after trimming, so " " counts as empty, but the untrimmed texts
                // are what get sent.
                if (actual.trim().equals("") || nueva.trim().equals("")) {
                    showMessage("Por favor ingresar la contraseña actual y la nueva!");
                } else {
                    // The button stays disabled until onPostExecute re-enables it, so a second
                    // click cannot start a parallel request.
                    btnCambiar.setEnabled(false);
                    progressBar.setVisibility(View.VISIBLE);
                    // The task's varargs are unused; both passwords reach it through the
                    // constructor.
                    new CambiarContrasena(actual, nueva).execute();
                }
            }
        });
    }

    private void showMessage(String msg) {
        try {
            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
        } catch (Exception e) { }
    }

    class CambiarContrasena extends AsyncTask<String, String, String> {

        String actual;
        String nueva;

        CambiarContrasena(String actual, String nueva) {
            this.actual = actual;
            this.nueva = nueva;
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                JSONObject datos = new JSONObject();
                datos.put("login", usuario);
                datos.put("pass", actual);
                datos.put("nuevo", nueva);
                // sendPost returns null when the server is unreachable or does not answer HTTP
                // 200, which onPostExecute reads as no connection.
                return new RequestHandler().sendPost("conductorapp/cambiarContrasenaV2", datos);
            } catch (Exception e) {
                // This text is not JSON, so parsing it in onPostExecute throws and the generic
                // error toast is shown.
                return "Exception: " + e.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String resp) {
            // The progress bar and button are restored before the reply is read, so every outcome,
            // the caught error included, leaves the form usable again.
            progressBar.setVisibility(View.GONE);
            btnCambiar.setEnabled(true);
            try {
                if (resp == null) {
                    showMessage("Sin conexión a Internet!");
                } else if (new JSONObject(resp).getString("status").equals("ok")) {
                    showMessage("\u00a1Contrase\u00f1a cambiada!");
                    // Only success closes the screen and returns to the one that started it.
                    finish();
                } else {
                    showMessage("\u00a1La contrase\u00f1a actual no es correcta!");
                }
            } catch (Exception e) {
                Log.e(TAG, "Error " + e.getMessage());
                showMessage("Error al cambiar la contraseña!");
            }
        }
    }
}
