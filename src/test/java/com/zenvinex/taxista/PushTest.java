/*
 * Simulates push messages by copying a service record from the server data into a RemoteMessage
 * and handing it to PushService. The Services section then lists the offer, speaks it, and drops
 * it after 20 seconds. An assigned service opens its own screen instead. While the cab is busy,
 * pushes are discarded. With no screen listening, the message is stored in the "NotificationData"
 * preferences and replayed once when the screen's speech engine becomes ready.
 */
package com.zenvinex.taxista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;
import com.zenvinex.taxista.service.PushService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;
import java.util.Iterator;

public class PushTest extends ConServidor {

    /** The push host's part: Firebase hands the service's fields to the app's receiver. */
    private void push(String id) throws Exception {
        // Every field is copied as a string, because RemoteMessage data is a map of strings.
        JSONObject servicio = new JSONObject(ServiciosTest.servicio(this, id));
        Bundle datos = new Bundle();
        for (Iterator<String> claves = servicio.keys(); claves.hasNext(); ) {
            String clave = claves.next();
            datos.putString(clave, servicio.getString(clave));
        }
        // A new PushService instance receives each push, so nothing carries over between calls.
        Robolectric.setupService(PushService.class).onMessageReceived(new RemoteMessage(datos));
        idle();
    }

    private static RecyclerView lista(MainActivity activity) {
        return activity.findViewById(R.id.list_servicios);
    }

    private static TextToSpeech tts(MainActivity activity) {
        // The cast assumes the Services section is in the container, which abrirMain() shows
        // first.
        return ((ServiciosFragment) activity.getSupportFragmentManager().findFragmentById(R.id.contenedor)).tts;
    }

    @Test
    public void unNuevoServicioSeAnunciaSeListaYSeRetiraALos20Segundos() throws Exception {
        MainActivity activity = MainActivityTest.abrirMain();
        push("100234");
        assertEquals(1, lista(activity).getAdapter().getItemCount());
        // The spoken text names the service's neighbourhood after "Nuevo servicio: barrio".
        assertEquals("Nuevo servicio: barrio Centro",
                ((ShadowTextToSpeech) shadowOf(tts(activity))).getLastSpokenText());

        // Moving the main looper clock forward 20 seconds removes the offer, taking the count from
        // 1 to 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(0, lista(activity).getAdapter().getItemCount());
    }

    @Test
    public void unServicioAsignadoAbreSuPantalla() throws Exception {
        MainActivity activity = MainActivityTest.abrirMain();
        // Service 100236 opens ServicioAsignadoActivity with the whole record as "jsonServicio"
        // instead of being listed.
        push("100236");
        Intent intent = siguiente(activity);
        assertEquals(ServicioAsignadoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("100236", new JSONObject(intent.getStringExtra("jsonServicio")).getString("id"));
    }

    @Test
    public void ocupadoDescartaLosPush() throws Exception {
        MainActivity activity = MainActivityTest.abrirMain();
        // The cab is marked busy before the push. After it is freed the list is still empty, so
        // the push was dropped, not held back.
        activity.findViewById(R.id.btn_ocupar).performClick();
        idle();
        push("100234");
        activity.findViewById(R.id.btn_liberar).performClick();
        idle();
        assertEquals(0, lista(activity).getAdapter().getItemCount());
    }

    @Test
    public void sinPantallaQueEscucheSeGuardaYSeRepiteUnaVez() throws Exception {
        // No MainActivity is open, so the push is saved with "status" false.
        push("100234");
        SharedPreferences guardado = RuntimeEnvironment.getApplication()
                .getSharedPreferences("NotificationData", 0);
        assertFalse(guardado.getBoolean("status", true));

        MainActivity activity = MainActivityTest.abrirMain();
        // The speech engine's part: it reports ready once the screen is up.
        ((ShadowTextToSpeech) shadowOf(tts(activity))).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        idle();
        assertEquals(1, lista(activity).getAdapter().getItemCount());
        assertTrue(guardado.getBoolean("status", false));
        // After the replay, "status" is true and "message" is "None", which keeps the stored push
        // from showing a second time.
        assertEquals("None", guardado.getString("message", ""));
    }
}
