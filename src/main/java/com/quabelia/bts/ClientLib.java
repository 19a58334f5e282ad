package com.quabelia.bts;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * TCP client of the system-console server on the local machine. Each command is one line; the
 * server answers every line in order with "<code> <payload>", code 0 for a result and 1 for a Tcl
 * error, with "\\" and "\n" escaped in the payload.
 */
public class ClientLib {

    public ClientLib(int port) {
        this.port = port;
    }

    /**
     * Opens the connection and starts the reader thread that completes the futures in request
     * order.
     */
    public void connect() throws IOException {
        socket = new Socket("127.0.0.1", port);
        writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        final BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        connected = true;
        Thread readerThread = new Thread(() -> readReplies(reader), "ClientLib reader");
        readerThread.setDaemon(true);
        readerThread.start();
    }

    public void close() throws IOException {
        connected = false;
        if (null != socket) {
            // The reader thread sees the closed socket and fails the futures still waiting.
            socket.close();
        }
    }

    /**
     * False before connect and once the socket has closed, by close() or by the server.
     */
    public boolean isConnected() {
        return connected;
    }

    /**
     * Sends one command. The future yields the unescaped result, fails with an IOException on a
     * Tcl error or a lost connection, and fails by itself when timeoutSeconds pass without a reply.
     */
    public synchronized Future<String> sendCommand(String cmd, int timeoutSeconds) throws IOException {
        if (!connected) {
            throw new IOException("Not connected to the System Console server");
        }
        CompletableFuture<String> future = new CompletableFuture<>();
        // A timed-out future stays queued until its reply arrives, so later replies keep their order.
        pending.add(future);
        writer.write(cmd + "\n");
        writer.flush();
        if (!connected) {
            // The reader ended while this command was queued.
            future.completeExceptionally(new IOException("Connection to the System Console server closed"));
        }
        return future.orTimeout(timeoutSeconds, TimeUnit.SECONDS);
    }

    private void readReplies(BufferedReader reader) {
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                CompletableFuture<String> future = pending.poll();
                if (null == future) {
                    QUARTUS.myLogger.warning("Reply without a request: " + line);
                    continue;
                }
                int sp = line.indexOf(' ');
                String code = sp < 0 ? line : line.substring(0, sp);
                String payload = unescape(sp < 0 ? "" : line.substring(sp + 1));
                if (code.equals("0")) {
                    future.complete(payload);
                } else {
                    future.completeExceptionally(new IOException(payload));
                }
            }
        } catch (IOException ex) {
            QUARTUS.myLogger.info("System Console connection: " + ex);
        }
        connected = false;
        CompletableFuture<String> future;
        while ((future = pending.poll()) != null) {
            future.completeExceptionally(new IOException("Connection to the System Console server closed"));
        }
        try {
            socket.close();
        } catch (IOException ex) {
            QUARTUS.myLogger.severe(ex.toString());
        }
    }

    /** Turns "\\" back into "\" and "\n" into a newline. */
    private static String unescape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char n = s.charAt(++i);
                if (n == 'n') {
                    sb.append('\n');
                } else if (n == '\\') {
                    sb.append('\\');
                } else {
                    sb.append('\\').append(n);
                }
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private final int port;
    private final Queue<CompletableFuture<String>> pending = new ConcurrentLinkedQueue<>();
    private Socket socket;
    private Writer writer;
    private volatile boolean connected = false;
}
