/*
 * Tests the Services section of MainActivity. Free and busy states go to the server's "moviles"
 * entry for cab 101 and are stored under "estado" in the "wsLogin" preferences. Offers arrive
 * through a "PUSH" local broadcast. Taking one confirms the service on the server and opens
 * ServicioAsignadoActivity, unless another cab took it first. servicio() reads a record from the
 * live server data, so other tests use it both to build offers and to check what the app changed
 * on the server.
 */
package com.zenvinex.taxista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvinex.taxista.handler.RequestHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

public class ServiciosTest extends ConServidor {

    private String estadoEnServidor() throws Exception {
        // Reads the state the server holds for cab 101 under "moviles".
        return servidor.datos().getJSONObject("moviles").getString("101");
    }

    private static String estadoGuardado() {
        // Returns "None" when no state has been stored yet.
        return RuntimeEnvironment.getApplication().getSharedPreferences("wsLogin", 0).getString("estado", "None");
    }

    @Test
    public void libreYOcupadoLleganAlServidorYSeGuardan() throws Exception {
        MainActivity activity = MainActivityTest.abrirMain();
        // Opening the main screen alone already reports "Libre" to the server.
        assertEquals("Libre", estadoEnServidor());

        activity.findViewById(R.id.btn_ocupar).performClick();
        idle();
        assertEquals("Ocupado", estadoEnServidor());
        assertEquals("Ocupado", estadoGuardado());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_text_estado).getVisibility());

        activity.findViewById(R.id.btn_liberar).performClick();
        idle();
        assertEquals("Libre", estadoEnServidor());
        assertEquals("Libre", estadoGuardado());
    }

    @Test
    public void elEstadoGuardadoSeRestaura() throws Exception {
        // A stored "Ocupado" must come back as the button text, a disabled button, and the same
        // state sent to the server.
        RuntimeEnvironment.getApplication().getSharedPreferences("wsLogin", 0).edit()
                .putString("estado", "Ocupado").commit();
        MainActivity activity = MainActivityTest.abrirMain();
        Button ocupar = activity.findViewById(R.id.btn_ocupar);
        assertEquals("Ocupado", ocupar.getText().toString());
        assertFalse(ocupar.isEnabled());
        assertEquals("Ocupado", estadoEnServidor());
    }

    @Test
    public void sinServidorVuelveAtrasYMuestraProblemasTecnicos() {
        MainActivity activity = MainActivityTest.abrirMain();
        // The server stops after the screen opens. The failed request leaves the stored state
        // "Libre", keeps the button enabled and shows the technical-problems layout.
        servidor.stop();
        activity.findViewById(R.id.btn_ocupar).performClick();
        idle();
        assertEquals("Libre", estadoGuardado());
        assertTrue(activity.findViewById(R.id.btn_ocupar).isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ly_problemas_tecnicos).getVisibility());
    }

    /** The offer as the push receiver hands it on; returns the list once it shows the row. */
    static RecyclerView ofrecer(MainActivity activity, String json) {
        LocalBroadcastManager.getInstance(activity)
                .sendBroadcast(new Intent("PUSH").putExtra("dataMessage", json));
        idle();
        return activity.findViewById(R.id.list_servicios);
    }

    static String servicio(ConServidor prueba, String id) throws Exception {
        // The server data is read again on every pass, so the record returned reflects any change
        // the app has already posted. An unknown id throws IllegalArgumentException carrying that
        // id.
        for (int i = 0; i < prueba.servidor.datos().getJSONArray("servicios").length(); i++) {
            JSONObject s = prueba.servidor.datos().getJSONArray("servicios").getJSONObject(i);
            if (s.getString("id").equals(id)) {
                return s.toString();
            }
        }
        throw new IllegalArgumentException(id);
    }

    private static void atender(RecyclerView lista) {
        // Uses the row at position 0, so the list must show at least one offer. The address area
        // is clicked before the attend button.
        View fila = lista.findViewHolderForAdapterPosition(0).itemView;
        fila.findViewById(R.id.ly_direccion).performClick();
        fila.findViewById(R.id.btn_atender).performClick();
        idle();
    }

    @Test
    public void atenderUnaOfertaLaConfirmaYAbreElServicioAsignado() throws Exception {
        MainActivity activity = MainActivityTest.abrirMain();
        RecyclerView lista = ofrecer(activity, servicio(this, "100234"));
        assertEquals(1, lista.getAdapter().getItemCount());

        atender(lista);
        Intent intent = siguiente(activity);
        assertEquals(ServicioAsignadoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("100234", new JSONObject(intent.getStringExtra("jsonServicio")).getString("id"));
        // After the app confirms, the server record holds "Confirmado" and lateral "101".
        assertTrue(servicio(this, "100234").contains("\"estado\":\"Confirmado\""));
        assertTrue(servicio(this, "100234").contains("\"lateral\":\"101\""));
    }

    @Test
    public void unaOfertaYaTomadaMuestraElDialogoDeCancelado() throws Exception {
        MainActivity activity = MainActivityTest.abrirMain();
        // The offer is read before lateral 205 confirms it, so it still shows the service as free.
        String oferta = servicio(this, "100234");
        // Another cab takes it first.
        new RequestHandler().sendPost("serviciosapp/cambiarEstadoV2",
                new JSONObject().put("idServicio", "100234").put("lateral", "205").put("estado", "Confirmado"));

        atender(ofrecer(activity, oferta));
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.btn_continuar_modal) != null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // A taken offer shows the cancelled dialog and starts no screen.
        assertEquals(null, siguiente(activity));
    }

    @Test
    public void unaOfertaQueLlegaMientrasSeConfirmaOtraNoDejaLaEsperaNiSuFila() throws Exception {
        MainActivity activity = MainActivityTest.abrirMain();
        RecyclerView lista = ofrecer(activity, servicio(this, "100234"));
        List<Runnable> enCurso = new ArrayList<>();
        // AsyncTasks are queued in enCurso instead of run. The confirmation therefore stays
        // pending, with its waiting dialog up, while a second offer arrives.
        ShadowPausedAsyncTask.overrideExecutor(enCurso::add);
        atender(lista);
        Dialog espera = ShadowDialog.getLatestDialog();
        assertTrue(espera.isShowing());

        ofrecer(activity, servicio(this, "100235"));
        // Running the queued confirmation must close the waiting dialog, remove the first row and
        // open the assigned screen, even though another offer came in meanwhile.
        enCurso.get(0).run();
        idle();
        assertFalse(espera.isShowing());
        assertEquals(null, lista.findViewHolderForAdapterPosition(0));
        assertEquals(ServicioAsignadoActivity.class.getName(), siguiente(activity).getComponent().getClassName());
    }
}
