/*
 * Follows the same flow as SoapUtil over a raw TCP connection through TcpClient: the spinner
 * shows, the code is wrapped in the same Consulta XML and sent, the reply is assembled from
 * received messages, and the delegate gets a RespuestaTCPService on the main thread. The
 * parameters are host, port text and code.
 */
package com.renvilix.cltkiosco;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

public class TCPUtil extends AsyncTask<String, Integer, RespuestaTCPService> {
    private TcpClient tcpClient = null;
    /**
     * Holds the reply pieces received so far; an AsyncTask instance executes once, so this spans a
     * single reply.
     */
    private String mensajeRespuesta = "";
    public AsyncResponse delegate = null;
    private Context ctx;
    private ProgressDialog progressDialog;

    public interface AsyncResponse {
        void processFinish(RespuestaTCPService respuesta);
    }

    public TCPUtil(Context ctx, AsyncResponse delegate){
        this.delegate = delegate;
        this.ctx = ctx;
        this.progressDialog = new ProgressDialog(ctx);
    }

    @Override
    protected RespuestaTCPService doInBackground(String... params){
        // If the connection ends without the closing tag this stays at -1 with empty data, which
        // Main shows as a connection error.
        RespuestaTCPService respuesta = new RespuestaTCPService(-1, "Error desconocido", "");
        try{
            String server = params[0];
            // This parse sits outside the inner try, so a non-numeric port reaches the outer catch
            // and the task returns null.
            int port = Integer.parseInt(params[1]);
            String message = "<Consulta>" +
                    "<Identificacion>" + TextUtils.htmlEncode(params[2]) + "</Identificacion>" +
                    "</Consulta>";
            try {
                tcpClient = new TcpClient(new TcpClient.OnMessageReceived() {
                    //here the messageReceived method is implemented
                    public void messageReceived(String message) {
                        // Acumula las partes hasta recibir el cierre de la respuesta
                        Log.i("Recibido de TCPClient", message);
                        // The reply counts as complete only when the closing tag arrives as a
                        // message of its own; text sharing a message with it never matches.
                        mensajeRespuesta += message;
                        if (message.equals("</RespuestaConsulta>")) {
                            respuesta.setCodigo(0);
                            respuesta.setDescripcion("OK");
                            respuesta.setDatos(mensajeRespuesta);
                            mensajeRespuesta = "";
                            // Stopping the client lets the blocking run() below return, and the
                            // framework delivers the reply on the main thread.
                            tcpClient.stopClient();
                        }
                    }
                }, server, port, message);

                // Called directly on the worker thread, so doInBackground waits here until run
                // returns.
                tcpClient.run();
            } catch (Exception exc){
                respuesta.setCodigo(1);
                respuesta.setDescripcion(exc.getMessage());
                Log.e("transporte.call", String.valueOf(exc.getMessage()));
            }

            return respuesta;
        } catch (Exception ex){
            respuesta.setCodigo(1);
            respuesta.setDescripcion(ex.getMessage());
            Log.e("doInBackground", String.valueOf(ex.getMessage()));
        }
        return null;
    }

    @Override
    protected void onPostExecute(RespuestaTCPService respuesta) {
        try{
            this.progressDialog.dismiss(); // Cierro el dialogo que indicba que se está accediendo al servicio web
            // respuesta may be null when setup failed, which the delegate has to handle.
            this.delegate.processFinish(respuesta);
        } catch (Exception exc){
            Log.e("onPostExcecute", exc.getMessage());

        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Inicializo el dialogo que indicba que se está accediendo al servicio web
        this.progressDialog.setMessage("Accediendo a Servicio ...");
        this.progressDialog.setIndeterminate(false);
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        this.progressDialog.setCancelable(false);
        this.progressDialog.show();
    }
}
