/*
 * Fabric common entry point; on initialization it only calls HuornMod.init().
 */
package io.vallazo.huorn.fabric;

import io.vallazo.huorn.HuornMod;

import net.fabricmc.api.ModInitializer;

public class HuornModFabric implements ModInitializer {
    @Override
    public void onInitialize() {
        HuornMod.init();
    }
}
