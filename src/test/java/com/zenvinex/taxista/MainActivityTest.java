/*
 * Holds the helpers other tests use to reach the main screen. alIngresar() builds the intent a
 * finished login produces, abrirMain() opens MainActivity with it, and seccion() switches sections
 * through the menu and returns the fragment in the container. The test checks that each of the
 * four sections gets the lateral and user as arguments. It then checks that a second launch with
 * no extras still supplies them, and the driver's name, from what the first launch left behind.
 */
package com.zenvinex.taxista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class MainActivityTest extends ConServidor {

    /** What LoginActivity's lateral dialog hands on. */
    static Intent alIngresar() {
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("lateral", "101").putExtra("usuario", "1088000001")
                .putExtra("nombreConductor", "Carlos Pérez").putExtra("fotoConductor", "")
                .putExtra("autenticado", true);
    }

    static MainActivity abrirMain() {
        return abrir(MainActivity.class, alIngresar());
    }

    static Fragment seccion(MainActivity activity, int menu) {
        // The menu click goes through Robolectric's shadow. idle() runs before the lookup so the
        // replaced fragment is the one found.
        shadowOf(activity).clickMenuItem(menu);
        idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.contenedor);
    }

    private static void verificar(Fragment fragment, Class<?> clase) {
        assertEquals(clase, fragment.getClass());
        // Each section must receive both values as fragment arguments, not only the activity.
        assertEquals("101", fragment.getArguments().getString("lateral"));
        assertEquals("1088000001", fragment.getArguments().getString("usuario"));
    }

    @Test
    public void lasCuatroSeccionesRecibenElLateralYElUsuarioTambienTrasReiniciar() {
        MainActivity activity = abrirMain();
        verificar(activity.getSupportFragmentManager().findFragmentById(R.id.contenedor), ServiciosFragment.class);
        // The action bar title is the lateral with an "H" in front, so "101" shows as "H101".
        assertEquals("H101", activity.getSupportActionBar().getTitle().toString());
        // The services fragment is kept before switching away, so its speech engine can be checked
        // after the fragment is replaced.
        ServiciosFragment servicios = (ServiciosFragment) activity.getSupportFragmentManager().findFragmentById(R.id.contenedor);
        verificar(seccion(activity, R.id.menu_historial), HistorialFragment.class);
        // The section that is left gives back its speech engine.
        assertTrue(shadowOf(servicios.tts).isShutdown());
        verificar(seccion(activity, R.id.menu_configuracion), ConfiguracionFragment.class);
        verificar(seccion(activity, R.id.menu_contacto), ContactoFragment.class);
        verificar(seccion(activity, R.id.menu_servicios), ServiciosFragment.class);

        // A later start skips login and brings no extras (LoginActivity's "autenticado" path).
        MainActivity reiniciada = abrir(MainActivity.class, null);
        // There are no extras on this launch, yet verificar() still expects "101" and
        // "1088000001", so MainActivity must recover them from the earlier session.
        verificar(reiniciada.getSupportFragmentManager().findFragmentById(R.id.contenedor), ServiciosFragment.class);
        verificar(seccion(reiniciada, R.id.menu_historial), HistorialFragment.class);
        assertEquals("Carlos Pérez", reiniciada.getSupportActionBar().getSubtitle().toString());
    }
}
