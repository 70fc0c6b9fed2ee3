package dev.interlink.api;

import dev.interlink.InterlinkMod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Typed inter-mod communication with two styles of interaction.
 * <p><b>Broadcast.</b> {@link #subscribe} + {@link #publish}, keyed by a {@link Topic}.
 * <p><b>Request / reply.</b> {@link #handle} + {@link #request} / {@link #requestAll}, keyed by a
 * {@link Channel}. Handlers are ranked by priority, then by mod id; config overrides from
 * {@link #setOverrides} can block handlers or move a preferred one to the front.
 */
public final class MessageBus {

    /**
     * Handle returned by a subscription. Call {@link #cancel()} to stop receiving messages.
     */
    @FunctionalInterface
    public interface Subscription {
        void cancel();
    }

    private record Subscriber(String ownerModId, Consumer<Object> handler) {
    }

    /**
     * A request handler
     */
    private record Handler(String ownerModId, int priority, Function<Object, Object> function) {
    }

    /**
     * One handler's answer to a channel request, with the mod that supplied it.
     */
    public record Response<R>(String ownerModId, R value) {
    }

    /**
     * Higher priority first, then mod id ascending. Priorities 10 and 5 give the 10 first, and two
     * at 0 order "alpha" before "beta".
     */
    private static final Comparator<Handler> HANDLER_ORDER =
            Comparator.<Handler>comparingInt(Handler::priority)
                    .reversed()
                    .thenComparing(Handler::ownerModId);

    /**
     * Copy-on-write lists let publish iterate a snapshot while cancel or removeOwner modify the
     * list.
     */
    private final Map<Topic<?>, List<Subscriber>> subscribers = new ConcurrentHashMap<>();
    /**
     * Each handler list is immutable and replaced whole inside compute. Readers get an already
     * sorted list without locking.
     */
    private final Map<Channel<?, ?>, List<Handler>> handlers = new ConcurrentHashMap<>();
    /** {@code channel String id -> override} from config.json.
     * Empty map unless set. Replaced as a whole by {@link #setOverrides}. */
    private volatile Map<String, ServiceOverride> overrides = Map.of();

    // =====================================================================
    // Broadcast - Topic<T>
    // =====================================================================

    /**
     * Subscribes {@code handler} to every message posted on {@code topic}.
     * The returned {@link Subscription} cancels the subscription; {@link #removeOwner} also drops it.
     * Subscribers to the same topic are called in registration order.
     */
    public <T> Subscription subscribe(Topic<T> topic, String ownerModId, Consumer<? super T> handler) {
        Objects.requireNonNull(topic, "topic");
        Objects.requireNonNull(ownerModId, "ownerModId");
        Objects.requireNonNull(handler, "handler");
        @SuppressWarnings("unchecked")
        Subscriber sub = new Subscriber(ownerModId, (Consumer<Object>) handler);
        subscribers.computeIfAbsent(topic, k -> new CopyOnWriteArrayList<>()).add(sub);
        return () -> {
            List<Subscriber> list = subscribers.get(topic);
            // remove uses record equality and takes the first match. An emptied list stays in the
            // map.
            if (list != null) list.remove(sub);
        };
    }

    /**
     * Delivers {@code payload} to every subscriber of {@code topic}. Synchronous on the caller's thread.
     * Returns the number of handlers that completed without throwing.
     * Individual handler throws are logged and swallowed - one bad subscriber must not break the publisher nor other subscribers.
     */
    public <T> int publish(Topic<T> topic, T payload) {
        Objects.requireNonNull(topic, "topic");
        Objects.requireNonNull(payload, "payload");
        List<Subscriber> list = subscribers.get(topic);
        if (list == null) return 0;
        int delivered = 0;
        for (Subscriber sub : list) {
            try {
                // A cast failure is caught below like any handler throw and is not counted as
                // delivered.
                sub.handler().accept(topic.payloadType().cast(payload));
                delivered++;
            } catch (Throwable t) {
                InterlinkMod.LOGGER.error("[{}] subscriber for {} threw an exception", sub.ownerModId(), topic, t);
            }
        }
        return delivered;
    }

    /**
     * Number of subscribers for {@code topic}.
     */
    public int subscriberCount(Topic<?> topic) {
        List<Subscriber> list = subscribers.get(topic);
        return list == null ? 0 : list.size();
    }

    // =====================================================================
    // Request/reply - Channel<Q,R>
    // =====================================================================

    /**
     * Registers {@code function} to answer requests sent on {@code channel}. A {@code null}
     * answer counts as "this handler can't answer". Handlers are ranked by descending
     * {@code priority}, ties broken by mod id. A second handler from the same mod is ignored.
     * <p>Cancelling the subscription unregisters the handler.
     */
    public <Q, R> Subscription handle(Channel<Q, R> channel,
                                      String ownerModId,
                                      int priority,
                                      Function<? super Q, ? extends R> function) {
        Objects.requireNonNull(channel, "channel");
        Objects.requireNonNull(ownerModId, "ownerModId");
        Objects.requireNonNull(function, "function");
        @SuppressWarnings("unchecked")
        Handler handler = new Handler(ownerModId, priority, (Function<Object, Object>) function);
        // An array because the compute lambda cannot assign a local variable.
        boolean[] added = {false};
        handlers.compute(channel, (ch, existing) -> {
            List<Handler> next = existing == null ? new ArrayList<>() : new ArrayList<>(existing);
            for (Handler h : next) {
                if (h.ownerModId().equals(ownerModId)) {
                    // Returning the old value leaves the mapping as it was. A mod keeps its first
                    // handler and priority.
                    return existing; // unchanged, reported after the lambda
                }
            }
            next.add(handler);
            // Sorting on every insert keeps the stored list in ranking order, so requests never
            // sort.
            next.sort(HANDLER_ORDER);
            added[0] = true;
            return Collections.unmodifiableList(next);
        });
        if (!added[0]) {
            InterlinkMod.LOGGER.warn("[{}] already handles channel {}; ignoring duplicate handler", ownerModId, channel);
            return () -> {}; // duplicate: there is no handler registered by this call to remove
        }
        // Removes this exact handler record. When the last handler goes, returning null drops the
        // channel key.
        return () -> handlers.computeIfPresent(channel, (ch, existing) -> {
            List<Handler> next = new ArrayList<>(existing);
            next.remove(handler);
            return next.isEmpty() ? null : Collections.unmodifiableList(next);
        });
    }

    /**
     * Convenience overload: {@code handle(channel, ownerModId, 0, function)}.
     */
    public <Q, R> Subscription handle(Channel<Q, R> channel,
                                      String ownerModId,
                                      Function<? super Q, ? extends R> function) {
        return handle(channel, ownerModId, /*priority=*/0, function);
    }

    /**
     * Sends {@code request} on {@code channel} and returns the first non-null reply in effective order:
     * the config {@code prefer} handler first if present, then by priority.
     * Returns {@link Optional#empty()} if no handler is registered or all answered {@code null},
     * threw, or returned an object of the wrong type.
     */
    public <Q, R> Optional<R> request(Channel<Q, R> channel, Q request) {
        Objects.requireNonNull(channel, "channel");
        Objects.requireNonNull(request, "request");
        for (Handler h : effective(channel)) {
            Object answer = invoke(channel, h, request);
            // Cannot fail: invoke has already checked the answer against responseType.
            if (answer != null) return Optional.of(channel.responseType().cast(answer));
        }
        return Optional.empty();
    }

    /**
     * Sends {@code request} on {@code channel} to every effective handler and returns each non-null
     * response, in effective order. Empty list means no handler answered.
     * Same isolation rules as {@link #request}.
     */
    public <Q, R> List<Response<R>> requestAll(Channel<Q, R> channel, Q request) {
        Objects.requireNonNull(channel, "channel");
        Objects.requireNonNull(request, "request");
        List<Response<R>> out = new ArrayList<>();
        for (Handler h : effective(channel)) {
            Object answer = invoke(channel, h, request);
            if (answer != null) out.add(new Response<>(h.ownerModId(), channel.responseType().cast(answer)));
        }
        return Collections.unmodifiableList(out);
    }

    /**
     * Replaces the channel override map from config.
     * Takes effect immediately because {@link #request}/{@link #requestAll} read it live.
     * Keys are {@code Channel.id().toString()}.
     */
    public void setOverrides(Map<String, ServiceOverride> byChannelId) {
        // Map.copyOf snapshots the caller's map and throws on null keys or values.
        overrides = Map.copyOf(byChannelId);
    }

    /**
     * Current override map
     */
    public Map<String, ServiceOverride> overrides() {
        return overrides;
    }

    /**
     * The handlers that actually get the request, best first: not blocked,
     * with the preferred one promoted to the front if it's present.
     * The raw priority/tie-break order is preserved behind it (only the front changes),
     * so a preferred mod that isn't installed leaves the normal ranking intact.
     */
    private List<Handler> effective(Channel<?, ?> channel) {
        List<Handler> raw = handlers.getOrDefault(channel, List.of());
        // Overrides are keyed by the id string, so one override applies to every Channel with that
        // id whatever its types.
        ServiceOverride ov = overrides.get(channel.id().toString());
        if (ov == null) {
            return raw;
        }
        List<Handler> out = new ArrayList<>(raw.size());
        Handler preferred = null;
        for (Handler h : raw) {
            // Blocking is checked first, so a mod that is both blocked and preferred is dropped.
            if (ov.blocked().contains(h.ownerModId())) {
                continue;
            }
            // A null prefer means the override only blocks.
            if (ov.prefer() != null && h.ownerModId().equals(ov.prefer())) {
                preferred = h;
                continue;
            }
            out.add(h);
        }
        // Raw [a p10, b p5, c p0] with prefer c and block a gives [c, b].
        if (preferred != null) out.add(0, preferred);
        return out;
    }

    /**
     * Every channel with more than one handler or with handlers blocked by an override,
     * ranked best-first with overrides applied, with the winner, why it won, and the blocked handlers.
     */
    public List<ServiceRegistry.Conflict> conflicts() {
        List<ServiceRegistry.Conflict> out = new ArrayList<>();
        for (Map.Entry<Channel<?, ?>, List<Handler>> e : handlers.entrySet()) {
            Channel<?, ?> ch = e.getKey();
            List<Handler> raw = e.getValue();
            List<Handler> eff = effective(ch);
            // Skips channels with a single handler and nothing blocked. A shorter effective list
            // means something was blocked.
            if (raw.size() < 2 && eff.size() == raw.size()) continue;

            List<String> ranking = new ArrayList<>();
            for (Handler h : eff) ranking.add(h.ownerModId());
            List<String> blocked = new ArrayList<>();
            // Mod ids are unique within a channel because handle ignores duplicates, so a name
            // check is enough.
            for (Handler h : raw) if (!ranking.contains(h.ownerModId())) {
                blocked.add(h.ownerModId());
            }

            ServiceOverride ov = overrides.get(ch.id().toString());
            ServiceRegistry.WinReason reason;
            if (eff.isEmpty()) {
                reason = ServiceRegistry.WinReason.NONE;
            } else if (ov != null && eff.get(0).ownerModId().equals(ov.prefer())
                    && !raw.get(0).ownerModId().equals(ov.prefer())) {
                reason = ServiceRegistry.WinReason.OVERRIDE;
            } else if (eff.size() == 1) {
                reason = ServiceRegistry.WinReason.ONLY_PROVIDER;
            } else if (eff.get(0).priority() == eff.get(1).priority()) {
                reason = ServiceRegistry.WinReason.TIE_BROKEN_BY_ID;
            } else {
                reason = ServiceRegistry.WinReason.PRIORITY;
            }

            out.add(new ServiceRegistry.Conflict(
                    ch.id().toString(),
                    ch.requestType().getSimpleName() + "->" + ch.responseType().getSimpleName(),
                    eff.isEmpty() ? null : eff.get(0).ownerModId(),
                    reason,
                    ranking,
                    blocked));
        }
        // Sorted by id so log, file and command output stay in a stable order.
        out.sort(Comparator.comparing(ServiceRegistry.Conflict::serviceId));
        return out;
    }

    /**
     * Drops every subscriber and request handler owned by {@code ownerModId}. Returns how many entries
     * were removed.
     */
    public int removeOwner(String ownerModId) {
        Objects.requireNonNull(ownerModId, "ownerModId");
        int removed = 0;
        for (List<Subscriber> list : subscribers.values()) {
            List<Subscriber> mine = list.stream()
                    .filter(s -> s.ownerModId().equals(ownerModId)).toList();
            // Emptied subscriber lists stay in the map, and subscriberCount reports 0 for them.
            list.removeAll(mine);
            removed += mine.size();
        }
        // Iterates over a copy of the keys because computeIfPresent may remove keys during the
        // loop.
        for (Channel<?, ?> ch : new ArrayList<>(handlers.keySet())) {
            int[] n = {0};
            handlers.computeIfPresent(ch, (c, existing) -> {
                List<Handler> next = new ArrayList<>();
                for (Handler h : existing) {
                    if (h.ownerModId().equals(ownerModId)) {
                        n[0]++;
                    } else {
                        next.add(h);
                    }
                }
                return next.isEmpty() ? null : Collections.unmodifiableList(next);
            });
            removed += n[0];
        }
        return removed;
    }

    /**
     * Number of handlers registered for {@code channel}.
     */
    public int handlerCount(Channel<?, ?> channel) {
        return handlers.getOrDefault(channel, List.of()).size();
    }

    /**
     * Shared by {@link #request} and {@link #requestAll}: calls one handler, logging and
     * swallowing its exception and refusing a mis-typed answer.
     */
    private static Object invoke(Channel<?, ?> channel, Handler h, Object request) {
        Object answer;
        try {
            // A request that fails the requestType cast is logged and skipped like a handler
            // throw.
            answer = h.function().apply(channel.requestType().cast(request));
        } catch (Throwable t) {
            InterlinkMod.LOGGER.error("[{}] handler for {} threw an exception",
                    h.ownerModId(), channel, t);
            return null;
        }
        // A null answer passes through unchanged and means the handler cannot answer.
        if (answer != null && !channel.responseType().isInstance(answer)) {
            InterlinkMod.LOGGER.error("[{}] handler for {} returned {} instead of {}",
                    h.ownerModId(), channel,
                    answer.getClass().getName(), channel.responseType().getName());
            return null;
        }
        return answer;
    }
}
