/*
 * Plain data holder with every field kept as text and no setters, so Gson fills it by field name.
 * Field names must therefore match the JSON keys of the pushed data and of the JSON passed between
 * screens.
 */
package com.zenvinex.taxista.model;

/**
 * One service as the server pushes it and as it travels between screens as Gson JSON. tipo is
 * "Nuevo servicio" or "Servicio Asignado".
 */
public class Servicios {

    /**
     * The id stays text as delivered, with no numeric parsing here.
     */
    private String id;
    private String tipo;
    private String direccion;
    private String sector;
    private String barrio;
    private String referencia;
    private String direccionDestino;
    private String sectorDestino;
    private String barrioDestino;
    private String referenciaDestino;
    /**
     * Distance, time and value are kept as the text the server sent; any arithmetic or formatting
     * happens wherever they are read.
     */
    private String distancia;
    private String tiempo;
    private String valor;

    public String getId() {
        return id;
    }

    public String getTipo() {
        return tipo;
    }

    public String getDireccion() {
        return direccion;
    }

    public String getSector() {
        return sector;
    }

    public String getBarrio() {
        return barrio;
    }

    public String getReferencia() {
        return referencia;
    }

    public String getDireccionDestino() {
        return direccionDestino;
    }

    public String getSectorDestino() {
        return sectorDestino;
    }

    public String getBarrioDestino() {
        return barrioDestino;
    }

    public String getReferenciaDestino() {
        return referenciaDestino;
    }

    public String getDistancia() {
        return distancia;
    }

    public String getTiempo() {
        return tiempo;
    }

    public String getValor() {
        return valor;
    }
}
