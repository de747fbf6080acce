// Stand-in for Forge's FMLEnvironment (net.minecraftforge.fml.loading): the side this game runs on.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
    /** Set by the host's loader before it constructs the mods. */
    public static Dist dist = Dist.CLIENT;
}
