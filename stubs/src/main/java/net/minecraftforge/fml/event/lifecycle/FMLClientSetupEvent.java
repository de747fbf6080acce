// Stand-in for Forge's FMLClientSetupEvent (net.minecraftforge.fml.event.lifecycle), posted on the
// mod event bus of a client.
package net.minecraftforge.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraftforge.eventbus.api.Event;

public class FMLClientSetupEvent extends Event {
    private final List<Runnable> work = new ArrayList<>();
    private final List<CompletableFuture<Void>> done = new ArrayList<>();

    /** The work runs on the main thread once every listener has had the event. */
    public CompletableFuture<Void> enqueueWork(Runnable runnable) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        work.add(runnable);
        done.add(future);
        return future;
    }

    // Host: the loader calls this after the post.
    public void runEnqueuedWork() {
        for (int i = 0; i < work.size(); i++) {
            try {
                work.get(i).run();
                done.get(i).complete(null);
            } catch (RuntimeException | Error e) {
                done.get(i).completeExceptionally(e);
                throw e;
            }
        }
    }
}
