package com.zenvinex.taxista.model;

/**
 * One past service of the history. fecha is yyyy-MM-dd and hora HH:mm:ss; the coordinates stay
 * text, as DetalleServicioActivity reads them. An empty instance is the list's loading footer.
 */
public class Historial {

    private String direccion;
    private String sector;
    private String barrio;
    private String fecha;
    private String hora;
    private String latitud;
    private String longitud;
    private String estado;

    public String getDireccion() {
        return direccion;
    }

    public String getSector() {
        return sector;
    }

    public String getBarrio() {
        return barrio;
    }

    public String getFecha() {
        return fecha;
    }

    public String getHora() {
        return hora;
    }

    public String getLatitud() {
        return latitud;
    }

    public String getLongitud() {
        return longitud;
    }

    public String getEstado() {
        return estado;
    }
}
