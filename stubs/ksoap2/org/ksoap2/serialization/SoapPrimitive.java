/*
 * Stand-in for ksoap2-android's SoapPrimitive (no reachable registry serves ksoap2-android): the
 * text of a simple value in a SOAP response.
 */
package org.ksoap2.serialization;

public class SoapPrimitive {
    /**
     * Only the text is kept, unlike ksoap2, which also keeps namespace and name.
     */
    private final String value;

    SoapPrimitive(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
