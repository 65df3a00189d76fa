/*
 * Tests ServicioAsignadoActivity, the screen for a service the driver has taken. Before each test,
 * the "wsLogin" preferences get lateral "101" and user "1088000001". abrirServicio() can first
 * post "Confirmado" to the server and then opens the screen with the service record taken from the
 * server data. The tests cover the fields and sector colors shown, finishing and cancelling with a
 * reason, leaving when there is no service to show, the back key, and the meter's distance, time
 * and fare. They also cover the dialog shown when GPS is off.
 */
package com.zenvinex.taxista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.zenvinex.taxista.handler.RequestHandler;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@Config(shadows = ShadowResultadoPendiente.class)
public class ServicioAsignadoTest extends ConServidor {

    @Before
    public void conductor() {
        RuntimeEnvironment.getApplication().getSharedPreferences("wsLogin", 0).edit()
                .putString("lateral", "101").putString("usuario", "1088000001").commit();
    }

    /**
     * With confirmar set, lateral 101 takes the service on the server first. With it false, the
     * service keeps the state it has in the server data, which for 100236 is enough to block
     * cancelling.
     */
    private ServicioAsignadoActivity abrirServicio(String id, boolean confirmar) throws Exception {
        if (confirmar) {
            new RequestHandler().sendPost("serviciosapp/cambiarEstadoV2", new JSONObject()
                    .put("idServicio", id).put("lateral", "101").put("estado", "Confirmado"));
        }
        return abrir(ServicioAsignadoActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                ServicioAsignadoActivity.class).putExtra("jsonServicio", ServiciosTest.servicio(this, id)));
    }

    private static String texto(ServicioAsignadoActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int fondo(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    @Test
    public void muestraRecogidaDestinoCodigoYColoresDelSector() throws Exception {
        ServicioAsignadoActivity activity = abrirServicio("100235", true);
        assertEquals("Avenida Simón Bolívar # 40-12", texto(activity, R.id.tv_direccion));
        assertEquals("DOSQUEBRADAS / LOS NARANJOS", texto(activity, R.id.tv_complemento));
        // The code shown for service 100235 is "0235", its last four digits.
        assertEquals("0235", texto(activity, R.id.value_codigo));
        assertEquals("H101", texto(activity, R.id.tv_lateral));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ly_destino).getVisibility());
        assertEquals("Pereira / Centro / Edificio azul", texto(activity, R.id.tv_complemento_destino));
        // The price is shown with a dot as the thousands separator.
        assertEquals("$14.500", texto(activity, R.id.tv_precio));
        assertEquals(activity.getColor(R.color.servicios_dosquebradas),
                fondo(activity.findViewById(R.id.ly_detalle_servicio)));
    }

    @Test
    public void aBordoYTerminarEnvianTerminadoYVuelvenAMain() throws Exception {
        ServicioAsignadoActivity activity = abrirServicio("100234", true);
        // "A bordo" opens a dialog whose finish button sends "Terminado" and returns to
        // MainActivity.
        activity.findViewById(R.id.btn_a_bordo).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_terminar).performClick();
        idle();
        assertTrue(ServiciosTest.servicio(this, "100234").contains("\"estado\":\"Terminado\""));
        assertEquals(MainActivity.class.getName(), siguiente(activity).getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cadaMotivoEnviaCanceladoConEseMotivo() throws Exception {
        // In the cancel dialog these buttons stand for the reasons at the same index, so
        // btn_dialog_terminar sends "Accidente".
        int[] botones = {R.id.btn_dialog_terminar, R.id.btn_dialog_cancelar, R.id.btn_opcion_3, R.id.btn_opcion_4};
        String[] motivos = {"Accidente", "Tráfico lento", "Emergencia", "Otro"};
        for (int i = 0; i < botones.length; i++) {
            // Each pass restarts the server and confirms 100234 again before cancelling, because
            // the previous pass left it "Cancelado".
            servidor.stop();
            iniciarServidor();
            ServicioAsignadoActivity activity = abrirServicio("100234", true);
            activity.findViewById(R.id.btn_cancelar).performClick();
            ShadowDialog.getLatestDialog().findViewById(botones[i]).performClick();
            idle();
            JSONObject servicio = new JSONObject(ServiciosTest.servicio(this, "100234"));
            assertEquals("Cancelado", servicio.getString("estado"));
            assertEquals(motivos[i], servicio.getString("motivo"));
            assertEquals(MainActivity.class.getName(), siguiente(activity).getComponent().getClassName());
        }
    }

    @Test
    public void sinServicioQueMostrarVuelveAMain() {
        // Both a missing intent and an empty "jsonServicio" must make the screen finish and start
        // MainActivity.
        Intent[] intents = {null, new Intent().putExtra("jsonServicio", "")};
        for (Intent intent : intents) {
            ActivityController<ServicioAsignadoActivity> pantalla =
                    Robolectric.buildActivity(ServicioAsignadoActivity.class, intent).create();
            assertTrue(pantalla.get().isFinishing());
            assertEquals(MainActivity.class.getName(), siguiente(pantalla.get()).getComponent().getClassName());
            pantalla.destroy();
        }
    }

    @Test
    public void unServicioAsignadoNoSePuedeCancelar() throws Exception {
        ServicioAsignadoActivity activity = abrirServicio("100236", false);
        assertFalse(activity.findViewById(R.id.btn_cancelar).isEnabled());
    }

    @Test
    public void dosAtrasSeguidosAbrenElDialogoDeTerminar() throws Exception {
        ServicioAsignadoActivity activity = abrirServicio("100234", true);
        Dialog antes = ShadowDialog.getLatestDialog();
        // The first back press opens no dialog. The latest dialog stays the same one.
        activity.onBackPressed();
        assertEquals(antes, ShadowDialog.getLatestDialog());
        activity.onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_terminar) != null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    private static Location fix(double latitud, double longitud) {
        // Fixes come from the GPS provider and carry both the current wall time and the
        // elapsed-realtime stamp.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitud);
        location.setLongitude(longitud);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    @Test
    public void elTaximetroCuentaCadaFixYSeDetieneConSuTarifaFinal() throws Exception {
        ServicioAsignadoActivity activity = abrirServicio("100234", true);
        LocationManager gps = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // The counter asks for a fix a second at most.
        shadowOf(gps).simulateLocation(fix(4.8100, -75.6900));
        // One second passes between the two fixes, because the counter takes at most one fix per
        // second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shadowOf(gps).simulateLocation(fix(4.8200, -75.6900));
        idle();
        // The fixes differ by 0.01 degrees of latitude, about 1.1 km, which the meter shows as "1
        // km".
        assertEquals("1 km", texto(activity, R.id.tv_distancia_taximetro));
        assertEquals("$220", texto(activity, R.id.tv_precio_taximetro));

        // The elapsed time moves once a second from the connection on.
        for (int i = 0; i < 50 && texto(activity, R.id.tv_tiempo_taximetro).equals("0 seg."); i++) {
            // Real sleeps, up to 50 × 100 ms = 5 seconds, wait until the time text leaves "0
            // seg.".
            Thread.sleep(100);
            idle();
        }
        assertEquals("1 seg.", texto(activity, R.id.tv_tiempo_taximetro));

        activity.findViewById(R.id.btn_parar_taximetro).performClick();
        // Stopping the meter sets the final fare, taking it from $220 to $330, and shows the
        // finish button.
        assertEquals("$330", texto(activity, R.id.tv_precio_taximetro));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_terminar).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shadowOf(gps).simulateLocation(fix(4.8300, -75.6900));
        idle();
        // A fix after stopping leaves the fare at $330, so the counting has ended.
        assertEquals("$330", texto(activity, R.id.tv_precio_taximetro));

        activity.findViewById(R.id.btn_terminar).performClick();
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_terminar) != null);
    }

    @Test
    public void conElGpsApagadoMuestraElDialogoYNoCuenta() throws Exception {
        LocationManager gps = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is turned off before the screen opens, so the screen finds it off on
        // start.
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ServicioAsignadoActivity activity = abrirServicio("100234", true);
        // The dialog is a framework DialogFragment, found by its tag "GpsDisabledDialog".
        android.app.AlertDialog dialogo = (android.app.AlertDialog) ((DialogFragment) activity
                .getFragmentManager().findFragmentByTag("GpsDisabledDialog")).getDialog();
        assertTrue(dialogo.isShowing());
        shadowOf(gps).simulateLocation(fix(4.8100, -75.6900));
        idle();
        // With GPS off, a fix is not counted and the fare stays at $0.
        assertEquals("$0", texto(activity, R.id.tv_precio_taximetro));
        activity.findViewById(R.id.btn_parar_taximetro).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_terminar).getVisibility());

        // The dialog's positive button opens the system location settings.
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
