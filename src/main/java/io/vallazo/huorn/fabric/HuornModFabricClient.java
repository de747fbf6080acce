/*
 * Fabric client entry point: runs HuornModClient.init(), then VisualTest.register(), which is
 * inert unless its system property is set.
 */
package io.vallazo.huorn.fabric;

import io.vallazo.huorn.client.HuornModClient;
import io.vallazo.huorn.fabric.test.VisualTest;

import net.fabricmc.api.ClientModInitializer;

public class HuornModFabricClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        HuornModClient.init();
        VisualTest.register();
    }
}
