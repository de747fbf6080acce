// Stand-in for Forge's DistExecutor (net.minecraftforge.fml): runs code only on the given side.
package net.minecraftforge.fml;

import java.util.function.Supplier;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;

public class DistExecutor {
    public static void unsafeRunWhenOn(Dist dist, Supplier<Runnable> toRun) {
        // The supplier is only called on that side, so the classes it names load only there.
        if (FMLEnvironment.dist == dist) {
            toRun.get().run();
        }
    }
}
