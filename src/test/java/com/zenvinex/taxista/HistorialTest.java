/*
 * Drives the history section of the main screen and checks its paged list, its empty and error
 * states, and the service detail screen it opens. buscar() opens the section once and keeps it in
 * the historial field. It then types a date range, presses a given button and returns the list, so
 * later calls in the same test act on that same screen. Item counts include the footer row the
 * list shows while more pages remain: 10 + 1 means a first page of ten rows plus that footer.
 * Scrolling to the end with alFinal() is what asks for the next page.
 */
package com.zenvinex.taxista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.SupportMapFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class HistorialTest extends ConServidor {

    /**
     * Section view shared by buscar() and the assertions. Tests that need the section opened at a
     * particular moment or from a particular activity assign it themselves before calling
     * buscar().
     */
    private View historial;

    /**
     * The dates are set as plain text in the two date fields, and boton is then clicked. It can be
     * the search button or the error retry button, but it must belong to the section view.
     */
    private RecyclerView buscar(String desde, String hasta, int boton) {
        if (historial == null) {
            historial = MainActivityTest.seccion(MainActivityTest.abrirMain(), R.id.menu_historial).getView();
        }
        ((TextView) historial.findViewById(R.id.tv_date_start)).setText(desde);
        ((TextView) historial.findViewById(R.id.tv_date_end)).setText(hasta);
        historial.findViewById(boton).performClick();
        idle();
        return historial.findViewById(R.id.list_historial);
    }

    private static void alFinal(RecyclerView lista) {
        // Scrolls to the last adapter position, which needs at least one row. With 11 items it
        // reaches position 10, the footer, and that is what requests the next page.
        lista.scrollToPosition(lista.getAdapter().getItemCount() - 1);
        idle();
    }

    private static String texto(DetalleServicioActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void cargaPaginaTrasPaginaYAbreElDetalleDeUnServicio() {
        RecyclerView lista = buscar("2026-12-01", "2026-12-31", R.id.btn_continuar);
        assertEquals(10 + 1, lista.getAdapter().getItemCount());
        alFinal(lista);
        // Reaching the footer loads the second page, and the count rises from 11 to 12.
        assertEquals(12, lista.getAdapter().getItemCount());

        lista.scrollToPosition(0);
        idle();
        lista.findViewHolderForAdapterPosition(0).itemView.performClick();
        // A tap on row 0 makes the host activity start the detail screen. The test then opens that
        // screen itself with the captured intent.
        Intent intent = siguiente((android.app.Activity) historial.getContext());
        DetalleServicioActivity detalle = abrir(DetalleServicioActivity.class, intent);
        assertEquals("CALLE 21 # 16-31", texto(detalle, R.id.tv_direccion));
        assertEquals("CUBA / KENNEDY", texto(detalle, R.id.tv_complemento));
        // The stored service date is shown as month abbreviation, day and 12-hour time.
        assertEquals("Dec-12, 6:15 PM", texto(detalle, R.id.value_fecha_servicio));
        assertEquals("H101", texto(detalle, R.id.tv_lateral));
        assertEquals("Terminado", texto(detalle, R.id.value_estado));
        // The detail background takes the sector's color, here the one for CUBA.
        assertEquals(detalle.getColor(R.color.servicios_cuba),
                ((ColorDrawable) detalle.findViewById(R.id.ly_detalle_servicio).getBackground()).getColor());
        assertTrue(detalle.getSupportFragmentManager().findFragmentById(R.id.map) instanceof SupportMapFragment);
    }

    @Test
    public void sinRegistrosMuestraSuAviso() {
        RecyclerView lista = buscar("2025-01-01", "2025-01-31", R.id.btn_continuar);
        assertEquals(0, lista.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, historial.findViewById(R.id.tv_sin_registros).getVisibility());
    }

    @Test
    public void sinServidorMuestraElErrorYReintentarCarga() throws Exception {
        // The server is stopped before the section opens, so its first automatic load fails. That
        // is why historial is assigned directly here instead of through buscar().
        servidor.stop();
        historial = MainActivityTest.seccion(MainActivityTest.abrirMain(), R.id.menu_historial).getView();
        assertEquals(View.VISIBLE, historial.findViewById(R.id.error_layout).getVisibility());
        assertEquals(historial.getResources().getString(R.string.error_msg_unknown),
                ((TextView) historial.findViewById(R.id.error_txt_cause)).getText().toString());

        iniciarServidor();
        // The retry button of the error layout is used as buscar()'s button. It hides the error
        // and loads the first page again.
        RecyclerView lista = buscar("2026-12-01", "2026-12-31", R.id.error_btn_retry);
        assertEquals(View.GONE, historial.findViewById(R.id.error_layout).getVisibility());
        assertEquals(10 + 1, lista.getAdapter().getItemCount());
    }

    @Test
    public void unaPaginaFallidaSeReintentaDesdeElPie() throws Exception {
        RecyclerView lista = buscar("2026-12-01", "2026-12-31", R.id.btn_continuar);
        // Stopping the server after the first page means only the page request started by
        // scrolling fails.
        servidor.stop();
        alFinal(lista);
        View pie = lista.findViewHolderForAdapterPosition(10).itemView;
        assertEquals(View.VISIBLE, pie.findViewById(R.id.loadmore_errorlayout).getVisibility());

        iniciarServidor();
        // Retrying from the footer loads the failed page again without a new search, which gives
        // 12 rows.
        pie.findViewById(R.id.loadmore_retry).performClick();
        idle();
        assertEquals(12, lista.getAdapter().getItemCount());
    }

    @Test
    public void alVolverALaPantallaSigueConLaPaginaQueFalta() throws Exception {
        JSONArray servicios = servidor.datos().getJSONArray("servicios");
        // Ten November rows, days 11 to 20, are copied from service 99002 into the live server
        // data. November to December then holds 10 + 12 = 22 rows across three pages.
        for (int dia = 11; dia <= 20; dia++) {
            servicios.put(new JSONObject(ServiciosTest.servicio(this, "99002")).put("fecha", "2026-11-" + dia));
        }
        // The controller is built here, not through abrirMain(), so the test can drive the
        // lifecycle later.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, MainActivityTest.alIngresar()).setup();
        historial = MainActivityTest.seccion(main.get(), R.id.menu_historial).getView();
        RecyclerView lista = buscar("2026-11-01", "2026-12-31", R.id.btn_continuar);
        alFinal(lista);
        assertEquals(20 + 1, lista.getAdapter().getItemCount());

        // After a stop and restart, the list must still fetch the third page when scrolled to its
        // end, taking 21 items to 22.
        main.pause().stop().restart().start().resume();
        idle();
        alFinal(lista);
        assertEquals(22, lista.getAdapter().getItemCount());
    }

    @Test
    public void unaPaginaRechazadaOfreceReintentarYNoFrenaLaBusquedaSiguiente() throws Exception {
        // The server can't read this row, so it answers the page that holds it with "error".
        JSONObject fila = new JSONObject(ServiciosTest.servicio(this, "99001")).put("hora", "06:00:00");
        // Removing the address is what makes the row unreadable, so the page that contains it is
        // answered with "error".
        fila.remove("direccion");
        servidor.datos().getJSONArray("servicios").put(fila);
        RecyclerView lista = buscar("2026-12-01", "2026-12-31", R.id.btn_continuar);
        alFinal(lista);
        View pie = lista.findViewHolderForAdapterPosition(10).itemView;
        assertEquals(View.VISIBLE, pie.findViewById(R.id.loadmore_errorlayout).getVisibility());

        // fila is the same object held in the server's array, so putting the address back fixes
        // the server data. A new search then reaches 13, the 12 December rows plus this one.
        fila.put("direccion", "Calle 1");
        lista = buscar("2026-12-01", "2026-12-31", R.id.btn_continuar);
        alFinal(lista);
        assertEquals(13, lista.getAdapter().getItemCount());
    }
}
