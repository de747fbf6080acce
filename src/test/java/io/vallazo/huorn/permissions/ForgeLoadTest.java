package io.vallazo.huorn.permissions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Loading as Forge: @Mod constructor with its mod bus, registries, client setup (HuornModClient.init). */
class ForgeLoadTest {
    /**
     * Expected lists read: mod bus registered, block registered, renderer registered.
     */
    @Test
    void clientRunsConstructorRegistriesAndClientSetup() throws Throwable {
        assertEquals(List.of(true, true, true), ForgeHost.call(ForgeHost.create(true), Probe.class, "forgeClient"));
    }

    /**
     * A dedicated server registers no block entity renderer.
     */
    @Test
    void dedicatedServerSkipsClientSetup() throws Throwable {
        assertEquals(List.of(true, true, false), ForgeHost.call(ForgeHost.create(false), Probe.class, "forgeServer"));
    }
}
