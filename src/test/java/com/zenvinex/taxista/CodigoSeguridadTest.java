/*
 * Robolectric tests of the security-code screen against the stub server from ConServidor. Each
 * test sets the device's ANDROID_ID before opening the screen. A registered ID goes straight to
 * login; an unknown ID needs a valid code, which registers it on the server. With the server down,
 * an error dialog is shown and nothing is started.
 */
package com.zenvinex.taxista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class CodigoSeguridadTest extends ConServidor {

    /**
     * Writes the ID into Robolectric's secure settings; it has to run before abrir, because the
     * screen checks the device while it is being set up.
     */
    private static void dispositivo(String androidId) {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, androidId);
    }

    @Test
    public void unDispositivoRegistradoVaAlLogin() {
        // Same ID as Start.DISPOSITIVO, which is listed in the stub server's data.
        dispositivo("a1b2c3d4e5f60718");
        CodigoSeguridadActivity activity = abrir(CodigoSeguridadActivity.class, null);
        assertEquals(LoginActivity.class.getName(), siguiente(activity).getComponent().getClassName());
        assertTrue(activity.getSharedPreferences("wsLogin", 0).getBoolean("codigoSeguridad", false));
    }

    @Test
    public void unCodigoValidoRegistraElDispositivoYUnoErradoNo() throws Exception {
        dispositivo("nuevo-0001");
        CodigoSeguridadActivity activity = abrir(CodigoSeguridadActivity.class, null);
        EditText codigo = activity.findViewById(R.id.value_codigo);
        Button continuar = activity.findViewById(R.id.btn_continuar);
        // With the code field empty, the continue button starts out disabled.
        assertFalse(continuar.isEnabled());

        // A code the server rejects shows a toast and starts no activity.
        codigo.setText("XX-0000");
        continuar.performClick();
        idle();
        assertEquals("Codigo de seguridad no valido!", ShadowToast.getTextOfLatestToast());
        assertNull(siguiente(activity));

        // Emptying the field disables the button again, so the button follows the field's text.
        codigo.setText("");
        assertFalse(continuar.isEnabled());
        codigo.setText("PT-4821");
        continuar.performClick();
        idle();
        assertEquals(LoginActivity.class.getName(), siguiente(activity).getComponent().getClassName());
        // servidor.datos() reads the stub's stored data, whose device list now holds the new ID.
        assertTrue(servidor.datos().getJSONArray("dispositivos").toString().contains("nuevo-0001"));

        // Registered now: the next start goes straight to login, even without the stored flag.
        activity.getSharedPreferences("wsLogin", 0).edit().clear().commit();
        assertEquals(LoginActivity.class.getName(),
                siguiente(abrir(CodigoSeguridadActivity.class, null)).getComponent().getClassName());
    }

    @Test
    public void sinServidorMuestraElDialogoDeError() {
        // Stopping the server before opening makes the startup check fail.
        servidor.stop();
        CodigoSeguridadActivity activity = abrir(CodigoSeguridadActivity.class, null);
        TextView mensaje = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(mensaje.getText().toString().startsWith("Se presento un error"));
        // After the failed check the screen stays put and starts no activity.
        assertNull(siguiente(activity));
    }
}
