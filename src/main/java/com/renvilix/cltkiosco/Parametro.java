package com.renvilix.cltkiosco;

/**
 * Preference keys read in Main.LeerConfiguracion; they must match the keys in
 * res/xml/pref_config.xml.
 */
public class Parametro {
    static final String SERVIDOR_WEB = "servidorWEB"; // URL del servicio web ASMX
    static final String USA_SERVIDOR_WEB = "usaServidorWEB"; // Indica si paara conectarse usara servidor web a TCP
    static final String SERVIDOR_TCP = "servidorTCP"; // IP o nombre del servidor TCP
    static final String PUERTO_TCP = "puertoTCP"; // Puerto del servidor TCP

}
