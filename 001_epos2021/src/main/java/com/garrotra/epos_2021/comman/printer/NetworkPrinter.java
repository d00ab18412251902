package com.garrotra.epos_2021.comman.printer;

import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * Sends the receipt bytes over TCP to the printer's ip on port 9100. Connecting, writing and
 * closing run in call order on one background thread shared by all network printers, so the
 * callers on the main thread never wait for the network. Bytes sent while not connected open a
 * connection to the last ip first.
 */
public abstract class NetworkPrinter extends EscPosPrinter {
    public static final int PORT = 9100;
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    private String ip;
    private Socket socket;

    /** Closes any connection and connects to ip. */
    protected void open(String ip) {
        IO.execute(() -> {
            closeNow();
            this.ip = ip;
            connectNow();
        });
    }

    /** Connects to the last ip unless connected. */
    protected void open() {
        IO.execute(() -> {
            if (socket == null) connectNow();
        });
    }

    protected void close() {
        IO.execute(this::closeNow);
    }

    /** Runs after everything queued so far; closed tells whether the connection is closed by then. */
    protected void afterSent(Consumer<Boolean> then) {
        IO.execute(() -> then.accept(socket == null));
    }

    @Override
    protected void send(byte[] data) {
        IO.execute(() -> {
            if (socket == null) connectNow();
            if (socket == null) return;
            try {
                socket.getOutputStream().write(data);
                socket.getOutputStream().flush();
            } catch (IOException e) {
                Log.e("NetworkPrinter", "print to " + ip + " failed", e);
                closeNow();
            }
        });
    }

    private void connectNow() {
        if (ip == null || ip.isEmpty()) return;
        try {
            Socket s = new Socket();
            s.connect(new InetSocketAddress(ip, PORT), 3000);
            socket = s;
        } catch (IOException e) {
            Log.e("NetworkPrinter", "printer " + ip + " not reachable", e);
        }
    }

    private void closeNow() {
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {
        }
        socket = null;
    }
}
