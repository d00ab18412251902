// Stand-in for the Linphone SDK (SIP stack), which no registry serves here.
package org.linphone.core.tools;

import org.linphone.core.Factory;
import org.linphone.core.LogLevel;

/** Logs through the factory's logging service; the arguments are joined with spaces. */
public final class Log {
    public static void i(Object... parts) {
        log(LogLevel.Message, parts);
    }

    public static void e(Object... parts) {
        log(LogLevel.Error, parts);
    }

    private static void log(LogLevel level, Object[] parts) {
        StringBuilder text = new StringBuilder();
        for (Object part : parts) text.append(text.length() == 0 ? "" : " ").append(part);
        Factory.instance().getLoggingService().log(level, text.toString());
    }
}
