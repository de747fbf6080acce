// Stand-in for Fabric's game-test API (net.fabricmc.fabric.api.gametest.v1.FabricGameTest).
package net.fabricmc.fabric.api.gametest.v1;

public interface FabricGameTest {
    // The structure of a test that builds everything itself: an empty area.
    String EMPTY_STRUCTURE = "fabric-gametest-api-v1:empty";
}
