package com.zenvinex.taxista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ArranqueTest extends ConServidor {

    @Test
    public void elLanzadorPideElCodigoAUnDispositivoNuevo() {
        CodigoSeguridadActivity activity = abrir(CodigoSeguridadActivity.class, null);
        Button continuar = activity.findViewById(R.id.btn_continuar);
        assertNotNull(continuar);
    }

    @Test
    public void mainActivityMuestraServiciosConElLateralYElUsuario() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("lateral", "101").putExtra("usuario", "1088000001")
                .putExtra("nombreConductor", "Carlos Pérez").putExtra("fotoConductor", "")
                .putExtra("autenticado", true);
        MainActivity activity = abrir(MainActivity.class, intent);

        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.contenedor);
        assertTrue(fragment instanceof ServiciosFragment);
        assertEquals("101", fragment.getArguments().getString("lateral"));
        assertEquals("1088000001", fragment.getArguments().getString("usuario"));
        assertEquals("H101", activity.getSupportActionBar().getTitle().toString());
    }
}
