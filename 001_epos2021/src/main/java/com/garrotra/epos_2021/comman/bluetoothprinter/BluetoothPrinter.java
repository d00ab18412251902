/*
 * Builds bills and prep tickets with EscPosPrinter.receipt and queues them, like the drawer pulse,
 * on its own single thread, the only thread that touches the socket. The first send looks up the
 * printer and connects; when no printer is found the bytes are dropped. A failed write clears the
 * socket so the next send connects afresh.
 */
package com.garrotra.epos_2021.comman.bluetoothprinter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.util.Log;

import com.garrotra.epos_2021.comman.printer.EscPosPrinter;
import com.garrotra.epos_2021.models.Order;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A Bluetooth ESC/POS printer: the bonded device of the imaging (printer) class, written to over
 * a serial (RFCOMM) socket that is opened on the first print and kept. Writes run in call order on
 * a background thread.
 */
public class BluetoothPrinter extends EscPosPrinter {
    /**
     * The well-known Serial Port Profile service id used for RFCOMM links to serial devices.
     */
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private BluetoothSocket socket;

    /** The bonded printer, or null when Bluetooth is off or no printer is bonded. */
    public BluetoothDevice getConnectedPrinter() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) return null;
        // With several bonded imaging devices, whichever one the bonded set yields first is used.
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            BluetoothClass type = device.getBluetoothClass();
            if (type != null && type.getMajorDeviceClass() == BluetoothClass.Device.Major.IMAGING) return device;
        }
        return null;
    }

    public void openCashDrawer(boolean reprint) {
        send(DRAWER_PULSE);
    }

    public void printEposOrder(Bitmap logo, String title, String ticketHeader, int headerAlignment, String tableOrOrderId,
                               String dateTimeMode, Order order, boolean printTotal, String footerA, String footerB,
                               String footerHeading, boolean isPrepTicket, boolean reprint) {
        // Settings go in as null, so bills from here print no payment title; logo and reprint are
        // not used.
        send(receipt(title, ticketHeader, headerAlignment, tableOrOrderId, dateTimeMode, order, printTotal,
                footerA, footerB, footerHeading, null, isPrepTicket));
    }

    @Override
    protected void send(byte[] data) {
        // Runs off the caller's thread, so print calls return before anything is written and
        // failures are only logged.
        io.execute(() -> {
            try {
                if (socket == null || !socket.isConnected()) {
                    BluetoothDevice printer = getConnectedPrinter();
                    if (printer == null) return;
                    socket = printer.createRfcommSocketToServiceRecord(SERIAL_PORT);
                    socket.connect();
                }
                socket.getOutputStream().write(data);
                socket.getOutputStream().flush();
            } catch (IOException | SecurityException e) {
                Log.e("BluetoothPrinter", "print failed", e);
                // The bytes of the failed write are not sent again.
                socket = null;
            }
        });
    }
}
