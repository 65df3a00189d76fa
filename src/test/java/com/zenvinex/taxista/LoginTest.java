/*
 * Drives LoginActivity through its form. ingresar() fills the user and password fields and presses
 * continue, and results are read from toasts, dialogs and the intent of the next activity. The
 * tests cover choosing a lateral after a good login, one message per rejection or empty field, the
 * alert shown without a server, a permission answer that keeps the login open, and the direct jump
 * to MainActivity when the stored preferences already say the driver is authenticated.
 */
package com.zenvinex.taxista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends ConServidor {

    /**
     * Package-private and static so other tests can log in the same way. idle() runs after the
     * click so the server's answer is handled before any assertion.
     */
    static void ingresar(LoginActivity activity, String cedula, String password) {
        ((EditText) activity.findViewById(R.id.value_cedula)).setText(cedula);
        ((EditText) activity.findViewById(R.id.value_password)).setText(password);
        activity.findViewById(R.id.btn_continuar).performClick();
        idle();
    }

    @Test
    public void elConductorEligeSuLateralYAbreMainActivity() {
        LoginActivity activity = abrir(LoginActivity.class, null);
        ingresar(activity, "1088000001", "clave1");

        // A good login shows a dialog that lists the driver's laterals, two for this user.
        Dialog dialogo = ShadowDialog.getLatestDialog();
        RecyclerView laterales = dialogo.findViewById(R.id.list_refrendados);
        Button continuar = dialogo.findViewById(R.id.btn_dialog_continuar);
        assertTrue(dialogo.isShowing());
        assertEquals(2, laterales.getAdapter().getItemCount());

        // Pressing continue with no lateral selected only shows a toast and starts nothing.
        continuar.performClick();
        assertEquals("Por favor seleccionar un lateral", ShadowToast.getTextOfLatestToast());

        // Row 1 is selected before continuing, which is the lateral "205" that the extras must
        // carry.
        laterales.findViewHolderForAdapterPosition(1).itemView.performClick();
        continuar.performClick();
        Intent intent = siguiente(activity);
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("205", intent.getStringExtra("lateral"));
        assertEquals("1088000001", intent.getStringExtra("usuario"));
        assertEquals("Carlos Pérez", intent.getStringExtra("nombreConductor"));
        assertTrue(intent.getBooleanExtra("autenticado", false));
    }

    @Test
    public void cadaRechazoDelServidorYCadaCampoVacioTieneSuMensaje() {
        LoginActivity activity = abrir(LoginActivity.class, null);
        // Each row holds a user, a password and the toast expected for them. The same activity
        // serves every case, so each failed attempt must leave the form usable for the next one.
        String[][] casos = {
                {"", "clave1", "Por favor ingresar su usuario y contraseña!"},
                {"9999999999", "clave1", "\u00a1El usuario no existe!"},
                {"1088000001", "otra", "\u00a1La contrase\u00f1a no es correcta!"},
                {"1088000003", "clave3", "\u00a1El usuario no est\u00e1 refrendado!"},
                {"1088000002", "clave2", "\u00a1El usuario esta Sancionado, por favor presentarse en Primer Tax!"},
        };
        for (String[] caso : casos) {
            ingresar(activity, caso[0], caso[1]);
            assertEquals(caso[2], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void sinServidorMuestraLaAlertaDeConexion() {
        LoginActivity activity = abrir(LoginActivity.class, null);
        // The server stops after the screen is open, so only the login request fails. The continue
        // button must be enabled again afterwards.
        servidor.stop();
        ingresar(activity, "1088000001", "clave1");
        TextView mensaje = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(mensaje.getText().toString().startsWith("No se pudo iniciar sesión"));
        assertTrue(activity.findViewById(R.id.btn_continuar).isEnabled());
    }

    @Test
    public void conSoloLaUbicacionAproximadaSigueEnElLogin() {
        // The phone prompt comes first and is answered before the location one.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        LoginActivity activity = abrir(LoginActivity.class, null);
        // The latest dialog at this point is the location prompt.
        Dialog gps = ShadowDialog.getLatestDialog();
        gps.findViewById(R.id.locOkButton).performClick();
        ShadowActivity.PermissionsRequest pedido = shadowOf(activity).getLastRequestedPermission();
        // The results array answers the requested permissions in order, first denied and second
        // granted. With that answer the prompt must close and the activity must not finish.
        activity.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertFalse(gps.isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void unConductorAutenticadoVaDirectoAMainActivity() {
        LoginActivity activity = abrir(LoginActivity.class, null);
        // The flag is written to the "wsLogin" preferences that a later LoginActivity reads on
        // start. The second instance then forwards to MainActivity and finishes.
        activity.getSharedPreferences("wsLogin", 0).edit().putBoolean("autenticado", true).commit();
        LoginActivity otra = abrir(LoginActivity.class, null);
        assertEquals(MainActivity.class.getName(), siguiente(otra).getComponent().getClassName());
        assertTrue(otra.isFinishing());
    }
}
