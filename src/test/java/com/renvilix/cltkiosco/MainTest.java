/*
 * Robolectric tests that drive Main through its code field and keys, against ServidorKiosco
 * listening on free ports over TCP or HTTP. Each test writes its settings to the default shared
 * preferences before building Main, because Main reads them only when created. consultar types a
 * code, presses Enter and pumps the main looper until the progress dialog closes. The assertions
 * then check which of the description, price and error views shows, and, by advancing the paused
 * looper with idleFor, when the display returns to the prompt.
 */
package com.renvilix.cltkiosco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.net.ServerSocket;
import java.nio.file.Paths;
import java.time.Duration;

import kiosco.ServidorKiosco;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    /**
     * The prompt that tvDescripcion must show whenever no result is on screen; it has to match
     * Main's text exactly.
     */
    private static final String INDICACION = "Consulte aquí el producto";
    /** The stand-in price server on free ports; every reply asks for 3 seconds of display. */
    private final ServidorKiosco servidor;
    private Main main;

    public MainTest() throws Exception {
        // The data path is relative and resolved against the working directory, so the tests must
        // run from the folder that holds stubs/.
        servidor = new ServidorKiosco(Paths.get("stubs/servidor/productos.txt"), 3);
    }

    /** Sets usaServidorWEB and one more setting, then starts Main. */
    private Main abrir(boolean usaServidorWEB, String clave, String valor) {
        // commit() has written the values before it returns, so the Main built on the next line
        // reads them while it is created.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(Parametro.USA_SERVIDOR_WEB, usaServidorWEB).putString(clave, valor).commit();
        return main = Robolectric.buildActivity(Main.class).setup().get();
    }

    private Main abrirTcp() throws Exception {
        // escucharTcp(0) binds a free port and returns its number, which becomes the TCP port
        // setting.
        return abrir(false, Parametro.PUERTO_TCP, String.valueOf(servidor.escucharTcp(0)));
    }

    private void tecla(int codigo) {
        // Only a key-down event is dispatched, so these tests expect Main to act on key-down
        // without a matching key-up.
        texto(R.id.etCodigo).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, codigo));
    }

    /** Types the code, presses Enter and waits until the spinner shown meanwhile is gone. */
    private void consultar(String codigo) throws InterruptedException {
        texto(R.id.etCodigo).setText(codigo);
        tecla(KeyEvent.KEYCODE_ENTER);
        Dialog spinner = ShadowDialog.getLatestDialog();
        // Checking right after Enter proves the spinner is shown synchronously, before any reply
        // can arrive.
        assertTrue(spinner instanceof ProgressDialog && spinner.isShowing());
        // Runs at most 1000 rounds of 10 ms, about 10 s. Sleeping gives the network work time to
        // finish, and idle() runs what was posted to the main looper, including closing the
        // spinner. If the spinner never closes, the loop simply ends and the assertions that
        // follow fail.
        for (int i = 0; i < 1000 && spinner.isShowing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private TextView texto(int id) {
        return main.findViewById(id);
    }

    private void assertError(String error) {
        assertEquals(error, texto(R.id.tvError).getText().toString());
        assertEquals(View.VISIBLE, texto(R.id.tvError).getVisibility());
        // An error must hide the description rather than leave the previous product's text beside
        // it.
        assertEquals(View.INVISIBLE, texto(R.id.tvDescripcion).getVisibility());
    }

    private void assertIndicacion() {
        assertEquals(INDICACION, texto(R.id.tvDescripcion).getText().toString());
        assertEquals(View.VISIBLE, texto(R.id.tvDescripcion).getVisibility());
        assertEquals(View.INVISIBLE, texto(R.id.tvError).getVisibility());
        assertEquals("", texto(R.id.tvPrecio).getText().toString());
    }

    @Test
    public void abreEnLaIndicacion() {
        main = Robolectric.buildActivity(Main.class).setup().get();
        assertIndicacion();
        assertEquals("", texto(R.id.etCodigo).getText().toString());
    }

    @Test
    public void consultaTcpMuestraDescripcionYPrecio() throws Exception {
        abrirTcp();
        consultar("7790001000011");
        assertEquals("Leche entera 1 l", texto(R.id.tvDescripcion).getText().toString());
        assertEquals("$ 1.250,00", texto(R.id.tvPrecio).getText().toString());
        assertEquals(View.INVISIBLE, texto(R.id.tvError).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Laid out again at its full size, not left where MostrarRespuesta moved it.
        assertTrue(texto(R.id.tvDescripcion).getHeight() > 0);
        assertEquals(texto(R.id.tvDescripcion).getMeasuredHeight(), texto(R.id.tvDescripcion).getHeight());
    }

    @Test
    public void codigoDesconocidoMuestraElErrorDelServidor() throws Exception {
        abrirTcp();
        consultar("999");
        // The expected text is the first Etiqueta the server sends, shown verbatim.
        assertError("Producto no encontrado: 999");
    }

    @Test
    public void sinServidorMuestraErrorDeConexion() throws Exception {
        int libre;
        // Binding port 0 and closing the socket at once gives a port with no listener, so the
        // later connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            libre = socket.getLocalPort();
        }
        abrir(false, Parametro.PUERTO_TCP, String.valueOf(libre));
        consultar("7790001000011");
        assertError("No es posible conectarse al servidor");

        // The same closed port is now used in the web-service URL, so both transports must report
        // a refused connection with the same message.
        abrir(true, Parametro.SERVIDOR_WEB, "http://127.0.0.1:" + libre + "/ServidorKiosco");
        consultar("7790001000011");
        assertError("No es posible conectarse al servidor");
    }

    @Test
    public void consultaSoapMuestraDescripcionYPrecio() throws Exception {
        abrir(true, Parametro.SERVIDOR_WEB, "http://127.0.0.1:" + servidor.escucharHttp(0) + "/ServidorKiosco");
        // The & checks escaping end to end: the request envelope encodes it and the server's XML
        // parser turns it back into the code CAFE&250.
        consultar("CAFE&250");
        assertEquals("Café molido 250 g", texto(R.id.tvDescripcion).getText().toString());
        assertEquals("$ 3.499,90", texto(R.id.tvPrecio).getText().toString());
    }

    @Test
    public void laIndicacionVuelveTrasElTiempoDeExposicionDelUltimoResultadoOConEscape() throws Exception {
        abrirTcp();
        consultar("999");
        // The reply asks for 3 seconds, yet the error must still show at 4.9 s and be gone at 5.0
        // s, so Main's timer is expected to end between those two times.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertError("Producto no encontrado: 999");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertIndicacion();

        // A new result's timer replaces the one still running for the result before it.
        consultar("7790001000011");
        // At this point the first result's timer has about 2 s left. If the next query did not
        // cancel it, it would fire during the 4.9 s wait below and clear the error that is still
        // expected there.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        consultar("999");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertError("Producto no encontrado: 999");

        // Escape brings the prompt back at once, without waiting for the timer.
        tecla(KeyEvent.KEYCODE_ESCAPE);
        assertIndicacion();
    }

    @Test
    public void codigoDeConfiguracionAbreConfigYMainUsaSusValoresAlCrearse() throws Exception {
        main = Robolectric.buildActivity(Main.class).setup().get();
        // A configuration code entered in the product field opens Config instead of running a
        // query.
        texto(R.id.etCodigo).setText("1111111111123");
        tecla(KeyEvent.KEYCODE_ENTER);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Config.class.getName(), intent.getComponent().getClassName());

        Config config = Robolectric.buildActivity(Config.class, intent).setup().get();
        // No value has been saved yet, so this is the default that the preference resource gives
        // the TCP server address.
        assertEquals("127.0.0.1", ((EditTextPreference) config.findPreference(Parametro.SERVIDOR_TCP)).getText());
        ((EditTextPreference) config.findPreference(Parametro.PUERTO_TCP)).setText(String.valueOf(servidor.escucharTcp(0)));

        // A new Main is built so that it reads the port Config just saved; the earlier instance
        // keeps the values it read when it was created.
        main = Robolectric.buildActivity(Main.class).setup().get();
        consultar("7790001000028");
        assertEquals("Pan lactal 500 g", texto(R.id.tvDescripcion).getText().toString());
    }

    @Test
    public void codigoDeSalidaTerminaMain() {
        main = Robolectric.buildActivity(Main.class).setup().get();
        texto(R.id.etCodigo).setText("1111111111116");
        tecla(KeyEvent.KEYCODE_ENTER);
        // The exit code finishes the activity instead of querying, which is why no spinner is
        // waited for.
        assertTrue(main.isFinishing());
    }
}
