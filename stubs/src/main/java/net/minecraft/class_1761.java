// Stand-in for Minecraft's CreativeModeTab (net.minecraft.world.item.CreativeModeTab), intermediary class_1761:
// a title, an icon and the items shown in it (Architectury's CreativeTabRegistry makes and fills it).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

public class class_1761 {
    private final class_2561 title;
    private final Supplier<class_1799> icon;
    private final List<Supplier<? extends class_1792>> items = new ArrayList<>();

    // Host members.
    public class_1761(class_2561 title, Supplier<class_1799> icon) {
        this.title = title;
        this.icon = icon;
    }

    public class_2561 getDisplayName() { return title; }
    public class_1799 getIconItem() { return icon.get(); }
    public void addItem(Supplier<? extends class_1792> item) { items.add(item); }

    public List<class_1799> getDisplayItems() {
        List<class_1799> stacks = new ArrayList<>();
        for (Supplier<? extends class_1792> item : items) stacks.add(new class_1799(item.get()));
        return stacks;
    }
}
