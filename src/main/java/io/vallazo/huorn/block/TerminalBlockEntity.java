/*
 * Runs a native terminal for a standalone terminal block, or one terminal for a group of joined
 * blocks, and copies its pixels into a direct buffer for rendering. onPlayerInteract records the
 * owner and rescans the group, so a click on an extension block goes to the controller block. It
 * then starts or reuses a NativeTerminal and passes the block entity to screenOpener. clientTick
 * polls the terminal, copies changed pixels and raises textureNeedsUpdate, and stops the terminal
 * once it is no longer alive. method_11012 parks the terminal in the static registry under its
 * position key, where startTerminalIfNeeded at the same position can reclaim it; sessions are
 * tracked in TerminalManager under that same key.
 */
package io.vallazo.huorn.block;

import io.vallazo.huorn.HuornMod;
import io.vallazo.huorn.config.HuornConfig;
import io.vallazo.huorn.nativelib.NativeTerminal;
import io.vallazo.huorn.permissions.HuornPermissions;
import io.vallazo.huorn.service.TerminalManager;

import java.nio.ByteBuffer;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_3222;

import org.jetbrains.annotations.Nullable;

/**
 * Block entity for the terminal block.
 * Terminals parked on unload are kept in a static registry keyed by block position
 * so they can be picked up again instead of being restarted.
 */
public class TerminalBlockEntity extends class_2586 {

    /**
     * Per-block cell counts handed to ScreenGroup.totalCols and totalRows when a group of more
     * than one block is sized.
     */
    public static final int COLS_PER_BLOCK = 40;
    public static final int ROWS_PER_BLOCK = 12;
    /**
     * Size for a standalone block; rescanGroup restores it only while no terminal is running.
     */
    private static final int DEFAULT_COLS = 80;
    private static final int DEFAULT_ROWS = 24;

    // Static registry of parked terminals, keyed by packed block position.
    // When the block entity is unloaded, its terminal stays alive in this map.
    private static final ConcurrentHashMap<Long, NativeTerminal> TERMINAL_REGISTRY = new ConcurrentHashMap<>();

    /**
     * Static, so the audit setup runs at most once for all block entities.
     */
    private static volatile boolean auditInitialized = false;

    private int cols = DEFAULT_COLS;
    private int rows = DEFAULT_ROWS;
    /**
     * Read from the config when the block entity is built; method_11014 overwrites it when the tag
     * holds FontSize.
     */
    private float fontSize = HuornConfig.getInstance().display.fontSize;
    @Nullable private UUID ownerUuid;
    @Nullable private String ownerName;
    @Nullable private String backend;

    /**
     * Null while nothing runs, and also after parkTerminal hands the terminal over to the
     * registry.
     */
    @Nullable private NativeTerminal terminal;

    /**
     * Direct buffer of pixelWidth*pixelHeight*4 bytes that getPixelData fills; it is reallocated
     * when the dimensions change and set to null on stop or park.
     */
    @Nullable private ByteBuffer pixelBuffer;
    private int pixelWidth = 0;
    private int pixelHeight = 0;
    /**
     * Set by clientTick when getPixelData reports changes, and cleared only by
     * clearTextureUpdateFlag, so several dirty ticks collapse into one pending update.
     */
    private boolean textureNeedsUpdate = false;
    /**
     * True from a successful start or reuse until stopTerminal, parkTerminal or a failed start.
     */
    private boolean terminalStarted = false;

    // Group support
    @Nullable private class_2338 controllerPos;
    /**
     * Group from the last scan; controllerPos above is set only on extension blocks and is null
     * for the controller and for standalone blocks.
     */
    @Nullable private ScreenGroup screenGroup;

    /**
     * Counts client ticks since the last rescan; together with clientGroupScanned it drives the
     * periodic rescans in clientTick.
     */
    private int clientTickCount = 0;
    private boolean clientGroupScanned = false;

    /**
     * Static callback installed by setScreenOpener; it is called only once a terminal has started,
     * and with the controller when the click landed on an extension.
     */
    @Nullable private static Consumer<TerminalBlockEntity> screenOpener;

    public TerminalBlockEntity(class_2338 pos, class_2680 state) {
        super(HuornMod.TERMINAL_BLOCK_ENTITY.get(), pos, state);
    }

    // ===== PLAYER INTERACTION =====

    public void onPlayerInteract(class_1657 player) {
        if (this.field_11863 == null) return;
        // Does nothing unless field_11863.method_8608() is true, so terminals start only on that
        // side.
        if (!this.field_11863.method_8608()) return;

        this.ownerUuid = player.method_5667();
        this.ownerName = player.method_5477().getString();

        // The rescan runs first so that isExtension reflects the current block layout before this
        // method picks which block owns the terminal.
        rescanGroup();

        if (isExtension()) {
            TerminalBlockEntity ctrl = getController();
            // The controller takes over the clicking player as its owner, because the terminal and
            // the screen live there.
            if (ctrl != null && ctrl != this) {
                ctrl.ownerUuid = this.ownerUuid;
                ctrl.ownerName = this.ownerName;
                ctrl.rescanGroup();
                ctrl.startTerminalIfNeeded(player);
                if (ctrl.terminalStarted && screenOpener != null) {
                    screenOpener.accept(ctrl);
                }
                return;
            }
            // getController found no TerminalBlockEntity at the stored position and fell back to
            // this block, so this block runs its own terminal instead.
            this.controllerPos = null;
            this.screenGroup = null;
        }

        startTerminalIfNeeded(player);
        if (this.terminalStarted && screenOpener != null) {
            screenOpener.accept(this);
        }
    }

    /**
     * Order of choice: docker when it is preferred and allowed, then plain, then docker as a
     * fallback. Example: defaultBackend "docker", docker enabled, player lacks USE_DOCKER and
     * plain enabled gives "plain". With plain also disabled it gives null, and the caller refuses
     * to start.
     */
    private String resolveBackend(class_3222 player) {
        HuornConfig config = HuornConfig.getInstance();
        String preferred = config.server.defaultBackend;
        if ("docker".equals(preferred) && config.backends.docker.enabled && HuornPermissions.hasPermission(player, HuornPermissions.USE_DOCKER)) {
            return "docker";
        }
        if (config.backends.plain.enabled) {
            return "plain";
        }
        if (config.backends.docker.enabled && HuornPermissions.hasPermission(player, HuornPermissions.USE_DOCKER)) {
            return "docker";
        }
        return null;
    }

    /**
     * Steps run in this order: limit check, backend choice, registry reuse, then a new start. A
     * parked terminal is removed from the registry here whether or not it is reused, so it is
     * never handed out twice.
     */
    private void startTerminalIfNeeded(class_1657 player) {
        if (this.terminalStarted) return;

        UUID playerUuid = player.method_5667();

        // Check the per-player terminal limit
        TerminalManager tm = TerminalManager.getInstance();
        // The limit is checked before any reuse, so reclaiming a parked terminal also needs a free
        // slot.
        if (!tm.canCreateTerminal(playerUuid)) {
            System.out.println("[Huorn] Terminal limit reached for " + player.method_5477().getString());
            if (player instanceof class_3222 sp)
                sp.method_43496(class_2561.method_43470("[Huorn] Terminal limit reached."));
            return;
        }

        String resolvedBackend;
        if (player instanceof class_3222 sp) {
            resolvedBackend = resolveBackend(sp);
            if (resolvedBackend == null) {
                sp.method_43496(class_2561.method_43470("[Huorn] No terminal backend available."));
                return;
            }
        } else {
            // A player that is not a class_3222 gets "plain" without any config or permission
            // check.
            resolvedBackend = "plain";
        }

        // Check if terminal exists in registry from before
        long posKey = this.method_11016().method_10063();
        NativeTerminal surviving = TERMINAL_REGISTRY.remove(posKey);
        if (surviving != null && !surviving.isClosed() && surviving.isAlive()) {
            // Reuse the parked terminal; if its dimensions are invalid, fall through and start a new one
            this.terminal = surviving;
            this.terminalStarted = true;

            // The reuse path makes no registerTerminal call, and parkTerminal made no unregister
            // call. The buffer takes four bytes per pixel, so a 640x384 terminal needs 983,040
            // bytes.
            int[] dims = this.terminal.getDimensions();
            if (dims != null && dims.length >= 4 && dims[0] > 0 && dims[1] > 0) {
                this.pixelWidth = dims[0];
                this.pixelHeight = dims[1];
                this.pixelBuffer = ByteBuffer.allocateDirect(this.pixelWidth * this.pixelHeight * 4);
                return;
            }
            this.terminal.close();
            this.terminal = null;
        }
        // A parked terminal that is not reused is closed and its session released.
        if (surviving != null) { surviving.close(); unregisterSession(posKey); }

        try {
            if (!auditInitialized) {
                // The flag is set before the config is read, so the audit log setting is consulted
                // only on the first start attempt.
                auditInitialized = true;
                HuornConfig cfg = HuornConfig.getInstance();
                if (cfg.security.auditLog.enabled) {
                    NativeTerminal.nativeInitAudit(cfg.security.auditLog.logFile);
                }
            }
            this.backend = resolvedBackend;
            // The terminal is sized from cols and rows, which rescanGroup has already set to the
            // group size for a controller.
            this.terminal = new NativeTerminal(cols, rows, fontSize, "", "", resolvedBackend);
            this.terminalStarted = true;

            // Register session for tracking
            String location = this.method_11016().method_23854();
            // Registration happens before the dimension check, so the catch block must undo it
            // with unregisterTerminal.
            tm.registerTerminal(playerUuid, posKey, new TerminalManager.SessionInfo(
                    playerUuid, player.method_5477().getString(), resolvedBackend, location, System.currentTimeMillis()));

            int[] dims = terminal.getDimensions();
            // At least four entries with a positive width and height are required; anything else
            // goes to the catch block, which rolls the start back.
            if (dims == null || dims.length < 4 || dims[0] <= 0 || dims[1] <= 0) {
                throw new RuntimeException("Invalid terminal dimensions");
            }

            pixelWidth = dims[0];
            pixelHeight = dims[1];
            pixelBuffer = ByteBuffer.allocateDirect(pixelWidth * pixelHeight * 4);

            if (HuornConfig.getInstance().security.auditLog.logConnections) {
                String payload = String.format("{\"player\":\"%s\",\"name\":\"%s\",\"backend\":\"%s\",\"location\":\"%s\"}",
                        ownerUuid.toString(), ownerName, resolvedBackend, this.method_11016().method_23854());
                NativeTerminal.nativeAuditEvent(terminal.getHandle(), "CONNECT", payload);
            }
        } catch (Exception e) {
            // Backslashes are escaped before quotes so the message stays valid inside the JSON
            // string; for example a"b becomes a\"b. A null message becomes "unknown".
            NativeTerminal.nativeAuditEventGlobal("BACKEND_ERROR",
                    String.format("{\"backend\":\"%s\",\"error\":\"%s\"}",
                            resolvedBackend, e.getMessage() != null ? e.getMessage().replace("\\", "\\\\").replace("\"", "\\\"") : "unknown"));
            // Resets every field set above, so terminalStarted is false and the next interaction
            // retries from scratch.
            if (terminal != null) terminal.close();
            terminal = null; backend = null;
            terminalStarted = false; pixelBuffer = null;
            tm.unregisterTerminal(playerUuid, posKey);
        }
    }

    /**
     * Full teardown: closes the terminal, releases its session and clears the pixel state. It
     * keeps cols and rows, and runs the reset even when terminal is already null.
     */
    private void stopTerminal() {
        if (terminal != null) {
            if (HuornConfig.getInstance().security.auditLog.logConnections) {
                NativeTerminal.nativeAuditEvent(terminal.getHandle(), "DISCONNECT",
                        String.format("{\"player\":\"%s\",\"name\":\"%s\"}", ownerUuid, ownerName));
            }
            terminal.close();
            terminal = null;
            // Unregistration uses the player the session was registered for, not the stored owner,
            // which onPlayerInteract overwrites on every interaction.
            unregisterSession(this.method_11016().method_10063());
        }
        this.terminalStarted = false;
        this.backend = null;
        this.pixelBuffer = null;
        this.pixelWidth = 0;
        this.pixelHeight = 0;
    }

    /**
     * Finds the player through the active session map; does nothing when no session exists for the
     * key.
     */
    private static void unregisterSession(long posKey) {
        TerminalManager tm = TerminalManager.getInstance();
        TerminalManager.SessionInfo session = tm.getActiveSessionsMap().get(posKey);
        if (session != null) tm.unregisterTerminal(session.playerUuid(), posKey);
    }

    /**
     * Unlike stopTerminal, this does not close the terminal or touch its session in
     * TerminalManager; only this block entity lets go of it. A closed terminal is not parked.
     */
    private void parkTerminal() {
        if (terminal != null && !terminal.isClosed()) {
            TERMINAL_REGISTRY.put(this.method_11016().method_10063(), terminal);
            terminal = null;
        }
        this.terminalStarted = false;
        this.pixelBuffer = null;
        this.pixelWidth = 0;
        this.pixelHeight = 0;
    }

    /**
     * When no terminal runs, the sizes are only stored and take effect at the next start. A
     * same-size call on a running terminal returns early and reallocates nothing.
     */
    private void resizeTerminal(int newCols, int newRows) {
        if (terminalStarted && terminal != null) {
            if (newCols == cols && newRows == rows) return;
            cols = newCols;
            rows = newRows;
            terminal.resize(cols, rows);
            int[] dims = terminal.getDimensions();
            // If the new dimensions are not positive, the old buffer and sizes stay in place.
            if (dims != null && dims.length >= 2 && dims[0] > 0 && dims[1] > 0) {
                pixelWidth = dims[0];
                pixelHeight = dims[1];
                pixelBuffer = ByteBuffer.allocateDirect(pixelWidth * pixelHeight * 4);
            }
        } else {
            cols = newCols;
            rows = newRows;
        }
    }

    /**
     * Resets the client tick counters, so the periodic scan in clientTick starts over.
     */
    public void rescanGroup() {
        if (this.field_11863 == null) return;

        this.clientGroupScanned = false;
        this.clientTickCount = 0;

        ScreenGroup group = ScreenGroup.scan(this.field_11863, this.method_11016());

        // A group of a single block counts as no group.
        if (group != null && group.getMembers().size() > 1) {
            this.screenGroup = group;
            class_2338 ctrlPos = group.getControllerPos();
            int newCols = group.totalCols(COLS_PER_BLOCK);
            int newRows = group.totalRows(ROWS_PER_BLOCK);
            // The controller takes the full group size; any other block stops its terminal,
            // because only the controller runs one.
            if (ctrlPos.equals(this.method_11016())) {
                this.controllerPos = null;
                resizeTerminal(newCols, newRows);
            } else {
                this.controllerPos = ctrlPos;
                if (this.terminalStarted) stopTerminal();
            }
            // Each loaded member gets the same group and link at once, so neighbours agree on the
            // controller without their own scan. Positions without a TerminalBlockEntity are
            // skipped.
            for (class_2338 memberPos : group.getMembers()) {
                if (memberPos.equals(this.method_11016())) continue;
                class_2586 be = this.field_11863.method_8321(memberPos);
                if (be instanceof TerminalBlockEntity member) {
                    member.screenGroup = group;
                    boolean memberIsCtrl = ctrlPos.equals(memberPos);
                    member.controllerPos = memberIsCtrl ? null : ctrlPos;
                    if (memberIsCtrl) {
                        member.resizeTerminal(newCols, newRows);
                    } else if (member.terminalStarted) {
                        member.stopTerminal();
                    }
                }
            }
        } else {
            this.screenGroup = null;
            this.controllerPos = null;
            // A running terminal keeps its size after the group breaks up; only an idle block goes
            // back to 80x24.
            if (!terminalStarted) { cols = DEFAULT_COLS; rows = DEFAULT_ROWS; }
        }
    }

    @Nullable
    public TerminalBlockEntity getController() {
        // In every path shown this returns a block entity. When the stored position holds no
        // TerminalBlockEntity, it clears the stale link and returns this.
        if (controllerPos == null) return this;
        if (field_11863 == null) return this;

        class_2586 be = field_11863.method_8321(controllerPos);
        if (be instanceof TerminalBlockEntity controller) return controller;

        this.controllerPos = null;
        this.screenGroup = null;
        return this;
    }

    @Nullable
    public ScreenGroup getScreenGroup() { return screenGroup; }
    public boolean isExtension()          { return controllerPos != null; }

    public void onBlockRemoved() {
        // A terminal parked at this position is taken from the registry and stopped as well, so it
        // cannot be reused after the block is gone.
        try { stopTerminal(); terminal = TERMINAL_REGISTRY.remove(this.method_11016().method_10063()); stopTerminal(); }
        catch (Exception e) { System.err.println("[Huorn] Error stopping terminal: " + e); }

        // Former members lose their link and have their client scan state reset, so their next
        // clientTick scans the new layout. An error on one neighbour is printed and does not stop
        // the rest.
        ScreenGroup group = this.screenGroup;
        this.screenGroup = null;
        this.controllerPos = null;

        if (this.field_11863 != null && group != null) {
            for (class_2338 memberPos : group.getMembers()) {
                if (memberPos.equals(this.method_11016())) continue;
                try {
                    class_2586 be = this.field_11863.method_8321(memberPos);
                    if (be instanceof TerminalBlockEntity member) {
                        member.screenGroup = null;
                        member.controllerPos = null;
                        member.clientGroupScanned = false;
                        member.clientTickCount = 0;
                    }
                } catch (Exception e) {
                    System.err.println("[Huorn] Error notifying neighbor: " + e);
                }
            }
        }
    }

    // ================================================================
    // CLIENT TICK
    // ================================================================

    private long tickPollNs   = 0L;
    /**
     * Nanoseconds spent in pollPty and getPixelData, summed and printed as an average every 100
     * ticks.
     */
    private long tickRenderNs = 0L;
    private int  tickCount    = 0;

    /**
     * Extensions and idle blocks hold no terminal, so for them only the group rescan part runs.
     */
    public static void clientTick(class_1937 level, class_2338 pos, class_2680 state, TerminalBlockEntity be) {
        be.clientTickCount++;
        // While clientGroupScanned is false, this rescans every tenth tick; each rescanGroup call
        // sets clientTickCount back to zero.
        if (!be.clientGroupScanned && be.clientTickCount % 10 == 0) {
            be.rescanGroup();
            if (be.clientTickCount > 60) be.clientGroupScanned = true;
        }

        if (be.terminal == null || !be.terminalStarted) return;

        long t0 = System.nanoTime();
        // isAlive is asked only when pollPty returns false.
        boolean alive = be.terminal.pollPty() || be.terminal.isAlive();
        long t1 = System.nanoTime();
        // A dead terminal is stopped, which also releases its session, rather than parked.
        if (!alive) { be.stopTerminal(); return; }

        boolean dirty = false;
        if (be.pixelBuffer != null) {
            // The rewind makes getPixelData write from the start of the buffer every tick.
            be.pixelBuffer.rewind();
            dirty = be.terminal.getPixelData(be.pixelBuffer);
            if (dirty) be.textureNeedsUpdate = true;
        }
        long t2 = System.nanoTime();

        be.tickPollNs   += (t1 - t0);
        be.tickRenderNs += (t2 - t1);
        be.tickCount++;
        // Example: 250,000,000 ns summed over 100 ticks prints 2.50ms. tickCount is never reset;
        // the modulo alone spaces the prints.
        if (be.tickCount % 100 == 0) {
            System.out.printf("[Huorn-Perf] Tick avg: pollPty=%.2fms getPixelData=%.2fms (dirty=%b, %dx%d)%n",
                    be.tickPollNs   / 1_000_000.0 / 100,
                    be.tickRenderNs / 1_000_000.0 / 100,
                    dirty, be.pixelWidth, be.pixelHeight);
            be.tickPollNs = 0; be.tickRenderNs = 0;
        }
    }

    @Nullable public ByteBuffer getPixelBuffer()       { return pixelBuffer; }
    public int  getPixelWidth()                        { return pixelWidth; }
    public int  getPixelHeight()                       { return pixelHeight; }
    public boolean needsTextureUpdate()                { return textureNeedsUpdate; }
    public void clearTextureUpdateFlag()               { textureNeedsUpdate = false; }
    /**
     * Requires both the flag and a terminal object.
     */
    public boolean isTerminalRunning()                 { return terminalStarted && terminal != null; }
    @Nullable public NativeTerminal getTerminal()      { return terminal; }
    @Nullable public UUID   getOwnerUuid()             { return ownerUuid; }
    @Nullable public String getOwnerName()             { return ownerName; }
    public int  getCols()                              { return cols; }
    public int  getRows()                              { return rows; }

    public static void setScreenOpener(Consumer<TerminalBlockEntity> opener) { screenOpener = opener; }
    /**
     * Closes only the terminals parked in the registry, then empties the registry and all sessions
     * in TerminalManager; terminals held by loaded block entities are not closed here.
     */
    public static void shutdownAll() {
        TERMINAL_REGISTRY.values().forEach(NativeTerminal::close);
        TERMINAL_REGISTRY.clear();
        TerminalManager.getInstance().clear();
    }

    // ================================================================
    // NBT — only static config fields; terminal is NOT persisted
    // ================================================================

    @Override
    protected void method_11007(class_2487 tag) {
        super.method_11007(tag);
        tag.method_10569("Cols",      cols);
        tag.method_10569("Rows",      rows);
        tag.method_10548("FontSize", fontSize);
        // ControllerPos is written as a packed long only for extension blocks. When it is absent,
        // method_11014 leaves controllerPos unchanged.
        if (controllerPos != null) {
            tag.method_10544("ControllerPos", controllerPos.method_10063());
        }
        if (backend != null) tag.method_10582("Backend", backend);
    }

    // Include the saved fields in the update tag sent to clients
    @Override
    public class_2487 method_16887() {
        // Adds the same fields that method_11007 writes, so the receiving side gets cols, rows,
        // font size and the controller link.
        class_2487 tag = super.method_16887();
        method_11007(tag);
        return tag;
    }

    @Override
    public void method_11014(class_2487 tag) {
        // Each key is read only when present; a missing key leaves the current value, including
        // the font size taken from the config.
        super.method_11014(tag);
        if (tag.method_10545("Cols"))      cols      = tag.method_10550("Cols");
        if (tag.method_10545("Rows"))      rows      = tag.method_10550("Rows");
        if (tag.method_10545("FontSize")) fontSize = tag.method_10583("FontSize");
        if (tag.method_10545("ControllerPos")) {
            controllerPos = class_2338.method_10092(tag.method_10537("ControllerPos"));
        }
        if (tag.method_10545("Backend")) backend = tag.method_10558("Backend");
    }

    @Override
    public void method_11012() {
        // Parking instead of stopping lets a block entity created later at the same position
        // reclaim the running terminal.
        parkTerminal();
        super.method_11012();
    }
}
