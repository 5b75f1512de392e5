/*
 * Each run() opens its own socket, writes the one message as a UTF-8 line and reads the reply on
 * the calling thread, passing each line to the listener as it arrives. stopClient() may be called
 * from another thread because running is volatile. It is only checked between lines, so a stop
 * takes effect once the current readLine returns. Try-with-resources closes the socket on every
 * exit, normal or thrown.
 */
package com.renvilix.cltkiosco;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Sends one message line to a TCP server and hands each line of its answer to a listener, until
 * stopClient() is called or the server closes the connection.
 */
public class TcpClient {

    public interface OnMessageReceived {
        void messageReceived(String message);
    }

    private final OnMessageReceived listener;
    private final String server;
    private final int port;
    private final String message;
    private volatile boolean running;

    public TcpClient(OnMessageReceived listener, String server, int port, String message) {
        this.listener = listener;
        this.server = server;
        this.port = port;
        this.message = message;
    }

    /** Blocks until stopped; a failure to connect or read is thrown with its message. */
    public void run() throws IOException {
        // This is set at the start of run(), so a stopClient() call made before run() begins is
        // undone.
        running = true;
        try (Socket socket = new Socket(server, port)) {
            // Autoflush makes println send the line at once; without it the server could wait for
            // a request still sitting in the buffer.
            PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
            out.println(message);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while (running && (line = in.readLine()) != null)
                listener.messageReceived(line);
        }
    }

    public void stopClient() {
        running = false;
    }
}
