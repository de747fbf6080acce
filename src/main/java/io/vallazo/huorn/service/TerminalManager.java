package io.vallazo.huorn.service;

import io.vallazo.huorn.config.HuornConfig;

import java.util.Collection;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Singleton manager tracking terminal sessions with per-player and global limits.
 */
public class TerminalManager {
    private static final TerminalManager INSTANCE = new TerminalManager();

    // Per-player terminal count
    private final ConcurrentHashMap<UUID, AtomicInteger> perPlayerCounts = new ConcurrentHashMap<>();

    // Global terminal count
    private final AtomicInteger totalCount = new AtomicInteger(0);

    // All active sessions: session handle -> SessionInfo
    private final ConcurrentHashMap<Long, SessionInfo> activeSessions = new ConcurrentHashMap<>();

    public static TerminalManager getInstance() {
        return INSTANCE;
    }

    /** Check if a player can create another terminal. */
    public boolean canCreateTerminal(UUID playerUuid) {
        HuornConfig config = HuornConfig.getInstance();

        // Reaching either limit refuses creation; for example, with a per-player limit of 2, a
        // player who has 2 open is refused even if the global total is under its limit.
        if (totalCount.get() >= config.server.maxTerminalsTotal) {
            return false;
        }

        AtomicInteger playerCount = perPlayerCounts.get(playerUuid);
        if (playerCount != null && playerCount.get() >= config.server.maxTerminalsPerPlayer) {
            return false;
        }

        return true;
    }

    /** Register a new terminal session. */
    public void registerTerminal(UUID playerUuid, long sessionHandle, SessionInfo info) {
        // The per-player entry is created on first registration and kept afterwards, even when its
        // count falls back to zero.
        perPlayerCounts.computeIfAbsent(playerUuid, k -> new AtomicInteger(0)).incrementAndGet();
        totalCount.incrementAndGet();
        activeSessions.put(sessionHandle, info);
    }

    /** Unregister a terminal session. */
    public void unregisterTerminal(UUID playerUuid, long sessionHandle) {
        // The per-player count never drops below zero, but the total is decremented
        // unconditionally, so every unregister must match one earlier register.
        AtomicInteger count = perPlayerCounts.get(playerUuid);
        if (count != null && count.get() > 0) {
            count.decrementAndGet();
        }
        totalCount.decrementAndGet();
        // Sessions are keyed by handle, so registering a second session under the same handle
        // replaces the first entry while both counts still go up.
        activeSessions.remove(sessionHandle);
    }

    /** Get all active sessions. */
    public Collection<SessionInfo> getAllSessions() {
        // This is a live view of the map, not a copy; it reflects later registrations and
        // removals.
        return activeSessions.values();
    }

    /** Get the active sessions map (for lookup by handle). */
    public ConcurrentHashMap<Long, SessionInfo> getActiveSessionsMap() {
        return activeSessions;
    }

    /** Get total active terminal count. */
    public int getTotalCount() {
        return totalCount.get();
    }

    /** Get terminal count for a specific player. */
    public int getPlayerCount(UUID playerUuid) {
        AtomicInteger count = perPlayerCounts.get(playerUuid);
        return count != null ? count.get() : 0;
    }

    /** Clear all state. */
    public void clear() {
        // Resets the counts and sessions without closing any terminal.
        perPlayerCounts.clear();
        totalCount.set(0);
        activeSessions.clear();
    }

    /** Metadata about a terminal session. */
    public record SessionInfo(
        UUID playerUuid,
        String playerName,
        String backend,
        String location,
        long startTimeMs
    ) {}
}
