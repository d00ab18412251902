/*
 * Wraps one linphone Core, and start() must run first. It creates the core from MyApp's core
 * preferences config, adds logging and notification listeners, registers one account for the
 * logged-in admin's selected business and starts the core. postOnCoreThread then queues work onto
 * a dedicated handler thread.
 */
package com.garrotra.epos_2021.linphone

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import com.garrotra.epos_2021.MyApp
import com.garrotra.epos_2021.linphone.notifications.NotificationsManager
import org.linphone.core.Account
import org.linphone.core.Core
import org.linphone.core.CoreListenerStub
import org.linphone.core.Factory
import org.linphone.core.RegistrationState
import org.linphone.core.tools.Log

/**
 * Owns the SIP core: builds it from the preferences' config with the selected business's SIP account,
 * and runs work on the core's own thread.
 */
class CoreContext(val context: Context) {
    /**
     * Set only by start(); any read before that throws UninitializedPropertyAccessException.
     */
    lateinit var core: Core
    val notificationsManager = NotificationsManager(context)
    /**
     * The thread is started here, so its looper exists when the Handler wraps it.
     */
    private val handler = Handler(HandlerThread("SIP core").apply { start() }.looper)

    private val listener = object : CoreListenerStub() {
        override fun onAccountRegistrationStateChanged(core: Core, account: Account, state: RegistrationState, message: String) {
            Log.i("[Context] Account", account.identityAddress.asStringUriOnly(), "registration:", state, message)
        }
    }

    fun start() {
        core = Factory.instance().createCoreWithConfig(MyApp.corePreferences.config, context)
        core.addListener(listener)
        core.addListener(notificationsManager.listener)
        val business = MyApp.getInstance().myPreferences.loggedInAdmin.selected_business
        val identity = Factory.instance().createAddress("sip:${business.sip_username}@${business.sip_hostname}")
        core.addAccount(core.createAccount(identity))
        // Listeners and the account are added before start(), so the first registration events
        // reach the logger.
        core.start()
    }

    fun postOnCoreThread(lambda: (Core) -> Unit) {
        handler.post { lambda(core) }
    }
}
