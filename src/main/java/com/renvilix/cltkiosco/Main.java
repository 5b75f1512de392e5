/*
 * Drives a price-check kiosk screen: a code typed or scanned into the EditText is sent, on Enter,
 * either to a SOAP web service through SoapUtil or to a TCP server through TCPUtil, chosen by a
 * stored preference. The reply comes back asynchronously to MostrarRespuesta, which pulls an error
 * message, description, price and display time out of its XML and shows them. pausa then starts a
 * countdown whose end calls LimpiarDatos to restore the idle prompt. The view and connection
 * fields are filled once by Iniciar, called from onCreate, which reads the preferences before the
 * first query can run.
 */
package com.renvilix.cltkiosco;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class Main extends AppCompatActivity {

    private TextView tvDescripcion = null;
    private TextView tvPrecio = null;
    private TextView tvError = null;
    private EditText etCodigo = null;
    /**
     * Connection defaults that stand until LeerConfiguracion replaces them with stored preferences
     * or the string-resource defaults.
     */
    private String servidorWEB = "http://127.0.0.1:80/ServidorKiosco";
    private String servidorTCP = "127.0.0.1";
    private String puertoTCP = "5001";
    /**
     * True sends queries to the SOAP service, false to the TCP server.
     */
    private boolean usaServidorWEB = false;
    /**
     * Display time in seconds; overwritten by any TiempoExposicion element in a reply and kept for
     * later replies, and pausa raises anything below 5 to 5.
     */
    private int tiempoExposicion = 5;
    /** The running return to the idle prompt; a new result cancels it before starting its own. */
    private CountDownTimer cTimer = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Iniciar();
    }

    private void Iniciar() {
        try{
            etCodigo = findViewById(R.id.etCodigo);
            etCodigo.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only key-down events act; returning true for every other action consumes it,
                    // while the false returned below leaves the key-down to the EditText as well.
                    if (event.getAction() != KeyEvent.ACTION_DOWN)
                        return true;

                    // Enter submits the current code; Back and Escape reset the screen to the idle
                    // prompt.
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        ProcesarConsulta();
                    }
                    else if(keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE){
                        LimpiarDatos();
                    }

                    return false;
                }});

            tvDescripcion = findViewById(R.id.tvDescripcion);
            tvPrecio = findViewById(R.id.tvPrecio);
            tvError = findViewById(R.id.tvError);

            // Views must be found before LimpiarDatos writes to them; a failure anywhere in this
            // block is shown as a toast and leaves the fields after it null.
            LeerConfiguracion();
            LimpiarDatos();
        }catch (Exception ex){
            Log.e("Iniciar", ex.getMessage());
            Toast toast = Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG);
            toast.setMargin(50,50);
            toast.show();
        }
    }

    private void LeerConfiguracion() {
        try{
            // Each value falls back to its resource default, or false, when the key from Parametro
            // has never been saved; the port stays a String and is parsed by TCPUtil.
            servidorWEB = PreferenceManager.getDefaultSharedPreferences(this).getString(Parametro.SERVIDOR_WEB, getString(R.string.pref_default_servidorWEB));
            usaServidorWEB = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(Parametro.USA_SERVIDOR_WEB, false);
            servidorTCP = PreferenceManager.getDefaultSharedPreferences(this).getString(Parametro.SERVIDOR_TCP, getString(R.string.pref_default_servidorTCP));
            puertoTCP = PreferenceManager.getDefaultSharedPreferences(this).getString(Parametro.PUERTO_TCP, getString(R.string.pref_default_puertoTCP));
        }catch (Exception ex){
            Toast toast = Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG);
            toast.setMargin(50,50);
            toast.show();
        }
    }

    /**
     * Restores the idle state: empty input, prompt text, no price and the error view hidden;
     * called at startup, on Back or Escape and when the display timer ends.
     */
    private void LimpiarDatos() {
        try{
            this.etCodigo.setText("");
            this.tvDescripcion.setText("Consulte aquí el producto");
            this.tvPrecio.setText("");
            this.tvDescripcion.setVisibility(View.VISIBLE);
            this.tvError.setVisibility(View.INVISIBLE);
        }catch (Exception ex){
            Toast toast = Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG);
            toast.setMargin(50,50);
            toast.show();
        }
    }

    private void ProcesarConsulta(){

        try{

            String codigo = this.etCodigo.getText().toString();
            // Two reserved codes are checked before any lookup and never reach a server: the first
            // closes the activity, the second opens the settings screen.
            if(codigo.equals("1111111111116"))
                Salir();
            else if(codigo.equals("1111111111123"))
                Configuracion();
            else{
                // Both branches start an AsyncTask and return at once; the reply reaches
                // MostrarRespuesta later on the main thread, and a null reply is only logged, so
                // the screen keeps what it showed.
                if (usaServidorWEB){
                    SoapUtil consulta = new SoapUtil(this, new SoapUtil.AsyncResponse(){
                        @Override
                        public void processFinish(RespuestaSoapService respuesta){
                            if (respuesta != null) {
                                MostrarRespuesta(respuesta.getCodigo(), respuesta.getDescripcion(), respuesta.getDatos());
                            }
                            else
                                Log.e("Main", "Respuesta nula");
                        }
                    });

                    consulta.execute(servidorWEB, codigo);
                }
                else{
                    TCPUtil consulta = new TCPUtil(this, new TCPUtil.AsyncResponse(){

                        @Override
                        public void processFinish(RespuestaTCPService respuesta){
                            if (respuesta != null) {
                                MostrarRespuesta(respuesta.getCodigo(), respuesta.getDescripcion(), respuesta.getDatos());
                            }
                            else
                                Log.e("Main", "Respuesta nula");
                        }
                    });

                    // TCPUtil expects host, port text and code in this order; a non-numeric port
                    // makes it return null.
                    consulta.execute(servidorTCP, puertoTCP, codigo);
                }
            }

            // Cleared right after dispatch, so the next code can be entered while the reply is
            // pending.
            this.etCodigo.setText(""); // Limpio EditText
        }catch (Exception ex){
            Toast toast = Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_SHORT);
            toast.setMargin(50,50);
            toast.show();
        }
    }

    private void Configuracion() {
        try{
            // Main stays underneath on the back stack; returning to it does not rerun
            // LeerConfiguracion, which is reached only from onCreate.
            Intent intent = new Intent(this, Config.class);
            startActivity(intent);
            this.etCodigo.setText("");
        }catch (Exception ex){
            Toast toast = Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG);
            toast.setMargin(50,50);
            toast.show();
        }
    }

    private void Salir() {
        try{
            this.finish();
        }catch (Exception ex){

        }
    }

    /**
     * Turns a service reply into screen state. A codigo of 0 starts with no error and anything
     * else with a connection message; either can be replaced by the first Etiqueta's valor.
     * Etiqueta start tags are counted in document order: the 1st gives the error text (empty means
     * success), the 2nd the description, the 3rd the price, and later ones are ignored. Example:
     * valor values "", "Leche", "120" show Leche and 120; a reply with codigo 1 whose data has no
     * Etiqueta shows the connection message.
     */
    private void MostrarRespuesta(int codigo, String descripcion, String datos) {
        try { // La respuesta del servicio está en XML
            String mensError = "";
            if (codigo == 0)
                mensError = ""; // Sin error
            else
                mensError = "No es posible conectarse al servidor";

            Log.i("XML", "respuesta.getDatos()=" + datos);
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new StringReader(datos));
            int eventType = xpp.getEventType();

            int count = 0;
            String valDescripcion = "";
            String valPrecio = "";
            String valor = "";
            String tag = "";
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if(eventType == XmlPullParser.START_DOCUMENT) {
                    System.out.println("Start document");
                } else if(eventType == XmlPullParser.END_DOCUMENT) {
                    System.out.println("End document");
                } else if(eventType == XmlPullParser.START_TAG) {
                    Log.i("", "Start tag "+xpp.getName());
                    tag = xpp.getName();
                    // Matching is on the local name, since the factory is namespace aware.
                    if (xpp.getName().equals("Etiqueta")) {
                        count++;
                        if (count == 2)
                            valDescripcion = xpp.getAttributeValue(null, "valor");
                        else if (count == 3)
                            valPrecio = xpp.getAttributeValue(null, "valor");
                        else if (count == 1)
                            mensError = xpp.getAttributeValue(null, "valor");
                        Log.i("", "valor Etiqueta " + count + " = " + xpp.getAttributeValue(null, "valor"));
                    }
                } else if(eventType == XmlPullParser.END_TAG) {
                    System.out.println("End tag "+xpp.getName());
                    // tag is the last start tag and valor the last text, so this parses
                    // TiempoExposicion's own text; e.g. "8" gives 8 seconds. tag is then reset so
                    // that a later end tag does not parse the text that follows.
                    if (tag.equals("TiempoExposicion")){
                        tag = "";
                        Log.i("", "Texto tiempoExp="+ valor);
                        // A value that is not an integer falls back to 5 seconds.
                        try {
                            tiempoExposicion = Integer.parseInt(valor);
                        } catch (Exception exc){
                            tiempoExposicion = 5;
                        }
                    }

                } else if(eventType == XmlPullParser.TEXT) {
                    valor = xpp.getText();
                    System.out.println("Text "+xpp.getText());
                }
                eventType = xpp.next();
            }

            // An empty message after parsing is the success case; any non-empty one hides
            // description and price and shows only the error.
            if (mensError.contentEquals("")){
                this.tvDescripcion.setVisibility(View.VISIBLE);
                this.tvPrecio.setVisibility(View.VISIBLE);
                this.tvError.setVisibility(View.INVISIBLE);

                // Fixed pixel offsets inside the parent: description at 150, price at 250.
                this.tvDescripcion.setLeft(0);
                this.tvDescripcion.setTop(150);
                this.tvPrecio.setLeft(0);
                this.tvPrecio.setTop(250);

                this.tvDescripcion.setText(valDescripcion);
                this.tvPrecio.setText(valPrecio);
            }
            else{
                this.tvDescripcion.setVisibility(View.INVISIBLE);
                this.tvPrecio.setVisibility(View.INVISIBLE);
                this.tvError.setVisibility(View.VISIBLE);
                this.tvError.setText(mensError);
            }

            // Runs for both outcomes, so an error is cleared after the same delay as a result.
            pausa(tiempoExposicion);
        } catch (Exception ex) {
            Toast toast = Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG);
            toast.setMargin(50,50);
            toast.show();
        }
    }

    private void pausa(int tiempoExposicion) {
        // Converts seconds to the timer length: above 5 is used as is, and anything else, zero and
        // negatives included, becomes 5 seconds; 8 gives 8000 ms, 3 gives 5000 ms.
        int milis = 0;
        if (tiempoExposicion > 5)
            milis = tiempoExposicion * 1000;
        else
            milis = 5 * 1000;

        try {
            // Cancelling the earlier timer keeps it from clearing a newer result before that
            // result's own time is up.
            if (cTimer != null)
                cTimer.cancel();
            cTimer = new CountDownTimer(milis, 1000) {
                // Ticks do nothing; only onFinish matters, and it runs on the main thread that
                // created the timer, where LimpiarDatos can touch the views.
                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    LimpiarDatos();
                }
            };
            cTimer.start();
        } catch (Exception ex) {
            Toast toast = Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG);
            toast.setMargin(50, 50);
            toast.show();
        }

    }
}
