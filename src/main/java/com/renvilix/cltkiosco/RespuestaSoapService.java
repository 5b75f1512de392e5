/*
 * Holds the outcome of one service call as three mutable values, all set by the one constructor;
 * RespuestaTCPService reuses the same shape unchanged for the TCP path.
 */
package com.renvilix.cltkiosco;

/**
 * A service's reply: codigo 0 when it answered, with its reply text in datos; otherwise
 * descripcion tells why the call failed.
 */
public class RespuestaSoapService {
    private int codigo;
    private String descripcion;
    private String datos;

    public RespuestaSoapService(int codigo, String descripcion, String datos) {
        this.codigo = codigo;
        this.descripcion = descripcion;
        this.datos = datos;
    }

    public int getCodigo() {
        return codigo;
    }

    /**
     * The setters let a reply be rewritten after it is built, so a reply that is shared between
     * callers can change under them.
     */
    public void setCodigo(int codigo) {
        this.codigo = codigo;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    public String getDatos() {
        return datos;
    }

    public void setDatos(String datos) {
        this.datos = datos;
    }
}
