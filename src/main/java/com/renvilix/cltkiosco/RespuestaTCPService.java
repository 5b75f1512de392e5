/*
 * Adds no members or behaviour, so a TCP reply can be handled anywhere a RespuestaSoapService is
 * expected, with the same codigo rule.
 */
package com.renvilix.cltkiosco;

/**
 * The TCP service's reply; it holds the same members as the SOAP service's.
 */
public class RespuestaTCPService extends RespuestaSoapService {

    public RespuestaTCPService(int codigo, String descripcion, String datos) {
        super(codigo, descripcion, datos);
    }
}
