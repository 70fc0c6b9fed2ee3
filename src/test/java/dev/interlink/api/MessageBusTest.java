/*
 * Checks MessageBus, with a fresh bus per test: publishing to topic subscribers, channel requests
 * answered by handlers in priority order, and config overrides that reorder or block handlers.
 */
package dev.interlink.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.interlink.ConflictReport;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.Test;

class MessageBusTest {
    private static final Topic<String> NEWS = Topic.of("test", "news", String.class);
    private static final Channel<String, Integer> PRICE = Channel.of("test", "price", String.class, Integer.class);
    private final MessageBus bus = new MessageBus();

    @Test
    void publishReachesSubscribersInOrderPastAThrowingOneUntilCancelled() {
        List<String> got = new ArrayList<>();
        var first = bus.subscribe(NEWS, "a", s -> got.add("a " + s));
        bus.subscribe(NEWS, "b", s -> {
            throw new IllegalStateException("boom");
        });
        bus.subscribe(NEWS, "c", s -> got.add("c " + s));
        // publish counts only subscribers that return normally: b throws, yet c still runs, giving
        // 2. After a is cancelled, only c remains.
        assertEquals(2, bus.publish(NEWS, "x"));
        first.cancel();
        assertEquals(1, bus.publish(NEWS, "y"));
        assertEquals(List.of("a x", "c x", "c y"), got);
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void requestsAskHandlersInPriorityOrderPassingOverUnusableAnswers() {
        bus.handle(PRICE, "nothing", 9, q -> null);
        bus.handle(PRICE, "thrower", 8, q -> {
            throw new IllegalStateException("boom");
        });
        bus.handle((Channel) PRICE, "mistyped", 7, q -> "not a number");
        bus.handle(PRICE, "beta", q -> 2);
        bus.handle(PRICE, "alpha", q -> 1);
        bus.handle(PRICE, "alpha", 20, q -> 99);

        // alpha's second handler is refused, so the count is 5 of 6 registrations and alpha still
        // answers 1, not 99.
        assertEquals(5, bus.handlerCount(PRICE));
        // The handlers at priorities 9, 8 and 7 return null, throw or give the wrong type, so they
        // are passed over. alpha and beta share the default priority, and alpha goes first by id.
        assertEquals(Optional.of(1), bus.request(PRICE, "stone"));
        assertEquals(List.of(new MessageBus.Response<>("alpha", 1), new MessageBus.Response<>("beta", 2)),
                bus.requestAll(PRICE, "stone"));
        assertEquals(Optional.empty(), bus.request(Channel.of("test", "other", String.class, Integer.class), "stone"));
    }

    @Test
    void overridesPreferAndBlockHandlersAndShowInConflicts() {
        bus.handle(PRICE, "alpha", 5, q -> 1);
        bus.handle(PRICE, "beta", q -> 2);
        bus.handle(PRICE, "gamma", q -> 3);
        bus.setOverrides(Map.of("test:price", new ServiceOverride("gamma", Set.of("alpha"))));

        // gamma is preferred, so it moves to the front. alpha is the highest at priority 5 but is
        // blocked, and it is left out of both request and requestAll.
        assertEquals(Optional.of(3), bus.request(PRICE, "stone"));
        assertEquals(List.of(new MessageBus.Response<>("gamma", 3), new MessageBus.Response<>("beta", 2)),
                bus.requestAll(PRICE, "stone"));
        assertEquals("String->Integer", bus.conflicts().get(0).type());
        assertEquals(List.of("test:price: gamma wins (config override), order gamma > beta, blocked alpha"),
                ConflictReport.lines(bus.conflicts()));
    }
}
