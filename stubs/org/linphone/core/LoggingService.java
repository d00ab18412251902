// Stand-in for the Linphone SDK (SIP stack), which no registry serves here.
package org.linphone.core;

import java.io.FileWriter;
import java.io.IOException;

/** Writes log lines at or above the set level to logcat and, when collection is on, to linphone.log. */
public class LoggingService {
    LogLevel level = LogLevel.Message;
    LogCollectionState collection = LogCollectionState.Disabled;
    String collectionPath, domain = "linphone";
    boolean logcat = true;

    public void setLogLevel(LogLevel level) {
        this.level = level;
    }

    public synchronized void log(LogLevel at, String message) {
        if (at.compareTo(level) < 0) return;
        if (logcat) android.util.Log.println(at == LogLevel.Error ? android.util.Log.ERROR : android.util.Log.INFO, domain, message);
        if (collection == LogCollectionState.Enabled && collectionPath != null) {
            try (FileWriter out = new FileWriter(collectionPath + "/linphone.log", true)) {
                out.write(at + " " + message + "\n");
            } catch (IOException ignored) {
                // a log line that cannot be stored is dropped
            }
        }
    }
}
