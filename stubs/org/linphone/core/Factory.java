// Stand-in for the Linphone SDK (SIP stack), which no registry serves here.
package org.linphone.core;

import android.content.Context;

/** Entry point: logging settings, configs, addresses and cores. */
public final class Factory {
    private static final Factory INSTANCE = new Factory();
    private final LoggingService loggingService = new LoggingService();
    private String cacheDir;

    public static Factory instance() {
        return INSTANCE;
    }

    /** Folder that collected logs are appended to (linphone.log). */
    public void setLogCollectionPath(String path) {
        loggingService.collectionPath = path;
    }

    public void enableLogCollection(LogCollectionState state) {
        loggingService.collection = state;
    }

    public String getCacheDir() {
        return cacheDir;
    }

    public void setCacheDir(String path) {
        cacheDir = path;
    }

    /** Reads the factory file, then the user file over it (either may be missing). */
    public Config createConfigWithFactory(String path, String factoryPath) {
        return new Config(path, factoryPath);
    }

    public void setLoggerDomain(String domain) {
        loggingService.domain = domain;
    }

    public LoggingService getLoggingService() {
        return loggingService;
    }

    public void enableLogcatLogs(boolean enable) {
        loggingService.logcat = enable;
    }

    /** Parses "sip:user@host" or "\"Name\" <sip:user@host>"; null when it is not a SIP address. */
    public Address createAddress(String address) {
        return Address.parse(address);
    }

    public Core createCoreWithConfig(Config config, Context context) {
        return new Core();
    }
}
