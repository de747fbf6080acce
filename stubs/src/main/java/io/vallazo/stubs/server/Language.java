// Host: the en_us translations for translatable text, read from assets/<namespace>/lang/en_us.json
// on the class path (the namespace is tried from each part of the key, e.g. "itemGroup.huorn.main").
package io.vallazo.stubs.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class Language {
    private static final Map<String, Map<String, String>> BY_NAMESPACE = new HashMap<>();

    private Language() {}

    /** The translation of the key, or the key itself when no en_us.json has it. */
    public static synchronized String get(String key) {
        for (String part : key.split("\\.")) {
            String value = namespace(part).get(key);
            if (value != null) return value;
        }
        return key;
    }

    private static Map<String, String> namespace(String ns) {
        return BY_NAMESPACE.computeIfAbsent(ns, n -> {
            Map<String, String> map = new HashMap<>();
            if (!n.matches("[a-z0-9_.-]+")) return map;
            ClassLoader cl = Language.class.getClassLoader();
            try (InputStream in = cl.getResourceAsStream("assets/" + n + "/lang/en_us.json")) {
                if (in != null) {
                    JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                    json.entrySet().forEach(e -> map.put(e.getKey(), e.getValue().getAsString()));
                }
            } catch (Exception e) {
                System.err.println("[Language] cannot read assets/" + n + "/lang/en_us.json: " + e);
            }
            return map;
        });
    }
}
