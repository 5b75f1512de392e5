/*
 * Stand-in for ksoap2-android's SoapSerializationEnvelope (no reachable registry serves
 * ksoap2-android): writes a SOAP 1.1 request envelope and reads the response's result, or its fault.
 */
package org.ksoap2.serialization;

import android.text.TextUtils;
import android.util.Xml;

import java.io.IOException;
import java.io.Reader;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SoapSerializationEnvelope {
    private static final String ENVELOPE = "http://schemas.xmlsoap.org/soap/envelope/";
    /** When true the parameters are written in the method's namespace, as .NET services expect. */
    public boolean dotNet;
    private SoapObject request;
    private Object response;

    /** version: SoapEnvelope.VER11, SOAP 1.1, the only version this stand-in writes. */
    public SoapSerializationEnvelope(int version) {
    }

    public void setOutputSoapObject(SoapObject request) {
        this.request = request;
    }

    public Object getResponse() {
        return response;
    }

    /** The request as a SOAP 1.1 envelope, each parameter an escaped child of the method element. */
    public String write() {
        String tag = dotNet ? request.name : "n0:" + request.name;
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"")
                .append(ENVELOPE).append("\"><soap:Body><").append(tag).append(dotNet ? " xmlns=\"" : " xmlns:n0=\"")
                .append(TextUtils.htmlEncode(request.namespace)).append("\">");
        // No xsi:type attribute is written for a parameter, unlike ksoap2, which adds one unless
        // implicitTypes is set.
        for (Map.Entry<String, Object> property : request.properties.entrySet())
            xml.append('<').append(property.getKey()).append('>')
                    .append(TextUtils.htmlEncode(String.valueOf(property.getValue())))
                    .append("</").append(property.getKey()).append('>');
        return xml.append("</").append(tag).append("></soap:Body></soap:Envelope>").toString();
    }

    /**
     * Reads a SOAP 1.1 response: the text of the first element inside Body's response element
     * becomes the SoapPrimitive that getResponse() returns. A fault is thrown with its faultstring.
     */
    public void parse(Reader in) throws IOException, XmlPullParserException {
        XmlPullParser xpp = Xml.newPullParser();
        xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        xpp.setInput(in);
        boolean body = false;
        for (int event = xpp.next(); event != XmlPullParser.END_DOCUMENT; event = xpp.next()) {
            if (event != XmlPullParser.START_TAG)
                continue;
            // A fault is thrown here while parsing, unlike ksoap2, which stores it and has
            // getResponse() throw it as a SoapFault.
            if (xpp.getName().equals("faultstring"))
                throw new IOException("SOAP fault: " + xpp.nextText());
            if (xpp.getName().equals("Body") && ENVELOPE.equals(xpp.getNamespace()))
                body = true;
            else if (body && xpp.getDepth() == 4) {
                response = new SoapPrimitive(xpp.nextText());
                return;
            }
        }
        throw new IOException("The SOAP response holds no result");
    }
}
