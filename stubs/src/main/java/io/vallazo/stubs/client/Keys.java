// Key names of the host's `key` line, as GLFW key codes (the constants are inlined, GLFW itself never loads).
package io.vallazo.stubs.client;

import static org.lwjgl.glfw.GLFW.*;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class Keys {
    private static final Map<String, Integer> NAMED = new HashMap<>();

    static {
        NAMED.put("ESCAPE", GLFW_KEY_ESCAPE);
        NAMED.put("ESC", GLFW_KEY_ESCAPE);
        NAMED.put("ENTER", GLFW_KEY_ENTER);
        NAMED.put("TAB", GLFW_KEY_TAB);
        NAMED.put("BACKSPACE", GLFW_KEY_BACKSPACE);
        NAMED.put("INSERT", GLFW_KEY_INSERT);
        NAMED.put("DELETE", GLFW_KEY_DELETE);
        NAMED.put("RIGHT", GLFW_KEY_RIGHT);
        NAMED.put("LEFT", GLFW_KEY_LEFT);
        NAMED.put("DOWN", GLFW_KEY_DOWN);
        NAMED.put("UP", GLFW_KEY_UP);
        NAMED.put("PAGE_UP", GLFW_KEY_PAGE_UP);
        NAMED.put("PAGE_DOWN", GLFW_KEY_PAGE_DOWN);
        NAMED.put("HOME", GLFW_KEY_HOME);
        NAMED.put("END", GLFW_KEY_END);
        NAMED.put("SPACE", GLFW_KEY_SPACE);
        for (int i = 1; i <= 25; i++) NAMED.put("F" + i, GLFW_KEY_F1 + i - 1);
    }

    public static final int MOD_SHIFT = GLFW_MOD_SHIFT;
    public static final int MOD_CTRL = GLFW_MOD_CONTROL;
    public static final int MOD_ALT = GLFW_MOD_ALT;
    public static final int MOD_SUPER = GLFW_MOD_SUPER;

    private Keys() {
    }

    // A name above, a single letter or digit, or a number (a raw GLFW key code).
    public static int code(String name) {
        String n = name.toUpperCase(Locale.ROOT);
        Integer named = NAMED.get(n);
        if (named != null) return named;
        if (n.length() == 1 && (Character.isLetter(n.charAt(0)) && n.charAt(0) <= 'Z' || Character.isDigit(n.charAt(0)))) {
            return n.charAt(0); // GLFW codes of letters and digits are their ASCII upper case
        }
        if (n.matches("\\d{2,3}")) return Integer.parseInt(n);
        throw new IllegalArgumentException("Unknown key: " + name);
    }

    public static int modifier(String name) {
        return switch (name.toLowerCase(Locale.ROOT)) {
            case "shift" -> MOD_SHIFT;
            case "ctrl", "control" -> MOD_CTRL;
            case "alt" -> MOD_ALT;
            case "super", "cmd" -> MOD_SUPER;
            default -> throw new IllegalArgumentException("Unknown modifier: " + name);
        };
    }
}
