package io.vallazo.huorn.client;

import io.vallazo.huorn.HuornMod;
import io.vallazo.huorn.block.TerminalBlockEntity;
import io.vallazo.stubs.client.Game;
import io.vallazo.stubs.loader.ModLoader;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import dev.architectury.registry.client.rendering.BlockEntityRendererRegistry;
import net.fabricmc.api.ClientModInitializer;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_5455;
import net.minecraft.class_7924;

/** The stand-in game driven in-process, with the mod joined as the host joins it (Fabric, client side). */
public final class TestGame {
    private TestGame() {}

    public static Game start(boolean dedicated, int op) {
        // The block is present only after the mod has loaded, so its absence means a first load in
        // this JVM.
        if (class_5455.BUILTIN.method_30530(class_7924.field_41254).get(new class_2960("huorn", "terminal_block")) == null) {
            // True joins the client part as well. HuornCommandTest loads with false.
            ModLoader.load("fabric", true);
        } else if (!BlockEntityRendererRegistry.providers().containsKey(HuornMod.TERMINAL_BLOCK_ENTITY.get())) {
            // another test loaded the mod server-side only: the client part joins now
            for (Object e : ModLoader.entrypoints("client")) ((ClientModInitializer) e).onInitializeClient();
        }
        return new Game(dedicated, op);
    }

    public static TerminalBlockEntity at(Game g, int x, int y, int z) {
        return (TerminalBlockEntity) g.clientLevel.method_8321(new class_2338(x, y, z));
    }

    /** Ticks (real time passing) until the condition holds; false after 5 s. */
    public static boolean await(Game g, BooleanSupplier cond) throws InterruptedException {
        // 250 rounds of a tick plus a 20 ms sleep is about 5 s.
        for (int i = 0; i < 250; i++) {
            g.tick();
            if (cond.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }

    /** What the lines printed. */
    public static String run(Game g, String... lines) {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // System.out is swapped for the capture and restored in finally, even when a line throws.
        System.setOut(new PrintStream(out, true));
        try {
            for (String l : lines) g.run(l);
        } finally {
            System.setOut(old);
        }
        // The captured text is echoed to the real output, so it still shows in the test log.
        old.print(out);
        return out.toString();
    }

    /** Breaks every block (stopping its terminal) and closes parked ones. */
    public static void end(Game g) {
        // The keys are copied first because breaking a block removes its entry from the map being
        // walked.
        for (class_2338 p : new ArrayList<>(g.clientLevel.blockEntities().keySet())) g.breakBlock(p);
        // Parked terminals have no block left to break, so they are closed here.
        TerminalBlockEntity.shutdownAll();
    }
}
