package io.vallazo.huorn.permissions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

/** HuornPermissionsImpl.check is @ExpectPlatform: the transform sends it to the platform's impl. */
class HuornPermissionsTest {
    /**
     * Package prefix of the impl class names that Probe reports.
     */
    private static final String IMPL = "io.vallazo.huorn.permissions.";

    @Test
    void fabricAnswersFromOpLevel() {
        // This class loader is transformed by the agent for Fabric.
        assertEquals(List.of(IMPL + "fabric.HuornPermissionsImplImpl", false, true), Probe.permissions());
    }

    /**
     * Same check as above, but run inside a fresh Forge-transforming loader.
     */
    @Test
    void forgeAnswersFromOpLevel() throws Throwable {
        assertEquals(List.of(IMPL + "forge.HuornPermissionsImplImpl", false, true), ForgeHost.call(ForgeHost.create(false), Probe.class, "permissions"));
    }
}
