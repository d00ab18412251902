package com.garrotra.epos_2021.callerid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garrotra.epos_2021.MyApp;
import com.garrotra.epos_2021.daos.CalllogDao;
import com.garrotra.epos_2021.models.Device;
import com.garrotra.epos_2021.storageutils.MyPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbCallerIdTest.CallerIdBox.class, UsbCallerIdTest.PermissionPrompt.class})
public class UsbCallerIdTest {
    /** The caller-ID box behind the USB connection: IN reads get the queued packets, OUT writes are kept. */
    @Implements(UsbDeviceConnection.class)
    public static class CallerIdBox {
        static final Queue<byte[]> packets = new ConcurrentLinkedQueue<>();
        static final List<String> answers = new CopyOnWriteArrayList<>();

        @Implementation
        protected boolean claimInterface(UsbInterface intf, boolean force) {
            return true;
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                answers.add(new String(buffer, 0, length));
                return length;
            }
            byte[] packet = packets.poll();
            if (packet == null) return -1;
            System.arraycopy(packet, 0, buffer, 0, packet.length);
            return packet.length;
        }
    }

    /** Counts the permission prompts shown to the user. */
    @Implements(UsbManager.class)
    public static class PermissionPrompt extends ShadowUsbManager {
        static int prompts;

        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent intent) {
            prompts++;
        }
    }

    /** Port 'S', format, length, body, then the checksum (minus the sum of format, length and body). */
    private static byte[] packet(int format, String body, boolean goodChecksum) {
        byte[] packet = new byte[body.length() + 4];
        packet[0] = 'S';
        packet[1] = (byte) format;
        packet[2] = (byte) body.length();
        int sum = format + body.length();
        for (int i = 0; i < body.length(); i++) {
            packet[3 + i] = (byte) body.charAt(i);
            sum += body.charAt(i);
        }
        packet[packet.length - 1] = (byte) (-sum + (goodChecksum ? 0 : 1));
        return packet;
    }

    private static UsbDevice callerIdDevice(String name) {
        UsbInterface intf = new UsbInterface(0, 0, null, 255, 0, 0);
        intf.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x01, 2, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 0);
        configuration.setInterfaces(new UsbInterface[]{intf});
        return new UsbDevice.Builder(name, 4660, 1, 0, 0, 0, null, null, "1.0",
                new UsbConfiguration[]{configuration}, null, false, false, false, false, false).build(new IUsbSerialReader.Default());
    }

    @Test
    public void callerIdDeviceLogsValidSdmfAndMdmfCallsOnly() throws Exception {
        MyApp app = (MyApp) RuntimeEnvironment.getApplication();
        app.getSharedPreferences(MyPreferences.PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(MyPreferences.CALLER_ID_ENABLE, true).commit();
        Device till = new Device();
        till.id = "7";
        app.myPreferences.setRegisteredDevice(till);
        List<Intent> received = new CopyOnWriteArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("call_received"));

        UsbDevice box = callerIdDevice("/dev/bus/usb/001/002");
        shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(box, true);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        app.sendBroadcast(new Intent("com.garrotra.USB_PERMISSION").setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();

        CallerIdBox.packets.add(packet(0x04, "01021159" + "01632960001", true));
        CallerIdBox.packets.add(packet(0x04, "01021201" + "01632960999", false));
        CallerIdBox.packets.add(packet(0x80, "\1\b01021203" + "\2\u000b07700900123", true));
        CallerIdBox.packets.add(packet(0x80, "\1\b01021204" + "\2\u000b07700900456" + "\7\u0007STANLEY", true));
        for (long end = System.currentTimeMillis() + 10_000; received.size() < 3 && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        CalllogDao calllogs = app.appDatabase.calllogDao();
        assertEquals("01632960001", calllogs.selectByNumber("01632960001").number);
        assertEquals("7", calllogs.selectByNumber("07700900123").device_id);
        assertNull(calllogs.selectByNumber("01632960999"));
        assertNotNull(calllogs.selectByNumber("07700900456")); // a caller name holding "STA" is still a call
        assertEquals(3, received.size());
        assertNotNull(received.get(1).getStringExtra("calllogs"));
        assertEquals(List.of("DCK\r\n", "NAK\r\n", "DCK\r\n", "DCK\r\n"), CallerIdBox.answers);

        // A second box whose permission the user denies is asked for once, not again on the answer.
        int prompts = PermissionPrompt.prompts;
        shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(callerIdDevice("/dev/bus/usb/001/003"), false);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        app.sendBroadcast(new Intent("com.garrotra.USB_PERMISSION").setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(prompts + 1, PermissionPrompt.prompts);

        // Unplugged, the box's reading thread ends.
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, box));
        shadowOf(Looper.getMainLooper()).idle();
        for (long end = System.currentTimeMillis() + 5_000; reading() && System.currentTimeMillis() < end; ) Thread.sleep(20);
        assertFalse(reading());
    }

    private static boolean reading() {
        return Thread.getAllStackTraces().values().stream().anyMatch(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().startsWith(UsbDataBinder.class.getName())));
    }
}
