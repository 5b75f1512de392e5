/*
 * Stand-in for ksoap2-android's HttpTransportSE (no reachable registry serves ksoap2-android):
 * posts a SOAP 1.1 envelope over HTTP and reads the answer back into it.
 */
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParserException;

public class HttpTransportSE {
    private final String url;

    public HttpTransportSE(String url) {
        this.url = url;
    }

    /**
     * Posts the envelope's request with the SOAPAction header. A 200 answer, or a 500 one that
     * holds a SOAP fault, is read into the envelope; any other status is thrown.
     */
    public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException, XmlPullParserException {
        // No connect or read timeout is set, so waits are unbounded, unlike ksoap2's transport,
        // which applies a default timeout.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(envelope.write().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_INTERNAL_ERROR)
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage());
            envelope.parse(new InputStreamReader(status == HttpURLConnection.HTTP_OK ? connection.getInputStream()
                    : connection.getErrorStream(), StandardCharsets.UTF_8));
        } finally {
            connection.disconnect();
        }
    }
}
