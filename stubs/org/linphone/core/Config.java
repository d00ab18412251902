// Stand-in for the Linphone SDK (SIP stack), which no registry serves here.
package org.linphone.core;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/** Settings read from INI files ("[section]" then "key=value" lines). */
public class Config {
    private final Map<String, String> values = new HashMap<>();

    Config(String path, String factoryPath) {
        load(factoryPath);
        load(path);
    }

    private void load(String path) {
        if (path == null || !new File(path).isFile()) return;
        String section = "";
        try {
            for (String line : Files.readAllLines(new File(path).toPath())) {
                line = line.trim();
                if (line.startsWith("[") && line.endsWith("]")) {
                    section = line.substring(1, line.length() - 1);
                } else if (line.contains("=") && !line.startsWith("#")) {
                    int eq = line.indexOf('=');
                    values.put(section + "/" + line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read config " + path, e);
        }
    }

    public boolean getBool(String section, String key, boolean defaultValue) {
        String value = values.get(section + "/" + key);
        return value == null ? defaultValue : !value.equals("0");
    }
}
