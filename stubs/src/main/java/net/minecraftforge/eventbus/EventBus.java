/* Stand-in for Forge 47's event bus, not the real one. */
package net.minecraftforge.eventbus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class EventBus {
    private record Listener(Class<?> eventType, Consumer<Object> consumer) {
    }

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    /**
     * A lambda's event type is erased at run time, so it is offered every event; one of another type
     * fails the lambda's own cast on entry, before its body runs, and {@link #post} passes it over.
     */
    @SuppressWarnings("unchecked")
    public <T> void addListener(Consumer<T> listener) {
        addListener(Object.class, (Consumer<Object>) listener);
    }

    public void addListener(Class<?> eventType, Consumer<Object> listener) {
        listeners.add(new Listener(eventType, listener));
    }

    public void post(Object event) {
        for (Listener listener : listeners) {
            if (!listener.eventType().isInstance(event)) {
                continue;
            }
            try {
                listener.consumer().accept(event);
            } catch (ClassCastException e) {
                // Thrown in a listener's body, the top frame is the listener's; the lambda's own cast shows as ours.
                if (!e.getStackTrace()[0].getClassName().equals(EventBus.class.getName())) {
                    throw e;
                }
            }
        }
    }
}
