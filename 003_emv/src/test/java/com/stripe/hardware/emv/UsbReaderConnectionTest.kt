/*
 * Checks that UsbReaderConnection, built from a UsbDevice that Robolectric builds, reports the
 * device's name, product name, vendor id, product id and device id. It also checks that the serial
 * number is asked of the device on each read rather than kept from the first one.
 */
package com.stripe.hardware.emv

import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbDevice
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UsbReaderConnectionTest {
    @Test
    fun presentsTheDeviceAndReadsItOnEachAccess() {
        var serial = "WSC-1"
        val device = UsbDevice.Builder(
            "/dev/bus/usb/001/004", 0x2d98, 0x0301, 0, 0, 0, "maker", "card reader", "1.0",
            arrayOf(), null, false, false, false, false, false
        ).build(object : IUsbSerialReader.Stub() {
            // The override reads the local variable each time it is called, so reassigning serial
            // later changes what the device reports.
            override fun getSerial(packageName: String?) = serial
        })
        val connection = UsbReaderConnection(device)

        assertEquals(listOf("/dev/bus/usb/001/004", "card reader", "WSC-1"),
            listOf(connection.deviceName, connection.productName, connection.serialNumber))
        assertEquals(listOf(0x2d98, 0x0301, device.deviceId),
            listOf(connection.vendorId, connection.productId, connection.deviceId))
        // If the connection had cached the serial number, the next assertion would still see
        // WSC-1.
        serial = "WSC-2"
        assertEquals("WSC-2", connection.serialNumber)
    }
}
