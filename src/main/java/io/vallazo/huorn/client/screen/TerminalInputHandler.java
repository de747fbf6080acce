package io.vallazo.huorn.client.screen;

/**
 * Stateless utility that translates GLFW key codes + modifier bitmasks into
 * terminal escape sequences. Shared between TerminalScreen and TerminalFocusScreen.
 */
public class TerminalInputHandler {
    /**
     * Values match the GLFW modifier bits passed to keyPressed.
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
        boolean hasMods = modCode > 1;

        // Special keys — produce escape sequences
        String seq = switch (keyCode) {
            case 265 -> hasMods ? "\033[1;" + modCode + "A" : "\033[A";  // GLFW_KEY_UP
            case 264 -> hasMods ? "\033[1;" + modCode + "B" : "\033[B";  // GLFW_KEY_DOWN
            case 263 -> hasMods ? "\033[1;" + modCode + "D" : "\033[D";  // GLFW_KEY_LEFT
            case 262 -> hasMods ? "\033[1;" + modCode + "C" : "\033[C";  // GLFW_KEY_RIGHT
            case 268 -> hasMods ? "\033[1;" + modCode + "H" : "\033[H";  // GLFW_KEY_HOME
            case 269 -> hasMods ? "\033[1;" + modCode + "F" : "\033[F";  // GLFW_KEY_END
            case 260 -> hasMods ? "\033[2;" + modCode + "~" : "\033[2~"; // GLFW_KEY_INSERT
            case 261 -> hasMods ? "\033[3;" + modCode + "~" : "\033[3~"; // GLFW_KEY_DELETE
            case 266 -> hasMods ? "\033[5;" + modCode + "~" : "\033[5~"; // GLFW_KEY_PAGE_UP
            case 267 -> hasMods ? "\033[6;" + modCode + "~" : "\033[6~"; // GLFW_KEY_PAGE_DOWN
            case 257 -> "\r";  // GLFW_KEY_ENTER
            case 256 -> "\033"; // GLFW_KEY_ESCAPE
            case 259 -> "\177"; // GLFW_KEY_BACKSPACE -> DEL
            // Tab uses only the shift flag; Ctrl or Alt with Tab still sends a plain tab.
            case 258 -> shift ? "\033[Z" : "\t"; // GLFW_KEY_TAB (shift+tab = backtab)
            // F1 to F4 use the SS3 form (ESC O P) without modifiers and switch to the CSI form
            // when modifiers are present.
            case 290 -> hasMods ? "\033[1;" + modCode + "P" : "\033OP";  // F1-F4
            case 291 -> hasMods ? "\033[1;" + modCode + "Q" : "\033OQ";
            case 292 -> hasMods ? "\033[1;" + modCode + "R" : "\033OR";
            case 293 -> hasMods ? "\033[1;" + modCode + "S" : "\033OS";
            case 294 -> hasMods ? "\033[15;" + modCode + "~" : "\033[15~"; // F5-F12
            case 295 -> hasMods ? "\033[17;" + modCode + "~" : "\033[17~";
            case 296 -> hasMods ? "\033[18;" + modCode + "~" : "\033[18~";
            case 297 -> hasMods ? "\033[19;" + modCode + "~" : "\033[19~";
            case 298 -> hasMods ? "\033[20;" + modCode + "~" : "\033[20~";
            case 299 -> hasMods ? "\033[21;" + modCode + "~" : "\033[21~";
            // F11 is 23, not 22; the xterm numbering skips 22.
            case 300 -> hasMods ? "\033[23;" + modCode + "~" : "\033[23~";
            case 301 -> hasMods ? "\033[24;" + modCode + "~" : "\033[24~";
            default -> null;
        };
        // Special keys take precedence, so modifier combinations below apply only to letters and
        // digits.
        if (seq != null) return seq;

        // Ctrl+Alt+letter => ESC + control char (0x01-0x1A)
        if (ctrl && alt && keyCode >= 65 && keyCode <= 90) {
            char cc = (char)(keyCode - 65 + 1);
            return "\033" + cc;
        }

        // Ctrl+letter => control character
        if (ctrl && keyCode >= 65 && keyCode <= 90) {
            char cc = (char)(keyCode - 65 + 1);
            return String.valueOf(cc);
        }

        // Alt+letter => ESC + letter
        if (alt && keyCode >= 65 && keyCode <= 90) {
            // GLFW letter codes are uppercase ASCII, so adding 32 gives the lowercase letter
            // unless Shift is held.
            char cc = shift ? (char)keyCode : (char)(keyCode + 32);
            return "\033" + cc;
        }

        // Alt+digit => ESC + digit
        if (alt && keyCode >= 48 && keyCode <= 57) {
            return "\033" + (char)keyCode;
        }

        // Null means nothing is sent; printable text arrives separately through charTyped.
        return null;
    }
}
