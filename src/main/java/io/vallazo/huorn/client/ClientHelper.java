/*
 * Wraps a terminal block entity in a new TerminalFocusScreen and hands it to method_1507 on the
 * class_310.method_1551() instance.
 */
package io.vallazo.huorn.client;

import io.vallazo.huorn.block.TerminalBlockEntity;
import io.vallazo.huorn.client.screen.TerminalFocusScreen;

import net.minecraft.class_310;

public class ClientHelper {
    public static void openTerminalFocusScreen(TerminalBlockEntity blockEntity) {
        class_310.method_1551().method_1507(new TerminalFocusScreen(blockEntity));
    }
}
