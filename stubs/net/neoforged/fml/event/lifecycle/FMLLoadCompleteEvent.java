package net.neoforged.fml.event.lifecycle;

import java.util.List;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/**
 * Stand-in for the loader's last loading event. Work given to {@link #enqueueWork} is queued for
 * the loader to run on the main thread once every mod bus has had the event.
 */
public class FMLLoadCompleteEvent extends Event implements IModBusEvent {
    private final List<Runnable> queue;

    public FMLLoadCompleteEvent(List<Runnable> queue) {
        this.queue = queue;
    }

    public void enqueueWork(Runnable work) {
        queue.add(work);
    }
}
