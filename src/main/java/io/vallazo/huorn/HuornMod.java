/*
 * Registers the terminal block, its item, its block entity type and a creative tab through
 * deferred registries in the "huorn" namespace, then wires them up in init. The registry fields
 * are filled when the class loads, but their suppliers run only once each registry is registered.
 * init loads the config, registers the four registries, adds the terminal item to the tab and
 * hooks command registration. id builds resource locations in the same namespace.
 */
package io.vallazo.huorn;

import dev.architectury.event.events.common.CommandRegistrationEvent;
import dev.architectury.registry.CreativeTabRegistry;
import dev.architectury.registry.registries.DeferredRegister;
import dev.architectury.registry.registries.RegistrySupplier;

import io.vallazo.huorn.block.TerminalBlock;
import io.vallazo.huorn.block.TerminalBlockEntity;
import io.vallazo.huorn.command.HuornCommand;
import io.vallazo.huorn.config.HuornConfig;

import net.minecraft.class_1747;
import net.minecraft.class_1761;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2248;
import net.minecraft.class_2561;
import net.minecraft.class_2591;
import net.minecraft.class_2960;
import net.minecraft.class_7924;

/**
 * Huorn Mod - Common Entry Point
 *
 * Initializes terminal blocks across all platforms
 */
public class HuornMod {
    /**
     * Namespace shared by every deferred registry below and by id.
     */
    public static final String MOD_ID = "huorn";

    // ========== DEFERRED REGISTRIES ==========
    public static final DeferredRegister<class_2248> BLOCKS =
            DeferredRegister.create(MOD_ID, class_7924.field_41254);

    public static final DeferredRegister<class_1792> ITEMS =
            DeferredRegister.create(MOD_ID, class_7924.field_41197);

    public static final DeferredRegister<class_2591<?>> BLOCK_ENTITY_TYPES =
            DeferredRegister.create(MOD_ID, class_7924.field_41255);

    public static final DeferredRegister<class_1761> TABS =
            DeferredRegister.create(MOD_ID, class_7924.field_44688);

    // ========== TERMINAL BLOCK ==========
    public static final RegistrySupplier<class_2248> TERMINAL_BLOCK = BLOCKS.register(
            "terminal_block",
            TerminalBlock::new
    );

    /**
     * The supplier calls TERMINAL_BLOCK.get(), so the block must already be registered when this
     * runs; init registers BLOCKS before ITEMS for that reason.
     */
    public static final RegistrySupplier<class_1792> TERMINAL_BLOCK_ITEM = ITEMS.register(
            "terminal_block",
            () -> new class_1747(TERMINAL_BLOCK.get(), new class_1792.class_1793())
    );

    /**
     * The resulting block entity type accepts only TERMINAL_BLOCK and creates each entity with
     * TerminalBlockEntity::new.
     */
    public static final RegistrySupplier<class_2591<TerminalBlockEntity>> TERMINAL_BLOCK_ENTITY =
            BLOCK_ENTITY_TYPES.register(
                    "terminal_block_entity",
                    () -> class_2591.class_2592.method_20528(
                            TerminalBlockEntity::new,
                            TERMINAL_BLOCK.get()
                    ).method_11034(null)
            );

    // ========== CREATIVE TAB ==========
    public static final RegistrySupplier<class_1761> CREATIVE_TAB = TABS.register(
            "main",
            () -> {
                // The tab's icon supplier builds a stack of the terminal item, so the item must
                // already be registered whenever the icon is shown.
                return CreativeTabRegistry.create(
                        class_2561.method_43471("itemGroup.huorn.main"),
                        () -> new class_1799(TERMINAL_BLOCK_ITEM.get())
                );
            }
    );

    /**
     * Initialize mod - called from each platform loader
     */
    public static void init() {
        // Load config
        HuornConfig.load();

        // Register all deferred registries
        BLOCKS.register();
        // The items, block entity types and tab all resolve the terminal block or item through
        // get(), so they are registered after BLOCKS.
        ITEMS.register();
        BLOCK_ENTITY_TYPES.register();
        TABS.register();

        // Populate creative tab
        CreativeTabRegistry.append(CREATIVE_TAB, TERMINAL_BLOCK_ITEM);

        // Register commands
        CommandRegistrationEvent.EVENT.register((dispatcher, registryAccess, environment) -> {
            // Runs each time the command event fires, adding the Huorn commands to the dispatcher
            // it receives.
            HuornCommand.register(dispatcher);
        });
    }

    /**
     * Create a resource location
     */
    public static class_2960 id(String path) {
        // For example, id("terminal_block") gives huorn:terminal_block.
        return new class_2960(MOD_ID, path);
    }
}
