/*
 * Turns one GLFW key press plus its modifier bitmask into the byte string a terminal program
 * expects, and keeps no state between calls. translate first maps navigation, editing and function
 * keys to fixed or xterm-style parameterized escape sequences. It then falls through to Ctrl,
 * Ctrl+Alt and Alt combinations on letters and digits, and returns null for everything else. Both
 * screens send a non-null result to the terminal and deliver ordinary typed text through their
 * separate character callback.
 */
package io.vallazo.huorn.client.screen;

import org.lwjgl.glfw.GLFW;

/**
 * Stateless utility that translates GLFW key codes + modifier bitmasks into
 * terminal escape sequences. Shared between TerminalScreen and TerminalFocusScreen.
 */
public class TerminalInputHandler {
    /**
     * These bit values match GLFW's own shift, control and alt modifier bits, so the modifiers
     * argument of a GLFW key event can be tested directly; super and any other bits are ignored
     * here.
     */
    public static final int MOD_SHIFT = 0x1;
    public static final int MOD_CTRL  = 0x2;
    public static final int MOD_ALT   = 0x4;

    /**
     * Translate a key press to a terminal escape sequence.
     * @return the escape sequence string, or null if no translation exists
     */
    public static String translate(int keyCode, int modifiers) {
        boolean ctrl = (modifiers & MOD_CTRL) != 0;
        boolean shift = (modifiers & MOD_SHIFT) != 0;
        boolean alt = (modifiers & MOD_ALT) != 0;

        // Xterm modifier code: 1 + (shift=1, alt=2, ctrl=4)
        int modCode = 1 + (shift ? 1 : 0) + (alt ? 2 : 0) + (ctrl ? 4 : 0);
        // The modifier parameter is 1 plus shift 1, alt 2 and ctrl 4; Ctrl+Shift+Up gives 1 + 1 +
        // 4 = 6 and the sequence ESC [1;6A, while no modifiers gives 1 and the short form ESC [A.
        boolean hasMods = modCode > 1;

        // Special keys — produce escape sequences
        String seq = switch (keyCode) {
            case GLFW.GLFW_KEY_UP -> hasMods ? "\033[1;" + modCode + "A" : "\033[A";
            case GLFW.GLFW_KEY_DOWN -> hasMods ? "\033[1;" + modCode + "B" : "\033[B";
            case GLFW.GLFW_KEY_LEFT -> hasMods ? "\033[1;" + modCode + "D" : "\033[D";
            case GLFW.GLFW_KEY_RIGHT -> hasMods ? "\033[1;" + modCode + "C" : "\033[C";
            case GLFW.GLFW_KEY_HOME -> hasMods ? "\033[1;" + modCode + "H" : "\033[H";
            case GLFW.GLFW_KEY_END -> hasMods ? "\033[1;" + modCode + "F" : "\033[F";
            case GLFW.GLFW_KEY_INSERT -> hasMods ? "\033[2;" + modCode + "~" : "\033[2~";
            case GLFW.GLFW_KEY_DELETE -> hasMods ? "\033[3;" + modCode + "~" : "\033[3~";
            case GLFW.GLFW_KEY_PAGE_UP -> hasMods ? "\033[5;" + modCode + "~" : "\033[5~";
            case GLFW.GLFW_KEY_PAGE_DOWN -> hasMods ? "\033[6;" + modCode + "~" : "\033[6~";
            // Enter, Escape and Backspace ignore modifiers entirely, and Tab only looks at shift.
            case GLFW.GLFW_KEY_ENTER -> "\r";
            case GLFW.GLFW_KEY_ESCAPE -> "\033";
            case GLFW.GLFW_KEY_BACKSPACE -> "\177"; // DEL
            case GLFW.GLFW_KEY_TAB -> shift ? "\033[Z" : "\t"; // shift+tab = backtab
            case GLFW.GLFW_KEY_F1 -> hasMods ? "\033[1;" + modCode + "P" : "\033OP";
            case GLFW.GLFW_KEY_F2 -> hasMods ? "\033[1;" + modCode + "Q" : "\033OQ";
            case GLFW.GLFW_KEY_F3 -> hasMods ? "\033[1;" + modCode + "R" : "\033OR";
            case GLFW.GLFW_KEY_F4 -> hasMods ? "\033[1;" + modCode + "S" : "\033OS";
            case GLFW.GLFW_KEY_F5 -> hasMods ? "\033[15;" + modCode + "~" : "\033[15~";
            case GLFW.GLFW_KEY_F6 -> hasMods ? "\033[17;" + modCode + "~" : "\033[17~";
            case GLFW.GLFW_KEY_F7 -> hasMods ? "\033[18;" + modCode + "~" : "\033[18~";
            case GLFW.GLFW_KEY_F8 -> hasMods ? "\033[19;" + modCode + "~" : "\033[19~";
            case GLFW.GLFW_KEY_F9 -> hasMods ? "\033[20;" + modCode + "~" : "\033[20~";
            case GLFW.GLFW_KEY_F10 -> hasMods ? "\033[21;" + modCode + "~" : "\033[21~";
            case GLFW.GLFW_KEY_F11 -> hasMods ? "\033[23;" + modCode + "~" : "\033[23~";
            case GLFW.GLFW_KEY_F12 -> hasMods ? "\033[24;" + modCode + "~" : "\033[24~";
            default -> null;
        };
        // A match here wins over the letter rules below, so Ctrl+Enter still yields a bare
        // carriage return.
        if (seq != null) return seq;

        // Ctrl+Alt+letter => ESC + control char (0x01-0x1A)
        if (ctrl && alt && keyCode >= GLFW.GLFW_KEY_A && keyCode <= GLFW.GLFW_KEY_Z) {
            // This runs before the Ctrl-only rule, which would otherwise catch Ctrl+Alt letters
            // and drop the alt. GLFW letter codes equal uppercase ASCII, so Ctrl+Alt+C gives 67 -
            // 65 + 1 = 3 after ESC.
            char cc = (char)(keyCode - GLFW.GLFW_KEY_A + 1);
            return "\033" + cc;
        }

        // Ctrl+letter => control character
        if (ctrl && keyCode >= GLFW.GLFW_KEY_A && keyCode <= GLFW.GLFW_KEY_Z) {
            char cc = (char)(keyCode - GLFW.GLFW_KEY_A + 1);
            return String.valueOf(cc);
        }

        // Alt+letter => ESC + letter
        if (alt && keyCode >= GLFW.GLFW_KEY_A && keyCode <= GLFW.GLFW_KEY_Z) {
            // keyCode is already the uppercase ASCII letter, so shift keeps it and adding 32 gives
            // lowercase: Alt+k sends ESC k and Alt+Shift+k sends ESC K.
            char cc = shift ? (char)keyCode : (char)(keyCode + 32);
            return "\033" + cc;
        }

        // Alt+digit => ESC + digit
        if (alt && keyCode >= GLFW.GLFW_KEY_0 && keyCode <= GLFW.GLFW_KEY_9) {
            // GLFW digit codes equal the ASCII digits, so the code is sent as-is after ESC and
            // shift is not applied.
            return "\033" + (char)keyCode;
        }

        // Plain letters, digits, punctuation and any other unmatched keys end up here and produce
        // nothing from the key event.
        return null;
    }
}
