// Stand-in for Minecraft's BlockBehaviour (net.minecraft.world.level.block.state.BlockBehaviour), intermediary class_4970.
package net.minecraft;

import java.util.function.ToIntFunction;

public abstract class class_4970 {
    protected final class_2251 properties;

    protected class_4970(class_2251 properties) {
        this.properties = properties;
    }

    public class_1269 method_9534(class_2680 state, class_1937 level, class_2338 pos, class_1657 player, class_1268 hand, class_3965 hit) {
        return class_1269.field_5811;
    }

    public void method_9615(class_2680 state, class_1937 level, class_2338 pos, class_2680 oldState, boolean movedByPiston) {
    }

    public void method_9536(class_2680 state, class_1937 level, class_2338 pos, class_2680 newState, boolean movedByPiston) {
    }

    public class_2464 method_9604(class_2680 state) {
        return class_2464.field_11458;
    }

    // Stand-in for BlockBehaviour.Properties, intermediary class_4970.class_2251.
    public static class class_2251 {
        // Host-readable settings.
        public class_3620 mapColor;
        public float destroyTime, explosionResistance;
        public ToIntFunction<class_2680> lightEmission = state -> 0;
        public boolean canOcclude = true;

        public static class_2251 method_9637() {
            return new class_2251();
        }

        public class_2251 method_31710(class_3620 color) {
            this.mapColor = color;
            return this;
        }

        public class_2251 method_9629(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            // Stored as given, while the real strength clamps a negative resistance to zero.
            this.explosionResistance = explosionResistance;
            return this;
        }

        public class_2251 method_9631(ToIntFunction<class_2680> lightEmission) {
            this.lightEmission = lightEmission;
            return this;
        }

        public class_2251 method_22488() {
            this.canOcclude = false;
            return this;
        }
    }
}
