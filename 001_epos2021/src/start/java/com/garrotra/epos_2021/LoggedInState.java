package com.garrotra.epos_2021;

import com.garrotra.epos_2021.storageutils.MyPreferences;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * Stands in for the sign-in service, which the program does not hold: writes a logged-in state into
 * MyPreferences through its own setters. The state file is a JSON object whose keys name MyPreferences
 * setters (for example "setOrderSyncMode") and whose values are their one argument.
 */
public final class LoggedInState {
    private LoggedInState() {
    }

    public static void write(MyApp app, File file) throws Exception {
        MyPreferences preferences = app.myPreferences;
        JsonObject state;
        try (Reader reader = new FileReader(file)) {
            state = JsonParser.parseReader(reader).getAsJsonObject();
        }
        Gson gson = new Gson();
        for (Map.Entry<String, JsonElement> entry : state.entrySet()) {
            Method setter = null;
            for (Method method : preferences.getClass().getMethods()) {
                if (method.getName().equals(entry.getKey()) && method.getParameterCount() == 1) setter = method;
            }
            if (setter == null) throw new IllegalArgumentException("MyPreferences has no " + entry.getKey());
            setter.invoke(preferences, (Object) gson.fromJson(entry.getValue(), setter.getGenericParameterTypes()[0]));
        }
    }
}
