// Stand-in for the payment SDK's network module, which no registry serves here.
package com.stripe.network

interface IsNetworkAvailableProvider {
    fun isNetworkAvailable(): Boolean
}
