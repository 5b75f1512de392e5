/*
 * Stand-in for ksoap2-android's SoapObject (no reachable registry serves ksoap2-android): a SOAP
 * method call, its namespace and its named parameters in order.
 */
package org.ksoap2.serialization;

import java.util.LinkedHashMap;
import java.util.Map;

public class SoapObject {
    final String namespace;
    final String name;
    final Map<String, Object> properties = new LinkedHashMap<>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    /**
     * A repeated name overwrites its value here, unlike ksoap2, which keeps both properties.
     */
    public SoapObject addProperty(String name, Object value) {
        properties.put(name, value);
        return this;
    }
}
