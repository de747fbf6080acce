// Stand-in for Minecraft's LevelSettings (net.minecraft.world.level.LevelSettings), intermediary class_1940:
// only the level name is read here.
package net.minecraft;

public class class_1940 {
    private final String levelName;

    public class_1940(String levelName, class_1934 gameType, boolean hardcore, class_1267 difficulty,
                      boolean allowCommands, class_1928 gameRules, class_7712 dataConfiguration) {
        this.levelName = levelName;
    }

    public String method_27339() { return levelName; }
}
