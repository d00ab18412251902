package com.garrotra.epos_2021.linphone.utils

import org.linphone.core.Address

object LinphoneUtils {
    /** The address's display name, else its user part ("" for no address). */
    fun getDisplayName(address: Address?): String = address?.displayName ?: address?.username ?: ""
}
