package com.zenvinex.taxista.model;

import java.util.List;

/**
 * Reply of serviciosapp/historialServiciosV2: one page of the history, with the total row count
 * (as text) and the page count.
 */
public class HistorialServicios {

    private String status;
    private String rows;
    private int pages;
    private List<Historial> historial;

    public String getStatus() {
        return status;
    }

    public String getRows() {
        return rows;
    }

    public int getPages() {
        return pages;
    }

    public List<Historial> getHistorial() {
        return historial;
    }
}
