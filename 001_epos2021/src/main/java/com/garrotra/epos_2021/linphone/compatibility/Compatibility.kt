package com.garrotra.epos_2021.linphone.compatibility

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import org.linphone.core.tools.Log

object Compatibility {
    /** Logs why the process was started, on Android 15 and later (where the system reports it). */
    fun setupAppStartupListener(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
                .addApplicationStartInfoCompletionListener(context.mainExecutor) { Log.i("[Startup] reason", it.reason) }
        }
    }
}
