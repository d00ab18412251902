package com.garrotra.epos_2021.linphone

import android.content.Context
import com.garrotra.R
import org.linphone.core.Config
import java.io.File

/** Where the SIP core's settings live, and the ones the app reads from them. */
class CorePreferences(private val context: Context) {
    lateinit var config: Config

    val configPath: String
        get() = context.filesDir.absolutePath + "/linphonerc"

    val factoryConfigPath: String
        get() = context.filesDir.absolutePath + "/linphonerc_factory"

    val printLogsInLogcat: Boolean
        get() = config.getBool("app", "print_logs_into_logcat", true)

    /** Copies the packaged factory settings (res/raw/linphonerc_factory) to factoryConfigPath. */
    fun copyAssetsFromPackage() {
        context.resources.openRawResource(R.raw.linphonerc_factory).use { input ->
            File(factoryConfigPath).outputStream().use { input.copyTo(it) }
        }
    }
}
