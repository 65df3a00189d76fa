/*
 * Full password change flow against the stub server. The screen is opened from the intent the
 * configuration row started, then a wrong current password, a blank new one, a stopped server and
 * a valid change are tried in turn. Finally a fresh login checks that only the new password is
 * accepted.
 */
package com.zenvinex.taxista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ContrasenaTest extends ConServidor {

    /**
     * Fills both fields, clicks, then idles so the request and onPostExecute finish before the
     * caller asserts.
     */
    private static void cambiar(ContrasenaActivity activity, String actual, String nueva) {
        ((EditText) activity.findViewById(R.id.value_password_actual)).setText(actual);
        ((EditText) activity.findViewById(R.id.value_password_nueva)).setText(nueva);
        activity.findViewById(R.id.btn_cambiar).performClick();
        idle();
    }

    @Test
    public void desdeConfiguracionLaNuevaContrasenaEsLaQueEntra() throws Exception {
        MainActivity main = MainActivityTest.abrirMain();
        MainActivityTest.seccion(main, R.id.menu_configuracion).getView()
                .findViewById(R.id.tv_cambio_password).performClick();
        // siguiente(main) gives the intent the configuration row started, so the screen opens as
        // the app would open it.
        ContrasenaActivity activity = abrir(ContrasenaActivity.class, siguiente(main));

        cambiar(activity, "otra", "nueva1");
        assertEquals("\u00a1La contrase\u00f1a actual no es correcta!", ShadowToast.getTextOfLatestToast());
        // " " trims to empty, so it is rejected before any request is made.
        cambiar(activity, "clave1", " ");
        assertEquals("Por favor ingresar la contraseña actual y la nueva!", ShadowToast.getTextOfLatestToast());
        servidor.stop();
        cambiar(activity, "clave1", "nueva1");
        assertEquals("Sin conexión a Internet!", ShadowToast.getTextOfLatestToast());
        // The no-connection path keeps the screen open.
        assertFalse(activity.isFinishing());
        // A new stub server, as in @Before. clave1 is still the current password, because the
        // earlier failed attempts changed nothing.
        iniciarServidor();

        cambiar(activity, "clave1", "nueva1");
        assertEquals("\u00a1Contrase\u00f1a cambiada!", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        // Clearing "autenticado" makes LoginActivity show its form instead of moving on.
        main.getSharedPreferences("wsLogin", 0).edit().putBoolean("autenticado", false).commit();
        LoginActivity login = abrir(LoginActivity.class, null);
        LoginTest.ingresar(login, "1088000001", "clave1");
        // The old password is now refused.
        assertEquals("\u00a1La contrase\u00f1a no es correcta!", ShadowToast.getTextOfLatestToast());
        LoginTest.ingresar(login, "1088000001", "nueva1");
        // The new password logs in, and the dialog listing the driver's laterals appears.
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.list_refrendados).isShown());
    }
}
