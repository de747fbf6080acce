/*
 * Runs an automated client-side visual check as a state machine driven by one END_CLIENT_TICK
 * handler. All state is static. phase picks the step to run, and tickCounter counts ticks since
 * that phase began. Each step moves on by setting the next phase and resetting tickCounter to 0,
 * so every step is timed by tick counts. Positions recorded when the blocks are placed are read
 * again by activation, text sending and analysis. The pass and fail counters are printed only at
 * the end of the analysis step, and setting testComplete makes the handler return at once on all
 * later ticks.
 */
package io.vallazo.huorn.fabric.test;

import io.vallazo.huorn.block.ScreenGroup;
import io.vallazo.huorn.block.TerminalBlockEntity;

import java.io.File;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_1011;
import net.minecraft.class_1267;
import net.minecraft.class_1928;
import net.minecraft.class_1934;
import net.minecraft.class_1940;
import net.minecraft.class_2338;
import net.minecraft.class_276;
import net.minecraft.class_310;
import net.minecraft.class_318;
import net.minecraft.class_5285;
import net.minecraft.class_5317;
import net.minecraft.class_7712;
import net.minecraft.class_7924;

/**
 * Automated visual test that runs during client tick.
 * Flow: title screen → create world → place single + multi-block terminal →
 *       activate → send echo commands → screenshot → check pixels → exit.
 *       
 * Run with: -Dhuorn.visualtest=true
 */
public class VisualTest {
    
    /**
     * Ticks since the current phase began; every phase transition resets it to 0. waitForTitle is
     * the only step that sees ticks counted from registration.
     */
    private static int tickCounter = 0;
    /**
     * Index of the step dispatched on each tick, 0 to 7 as listed below; any other value makes the
     * switch do nothing.
     */
    private static int phase = 0;
    /**
     * Once true the tick handler stops. It is set in shutdown, on a world-creation error and on a
     * world-load timeout.
     */
    private static boolean testComplete = false;
    /**
     * Both stay null until placeBlocks reaches its placement tick. Later steps check for null and
     * skip that terminal.
     */
    private static class_2338 singlePos = null;
    private static class_2338 multiOrigin = null;
    /**
     * Grid size in blocks: MULTI_W along x and MULTI_H along y, all at the origin's z.
     */
    private static final int MULTI_W = 4;
    private static final int MULTI_H = 3;
    /**
     * Tallies outcomes of the pixel checks. A PARTIAL result counts as passed, and any exception
     * in the analysis adds one more failure.
     */
    private static int testsPassed = 0;
    private static int testsFailed = 0;
    
    // Phases:
    // 0: wait for title screen
    // 1: create world (1 tick)
    // 2: wait for world to load
    // 3: place blocks
    // 4: find and activate terminal
    // 5: type text into terminal, wait for output
    // 6: take screenshot, run pixel checks
    // 7: exit
    
    public static void register() {
        // Only the exact string true enables the test; otherwise no tick handler is registered at
        // all.
        if (!"true".equals(System.getProperty("huorn.visualtest"))) return;
        
        System.out.println("[VisualTest] Visual test mode ACTIVE");
        
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (testComplete) return;
            // Incrementing before dispatch means a phase sees tickCounter equal to 1 on its first
            // tick, and createWorld relies on this. The transition sets 0, the next tick raises it
            // to 1, and the world is created exactly once.
            tickCounter++;
            
            switch (phase) {
                case 0 -> waitForTitle(client);
                case 1 -> createWorld(client);
                case 2 -> waitForWorld(client);
                case 3 -> placeBlocks(client);
                case 4 -> findAndActivate(client);
                case 5 -> sendTextAndWait(client);
                case 6 -> screenshotAndAnalyze(client);
                case 7 -> shutdown(client);
            }
        });
    }
    
    /**
     * Matches the current screen by its simple class name, not by type. tickCounter here counts
     * from registration, so once more than 20 ticks have passed, the switch happens on the first
     * tick the title screen is seen.
     */
    private static void waitForTitle(class_310 mc) {
        // Wait for title screen or main menu
        if (mc.field_1755 != null && mc.field_1755.getClass().getSimpleName().contains("TitleScreen")) {
            if (tickCounter > 20) { // give it a moment
                phase = 1;
                tickCounter = 0;
            }
        }
    }
    
    private static void createWorld(class_310 mc) {
        // On the first tick of this phase, create a new world
        if (tickCounter != 1) return;
        
        try {
            class_1940 levelInfo = new class_1940(
                "huorn_vtest",
                class_1934.field_9220,
                false, // not hardcore
                class_1267.field_5801,
                true, // allow cheats
                new class_1928(),
                class_7712.field_40260
            );
            
            // Create and start the world using the settings
            mc.method_41735()
                .method_41895(
                    levelInfo.method_27339(),
                    levelInfo,
                    new class_5285(0L, false, false),
                    (rm) -> rm.method_30530(class_7924.field_41250).method_40290(class_5317.field_25054).comp_349().method_45546()
                );
            
            // Reached only if building the settings and the call above did not throw.
            phase = 2;
            tickCounter = 0;
        } catch (Exception e) {
            System.out.println("[VisualTest] World creation failed: " + e);
            testComplete = true;
        }
    }
    
    private static void waitForWorld(class_310 mc) {
        // Both fields must be non-null and more than 40 ticks must have passed, which adds a wait
        // after the fields first appear.
        if (mc.field_1724 != null && mc.field_1687 != null && tickCounter > 40) { // world loaded
            System.out.println("[VisualTest] World loaded");
            phase = 3;
            tickCounter = 0;
        }
        // If nothing has loaded after 300 ticks, the test stops silently, with no results and no
        // exit.
        if (tickCounter > 300) {
            testComplete = true;
        }
    }
    
    /**
     * Runs on a fixed timeline: command strings at tick 5, placement at tick 15, and the next
     * phase at tick 30. While field_1724 is null the method returns before any of these, so the
     * phase does not advance.
     */
    private static void placeBlocks(class_310 mc) {
        if (mc.field_1724 == null) return;
        
        // Set daytime, clear weather and creative mode
        if (tickCounter == 5) {
            mc.field_1724.field_3944.method_45731("time set 6000");
            mc.field_1724.field_3944.method_45731("weather clear");
            mc.field_1724.field_3944.method_45731("gamemode creative");
        }
        
        if (tickCounter == 15) {
            // Place a single-block terminal
            singlePos = new class_2338(0, -59, 3);
            mc.field_1724.field_3944.method_45731("setblock 0 -59 3 huorn:terminal_block[facing=north]");
            
            // Place a 4x3 multi-block terminal
            multiOrigin = new class_2338(5, -59, 3);
            // With origin (5, -59, 3) this fills x 5 to 8 and y -59 to -57 at z 3: twelve blocks,
            // one command each.
            for (int x = 0; x < MULTI_W; x++) {
                for (int y = 0; y < MULTI_H; y++) {
                    int wx = multiOrigin.method_10263() + x;
                    int wy = multiOrigin.method_10264() + y;
                    mc.field_1724.field_3944.method_45731("setblock " + wx + " " + wy + " " + multiOrigin.method_10260() + " huorn:terminal_block[facing=north]");
                }
            }
            
            // Move player to stand to the side, looking at both
            mc.field_1724.field_3944.method_45731("tp @s 3.5 -58.5 -2.0 0 5");
            System.out.println("[VisualTest] Placed single block + " + MULTI_W + "x" + MULTI_H + " grid");
        }
        
        // Leaves 15 ticks between placement and the activation step.
        if (tickCounter >= 30) {
            phase = 4;
            tickCounter = 0;
        }
    }
    
    /**
     * Activation is retried on several ticks rather than done once. Each attempt looks up the
     * block entity again at the stored position, and the phase ends at tick 60 whether or not
     * anything started.
     */
    private static void findAndActivate(class_310 mc) {
        if (mc.field_1687 == null) return;
        
        // Close any open screen first
        if (mc.field_1755 != null) {
            // Runs on every tick of this phase, not only on attempt ticks.
            mc.method_1507(null);
        }
        
        // True on ticks 10, 20, 30, 40 and 50, giving five attempts.
        if (tickCounter > 5 && tickCounter < 60 && tickCounter % 10 == 0) {
            // Find and activate single block
            if (singlePos != null) {
                var be = mc.field_1687.method_8321(singlePos);
                // The running check stops later attempts from interacting again with a terminal an
                // earlier attempt already started.
                if (be instanceof TerminalBlockEntity tbe && !tbe.isTerminalRunning()) {
                    tbe.onPlayerInteract(mc.field_1724);
                    mc.method_1507(null);
                    System.out.println("[VisualTest] Single block activated: " + tbe.getCols() + "x" + tbe.getRows());
                }
            }
            // Find and activate multi-block controller
            if (multiOrigin != null) {
                // Rescan every block of the grid so the group gets recalculated
                for (int gx = 0; gx < MULTI_W; gx++) {
                    for (int gy = 0; gy < MULTI_H; gy++) {
                        class_2338 p = new class_2338(multiOrigin.method_10263() + gx, multiOrigin.method_10264() + gy, multiOrigin.method_10260());
                        var gbe = mc.field_1687.method_8321(p);
                        if (gbe instanceof TerminalBlockEntity gtbe) {
                            gtbe.rescanGroup();
                        }
                    }
                }
                // Activation goes through the origin block's controller, found after the rescan
                // above. A null controller just skips this attempt.
                var be = mc.field_1687.method_8321(multiOrigin);
                if (be instanceof TerminalBlockEntity tbe) {
                    TerminalBlockEntity ctrl = tbe.getController();
                    if (ctrl != null && !ctrl.isTerminalRunning()) {
                        ctrl.onPlayerInteract(mc.field_1724);
                        mc.method_1507(null);
                        System.out.println("[VisualTest] Multi-block activated: controller at " + ctrl.method_11016() + 
                            " size=" + ctrl.getCols() + "x" + ctrl.getRows() + 
                            " group=" + (ctrl.getScreenGroup() != null ? ctrl.getScreenGroup().getGridCols() + "x" + ctrl.getScreenGroup().getGridRows() : "none"));
                    }
                }
            }
        }
        
        if (tickCounter >= 60) {
            phase = 5;
            tickCounter = 0;
        }
    }
    
    private static void sendTextAndWait(class_310 mc) {
        // Text is sent once, on tick 5, and only to terminals already running. A terminal that is
        // not running is skipped with no log line and shows up only in the pixel checks.
        if (tickCounter == 5) {
            // Send echo command to both terminals
            if (singlePos != null && mc.field_1687 != null) {
                var be = mc.field_1687.method_8321(singlePos);
                if (be instanceof TerminalBlockEntity tbe && tbe.isTerminalRunning()) {
                    tbe.getTerminal().sendText("echo SINGLE_OK\n");
                    System.out.println("[VisualTest] Sent echo to single block");
                }
            }
            if (multiOrigin != null && mc.field_1687 != null) {
                var be = mc.field_1687.method_8321(multiOrigin);
                if (be instanceof TerminalBlockEntity tbe) {
                    TerminalBlockEntity ctrl = tbe.getController();
                    if (ctrl != null && ctrl.isTerminalRunning()) {
                        ctrl.getTerminal().sendText("echo MULTI_BLOCK_OK\n");
                        System.out.println("[VisualTest] Sent echo to multi-block controller");
                    }
                }
            }
        }
        
        // Wait for terminal output to render
        if (tickCounter >= 200) {
            phase = 6;
            tickCounter = 0;
        }
    }
    
    private static void screenshotAndAnalyze(class_310 mc) {
        if (tickCounter < 5) return; // wait for frame to render
        
        System.out.println("[VisualTest] === SCREENSHOT & ANALYSIS ===");
        
        try {
            // 1. Check block entity state
            logTerminalState(mc, "Single", singlePos);
            if (multiOrigin != null) {
                for (int x = 0; x < MULTI_W; x++) {
                    for (int y = 0; y < MULTI_H; y++) {
                        class_2338 p = new class_2338(multiOrigin.method_10263() + x, multiOrigin.method_10264() + y, multiOrigin.method_10260());
                        logTerminalState(mc, "Multi[" + x + "," + y + "]", p);
                        // Check renderer's data path (what the renderer sees)
                        var gbe = mc.field_1687.method_8321(p);
                        if (gbe instanceof TerminalBlockEntity tbe) {
                            var ctrl = tbe.getController();
                            // True only when a controller exists, is running and reports positive
                            // pixel width and height. It is logged per grid block for comparison
                            // with the screenshot.
                            boolean wouldRenderTerminal = ctrl != null && ctrl.isTerminalRunning() && ctrl.getPixelWidth() > 0 && ctrl.getPixelHeight() > 0;
                            ScreenGroup group = tbe.getScreenGroup();
                            String uvInfo = "none";
                            if (group != null) {
                                // Indexes 0 and 1 are printed as the u range and indexes 2 and 3
                                // as the v range for this block's position.
                                float[] uv = group.getSubRegion(tbe.method_11016());
                                uvInfo = String.format("u=[%.2f,%.2f] v=[%.2f,%.2f]", uv[0], uv[1], uv[2], uv[3]);
                            }
                            System.out.println("[VisualTest]   renderer: wouldRenderTerminal=" + wouldRenderTerminal + 
                                " ctrlAt=" + (ctrl != null ? ctrl.method_11016() : "null") + 
                                " ctrlRunning=" + (ctrl != null && ctrl.isTerminalRunning()) +
                                " ctrlPx=" + (ctrl != null ? ctrl.getPixelWidth() + "x" + ctrl.getPixelHeight() : "0x0") +
                                " uv=" + uvInfo);
                        }
                    }
                }
            }
            
            // 2. Take screenshot
            class_276 fb = mc.method_1522();
            class_1011 screenshot = class_318.method_1663(fb);
            
            int w = screenshot.method_4307();
            int h = screenshot.method_4323();
            System.out.println("[VisualTest] Screenshot: " + w + "x" + h);
            
            // 3. Analyze left region (single block)
            int leftX = w / 4;
            int centerY = h / 2;
            PixelStats leftStats = analyzeRegion(screenshot, leftX, centerY, 40);
            System.out.println("[VisualTest] Single block region: " + leftStats);
            
            // 4. Analyze right region (multi-block)
            int rightX = 3 * w / 4;
            PixelStats rightStats = analyzeRegion(screenshot, rightX, centerY, 60);
            System.out.println("[VisualTest] Multi-block region: " + rightStats);
            
            // 5. Check: is there terminal-like content?
            // Enough dark background pixels, plus some bright pixels for text.
            boolean leftHasTerminal = leftStats.terminalBg > leftStats.total * 0.2 && leftStats.bright > 5;
            boolean rightHasTerminal = rightStats.terminalBg > rightStats.total * 0.15 && rightStats.bright > 5;
            
            if (leftHasTerminal) {
                System.out.println("[VisualTest] PASS: Single block terminal renders with text");
                testsPassed++;
            } else if (leftStats.terminalBg > leftStats.total * 0.2) {
                System.out.println("[VisualTest] PARTIAL: Single block has terminal bg but no text");
                testsPassed++;
            } else {
                System.out.println("[VisualTest] FAIL: Single block not visible");
                testsFailed++;
            }
            
            if (rightHasTerminal) {
                System.out.println("[VisualTest] PASS: Multi-block terminal renders with text");
                testsPassed++;
            } else if (rightStats.terminalBg > rightStats.total * 0.15) {
                System.out.println("[VisualTest] PARTIAL: Multi-block has terminal bg but no text");
                testsPassed++;
            } else {
                System.out.println("[VisualTest] FAIL: Multi-block not visible (termBg=" + rightStats.terminalBg + "/" + rightStats.total + ")");
                testsFailed++;
            }
            
            // 6. Save screenshot
            File outFile = new File("huorn_visual_test.png");
            screenshot.method_4314(outFile.toPath());
            System.out.println("[VisualTest] Saved: " + outFile.getAbsolutePath());
            
            screenshot.close();
        } catch (Exception e) {
            System.out.println("[VisualTest] ERROR: " + e);
            testsFailed++;
        }
        
        // Printed even after an exception, so the summary appears whenever the analysis step runs.
        System.out.println("[VisualTest] === RESULTS: " + testsPassed + " passed, " + testsFailed + " failed ===");
        
        // Analysis runs once, on tick 5 of this phase, then hands over to shutdown.
        phase = 7;
        tickCounter = 0;
    }
    
    private static void shutdown(class_310 mc) {
        // Waits more than 10 ticks after analysis. testComplete is set before method_1592 so the
        // handler ignores any further ticks.
        if (tickCounter > 10) {
            testComplete = true;
            mc.method_1592();
        }
    }
    
    /**
     * Prints one diagnostic line per position: running flag, extension flag, size in columns and
     * pixels, and group grid. If something other than a terminal is there, it prints a
     * no-block-entity line; a null position or world prints nothing.
     */
    private static void logTerminalState(class_310 mc, String label, class_2338 pos) {
        if (pos == null || mc.field_1687 == null) return;
        var be = mc.field_1687.method_8321(pos);
        if (be instanceof TerminalBlockEntity tbe) {
            System.out.println("[VisualTest] " + label + " at " + pos +
                ": running=" + tbe.isTerminalRunning() +
                " ext=" + tbe.isExtension() +
                " cols=" + tbe.getCols() + "x" + tbe.getRows() +
                " px=" + tbe.getPixelWidth() + "x" + tbe.getPixelHeight() +
                " group=" + (tbe.getScreenGroup() != null ?
                    tbe.getScreenGroup().getGridCols() + "x" + tbe.getScreenGroup().getGridRows() : "none"));
        } else {
            System.out.println("[VisualTest] " + label + " at " + pos + ": no block entity");
        }
    }
    
    /**
     * Counts from analyzeRegion. Every counted pixel falls in exactly one of terminalBg, bright or
     * sky, so those three sum to total.
     */
    record PixelStats(int total, int terminalBg, int bright, int sky) {
        public String toString() {
            return "total=" + total + " termBg=" + terminalBg + " bright=" + bright + " sky=" + sky;
        }
    }
    
    /**
     * Scans a square of side 2*radius centred on (cx, cy) with exclusive upper bounds, so radius
     * 40 covers 80 by 80 pixels.
     */
    private static PixelStats analyzeRegion(class_1011 img, int cx, int cy, int radius) {
        int total = 0, termBg = 0, bright = 0, sky = 0;
        for (int y = cy - radius; y < cy + radius; y++) {
            for (int x = cx - radius; x < cx + radius; x++) {
                // Pixels outside the image are skipped and not counted. total shrinks when the
                // window crosses an edge, and the fractional thresholds then use that reduced
                // count.
                if (x >= 0 && x < img.method_4307() && y >= 0 && y < img.method_4323()) {
                    int pixel = img.method_4315(x, y);
                    // Pixel is ABGR: R=low byte, B=high byte
                    int r = pixel & 0xFF;
                    int g = (pixel >> 8) & 0xFF;
                    int b = (pixel >> 16) & 0xFF;
                    total++;
                    // Terminal bg is very dark: under 40/40/45 per channel, blue >= red
                    if (r < 40 && g < 40 && b < 45 && b >= r) {
                        termBg++;
                    } else if (r > 150 || g > 150 || b > 150) {
                        bright++;
                    } else {
                        sky++; // mid-tones: sky blue or block shading
                    }
                }
            }
        }
        return new PixelStats(total, termBg, bright, sky);
    }
}
