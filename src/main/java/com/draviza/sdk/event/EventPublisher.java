/*
 * A process-wide event bus that maps integer event ids to lists of subscriptions. BaseReceiver
 * registers its dispatchers here. publish walks the list for one id and calls each dispatcher with
 * the arguments. Receivers are held only through weak references, and a subscription is pruned
 * when its dispatcher reports no call and its receiver has been collected. Lists are
 * copy-on-write, so removing entries during iteration doesn't disturb the loop in progress.
 */
package com.draviza.sdk.event;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Publishes SDK events to the methods that receivers subscribed with {@link Subscribe}.
 */
public class EventPublisher {

    /**
     * Keyed by event id; a list exists only after the first registration for that id.
     */
    private final Map<Integer, List<Subscription>> subscriptions = new ConcurrentHashMap<>();

    private EventPublisher() {
    }

    /**
     * @return the only publisher
     */
    public static EventPublisher instance() {
        // The holder class is initialised on first call, which gives one lazily built instance
        // without explicit locking.
        return PublisherHolder.sInstance;
    }

    private static class PublisherHolder {
        static final EventPublisher sInstance = new EventPublisher();
    }

    /**
     * Calls every method subscribed to the event with the published arguments. Dispatchers whose
     * receiver is gone are forgotten.
     *
     * @param eventType the event id, see {@link SDKEventKey}
     * @param info      the event's arguments
     */
    public void publish(int eventType, Object... info) {
        List<Subscription> list = subscriptions.get(eventType);
        // An id nobody ever subscribed to is a no-op.
        if (list == null) {
            return;
        }
        for (Subscription subscription : list) {
            // Dispatch happens first; a subscription is dropped only when it returned false and
            // its receiver is also gone. A false result from a live receiver keeps the
            // subscription.
            if (!subscription.dispatcher.dispatch(info) && subscription.receiver.get() == null) {
                list.remove(subscription);
            }
        }
    }

    void register(BaseReceiver receiver, int eventType, IEventDispatcher dispatcher) {
        List<Subscription> list = subscriptions.get(eventType);
        if (list == null) {
            list = new CopyOnWriteArrayList<>();
            subscriptions.put(eventType, list);
        }
        // Nothing checks for duplicates, so registering the same receiver and method twice makes
        // it run twice per publish.
        list.add(new Subscription(receiver, dispatcher));
    }

    void unregister(BaseReceiver receiver) {
        for (List<Subscription> list : subscriptions.values()) {
            for (Subscription subscription : list) {
                // Compares by identity, and scans the lists of every event id, since a receiver
                // may sit under several.
                if (subscription.receiver.get() == receiver) {
                    list.remove(subscription);
                }
            }
        }
    }

    private static class Subscription {
        /**
         * Weak, so a subscription alone doesn't keep a receiver alive; the dispatcher is held
         * strongly.
         */
        final WeakReference<BaseReceiver> receiver;
        final IEventDispatcher dispatcher;

        Subscription(BaseReceiver receiver, IEventDispatcher dispatcher) {
            this.receiver = new WeakReference<>(receiver);
            this.dispatcher = dispatcher;
        }
    }
}
