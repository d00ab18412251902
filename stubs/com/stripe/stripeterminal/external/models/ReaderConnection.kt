// Stand-in for the payment SDK's external-models module, which no registry serves here.
package com.stripe.stripeterminal.external.models

import android.hardware.usb.UsbDevice

/** How the SDK reaches a card reader. */
interface ReaderConnection {
    /** A reader attached over USB. */
    interface Usb : ReaderConnection {
        val device: UsbDevice
        val deviceName: String
        val productName: String?
        val productId: Int
        val vendorId: Int
        val deviceId: Int
        val serialNumber: String?
    }
}
