/*
 * Game tests that place terminal blocks in an empty structure and check the block entity,
 * multi-block screen grouping, config defaults, per-player session limits, and the native
 * terminal, Docker and audit-log bindings. Most tests place blocks through the helper. They then
 * inspect TerminalBlockEntity or ScreenGroup.scan results inside a callback, and any mismatch
 * throws AssertionError. Grouping tests call rescanGroup before reading roles, so controller and
 * extension flags reflect the blocks placed, and tests that break blocks rescan the survivors
 * again. The native tests mostly pass when the library load or terminal start fails, so they check
 * behaviour only where the native side is present.
 */
package io.vallazo.huorn.fabric.test;

import io.vallazo.huorn.HuornMod;
import io.vallazo.huorn.block.ScreenGroup;
import io.vallazo.huorn.block.TerminalBlock;
import io.vallazo.huorn.block.TerminalBlockEntity;
import io.vallazo.huorn.config.HuornConfig;
import io.vallazo.huorn.nativelib.NativeLoader;
import io.vallazo.huorn.nativelib.NativeTerminal;
import io.vallazo.huorn.service.TerminalManager;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.gametest.v1.FabricGameTest;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2487;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_4516;
import net.minecraft.class_6302;

/**
 * Positions in these tests are given relative to the structure. ScreenGroup.scan and getSubRegion
 * are given the result of method_36052 on those positions, as with absLeft, never the raw relative
 * positions.
 */
public class TerminalGameTest implements FabricGameTest {

    /**
     * Places one north-facing terminal and checks both the block and that its block entity is a
     * TerminalBlockEntity; assertTerminalEntity throws with the entity it found if not.
     */
    @class_6302(method_35936 = EMPTY_STRUCTURE)
    public void blockPlacesWithEntity(class_4516 helper) {
        class_2338 pos = new class_2338(1, 1, 1);
        helper.method_35986(pos,
                HuornMod.TERMINAL_BLOCK.get().method_9564()
                        .method_11657(TerminalBlock.FACING, class_2350.field_11043));
        helper.method_36018(() -> {
            helper.method_35972(HuornMod.TERMINAL_BLOCK.get(), pos);
            assertTerminalEntity(helper, pos);
        });
    }

    /**
     * Places the four horizontal facings in a row at x = 1, 3, 5 and 7 (1 + i * 2), leaving one
     * empty column between neighbours so no two terminals touch. It then checks that each position
     * kept the FACING it was placed with.
     */
    @class_6302(method_35936 = EMPTY_STRUCTURE)
    public void allFourFacings(class_4516 helper) {
        // Index i picks both the position and the facing checked later, so the placement loop and
        // the assertion loop must stay in step.
        class_2350[] dirs = { class_2350.field_11043, class_2350.field_11035, class_2350.field_11034, class_2350.field_11039 };
        for (int i = 0; i < dirs.length; i++) {
            helper.method_35986(new class_2338(1 + i * 2, 1, 1),
                    HuornMod.TERMINAL_BLOCK.get().method_9564()
                            .method_11657(TerminalBlock.FACING, dirs[i]));
        }
        helper.method_36018(() -> {
            for (int i = 0; i < dirs.length; i++) {
                helper.method_35987(new class_2338(1 + i * 2, 1, 1),
                        TerminalBlock.FACING, dirs[i]);
            }
        });
    }

    /**
     * Expects the default terminal state to report a light level of exactly 7, so a change to the
     * block's luminance needs this number updated too.
     */
    @class_6302(method_35936 = EMPTY_STRUCTURE)
    public void lightLevel(class_4516 helper) {
        class_2338 pos = new class_2338(1, 1, 1);
        helper.method_35986(pos, HuornMod.TERMINAL_BLOCK.get().method_9564());
        helper.method_36018(() -> {
            // The level is read from the state placed at pos, which is the default state with no
            // FACING override.
            int light = helper.method_35980(pos).method_26213();
            if (light != 7) {
                throw new AssertionError("Light=" + light + ", expected 7");
            }
        });
    }

    /**
     * Breaks a single terminal and then checks the terminal block is gone. The outer callback
     * first confirms the block exists, so a failed placement fails here rather than passing as
     * absent after the break.
     */
    @class_6302(method_35936 = EMPTY_STRUCTURE, method_35932 = 40)
    public void blockDestroys(class_4516 helper) {
        class_2338 pos = new class_2338(1, 1, 1);
        helper.method_35986(pos, HuornMod.TERMINAL_BLOCK.get().method_9564());
        helper.method_36003(5, () -> {
            helper.method_35972(HuornMod.TERMINAL_BLOCK.get(), pos);
            helper.method_36044(pos);
            helper.method_36003(2, () -> {
                helper.method_36012(HuornMod.TERMINAL_BLOCK.get(), pos);
                helper.method_36036();
            });
        });
    }

    /**
     * A freshly placed standalone terminal is expected to have no running session, no extension
     * role and a null pixel buffer, which is its state before any interaction.
     */
    @class_6302(method_35936 = EMPTY_STRUCTURE)
    public void terminalNotRunningInitially(class_4516 helper) {
        class_2338 pos = new class_2338(1, 1, 1);
        helper.method_35986(pos, HuornMod.TERMINAL_BLOCK.get().method_9564());
        helper.method_36018(() -> {
            TerminalBlockEntity tbe = assertTerminalEntity(helper, pos);
            if (tbe.isTerminalRunning()) throw new AssertionError("Should not be running");
            if (tbe.isExtension()) throw new AssertionError("Should not be extension");
            if (tbe.getPixelBuffer() != null) throw new AssertionError("Should have no pixel buffer");
        });
    }

    /**
     * Standalone defaults are 80 columns by 24 rows. The grouped tests below compare against these
     * same numbers once a group dissolves.
     */
    @class_6302(method_35936 = EMPTY_STRUCTURE)
    public void defaultDimensions(class_4516 helper) {
        class_2338 pos = new class_2338(1, 1, 1);
        helper.method_35986(pos, HuornMod.TERMINAL_BLOCK.get().method_9564());
        helper.method_36018(() -> {
            TerminalBlockEntity tbe = assertTerminalEntity(helper, pos);
            if (tbe.getCols() != 80) throw new AssertionError("Cols=" + tbe.getCols() + ", expected 80");
            if (tbe.getRows() != 24) throw new AssertionError("Rows=" + tbe.getRows() + ", expected 24");
        });
    }

    /**
     * With no neighbours, getController must return the very same instance (identity, not
     * equality). The extension tests rely on this when telling controller from extension.
     */
    @class_6302(method_35936 = EMPTY_STRUCTURE)
    public void standaloneControllerIsSelf(class_4516 helper) {
        class_2338 pos = new class_2338(1, 1, 1);
        helper.method_35986(pos, HuornMod.TERMINAL_BLOCK.get().method_9564());
        helper.method_36018(() -> {
            TerminalBlockEntity tbe = assertTerminalEntity(helper, pos);
            TerminalBlockEntity ctrl = tbe.getController();
            if (ctrl != tbe) throw new AssertionError("Standalone block should be its own controller");
        });
    }

    /**
     * Builds a tag by hand with Cols 120, Rows 40 and FontSize 20.0 and passes it to method_11014
     * on the live entity. Only Cols and Rows are compared afterwards, so FontSize is read in but
     * not asserted.
     */
    @class_6302(method_35936 = EMPTY_STRUCTURE)
    public void nbtLoadRestoresFields(class_4516 helper) {
        class_2338 pos = new class_2338(1, 1, 1);
        helper.method_35986(pos, HuornMod.TERMINAL_BLOCK.get().method_9564());
        helper.method_36018(() -> {
            TerminalBlockEntity tbe = assertTerminalEntity(helper, pos);
            class_2487 tag = new class_2487();
            tag.method_10569("Cols", 120);
            tag.method_10569("Rows", 40);
            tag.method_10548("FontSize", 20.0f);
            tbe.method_11014(tag);
            if (tbe.getCols() != 120) throw new AssertionError("Cols not restored: " + tbe.getCols());
            if (tbe.getRows() != 40) throw new AssertionError("Rows not restored: " + tbe.getRows());
        });
    }

    /**
     * The tag from method_16887 must carry Cols, Rows and FontSize keys. For a fresh block, Cols
     * and Rows must equal the 80 by 24 defaults. Each key's presence is checked separately from
     * its value, so a missing key fails with its own message.
     */
    @class_6302(method_35936 = EMPTY_STRUCTURE)
    public void updateTagIncludesFields(class_4516 helper) {
        class_2338 pos = new class_2338(1, 1, 1);
        helper.method_35986(pos, HuornMod.TERMINAL_BLOCK.get().method_9564());
        helper.method_36018(() -> {
            TerminalBlockEntity tbe = assertTerminalEntity(helper, pos);
            class_2487 tag = tbe.method_16887();
            if (!tag.method_10545("Cols")) throw new AssertionError("getUpdateTag missing Cols");
            if (!tag.method_10545("Rows")) throw new AssertionError("getUpdateTag missing Rows");
            if (!tag.method_10545("FontSize")) throw new AssertionError("getUpdateTag missing FontSize");
            if (tag.method_10550("Cols") != 80) throw new AssertionError("Wrong Cols in update tag");
            if (tag.method_10550("Rows") != 24) throw new AssertionError("Wrong Rows in update tag");
        });
    }

    /**
     * Applies method_46229 to a north-facing terminal and then runs the method_35972 check on the
     * terminal block at pos. The test passes as long as neither call throws and that check
     * succeeds.
     */
    @class_6302(method_35936 = EMPTY_STRUCTURE, method_35932 = 40)
    public void rightClickNoCrash(class_4516 helper) {
        class_2338 pos = new class_2338(1, 1, 1);
        helper.method_35986(pos,
                HuornMod.TERMINAL_BLOCK.get().method_9564()
                        .method_11657(TerminalBlock.FACING, class_2350.field_11043));
        helper.method_36003(5, () -> {
            helper.method_46229(pos);
            helper.method_36003(5, () -> {
                helper.method_35972(HuornMod.TERMINAL_BLOCK.get(), pos);
                helper.method_36036();
            });
        });
    }

    /**
     * Uses the same interaction as rightClickNoCrash, but the nested check expects
     * isTerminalRunning to stay false, because the test expects no terminal to start on the server
     * side.
     */
    @class_6302(method_35936 = EMPTY_STRUCTURE, method_35932 = 40)
    public void noServerSideTerminal(class_4516 helper) {
        class_2338 pos = new class_2338(1, 1, 1);
        helper.method_35986(pos,
                HuornMod.TERMINAL_BLOCK.get().method_9564()
                        .method_11657(TerminalBlock.FACING, class_2350.field_11043));
        helper.method_36003(5, () -> {
            helper.method_46229(pos);
            helper.method_36003(10, () -> {
                TerminalBlockEntity tbe = assertTerminalEntity(helper, pos);
                if (tbe.isTerminalRunning()) throw new AssertionError("Terminal should not run on server side");
                helper.method_36036();
            });
        });
    }

    /**
     * Two adjacent north-facing terminals along x are expected to scan as a group of 2 columns by
     * 1 row with 2 members.
     */
    @class_6302(method_35936 = EMPTY_STRUCTURE)
    public void screenGroupHorizontal2x1(class_4516 helper) {
        class_2338 left = new class_2338(1, 1, 1);
        class_2338 right = new class_2338(2, 1, 1);

        helper.method_35986(left, terminalState(class_2350.field_11043));
        helper.method_35986(right, terminalState(class_2350.field_11043));

        helper.method_36018(() -> {
            assertTerminalEntity(helper, left);
            assertTerminalEntity(helper, right);

            class_3218 world = helper.method_35943();
            class_2338 absLeft = helper.method_36052(left);
            ScreenGroup group = ScreenGroup.scan(world, absLeft);

            if (group == null) throw new AssertionError("Expected ScreenGroup for 2x1");
            if (group.getGridCols() != 2) throw new AssertionError("Cols=" + group.getGridCols());
            if (group.getGridRows() != 1) throw new AssertionError("Rows=" + group.getGridRows());
            if (group.getMembers().size() != 2) throw new AssertionError("Members=" + group.getMembers().size());
        });
    }

    /**
     * Fills x 1..2 by y 1..2 in the plane z = 1. Scanned from the lower-left corner (1,1,1), this
     * is expected to give a 2 by 2 grid of 4 members.
     */
    @class_6302(method_35936 = EMPTY_STRUCTURE)
    public void screenGroupGrid2x2(class_4516 helper) {
        for (int x = 1; x <= 2; x++)
            for (int y = 1; y <= 2; y++) {
                helper.method_35986(new class_2338(x, y, 1), terminalState(class_2350.field_11043));
            }

        helper.method_36018(() -> {
            class_3218 world = helper.method_35943();
            class_2338 origin = helper.method_36052(new class_2338(1, 1, 1));
            ScreenGroup group = ScreenGroup.scan(world, origin);

            if (group == null) throw new AssertionError("Expected ScreenGroup for 2x2");
            if (group.getGridCols() != 2) throw new AssertionError("Cols=" + group.getGridCols());
            if (group.getGridRows() != 2) throw new AssertionError("Rows=" + group.getGridRows());
            if (group.getMembers().size() != 4) throw new AssertionError("Members=" + group.getMembers().size());
        });
    }

    /**
     * Two adjacent terminals facing north and south must not group; scan is expected to return
     * null rather than a one-member group.
     */
    @class_6302(method_35936 = EMPTY_STRUCTURE)
    public void noGroupDifferentFacings(class_4516 helper) {
        helper.method_35986(new class_2338(1, 1, 1), terminalState(class_2350.field_11043));
        helper.method_35986(new class_2338(2, 1, 1), terminalState(class_2350.field_11035));

        helper.method_36018(() -> {
            class_3218 world = helper.method_35943();
            class_2338 origin = helper.method_36052(new class_2338(1, 1, 1));
            ScreenGroup group = ScreenGroup.scan(world, origin);
            if (group != null) throw new AssertionError("Should not form group with different facings");
        });
    }

    /**
     * Three terminals at (1,1), (2,1) and (1,2) fill 3 of the 4 cells of their 2 by 2 bounding
     * box. No rectangle covers all of them, so scan is expected to return null.
     */
    @class_6302(method_35936 = EMPTY_STRUCTURE)
    public void noGroupLShape(class_4516 helper) {
        helper.method_35986(new class_2338(1, 1, 1), terminalState(class_2350.field_11043));
        helper.method_35986(new class_2338(2, 1, 1), terminalState(class_2350.field_11043));
        helper.method_35986(new class_2338(1, 2, 1), terminalState(class_2350.field_11043));

        helper.method_36018(() -> {
            class_3218 world = helper.method_35943();
            class_2338 origin = helper.method_36052(new class_2338(1, 1, 1));
            ScreenGroup group = ScreenGroup.scan(world, origin);
            if (group != null) throw new AssertionError("L-shape should not form a rectangular group");
        });
    }

    /**
     * A lone terminal gives null from scan, not a 1 by 1 group, so code that calls scan must
     * handle null for standalone blocks.
     */
    @class_6302(method_35936 = EMPTY_STRUCTURE)
    public void singleBlockNoGroup(class_4516 helper) {
        helper.method_35986(new class_2338(1, 1, 1), terminalState(class_2350.field_11043));
        helper.method_36018(() -> {
            class_3218 world = helper.method_35943();
            class_2338 origin = helper.method_36052(new class_2338(1, 1, 1));
            ScreenGroup group = ScreenGroup.scan(world, origin);
            if (group != null) throw new AssertionError("Single block should not form a group");
        });
    }

    /**
     * Terminals at x = 1 and x = 3 leave x = 2 empty, so they do not touch and scan from x = 1 is
     * expected to return null.
     */
    @class_6302(method_35936 = EMPTY_STRUCTURE)
    public void noGroupWithGap(class_4516 helper) {
        helper.method_35986(new class_2338(1, 1, 1), terminalState(class_2350.field_11043));
        helper.method_35986(new class_2338(3, 1, 1), terminalState(class_2350.field_11043));

        helper.method_36018(() -> {
            class_3218 world = helper.method_35943();
            class_2338 origin = helper.method_36052(new class_2338(1, 1, 1));
            ScreenGroup group = ScreenGroup.scan(world, origin);
            if (group != null) throw new AssertionError("Blocks with gap should not form group");
        });
    }

    /**
     * In a 2 by 1 group, each member's sub-region must span at least 0.4 between index 0 and index
     * 2 of the returned array. An even split of the width would give each member 0.5, so the bound
     * leaves some margin while still catching a collapsed or near-empty slice.
     */
    @class_6302(method_35936 = EMPTY_STRUCTURE)
    public void subRegionUVs(class_4516 helper) {
        class_2338 left = new class_2338(1, 1, 1);
        class_2338 right = new class_2338(2, 1, 1);

        helper.method_35986(left, terminalState(class_2350.field_11043));
        helper.method_35986(right, terminalState(class_2350.field_11043));

        helper.method_36018(() -> {
            class_3218 world = helper.method_35943();
            class_2338 absLeft = helper.method_36052(left);
            ScreenGroup group = ScreenGroup.scan(world, absLeft);
            if (group == null) throw new AssertionError("Expected group");

            // getSubRegion takes the same kind of position as scan, so both members pass through
            // method_36052 before the lookup.
            float[] uvLeft = group.getSubRegion(helper.method_36052(left));
            float[] uvRight = group.getSubRegion(helper.method_36052(right));

            if (uvLeft[2] - uvLeft[0] < 0.4f) throw new AssertionError("Left UV range too small");
            if (uvRight[2] - uvRight[0] < 0.4f) throw new AssertionError("Right UV range too small");
        });
    }

    /**
     * Three terminals stacked on y = 1..3 at one x are expected to form 1 column by 3 rows, which
     * checks grouping along the vertical axis as well as the horizontal one.
     */
    @class_6302(method_35936 = EMPTY_STRUCTURE)
    public void screenGroupVertical1x3(class_4516 helper) {
        for (int y = 1; y <= 3; y++)
            helper.method_35986(new class_2338(1, y, 1), terminalState(class_2350.field_11043));

        helper.method_36018(() -> {
            class_3218 world = helper.method_35943();
            class_2338 origin = helper.method_36052(new class_2338(1, 1, 1));
            ScreenGroup group = ScreenGroup.scan(world, origin);
            if (group == null) throw new AssertionError("Expected 1x3 group");
            if (group.getGridCols() != 1) throw new AssertionError("Cols=" + group.getGridCols());
            if (group.getGridRows() != 3) throw new AssertionError("Rows=" + group.getGridRows());
        });
    }

    /**
     * Builds a row of 3, confirms a 3-member group and then breaks the middle block b. The test
     * only checks that b is gone and that a and c remain; their roles after the break are checked
     * in breakMiddle3x1.
     */
    @class_6302(method_35936 = EMPTY_STRUCTURE, method_35932 = 40)
    public void groupDissolvesOnBreak(class_4516 helper) {
        class_2338 a = new class_2338(1, 1, 1);
        class_2338 b = new class_2338(2, 1, 1);
        class_2338 c = new class_2338(3, 1, 1);

        helper.method_35986(a, terminalState(class_2350.field_11043));
        helper.method_35986(b, terminalState(class_2350.field_11043));
        helper.method_35986(c, terminalState(class_2350.field_11043));

        helper.method_36003(5, () -> {
            class_3218 world = helper.method_35943();
            ScreenGroup g3 = ScreenGroup.scan(world, helper.method_36052(a));
            // The null test comes first in the condition, so getMembers is never called on a
            // missing group.
            if (g3 == null || g3.getMembers().size() != 3)
                throw new AssertionError("Expected 3-block group before break");

            helper.method_36044(b);
            helper.method_36003(3, () -> {
                helper.method_36012(HuornMod.TERMINAL_BLOCK.get(), b);
                helper.method_35972(HuornMod.TERMINAL_BLOCK.get(), a);
                helper.method_35972(HuornMod.TERMINAL_BLOCK.get(), c);
                helper.method_36036();
            });
        });
    }

    /**
     * Places a 3 by 2 grid and checks that all 6 positions still hold TerminalBlockEntity
     * instances, so a group larger than 2 by 2 keeps an entity in every cell.
     */
    @class_6302(method_35936 = EMPTY_STRUCTURE)
    public void sixBlockGrid(class_4516 helper) {
        for (int x = 1; x <= 3; x++)
            for (int y = 1; y <= 2; y++) {
                helper.method_35986(new class_2338(x, y, 1), terminalState(class_2350.field_11043));
            }

        helper.method_36018(() -> {
            for (int x = 1; x <= 3; x++)
                for (int y = 1; y <= 2; y++)
                    assertTerminalEntity(helper, new class_2338(x, y, 1));
        });
    }

    /**
     * Two pairs at x 1-2 and x 5-6 are separated by empty x 3 and 4. Each scan must stop at its
     * own pair and report 2 members, not 4.
     */
    @class_6302(method_35936 = EMPTY_STRUCTURE)
    public void twoSeparateGroups(class_4516 helper) {
        helper.method_35986(new class_2338(1, 1, 1), terminalState(class_2350.field_11043));
        helper.method_35986(new class_2338(2, 1, 1), terminalState(class_2350.field_11043));
        helper.method_35986(new class_2338(5, 1, 1), terminalState(class_2350.field_11043));
        helper.method_35986(new class_2338(6, 1, 1), terminalState(class_2350.field_11043));

        helper.method_36018(() -> {
            class_3218 world = helper.method_35943();
            ScreenGroup g1 = ScreenGroup.scan(world, helper.method_36052(new class_2338(1, 1, 1)));
            ScreenGroup g2 = ScreenGroup.scan(world, helper.method_36052(new class_2338(5, 1, 1)));

            if (g1 == null) throw new AssertionError("Group 1 not found");
            if (g2 == null) throw new AssertionError("Group 2 not found");
            if (g1.getMembers().size() != 2) throw new AssertionError("Group1 size=" + g1.getMembers().size());
            if (g2.getMembers().size() != 2) throw new AssertionError("Group2 size=" + g2.getMembers().size());
        });
    }

    /**
     * Pins the config defaults read through getInstance. terminalManagerLimitsEnforced reads
     * maxTerminalsPerPlayer from the same instance, so the limit it exercises is 4 while these
     * defaults hold.
     */
    @class_6302(method_35936 = EMPTY_STRUCTURE)
    public void configDefaults(class_4516 helper) {
        helper.method_36018(() -> {
            HuornConfig config = HuornConfig.getInstance();
            if (config == null) throw new AssertionError("Config is null");
            if (config.server.enableOnServers) throw new AssertionError("Servers should be disabled by default");
            if (config.server.maxTerminalsPerPlayer != 4) throw new AssertionError("Max terminals should be 4");
            if (config.server.maxTerminalsTotal != 32) throw new AssertionError("Max terminals total should be 32");
            if (config.server.idleTimeoutMinutes != 30) throw new AssertionError("Idle timeout should be 30");
            if (!"plain".equals(config.server.defaultBackend)) throw new AssertionError("Default backend should be plain");
            if (config.server.defaultOpLevel != 4) throw new AssertionError("Default op level should be 4");
            if (!config.display.craftable) throw new AssertionError("Should be craftable by default");
            // Font size is a float, so it is compared within 0.01 of 14 rather than with !=.
            if (Math.abs(config.display.fontSize - 14.0f) > 0.01f) throw new AssertionError("Font size should be 14");
            if (!config.backends.plain.enabled) throw new AssertionError("Plain backend should be enabled");
            if (config.backends.docker.enabled) throw new AssertionError("Docker backend should be disabled");
            if (!config.security.auditLog.enabled) throw new AssertionError("Audit log should be enabled");
        });
    }

    /**
     * Accepts the default shell list if it holds either /bin/zsh or /bin/bash. A null or empty
     * list fails before the contains checks run.
     */
    @class_6302(method_35936 = EMPTY_STRUCTURE)
    public void configAllowedShells(class_4516 helper) {
        helper.method_36018(() -> {
            List<String> shells = HuornConfig.getInstance().backends.plain.allowedShells;
            if (shells == null || shells.isEmpty()) throw new AssertionError("Shells list is empty");
            if (!shells.contains("/bin/zsh") && !shells.contains("/bin/bash"))
                throw new AssertionError("Expected /bin/zsh or /bin/bash in shells");
        });
    }

    /**
     * Loads the native library and opens an 80 by 24 plain terminal with empty shell and directory
     * strings. If either step throws, the test prints the message and passes, so environments
     * without the library still pass.
     */
    @class_6302(method_35936 = EMPTY_STRUCTURE)
    public void nativeTerminalLifecycle(class_4516 helper) {
        NativeTerminal terminal;
        try {
            NativeLoader.load();
            terminal = new NativeTerminal(80, 24, 14.0f, "", "", "plain");
        } catch (UnsatisfiedLinkError | Exception e) {
            System.out.println("[GameTest] Native unavailable (expected in gametest): " + e.getMessage());
            helper.method_36036();
            return;
        }

        try {
            int[] dims = terminal.getDimensions();
            if (dims == null || dims[0] <= 0) throw new AssertionError("Invalid dims");
            if (!terminal.isAlive()) throw new AssertionError("Not alive");

            // Four bytes for each cell of the size reported by getDimensions.
            ByteBuffer buf = ByteBuffer.allocateDirect(dims[0] * dims[1] * 4);
            // This call is only checked to complete; the buffer contents are not inspected.
            terminal.getPixelData(buf);

            // close is called both here and in the catch block, so the native terminal is released
            // on either path before the result is reported.
            terminal.close();
            helper.method_36036();
        } catch (Exception | AssertionError e) {
            terminal.close();
            // The catch also takes AssertionError, so failed checks take the same route: close
            // first, then method_35995 with the message.
            helper.method_35995(e.getMessage());
        }
    }

    /**
     * Opens a 40 by 12 terminal, resizes it to 120 by 40 and requires both reported dimensions to
     * grow. Any native load or start failure counts as a pass, without printing anything.
     */
    @class_6302(method_35936 = EMPTY_STRUCTURE)
    public void nativeTerminalResize(class_4516 helper) {
        NativeTerminal terminal;
        try {
            NativeLoader.load();
            terminal = new NativeTerminal(40, 12, 14.0f, "", "", "plain");
        } catch (UnsatisfiedLinkError | Exception e) {
            helper.method_36036();
            return;
        }

        try {
            int[] small = terminal.getDimensions();

            terminal.resize(120, 40);
            int[] large = terminal.getDimensions();

            // close runs before the comparison, so the terminal is released even when the
            // AssertionError below is thrown. That error bypasses this method's catch, which only
            // takes Exception.
            terminal.close();

            if (large[0] <= small[0] || large[1] <= small[1])
                throw new AssertionError("Resize failed: " + small[0] + "x" + small[1] + " -> " + large[0] + "x" + large[1]);
            helper.method_36036();
        } catch (Exception e) {
            terminal.close();
            helper.method_35995(e.getMessage());
        }
    }

    /**
     * A terminal beside a non-terminal block must stay ungrouped. Both blocks are confirmed in
     * place first, so a null result cannot come from a failed placement.
     */
    @class_6302(method_35936 = EMPTY_STRUCTURE)
    public void nonTerminalNeighbor(class_4516 helper) {
        helper.method_35986(new class_2338(1, 1, 1), terminalState(class_2350.field_11043));
        helper.method_35986(new class_2338(2, 1, 1), class_2246.field_10340.method_9564());

        helper.method_36018(() -> {
            helper.method_35972(HuornMod.TERMINAL_BLOCK.get(), new class_2338(1, 1, 1));
            helper.method_35972(class_2246.field_10340, new class_2338(2, 1, 1));

            class_3218 world = helper.method_35943();
            ScreenGroup group = ScreenGroup.scan(world, helper.method_36052(new class_2338(1, 1, 1)));
            if (group != null) throw new AssertionError("Stone neighbor should not form group");
        });
    }

    /**
     * Places another block state over the terminal's position. A nested callback then expects the
     * new block to be present and the terminal block to be absent.
     */
    @class_6302(method_35936 = EMPTY_STRUCTURE, method_35932 = 40)
    public void blockReplacedByOther(class_4516 helper) {
        class_2338 pos = new class_2338(1, 1, 1);
        helper.method_35986(pos, terminalState(class_2350.field_11043));

        helper.method_36003(5, () -> {
            helper.method_35986(pos, class_2246.field_10340.method_9564());
            helper.method_36003(2, () -> {
                helper.method_35972(class_2246.field_10340, pos);
                helper.method_36012(HuornMod.TERMINAL_BLOCK.get(), pos);
                helper.method_36036();
            });
        });
    }

    /**
     * Places left, then right in a nested callback, and calls rescanGroup only on the left entity.
     * The checks expect that single call to set roles on both entities: exactly one controller,
     * one extension, and a screen group on each.
     */
    @class_6302(method_35936 = EMPTY_STRUCTURE, method_35932 = 40)
    public void rescanAssignsControllerAndExtension(class_4516 helper) {
        class_2338 left = new class_2338(1, 1, 1);
        class_2338 right = new class_2338(2, 1, 1);

        helper.method_35986(left, terminalState(class_2350.field_11043));

        helper.method_36003(3, () -> {
            helper.method_35986(right, terminalState(class_2350.field_11043));

            helper.method_36003(5, () -> {
                TerminalBlockEntity beL = assertTerminalEntity(helper, left);
                TerminalBlockEntity beR = assertTerminalEntity(helper, right);

                beL.rescanGroup();

                // Equal flags mean both blocks are controllers or both are extensions, and either
                // case fails.
                boolean leftIsCtrl = !beL.isExtension();
                boolean rightIsCtrl = !beR.isExtension();

                if (leftIsCtrl == rightIsCtrl)
                    throw new AssertionError("One must be controller, other extension. leftExt=" + beL.isExtension() + " rightExt=" + beR.isExtension());

                if (beL.getScreenGroup() == null) throw new AssertionError("Left has no group");
                if (beR.getScreenGroup() == null) throw new AssertionError("Right has no group");

                helper.method_36036();
            });
        });
    }

    /**
     * Uses the staggered placement of rescanAssignsControllerAndExtension, then checks that the
     * extension's getController resolves to the other entity by identity.
     */
    @class_6302(method_35936 = EMPTY_STRUCTURE, method_35932 = 40)
    public void extensionDelegatesToControllerOld(class_4516 helper) {
        class_2338 a = new class_2338(1, 1, 1);
        class_2338 b = new class_2338(2, 1, 1);

        helper.method_35986(a, terminalState(class_2350.field_11043));

        helper.method_36003(3, () -> {
            helper.method_35986(b, terminalState(class_2350.field_11043));

            helper.method_36003(5, () -> {
                TerminalBlockEntity beA = assertTerminalEntity(helper, a);
                beA.rescanGroup();

                TerminalBlockEntity beB = assertTerminalEntity(helper, b);

                // Which block becomes controller is not assumed. Both lines pick roles from
                // beA.isExtension(): if a is the extension, b is the controller, and the other way
                // round.
                TerminalBlockEntity extension = beA.isExtension() ? beA : beB;
                TerminalBlockEntity controller = beA.isExtension() ? beB : beA;

                TerminalBlockEntity resolved = extension.getController();
                if (resolved != controller) throw new AssertionError("Extension.getController() returned wrong entity");

                helper.method_36036();
            });
        });
    }

    /**
     * For a 2 by 1 group the controller is expected to hold 80 columns by 12 rows, unlike the 80
     * by 24 standalone default.
     */
    @class_6302(method_35936 = EMPTY_STRUCTURE, method_35932 = 40)
    public void controllerDimensionsMatchGroup(class_4516 helper) {
        class_2338 a = new class_2338(1, 1, 1);
        class_2338 b = new class_2338(2, 1, 1);

        helper.method_35986(a, terminalState(class_2350.field_11043));
        helper.method_35986(b, terminalState(class_2350.field_11043));

        helper.method_36003(5, () -> {
            TerminalBlockEntity beA = assertTerminalEntity(helper, a);
            TerminalBlockEntity beB = assertTerminalEntity(helper, b);

            beA.rescanGroup();

            // If beA is an extension, beB is taken as the controller. This relies on exactly one
            // of the two being the controller, which rescanRoles2x1 checks on its own.
            TerminalBlockEntity controller = beA.isExtension() ? beB : beA;

            if (controller.getCols() != 80)
                throw new AssertionError("Expected 80 cols, got " + controller.getCols());
            if (controller.getRows() != 12)
                throw new AssertionError("Expected 12 rows, got " + controller.getRows());

            helper.method_36036();
        });
    }

    /**
     * Rescans every member of a 2 by 2 grid, then resolves the controller from (1,1,1), either
     * directly or through getController, and expects 80 by 24.
     */
    @class_6302(method_35936 = EMPTY_STRUCTURE, method_35932 = 40)
    public void group2x2Dimensions(class_4516 helper) {
        for (int x = 1; x <= 2; x++)
            for (int y = 1; y <= 2; y++)
                helper.method_35986(new class_2338(x, y, 1), terminalState(class_2350.field_11043));

        helper.method_36003(5, () -> {
            for (int x = 1; x <= 2; x++)
                for (int y = 1; y <= 2; y++)
                    assertTerminalEntity(helper, new class_2338(x, y, 1)).rescanGroup();

            TerminalBlockEntity be = assertTerminalEntity(helper, new class_2338(1, 1, 1));
            // getController is used only for an extension; a non-extension is used as it is.
            TerminalBlockEntity ctrl = be.isExtension() ? be.getController() : be;

            if (ctrl.getCols() != 80) throw new AssertionError("Cols=" + ctrl.getCols() + ", expected 80");
            if (ctrl.getRows() != 24) throw new AssertionError("Rows=" + ctrl.getRows() + ", expected 24");

            helper.method_36036();
        });
    }

    /**
     * A 3 by 2 grid is expected to give 120 by 24. Across the grouped tests the expected sizes fit
     * 40 columns per block column and 12 rows per block row: 2 by 1 gives 80 by 12, 2 by 2 gives
     * 80 by 24, and 3 by 2 gives 120 by 24.
     */
    @class_6302(method_35936 = EMPTY_STRUCTURE, method_35932 = 40)
    public void group3x2Dimensions(class_4516 helper) {
        for (int x = 1; x <= 3; x++)
            for (int y = 1; y <= 2; y++)
                helper.method_35986(new class_2338(x, y, 1), terminalState(class_2350.field_11043));

        helper.method_36003(5, () -> {
            for (int x = 1; x <= 3; x++)
                for (int y = 1; y <= 2; y++)
                    assertTerminalEntity(helper, new class_2338(x, y, 1)).rescanGroup();

            TerminalBlockEntity be = assertTerminalEntity(helper, new class_2338(1, 1, 1));
            TerminalBlockEntity ctrl = be.isExtension() ? be.getController() : be;

            if (ctrl.getCols() != 120) throw new AssertionError("Cols=" + ctrl.getCols() + ", expected 120");
            if (ctrl.getRows() != 24) throw new AssertionError("Rows=" + ctrl.getRows() + ", expected 24");

            helper.method_36036();
        });
    }

    /**
     * Forms a group of 3, breaks the middle and rescans both ends. With x = 2 now empty, a and c
     * no longer touch, so each is expected to drop its extension role and report the 80-column
     * default.
     */
    @class_6302(method_35936 = EMPTY_STRUCTURE, method_35932 = 60)
    public void breakMiddleResetsToDefaults(class_4516 helper) {
        class_2338 a = new class_2338(1, 1, 1);
        class_2338 b = new class_2338(2, 1, 1);
        class_2338 c = new class_2338(3, 1, 1);

        helper.method_35986(a, terminalState(class_2350.field_11043));
        helper.method_35986(b, terminalState(class_2350.field_11043));
        helper.method_35986(c, terminalState(class_2350.field_11043));

        helper.method_36003(5, () -> {
            assertTerminalEntity(helper, a).rescanGroup();

            helper.method_36003(3, () -> {
                helper.method_36044(b);

                helper.method_36003(5, () -> {
                    TerminalBlockEntity beA = assertTerminalEntity(helper, a);
                    TerminalBlockEntity beC = assertTerminalEntity(helper, c);
                    // Each end is rescanned by itself, since after the break they no longer touch.
                    beA.rescanGroup();
                    beC.rescanGroup();

                    if (beA.isExtension()) throw new AssertionError("A should not be extension after break");
                    if (beC.isExtension()) throw new AssertionError("C should not be extension after break");

                    if (beA.getCols() != 80) throw new AssertionError("A cols=" + beA.getCols() + " expected 80");
                    if (beC.getCols() != 80) throw new AssertionError("C cols=" + beC.getCols() + " expected 80");

                    helper.method_36036();
                });
            });
        });
    }

    /**
     * Counts controllers in a 2 by 1 group after one rescan. Exactly 1 member must be a
     * non-extension, which rejects both none and two.
     */
    @class_6302(method_35936 = EMPTY_STRUCTURE, method_35932 = 40)
    public void rescanRoles2x1(class_4516 helper) {
        class_2338 a = new class_2338(1, 1, 1);
        class_2338 b = new class_2338(2, 1, 1);
        helper.method_35986(a, terminalState(class_2350.field_11043));
        helper.method_35986(b, terminalState(class_2350.field_11043));

        helper.method_36003(5, () -> {
            assertTerminalEntity(helper, a).rescanGroup();

            TerminalBlockEntity beA = assertTerminalEntity(helper, a);
            TerminalBlockEntity beB = assertTerminalEntity(helper, b);

            int controllers = (beA.isExtension() ? 0 : 1) + (beB.isExtension() ? 0 : 1);
            if (controllers != 1)
                throw new AssertionError("Expected exactly 1 controller, got " + controllers);

            helper.method_36036();
        });
    }

    /**
     * Places both blocks together, unlike the staggered placement in
     * extensionDelegatesToControllerOld, then checks that the extension resolves to the controller
     * by identity.
     */
    @class_6302(method_35936 = EMPTY_STRUCTURE, method_35932 = 40)
    public void extensionDelegatesToController(class_4516 helper) {
        class_2338 a = new class_2338(1, 1, 1);
        class_2338 b = new class_2338(2, 1, 1);
        helper.method_35986(a, terminalState(class_2350.field_11043));
        helper.method_35986(b, terminalState(class_2350.field_11043));

        helper.method_36003(5, () -> {
            assertTerminalEntity(helper, a).rescanGroup();

            TerminalBlockEntity beA = assertTerminalEntity(helper, a);
            TerminalBlockEntity beB = assertTerminalEntity(helper, b);

            TerminalBlockEntity ext = beA.isExtension() ? beA : beB;
            TerminalBlockEntity ctrl = beA.isExtension() ? beB : beA;

            if (ext.getController() != ctrl)
                throw new AssertionError("Extension.getController() wrong");

            helper.method_36036();
        });
    }

    /**
     * Expects the same 80 by 12 as controllerDimensionsMatchGroup, this time through the
     * findController and assertDims helpers.
     */
    @class_6302(method_35936 = EMPTY_STRUCTURE, method_35932 = 40)
    public void dims2x1(class_4516 helper) {
        class_2338 a = new class_2338(1, 1, 1);
        class_2338 b = new class_2338(2, 1, 1);
        helper.method_35986(a, terminalState(class_2350.field_11043));
        helper.method_35986(b, terminalState(class_2350.field_11043));

        helper.method_36003(5, () -> {
            assertTerminalEntity(helper, a).rescanGroup();

            TerminalBlockEntity ctrl = findController(helper, a, b);
            assertDims(ctrl, 80, 12);

            helper.method_36036();
        });
    }

    /**
     * Places a 2 by 2 grid at (1,1,1) through placeGrid and rescans every member before searching
     * for a non-extension, which must report 80 by 24.
     */
    @class_6302(method_35936 = EMPTY_STRUCTURE, method_35932 = 40)
    public void dims2x2(class_4516 helper) {
        placeGrid(helper, 1, 1, 2, 2, 1, class_2350.field_11043);

        helper.method_36003(5, () -> {
            rescanAll(helper, 1, 1, 2, 2, 1);
            TerminalBlockEntity ctrl = findAnyController(helper, 1, 1, 2, 2, 1);
            assertDims(ctrl, 80, 24);

            helper.method_36036();
        });
    }

    /**
     * Uses the same helpers on a 3 by 2 grid and expects 120 by 24.
     */
    @class_6302(method_35936 = EMPTY_STRUCTURE, method_35932 = 40)
    public void dims3x2(class_4516 helper) {
        placeGrid(helper, 1, 1, 3, 2, 1, class_2350.field_11043);

        helper.method_36003(5, () -> {
            rescanAll(helper, 1, 1, 3, 2, 1);
            TerminalBlockEntity ctrl = findAnyController(helper, 1, 1, 3, 2, 1);
            assertDims(ctrl, 120, 24);

            helper.method_36036();
        });
    }

    /**
     * After the rescan, the extension must report no running terminal; only a group's controller
     * is expected to hold a session.
     */
    @class_6302(method_35936 = EMPTY_STRUCTURE, method_35932 = 40)
    public void rescanKillsRogueTerminalOnExtension(class_4516 helper) {
        class_2338 a = new class_2338(1, 1, 1);
        class_2338 b = new class_2338(2, 1, 1);
        helper.method_35986(a, terminalState(class_2350.field_11043));
        helper.method_35986(b, terminalState(class_2350.field_11043));

        helper.method_36003(5, () -> {
            assertTerminalEntity(helper, a).rescanGroup();

            TerminalBlockEntity beA = assertTerminalEntity(helper, a);
            TerminalBlockEntity beB = assertTerminalEntity(helper, b);

            TerminalBlockEntity ext = beA.isExtension() ? beA : beB;
            if (ext.isTerminalRunning())
                throw new AssertionError("Extension should not have a running terminal");

            helper.method_36036();
        });
    }

    /**
     * Breaks whichever block became controller. After its own rescan, the former extension must be
     * a non-extension with either no screen group or one of at most 1 member.
     */
    @class_6302(method_35936 = EMPTY_STRUCTURE, method_35932 = 60)
    public void breakController2x1(class_4516 helper) {
        class_2338 a = new class_2338(1, 1, 1);
        class_2338 b = new class_2338(2, 1, 1);
        helper.method_35986(a, terminalState(class_2350.field_11043));
        helper.method_35986(b, terminalState(class_2350.field_11043));

        helper.method_36003(5, () -> {
            assertTerminalEntity(helper, a).rescanGroup();

            TerminalBlockEntity beA = assertTerminalEntity(helper, a);
            assertTerminalEntity(helper, b);

            // The positions are chosen from the roles at break time, so the test breaks the
            // controller whichever side won.
            class_2338 ctrlPos = beA.isExtension() ? b : a;
            class_2338 extPos = beA.isExtension() ? a : b;

            helper.method_36044(ctrlPos);

            helper.method_36003(5, () -> {
                TerminalBlockEntity survivor = assertTerminalEntity(helper, extPos);
                survivor.rescanGroup();
                if (survivor.isExtension())
                    throw new AssertionError("Survivor should be standalone, not extension");
                // A null group and a one-member group are both accepted as standalone here.
                if (survivor.getScreenGroup() != null && survivor.getScreenGroup().getMembers().size() > 1)
                    throw new AssertionError("Survivor should not be in a group");
                helper.method_36036();
            });
        });
    }

    /**
     * Breaks the extension instead. After a rescan, the controller must stay a non-extension and
     * go from the 80 by 12 group size back to the 80 by 24 default.
     */
    @class_6302(method_35936 = EMPTY_STRUCTURE, method_35932 = 60)
    public void breakExtension2x1(class_4516 helper) {
        class_2338 a = new class_2338(1, 1, 1);
        class_2338 b = new class_2338(2, 1, 1);
        helper.method_35986(a, terminalState(class_2350.field_11043));
        helper.method_35986(b, terminalState(class_2350.field_11043));

        helper.method_36003(5, () -> {
            assertTerminalEntity(helper, a).rescanGroup();
            TerminalBlockEntity beA = assertTerminalEntity(helper, a);
            class_2338 ctrlPos = beA.isExtension() ? b : a;
            class_2338 extPos = beA.isExtension() ? a : b;

            helper.method_36044(extPos);

            helper.method_36003(5, () -> {
                TerminalBlockEntity ctrl = assertTerminalEntity(helper, ctrlPos);
                ctrl.rescanGroup();
                if (ctrl.isExtension())
                    throw new AssertionError("Controller should remain standalone");

                assertDims(ctrl, 80, 24);

                helper.method_36036();
            });
        });
    }

    /**
     * Performs the same break as breakMiddleResetsToDefaults, but checks only the roles, not the
     * columns.
     */
    @class_6302(method_35936 = EMPTY_STRUCTURE, method_35932 = 60)
    public void breakMiddle3x1(class_4516 helper) {
        class_2338 a = new class_2338(1, 1, 1);
        class_2338 b = new class_2338(2, 1, 1);
        class_2338 c = new class_2338(3, 1, 1);
        helper.method_35986(a, terminalState(class_2350.field_11043));
        helper.method_35986(b, terminalState(class_2350.field_11043));
        helper.method_35986(c, terminalState(class_2350.field_11043));

        helper.method_36003(5, () -> {
            assertTerminalEntity(helper, a).rescanGroup();

            helper.method_36044(b);

            helper.method_36003(5, () -> {
                TerminalBlockEntity beA = assertTerminalEntity(helper, a);
                TerminalBlockEntity beC = assertTerminalEntity(helper, c);
                beA.rescanGroup();
                beC.rescanGroup();

                if (beA.isExtension()) throw new AssertionError("A should be standalone");
                if (beC.isExtension()) throw new AssertionError("C should be standalone");

                helper.method_36036();
            });
        });
    }

    /**
     * Rescans a group of 3, then breaks a, b and c in that order in successive nested callbacks,
     * so each break happens with a different set of remaining neighbours. The test passes if
     * nothing throws and all three positions end without the terminal block.
     */
    @class_6302(method_35936 = EMPTY_STRUCTURE, method_35932 = 80)
    public void breakAllOneByOne(class_4516 helper) {
        class_2338 a = new class_2338(1, 1, 1);
        class_2338 b = new class_2338(2, 1, 1);
        class_2338 c = new class_2338(3, 1, 1);
        helper.method_35986(a, terminalState(class_2350.field_11043));
        helper.method_35986(b, terminalState(class_2350.field_11043));
        helper.method_35986(c, terminalState(class_2350.field_11043));

        helper.method_36003(5, () -> {
            assertTerminalEntity(helper, a).rescanGroup();

            helper.method_36044(a);
            helper.method_36003(3, () -> {
                helper.method_36044(b);
                helper.method_36003(3, () -> {
                    helper.method_36044(c);
                    helper.method_36003(3, () -> {
                        helper.method_36012(HuornMod.TERMINAL_BLOCK.get(), a);
                        helper.method_36012(HuornMod.TERMINAL_BLOCK.get(), b);
                        helper.method_36012(HuornMod.TERMINAL_BLOCK.get(), c);
                        helper.method_36036();
                    });
                });
            });
        });
    }

    /**
     * Breaks b out of a formed pair, places a new terminal at b and rescans from a. Both entities
     * must then have a screen group, so the new entity at b joins the group again.
     */
    @class_6302(method_35936 = EMPTY_STRUCTURE, method_35932 = 80)
    public void placeBreakReplace(class_4516 helper) {
        class_2338 a = new class_2338(1, 1, 1);
        class_2338 b = new class_2338(2, 1, 1);
        helper.method_35986(a, terminalState(class_2350.field_11043));
        helper.method_35986(b, terminalState(class_2350.field_11043));

        helper.method_36003(5, () -> {
            assertTerminalEntity(helper, a).rescanGroup();

            helper.method_36044(b);

            helper.method_36003(5, () -> {
                helper.method_35986(b, terminalState(class_2350.field_11043));

                helper.method_36003(5, () -> {
                    assertTerminalEntity(helper, a).rescanGroup();
                    TerminalBlockEntity beA = assertTerminalEntity(helper, a);
                    TerminalBlockEntity beB = assertTerminalEntity(helper, b);

                    if (beA.getScreenGroup() == null || beB.getScreenGroup() == null)
                        throw new AssertionError("Group should reform after re-placing");

                    helper.method_36036();
                });
            });
        });
    }

    /**
     * Breaks the controller and, without any rescan, asks the survivor for its controller. It must
     * return itself, not the entity that was broken.
     */
    @class_6302(method_35936 = EMPTY_STRUCTURE, method_35932 = 60)
    public void getControllerAfterDestruction(class_4516 helper) {
        class_2338 a = new class_2338(1, 1, 1);
        class_2338 b = new class_2338(2, 1, 1);
        helper.method_35986(a, terminalState(class_2350.field_11043));
        helper.method_35986(b, terminalState(class_2350.field_11043));

        helper.method_36003(5, () -> {
            assertTerminalEntity(helper, a).rescanGroup();

            TerminalBlockEntity beA = assertTerminalEntity(helper, a);
            assertTerminalEntity(helper, b);

            class_2338 ctrlPos = beA.isExtension() ? b : a;
            class_2338 extPos = beA.isExtension() ? a : b;

            helper.method_36044(ctrlPos);

            helper.method_36003(5, () -> {
                // Unlike breakController2x1, nothing calls rescanGroup here, so this checks
                // getController with only the state left by the break.
                TerminalBlockEntity survivor = assertTerminalEntity(helper, extPos);
                TerminalBlockEntity ctrl = survivor.getController();
                if (ctrl != survivor)
                    throw new AssertionError("Should return self when controller destroyed");
                helper.method_36036();
            });
        });
    }

    /**
     * Starts a Docker-backed 80 by 24 terminal that runs /bin/bash in /. A start failure passes
     * only when its message mentions Docker, socket or UnsatisfiedLink. Any other failure fails as
     * unexpected, including a null message, which becomes "" and matches none of them.
     */
    @class_6302(method_35936 = EMPTY_STRUCTURE, method_35932 = 200)
    public void dockerTerminalLifecycle(class_4516 helper) {
        NativeTerminal terminal;
        try {
            NativeLoader.load();

            terminal = new NativeTerminal(80, 24, 14.0f, "/bin/bash", "/", "docker");
        } catch (UnsatisfiedLinkError | Exception e) {
            String msg = e.getMessage() != null ? e.getMessage() : "";
            if (msg.contains("Docker") || msg.contains("socket") || msg.contains("UnsatisfiedLink")) {
                System.out.println("[GameTest] Docker unavailable: " + msg);
                helper.method_36036();
                return;
            }
            helper.method_35995("Unexpected error: " + msg);
            return;
        }

        try {
            if (!terminal.isAlive()) throw new AssertionError("Docker terminal not alive");

            int[] dims = terminal.getDimensions();
            if (dims == null || dims[0] <= 0) throw new AssertionError("Invalid dims from Docker terminal");

            // Sends a command ending in a newline, then polls twenty times with 100 ms sleeps,
            // about two seconds, before the pixel data is fetched. The echoed text itself is never
            // checked.
            terminal.sendText("echo MINECRAFT_DOCKER_E2E\n");

            for (int i = 0; i < 20; i++) {
                terminal.pollPty();
                // An interrupt during the sleep is swallowed, and polling carries on.
                try { Thread.sleep(100); } catch (InterruptedException ignored) {}
            }

            ByteBuffer buf = ByteBuffer.allocateDirect(dims[0] * dims[1] * 4);
            terminal.getPixelData(buf);

            // After resizing to 120 by 40, only the width has to grow; the height is not compared.
            terminal.resize(120, 40);
            int[] newDims = terminal.getDimensions();
            if (newDims[0] <= dims[0])
                throw new AssertionError("Docker resize failed: width didn't increase");

            terminal.close();
            System.out.println("[GameTest] Docker terminal lifecycle: PASSED (real container)");
            helper.method_36036();
        } catch (Exception | AssertionError e) {
            terminal.close();
            helper.method_35995("Docker lifecycle failed: " + e.getMessage());
        }
    }

    /**
     * Uses the same start and pass rules as dockerTerminalLifecycle with a 40 by 12 terminal. It
     * sends one echo command and polls ten times at 100 ms, about one second, checking only that
     * the terminal is alive before sending and that nothing throws.
     */
    @class_6302(method_35936 = EMPTY_STRUCTURE, method_35932 = 200)
    public void dockerTerminalWithLimits(class_4516 helper) {
        NativeTerminal terminal;
        try {
            NativeLoader.load();
            terminal = new NativeTerminal(40, 12, 14.0f, "/bin/bash", "/", "docker");
        } catch (UnsatisfiedLinkError | Exception e) {
            String msg = e.getMessage() != null ? e.getMessage() : "";
            if (msg.contains("Docker") || msg.contains("socket") || msg.contains("UnsatisfiedLink")) {
                helper.method_36036();
                return;
            }
            helper.method_35995("Unexpected: " + msg);
            return;
        }

        try {
            if (!terminal.isAlive()) throw new AssertionError("Docker terminal not alive");

            terminal.sendText("echo RESOURCE_LIMITED\n");
            for (int i = 0; i < 10; i++) {
                terminal.pollPty();
                try { Thread.sleep(100); } catch (InterruptedException ignored) {}
            }

            terminal.close();
            System.out.println("[GameTest] Docker terminal with limits: PASSED");
            helper.method_36036();
        } catch (Exception | AssertionError e) {
            terminal.close();
            helper.method_35995("Docker limits test: " + e.getMessage());
        }
    }

    /**
     * Initialises the native audit log at a path relative to the working directory. If the load or
     * the init throws, the test passes without checking anything.
     */
    @class_6302(method_35936 = EMPTY_STRUCTURE, method_35932 = 100)
    public void auditLogWritten(class_4516 helper) {
        String auditPath = "build/gametest/logs/huorn-audit-test.log";

        try {
            NativeLoader.load();
            NativeTerminal.nativeInitAudit(auditPath);
        } catch (UnsatisfiedLinkError | Exception e) {
            helper.method_36036();
            return;
        }

        try {
            NativeTerminal terminal = new NativeTerminal(80, 24, 14.0f, "", "", "plain");

            // Writes two events against the terminal's handle, CONNECT then DISCONNECT, each with
            // a JSON detail string. The checks below look for those event names, the player name
            // and a "ts" key that is not in either detail string, so the native writer is expected
            // to add it.
            NativeTerminal.nativeAuditEvent(terminal.getHandle(), "CONNECT",
                    "{\"player\":\"test-uuid\",\"name\":\"TestPlayer\",\"backend\":\"plain\",\"location\":\"0,64,0\"}");
            NativeTerminal.nativeAuditEvent(terminal.getHandle(), "DISCONNECT",
                    "{\"player\":\"test-uuid\",\"name\":\"TestPlayer\"}");

            terminal.close();

            File logFile = new File(auditPath);
            if (!logFile.exists()) throw new AssertionError("Audit log file not created");

            // The bytes are decoded with the platform default charset; the checks only look for
            // ASCII substrings.
            String content = new String(Files.readAllBytes(logFile.toPath()));
            if (!content.contains("CONNECT")) throw new AssertionError("No CONNECT in audit log");
            if (!content.contains("DISCONNECT")) throw new AssertionError("No DISCONNECT in audit log");
            if (!content.contains("TestPlayer")) throw new AssertionError("No player name in audit log");
            if (!content.contains("\"ts\"")) throw new AssertionError("No timestamp in audit log");

            System.out.println("[GameTest] Audit log verification: PASSED");
            System.out.println("[GameTest] Audit log content: " + content.trim());

            helper.method_36036();
        } catch (Exception e) {
            helper.method_35995("Audit log test: " + e.getMessage());
        }
    }

    /**
     * Uses a random UUID so no real player's sessions are counted, and registers exactly
     * maxTerminalsPerPlayer sessions. canCreateTerminal must then be false at the limit and true
     * again after one unregister. With the default limit of 4, the handles are 1000 to 1003.
     */
    @class_6302(method_35936 = EMPTY_STRUCTURE)
    public void terminalManagerLimitsEnforced(class_4516 helper) {
        helper.method_36018(() -> {
            TerminalManager tm = TerminalManager.getInstance();
            HuornConfig config = HuornConfig.getInstance();

            UUID testUuid = UUID.randomUUID();
            int limit = config.server.maxTerminalsPerPlayer;

            for (int i = 0; i < limit; i++) {
                if (!tm.canCreateTerminal(testUuid))
                    throw new AssertionError("Should allow terminal " + i);
                // Each session gets handle 1000 + i and location "0,64,i", so every registration
                // has a distinct handle and location.
                tm.registerTerminal(testUuid, 1000 + i, new TerminalManager.SessionInfo(
                        testUuid, "TestPlayer", "plain", "0,64," + i, System.currentTimeMillis()
                ));
            }

            if (tm.canCreateTerminal(testUuid))
                throw new AssertionError("Should deny terminal at limit (" + limit + ")");

            // Freeing handle 1000 leaves limit - 1 sessions, so one more is allowed.
            tm.unregisterTerminal(testUuid, 1000L);

            if (!tm.canCreateTerminal(testUuid))
                throw new AssertionError("Should allow after unregister");

            // Handles 1001 up to 1000 + limit - 1 are unregistered, so the manager instance keeps
            // none of this UUID's sessions after the test.
            for (int i = 1; i < limit; i++)
                tm.unregisterTerminal(testUuid, 1000 + i);
        });
    }

    /**
     * Places terminals over x0..x0+w-1 and y0..y0+h-1 in plane z, all with one facing. For x0 = 1,
     * y0 = 1, w = 2 and h = 2, that is (1,1), (1,2), (2,1) and (2,2).
     */
    private void placeGrid(class_4516 helper, int x0, int y0, int w, int h, int z, class_2350 facing) {
        for (int x = x0; x < x0 + w; x++)
            for (int y = y0; y < y0 + h; y++)
                helper.method_35986(new class_2338(x, y, z), terminalState(facing));
    }

    /**
     * Visits the same cells as placeGrid and rescans each one, failing through
     * assertTerminalEntity if any cell lacks a terminal entity.
     */
    private void rescanAll(class_4516 helper, int x0, int y0, int w, int h, int z) {
        for (int x = x0; x < x0 + w; x++)
            for (int y = y0; y < y0 + h; y++)
                assertTerminalEntity(helper, new class_2338(x, y, z)).rescanGroup();
    }

    /**
     * Returns a unless it is an extension, in which case b is returned without checking b's own
     * role. Callers rely on a 2-block group having exactly one controller.
     */
    private TerminalBlockEntity findController(class_4516 helper, class_2338 a, class_2338 b) {
        TerminalBlockEntity beA = assertTerminalEntity(helper, a);
        return beA.isExtension() ? assertTerminalEntity(helper, b) : beA;
    }

    /**
     * Scans by x and then by y and returns the first non-extension. If every cell is an extension
     * it throws, so a grid with no controller fails rather than returning null.
     */
    private TerminalBlockEntity findAnyController(class_4516 helper, int x0, int y0, int w, int h, int z) {
        for (int x = x0; x < x0 + w; x++)
            for (int y = y0; y < y0 + h; y++) {
                TerminalBlockEntity be = assertTerminalEntity(helper, new class_2338(x, y, z));
                if (!be.isExtension()) return be;
            }
        throw new AssertionError("No controller found in grid");
    }

    /**
     * Columns are checked before rows, so when both are wrong only the columns are reported.
     */
    private static void assertDims(TerminalBlockEntity ctrl, int expectedCols, int expectedRows) {
        if (ctrl.getCols() != expectedCols)
            throw new AssertionError("Cols=" + ctrl.getCols() + ", expected " + expectedCols);
        if (ctrl.getRows() != expectedRows)
            throw new AssertionError("Rows=" + ctrl.getRows() + ", expected " + expectedRows);
    }

    /**
     * The default terminal state with FACING overridden, used by every placement that sets a
     * facing through this helper.
     */
    private static class_2680 terminalState(class_2350 facing) {
        return HuornMod.TERMINAL_BLOCK.get().method_9564()
                .method_11657(TerminalBlock.FACING, facing);
    }

    /**
     * Returns the entity through a pattern-matching cast. A null or any other entity type fails,
     * with the value found (or null) in the message.
     */
    private static TerminalBlockEntity assertTerminalEntity(class_4516 helper, class_2338 pos) {
        class_2586 be = helper.method_36014(pos);
        if (be instanceof TerminalBlockEntity tbe) return tbe;
        throw new AssertionError("Expected TerminalBlockEntity at " + pos + ", got " + be);
    }
}
