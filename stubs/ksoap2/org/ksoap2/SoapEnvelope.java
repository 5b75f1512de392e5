/*
 * Stand-in for ksoap2-android's SoapEnvelope (no reachable registry serves ksoap2-android): the
 * name of the SOAP version that SoapSerializationEnvelope is created with.
 */
package org.ksoap2;

public class SoapEnvelope {
    /** SOAP 1.1, the only version this stand-in writes. */
    public static final int VER11 = 110;
}
