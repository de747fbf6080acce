/*
 * Forge entry point that hooks the shared mod into Forge's mod event bus, runs common setup, and
 * queues client setup on client installs only.
 */
package io.vallazo.huorn.forge;

import dev.architectury.platform.forge.EventBuses;

import io.vallazo.huorn.HuornMod;
import io.vallazo.huorn.client.HuornModClient;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

@Mod(HuornMod.MOD_ID)
public class HuornModForge {
    public HuornModForge() {
        IEventBus modEventBus = FMLJavaModLoadingContext.get().getModEventBus();
        // The bus is registered under the mod id before HuornMod.init() so Architectury-based
        // registration in common code can find it.
        EventBuses.registerModEventBus(HuornMod.MOD_ID, modEventBus);

        HuornMod.init();

        // The nested supplier keeps client classes unloaded on dedicated servers, and enqueueWork
        // runs client init on the main thread.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> modEventBus.addListener((FMLClientSetupEvent event) -> event.enqueueWork(HuornModClient::init)));
    }
}
