package com.zenvinex.taxista.model;

import java.util.List;

/**
 * Reply of conductorapp/loginV2, read with Gson: the driver's name and photo and the laterals
 * (cabs) the driver may work on.
 */
public class Refrendados {

    private String status;
    private String message;
    private String nombre;
    private String foto;
    private List<String> refrendados;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public String getNombre() {
        return nombre;
    }

    public String getFoto() {
        return foto;
    }

    public List<String> getRefrendados() {
        return refrendados;
    }
}
