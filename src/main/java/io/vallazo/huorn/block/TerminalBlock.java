package io.vallazo.huorn.block;

import io.vallazo.huorn.HuornMod;
import io.vallazo.huorn.config.HuornConfig;
import io.vallazo.huorn.permissions.HuornPermissions;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_1750;
import net.minecraft.class_1937;
import net.minecraft.class_2237;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2464;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2591;
import net.minecraft.class_2680;
import net.minecraft.class_2689;
import net.minecraft.class_2741;
import net.minecraft.class_2753;
import net.minecraft.class_3222;
import net.minecraft.class_3620;
import net.minecraft.class_3965;
import net.minecraft.class_4970;
import net.minecraft.class_5558;

import org.jetbrains.annotations.Nullable;

/**
 * Main Terminal Block
 * 
 * - Non-occluding rendering
 * - Rotated to face the placing player
 */
public class TerminalBlock extends class_2237 {

    /** Direction this terminal faces (player-rotatable) */
    public static final class_2753 FACING = class_2741.field_12481;

    public TerminalBlock() {
        super(class_4970.class_2251.method_9637()
            .method_31710(class_3620.field_16009)
            .method_9629(2.0f, 6.0f)
            .method_9631(state -> 7) // Faint light emission
            .method_22488() // No occlusion
        );
        
        // Default state faces north until placement sets the real facing.
        this.method_9590(
            this.field_10647.method_11664()
                .method_11657(FACING, class_2350.field_11043)
        );
    }

    @Override
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        builder.method_11667(FACING);
    }

    @Nullable
    @Override
    public class_2680 method_9605(class_1750 context) {
        // Faces opposite the player's horizontal look, so the front points back at the placer.
        return this.method_9564()
            .method_11657(FACING, context.method_8042().method_10153());
    }

    /**
     * Render using the regular block model
     */
    @Override
    public class_2464 method_9604(class_2680 state) {
        // Its block-entity base class renders nothing by default; this switches to the normal
        // model.
        return class_2464.field_11458;
    }

    /**
     * Create block entity for this terminal
     */
    @Nullable
    @Override
    public class_2586 method_10123(class_2338 pos, class_2680 state) {
        return new TerminalBlockEntity(pos, state);
    }

    /**
     * Handle block usage (right-click).
     */
    @Override
    public class_1269 method_9534(class_2680 state, class_1937 level, class_2338 pos, class_1657 player, class_1268 hand, class_3965 hit) {
        var facing = state.method_11654(FACING);

        // Compute which face of the block was hit
        var clickedFace = hit.method_17780();

        // Only respond to clicks on the terminal's front face (the face matching FACING)
        if (clickedFace != facing) {
            // Clicked on a side/back/top/bottom face - pass through to nothing
            return class_1269.field_5811;
        }

        // Clicked on front face - handle terminal interaction
        if (!level.method_8608()) {
            // Server-side authoritative checks
            if (player instanceof class_3222 serverPlayer) {
                // Check if a dedicated server allows terminals
                if (serverPlayer.method_5682().method_3816() &&
                    !HuornConfig.getInstance().server.enableOnServers) {
                    serverPlayer.method_43496(
                        class_2561.method_43470("Terminals are disabled on this server.")
                    );
                    // A failed check consumes the click, so no other handling follows after the
                    // message.
                    return class_1269.field_5814;
                }

                // Check permission
                if (!HuornPermissions.hasPermission(serverPlayer, HuornPermissions.USE)) {
                    serverPlayer.method_43496(
                        class_2561.method_43470("You don't have permission to use terminals.")
                    );
                    return class_1269.field_5814;
                }
            }

            // Server consumes the interaction without further work
            return class_1269.field_21466;
        } else {
            // Client-side: let the block entity handle the interaction
            TerminalBlockEntity entity = (TerminalBlockEntity) level.method_8321(pos);
            if (entity != null) {
                entity.onPlayerInteract(player);
            }
            return class_1269.field_5812;
        }
    }

    /**
     * Rescan terminal groups when a terminal block is placed.
     */
    @Override
    public void method_9615(class_2680 state, class_1937 level, class_2338 pos, class_2680 oldState, boolean movedByPiston) {
        // The parent runs first so the block entity is present before the rescan.
        super.method_9615(state, level, pos, oldState, movedByPiston);
        try {
            class_2586 be = level.method_8321(pos);
            if (be instanceof TerminalBlockEntity terminalBE) {
                terminalBE.rescanGroup();
            }
        } catch (Exception e) {
            // Errors are logged and not thrown, so a failed rescan cannot abort placing the block.
            System.err.println("[Huorn] Error in onPlace rescan: " + e);
        }
    }

    /**
     * Called when a block is removed from the world.
     * Notifies the block entity so remaining blocks can regroup.
     */
    @Override
    public void method_9536(class_2680 state, class_1937 level, class_2338 pos, class_2680 newState, boolean movedByPiston) {
        // Only run logic if the block was actually removed, not just replaced by another state of itself
        if (!state.method_27852(newState.method_26204())) {
            var blockEntity = level.method_8321(pos);
            if (blockEntity instanceof TerminalBlockEntity terminalBE) {
                terminalBE.onBlockRemoved();
            }
        }

        // Parent removal runs last, since it may drop the block entity that onBlockRemoved needs.
        super.method_9536(state, level, pos, newState, movedByPiston);
    }

    /**
     * Provide a ticker for the block entity (enables client-side animation updates).
     */
    @Nullable
    @Override
    public <T extends class_2586> class_5558<T> method_31645(class_1937 level, class_2680 state, class_2591<T> type) {
        // Client-side ticker for animation (renderer updates frames)
        if (level.method_8608()) {
            // method_31618 returns null when the type differs, so only terminal block entities
            // tick.
            return method_31618(type, HuornMod.TERMINAL_BLOCK_ENTITY.get(), (tickLevel, tickPos, tickState, tickEntity) -> {
                TerminalBlockEntity.clientTick(tickLevel, tickPos, tickState, tickEntity);
            });
        }
        // No server-side ticker
        return null;
    }
}
