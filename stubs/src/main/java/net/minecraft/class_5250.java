// Stand-in for Minecraft's MutableComponent (net.minecraft.network.chat.MutableComponent), intermediary class_5250.
package net.minecraft;

import io.vallazo.stubs.server.Language;

import java.util.ArrayList;
import java.util.List;

public class class_5250 implements class_2561 {
    private final String text;           // literal text, or null
    private final String translationKey; // translatable key, or null
    private final List<class_2561> siblings = new ArrayList<>();
    private final List<class_124> formats = new ArrayList<>();

    class_5250(String text, String translationKey) {
        this.text = text;
        this.translationKey = translationKey;
    }

    public class_5250 method_10852(class_2561 sibling) {
        siblings.add(sibling);
        return this;
    }

    public class_5250 method_27692(class_124 format) {
        // Formats pile up in order here, while Minecraft merges each into the style, so a later
        // colour replaces an earlier one and RESET clears them.
        formats.add(format);
        return this;
    }

    public class_5250 method_27695(class_124... formats) {
        for (class_124 f : formats) method_27692(f);
        return this;
    }

    // Host: the styles set on this component, for renderers.
    public List<class_124> getFormats() { return formats; }

    @Override
    public String getString() {
        StringBuilder sb = new StringBuilder(text != null ? text : Language.get(translationKey));
        for (class_2561 s : siblings) sb.append(s.getString());
        return sb.toString();
    }

    @Override
    public String toString() { return getString(); }
}
