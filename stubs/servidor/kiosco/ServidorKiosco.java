/*
 * Stand-in for the kiosk price server, which can't be had here. It answers the app's price
 * queries from a data file of products, one a line as code|description|price: over raw TCP (one
 * request line in, the reply's lines out) and as the SOAP 1.1 web service ConsultaSimple.asmx.
 * Run: java stubs/servidor/kiosco/ServidorKiosco.java stubs/servidor/productos.txt [tcpPort [httpPort [seconds]]]
 */
package kiosco;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

public class ServidorKiosco {
    private final Map<String, String[]> productos = new HashMap<>();
    private final int segundos;

    /** segundos: the TiempoExposicion of every reply. */
    public ServidorKiosco(Path datos, int segundos) throws IOException {
        for (String linea : Files.readAllLines(datos, StandardCharsets.UTF_8)) {
            String[] campos = linea.split("\\|");
            if (campos.length == 3)
                productos.put(campos[0], campos);
        }
        this.segundos = segundos;
    }

    public static void main(String[] args) throws Exception {
        ServidorKiosco servidor = new ServidorKiosco(Paths.get(args[0]), args.length > 3 ? Integer.parseInt(args[3]) : 8);
        int tcp = servidor.escucharTcp(args.length > 1 ? Integer.parseInt(args[1]) : 5001);
        int http = servidor.escucharHttp(args.length > 2 ? Integer.parseInt(args[2]) : 80);
        System.out.println("TCP on port " + tcp + ", SOAP on http://127.0.0.1:" + http + "/ServidorKiosco/ConsultaSimple.asmx");
    }

    /** The reply to a Consulta request, one element a line; the first Etiqueta holds the error text. */
    List<String> responder(String consulta) throws Exception {
        String codigo = texto(consulta, "Identificacion");
        String[] producto = productos.get(codigo);
        List<String> lineas = new ArrayList<>();
        lineas.add("<RespuestaConsulta>");
        if (producto == null)
            lineas.add(etiqueta("Producto no encontrado: " + codigo));
        else {
            lineas.add(etiqueta(""));
            lineas.add(etiqueta(producto[1]));
            lineas.add(etiqueta(producto[2]));
        }
        lineas.add("<TiempoExposicion>" + segundos + "</TiempoExposicion>");
        lineas.add("</RespuestaConsulta>");
        return lineas;
    }

    /** Listens on the port (0 for a free one) and returns it; each connection gets one reply. */
    public int escucharTcp(int puerto) throws IOException {
        ServerSocket server = new ServerSocket(puerto);
        Thread hilo = new Thread(() -> {
            while (true) {
                try (Socket socket = server.accept()) {
                    String consulta = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
                    Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
                    for (String linea : responder(consulta))
                        out.write(linea + "\n");
                    out.flush();
                } catch (Exception ex) {
                    System.err.println("TCP: " + ex);
                }
            }
        });
        hilo.setDaemon(true);
        hilo.start();
        return server.getLocalPort();
    }

    /**
     * Serves .../ConsultaSimple.asmx on the port (0 for a free one) and returns it: the request's
     * mensaje parameter is answered with the reply as one string, or a SOAP fault.
     */
    public int escucharHttp(int puerto) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(puerto), 0);
        server.createContext("/", intercambio -> {
            int estado = HttpURLConnection.HTTP_OK;
            String cuerpo;
            if (!intercambio.getRequestURI().getPath().endsWith("/ConsultaSimple.asmx")) {
                estado = HttpURLConnection.HTTP_NOT_FOUND;
                cuerpo = "";
            } else {
                try {
                    String pedido = new String(intercambio.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                    cuerpo = "<ConsultaResponse xmlns=\"http://kiosco.example/\"><ConsultaResult>"
                            + escapar(String.join("", responder(texto(pedido, "mensaje")))) + "</ConsultaResult></ConsultaResponse>";
                } catch (Exception ex) {
                    estado = HttpURLConnection.HTTP_INTERNAL_ERROR;
                    cuerpo = "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>" + escapar(ex.toString()) + "</faultstring></soap:Fault>";
                }
                cuerpo = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                        + cuerpo + "</soap:Body></soap:Envelope>";
            }
            byte[] bytes = cuerpo.getBytes(StandardCharsets.UTF_8);
            intercambio.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            intercambio.sendResponseHeaders(estado, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = intercambio.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server.getAddress().getPort();
    }

    /** The text of the first element of that name in the XML document. */
    private static String texto(String xml, String elemento) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)))
                .getElementsByTagName(elemento).item(0).getTextContent();
    }

    private static String etiqueta(String valor) {
        return "<Etiqueta valor=\"" + escapar(valor) + "\"/>";
    }

    private static String escapar(String texto) {
        return texto.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
