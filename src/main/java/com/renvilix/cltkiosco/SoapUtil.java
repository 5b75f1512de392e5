/*
 * Runs one lookup against an ASMX SOAP service with kSOAP2 off the main thread and hands the
 * outcome to the delegate. onPreExecute shows a non-cancellable spinner, doInBackground wraps the
 * code in a Consulta XML message and calls the Consulta operation, and onPostExecute dismisses the
 * spinner and passes the RespuestaSoapService on. The parameters are the service base URL followed
 * by the code.
 */
package com.renvilix.cltkiosco;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class SoapUtil extends AsyncTask<String, Integer, RespuestaSoapService> {
    public AsyncResponse delegate = null;
    private Context ctx;
    private ProgressDialog progressDialog;
    public  interface AsyncResponse{
        void processFinish(RespuestaSoapService respuesta);
    }

    public SoapUtil(Context ctx, AsyncResponse delegate){
        this.delegate = delegate;
        this.ctx = ctx;
        this.progressDialog = new ProgressDialog(ctx);
    }

    @Override
    protected  RespuestaSoapService doInBackground(String... params){
        // Starts as -1; the inner try always overwrites it with 0 and the returned text, or with 1
        // and the exception message.
        RespuestaSoapService respuesta = new RespuestaSoapService(-1, "Error desconocido", "");
        try{
            String servidor = params[0];
            String codigo = params[1];
            // The endpoint path is appended to the base URL, so a base of .../ServidorKiosco
            // becomes .../ServidorKiosco/ConsultaSimple.asmx.
            String linkWS =  servidor + "/ConsultaSimple.asmx";
            // htmlEncode escapes characters such as < and & so the code cannot change the XML
            // structure; the whole document goes out as the single string property mensaje.
            String capturado = "<Consulta>" +
                    "<Identificacion>" + TextUtils.htmlEncode(codigo) + "</Identificacion>" +
                    "</Consulta>";
            String NAMESPACE = "http://kiosco.example/";
            String METHOD_NAME = "Consulta";
            String SOAP_ACTION = NAMESPACE + METHOD_NAME;
            SoapObject request = new SoapObject(NAMESPACE,METHOD_NAME);
            request.addProperty("mensaje", capturado);
            // SOAP 1.1; dotNet matches an ASMX service.
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);

            HttpTransportSE transporte = new HttpTransportSE(linkWS);

            try{
                transporte.call(SOAP_ACTION, envelope);
                // A reply that is not a plain value fails this cast and is reported as codigo 1.
                SoapPrimitive resultado = (SoapPrimitive)envelope.getResponse();
                respuesta.setCodigo(0);
                respuesta.setDescripcion("OK");
                respuesta.setDatos(resultado.toString());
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
        // Reached only when setup fails, for example with fewer than two parameters; Main then
        // logs a null reply.
        return null;
    }

    @Override
    protected void onPostExecute(RespuestaSoapService respuesta) {
        try{
            this.progressDialog.dismiss(); // Cierro el dialogo que indicba que se está accediendo al servicio web
            // Runs on the main thread; respuesta may be null here.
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
