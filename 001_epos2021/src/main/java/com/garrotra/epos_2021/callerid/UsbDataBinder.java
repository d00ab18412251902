package com.garrotra.epos_2021.callerid;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.Arrays;

/**
 * Reads caller-ID packets from interface 0 of a USB device, answers them, and reports calls and
 * line status to one listener. Listener callbacks run on the reading thread.
 */
public class UsbDataBinder {

    private Context ctx;

    private Thread _readingThread = null;

    private volatile UsbDeviceConnection mConnection;
    private UsbInterface mIntf;
    private UsbManager mUsbManager;
    private UsbDevice mDevice;
    private UsbEndpoint rEndpoint;
    private UsbEndpoint wEndpoint;

    private static int _timeout = 500;
    private static boolean _forceclaim = true;               // force the interface to be claimed, detaching any kernel driver
    private static int _sleept = 100;

    private static final boolean enableCheckDigitControl = true;

    private static final String ackAnswer = "ACK\r\n";
    private static final String nakAnswer = "NAK\r\n";
    private static final String dckAnswer = "DCK\r\n";
    private binderListener listener;

    // ReaderReceiver Loop -> Receive data on device and notify the appropriated listener
    private Runnable readerReceiver = new Runnable() {
        // One 64-byte buffer is reused for every read and cleared before each, so parsing and
        // keyword checks see no bytes left from an earlier, longer transfer.
        byte[] rBytes = new byte[64];

        @Override
        public void run() {
            // The loop ends once onDestroy has released the connection.
            while (mConnection != null) {
                try {

                    // implementation of the loop for reading responses
                    if (mConnection.claimInterface(mIntf, _forceclaim)) {
                        Arrays.fill(rBytes, (byte) 0);
                        // bulkTransfer returns a negative value on timeout or failure, so only
                        // reads that actually return bytes are parsed.
                        if (mConnection.bulkTransfer(rEndpoint, rBytes, rBytes.length, _timeout) > 0) {
                            analyzePackage(rBytes, mDevice.getDeviceName());
                        }
                    } else {
                        Log.d("CidEasyBridge", "CAN'T CLAIM USB");
                    }
                } catch (Exception stex) {
                    Log.d("CEBridge - readReceiver", Log.getStackTraceString(stex));
                }
                // pause before the next claim and read
                Sleep(_sleept);
            }
        }
    };

    private String sDateTime = "";
    private String sCaller = "";
    private String sCallee = "";
    private String sOther = "";
    private char sPort = (char) 0;

    public UsbDataBinder(UsbManager mgr, UsbDevice dev) {
        mUsbManager = mgr;
        mDevice = dev;
        // Assumes endpoint 0 is the IN (read) endpoint and endpoint 1 the OUT (write) endpoint of
        // interface 0.
        mIntf = mDevice.getInterface(0);

        rEndpoint = mIntf.getEndpoint(0);
        wEndpoint = mIntf.getEndpoint(1);
        // openDevice returns null without USB permission, so permission must be granted before
        // this object is built.
        mConnection = mUsbManager.openDevice(mDevice);

    }

    // initialize and start the thread that manage reception data
    public void StartCidEasyThread(Context context) {
        ctx = context;
        // Clears any listener set earlier, so setBinderListener must be called after this method.
        listener = null;

        // start thread to receive data
        if (_readingThread == null) {
            _readingThread = new Thread(readerReceiver);
            _readingThread.start();
        }

    }

    // Main packet processing routine -> From here start the event to be sent to registered listener
    private void analyzePackage(byte[] Package, String UsbId) {
        String packString;
        try {
            packString = composeString(Package);

            // ENQ and ETB are checked before STA, each at the start of the packet, so a caller name
            // holding these letters is still a call. A call packet is answered with DCK when its
            // checksum is valid and with NAK otherwise, so the device sends it again.
            if (packString.startsWith("ENQ")) {
                sendData(ackAnswer, UsbId);
            }

            else if (packString.startsWith("ETB")) {
                sendData(ackAnswer, UsbId);
            } else {
                if (packString.startsWith("STA")) {       // Status
                    echoLineEvent(packString);
                } else if (testCliPackage(Package)) {
                    sendData(dckAnswer, UsbId);
                    cliReceived(sPort, sDateTime, sCaller, sCallee);
                } else {
                    sendData(nakAnswer, UsbId);
                }
            }
        } catch (Exception ex) {
            Log.d("CEBridge - analyzePackage", Log.getStackTraceString(ex));
        }
    }

    // SENDING A RESPONSE TO THE DEVICE -----------------------------------------
    private void sendData(String buffer, String UsbId) {
        byte[] sndb;
        try {
            sndb = buffer.getBytes();
            if (mConnection.claimInterface(mIntf, _forceclaim)) {
                mConnection.bulkTransfer(wEndpoint, sndb, sndb.length, _timeout);
            }
        } catch (Exception sdex) {
            Log.d("CEBridge - sendData", Log.getStackTraceString(sdex));
        }
    }

    private void echoLineEvent(String statusString)
    {
        char evtype;
        String evdata;
        try {
            // Expects the event type at index 4 and data from index 6, without the last two
            // characters. For a 12-character string, evdata is characters 6 to 9. Shorter strings
            // throw, are logged, and raise no event.
            evtype = statusString.substring(4, 5).charAt(0);
            evdata = statusString.substring(6, statusString.length() - 2);

            if (listener != null){
                listener.onBinderLineEvent(evtype, evdata);
            }
        } catch (Exception snex) {
            Log.d("CEBridge - echoLineEvent", Log.getStackTraceString(snex));
        }
    }

    // RECEIVE PACKAGE PROCESSING

    private boolean testCliPackage(byte[] Package) {
        byte packType;
        int packFormat;
        int packLength;
        // Arrays.binarySearch needs sorted arrays, so new entries in either array must keep
        // ascending order.
        byte[] validType = {(byte) 'A', (byte) 'B', (byte) 'C', (byte) 'D', (byte) 'S'};
        int[] validFormat = {0x04, 0x80};

        boolean result = false;
        try {
            packType = Package[0];
            // A signed byte 0x80 reads as -128, and Math.abs turns it into 128, which matches
            // 0x80.
            packFormat = Math.abs(Package[1]);
            packLength = Math.abs(Package[2]);

            // The checksum sits at index 3 plus the length and must fall inside the 64-byte
            // buffer. Lengths above 60 therefore make testCheckDigit return false.
            if ((packLength > 0) &&
                    (packLength < 65) &&
                    (Arrays.binarySearch(validType, packType) >= 0) &&
                    (Arrays.binarySearch(validFormat, packFormat) >= 0)) {

                if (packFormat == 0x80) result = parseMDMF(Package);         //MDMF Format
                if (packFormat == 0x04) result = parseSDMF(Package);         //SDMF Format
            }
        } catch (Exception parseEx) {
            Log.d("CEBridge - testCliPackage", Log.getStackTraceString(parseEx));
        }
        return result;
    }

    private static boolean testCheckDigit(byte[] inputReport) {
        int calc_digit;
        int control_digit;
        boolean result = true;
        int s = 0;
        int dataLoaded;
        try {
            // Sums the format, length and data bytes modulo 256, then expects the two's complement
            // of that sum. For format 0x04, length 0x02 and data 0x31 0x32, the sum is 0x69, so
            // the byte at index 5 must be 0x97. The service code at index 0 is not summed.
            dataLoaded = 3 + inputReport[2];
            control_digit = inputReport[dataLoaded] & 0xff;

            for (int io = 1; io < dataLoaded; ++io) {    // LOOP here -> Verification Check
                s += inputReport[io] & 0xff;
                s = Math.abs(s) & 0xff;                  // Calculate Check-Digit
            }
            calc_digit = 0xff & (256 - s);
            calc_digit = Math.abs(calc_digit) & 0xff;
            // With this switched off, any packet whose checksum index is in range passes.
            if (enableCheckDigitControl) {               // Compare Check-Digit
                if (control_digit != calc_digit) {
                    result = false;
                }
            }
        } catch (Exception chEx) {
            result = false;
            Log.d("CEBridge - testCheckDigit", Log.getStackTraceString(chEx));
        }

        return result;
    }

    private boolean parseMDMF(byte[] Package)                       // MDMF Format -> 0x80
    {
        // returns true, when Package has correct Checksum
        int dataLoaded;
        int io, lineValueLength;
        int caller_name_len = 0;                  // Reduce or truncate the length if necessary

        try {
            // The limit is clamped to the buffer size. Each length read below is capped against
            // this limit.
            dataLoaded = 3 + Package[2] + 1;      //3 of Servicecode, Format & Length Bytes
            //+1 for Checksum
            sPort = (char) Package[0];
            sDateTime = "";
            sCaller = "";
            sCallee = "";
            sOther = "";

            if (dataLoaded > Package.length) {
                dataLoaded = Package.length;
            }

            if (dataLoaded > 0) {
                for (io = 3; io < Package.length; ++io) {                // LOOP here -> Parse record
                    switch (Package[io]) {
                        case 0x01:                                 // DateTime
                            if (++io < (dataLoaded - 1)) {
                                lineValueLength = Package[io];            // Reduce or truncate the length if necessary
                                // The date is always read as 8 characters, whatever length the
                                // packet declares.
                                if (lineValueLength != 8) {
                                    lineValueLength = 8;
                                }
                                if (lineValueLength == 8) {
                                    while ((lineValueLength > 0) && (lineValueLength < dataLoaded)) {
                                        sDateTime = sDateTime + (char) Package[++io];
                                        lineValueLength--;
                                    }
                                }
                            }
                            break;
                        case 0x02:                                       // Caller
                            if (++io < dataLoaded - 1) {
                                lineValueLength = Package[io];              // Reduce or truncate the length if necessary
                                // Limits the caller name so it does not read past dataLoaded.
                                caller_name_len = dataLoaded - io - 1;
                                if (lineValueLength > caller_name_len) {
                                    lineValueLength = caller_name_len;
                                }
                                while ((lineValueLength > 0) && (lineValueLength < dataLoaded)) {
                                    sCaller = sCaller + (char) Package[++io];
                                    lineValueLength--;
                                }
                            }
                            break;
                        case 0x22:                                       // Callee
                            if (++io < dataLoaded - 1) {
                                lineValueLength = Package[io];
                                while ((lineValueLength > 0) && (lineValueLength < dataLoaded)) {
                                    sCallee = sCallee + (char) Package[++io];
                                    lineValueLength--;
                                }
                            }
                            break;
                        default:
                            if (++io < dataLoaded - 1) {
                                lineValueLength = Package[io];
                                while ((lineValueLength > 0) && (lineValueLength < dataLoaded)) {
                                    sOther = sOther + (char) Package[++io];
                                    lineValueLength--;
                                }
                            }
                            break;
                    }
                }
            }
        } catch (Exception parseEx) {
            Log.d("CEBridge - parseMDMF", Log.getStackTraceString(parseEx));
        }
        return testCheckDigit(Package);
    }

    private boolean parseSDMF(byte[] Package)                       // SDMF Format -> 0x04
    {
        // returns true, when Package has correct Checksum
        int dataLoaded;
        int io;

        try {
            dataLoaded = 3 + Package[2];

            sPort = (char) Package[0];
            sDateTime = "";
            sCaller = "";
            sCallee = "";
            sOther = "";

            for (io = 3; io < dataLoaded; ++io) {                   // LOOP here -> Parse record
                if (io < Package.length) {
                    // Bytes 3 to 10 hold the date; bytes from 11 up to, but not including, the
                    // checksum hold the caller. For length 18, the caller is indices 11 to 20 and
                    // the checksum is at 21.
                    if (io < 11) {                                      // SDMF DateTime from byte 3 to 10
                        sDateTime += (char) Package[io];
                    } else {                                            // SDMF Caller -> All others up to end position
                        sCaller += (char) Package[io];
                    }
                }
            }
        } catch (Exception parseEx) {
            Log.d("CEBridge - parsesDMF", Log.getStackTraceString(parseEx));
        }
        return testCheckDigit(Package);
    }

    // ---------------------------------------------------------------------------------

    private void cliReceived(char port, String dateTime, String caller, String callee) {

        try {
            if (listener != null) {
                listener.onBinderCliReceived(port, dateTime, caller, callee);
            }
        } catch (Exception evex) {
            Log.d("CEBridge - cliReceived", Log.getStackTraceString(evex));
        }
    }

    // binder listener interface.
    public interface binderListener {
        void onBinderCliReceived(char port, String dateTime, String caller, String callee);

        void onBinderLineEvent(char Evtype, String EvData);
    }

    public void setBinderListener(binderListener blis) {
        listener = blis;
    }

    // called when object is destroyed
    public void onDestroy() {
        // release USB
        if (mConnection != null) {
            // Releases the USB interface and connection; the reading thread then leaves its loop.
            mConnection.releaseInterface(mIntf);
            mConnection.close();
            mConnection = null;
        }
    }
    // UTILITIES --------------------------------------------------------------------

    private void Sleep(int milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            // An interrupt is logged and swallowed, so it never ends the reading loop.
            e.printStackTrace();
        }
    }

    private String composeString(byte[] buffer) {

        String result;

        try {
            StringBuilder build = new StringBuilder();
            for (byte b : buffer) {
                // Keeps only bytes 1 to 127. Zeros and bytes of 0x80 and above, such as the MDMF
                // format byte, are dropped, so keyword checks see only ASCII text.
                if (b > 0) {
                    build.append((char) b);
                }
            }

            result = build.toString();
        } catch (Exception ex) {
            result = "";
            Log.d("CEBridge - composeString", Log.getStackTraceString(ex));
        }
        return result;
    }
}
