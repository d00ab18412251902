/*
 * Adapts an Android UsbDevice to the ReaderConnection.Usb interface, re-reading each property from
 * the wrapped device on every access instead of storing copies.
 */
package com.stripe.hardware.emv

import android.hardware.usb.UsbDevice
import com.stripe.stripeterminal.external.models.ReaderConnection

/**
 * The internal constructor limits creating these wrappers to code in this module.
 */
class UsbReaderConnection internal constructor(override val device: UsbDevice) : ReaderConnection.Usb {

    override val deviceName: String
        get() = device.deviceName

    override val productName: String?
        get() = device.productName

    override val productId: Int
        get() = device.productId

    override val vendorId: Int
        get() = device.vendorId

    override val deviceId: Int
        get() = device.deviceId

    override val serialNumber: String?
        get() = device.serialNumber
}
