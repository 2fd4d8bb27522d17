/*
 * Turns annotated methods into event subscriptions when an instance is built. The constructor
 * walks the concrete class and its superclasses and reflects over their declared methods. Each
 * Subscribe method gets one EventDispatcher per listed event id, registered with the shared
 * EventPublisher. detach later removes every subscription this instance holds.
 */
package com.draviza.sdk.event;

import java.lang.reflect.Method;

/**
 * A receiver of SDK events: on construction the {@link Subscribe} methods of its class are
 * registered with the {@link EventPublisher}; {@link #detach()} removes them.
 */
public abstract class BaseReceiver {

    protected BaseReceiver() {
        // Stops before BaseReceiver itself, so only subclass methods are scanned;
        // getDeclaredMethods also returns private ones.
        for (Class<?> type = getClass(); type != BaseReceiver.class; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                Subscribe subscribe = method.getAnnotation(Subscribe.class);
                if (subscribe == null) {
                    continue;
                }
                // One method may list several ids, and each id becomes its own subscription, so
                // the method runs once per matching publish.
                for (int event : subscribe.event()) {
                    EventPublisher.instance().register(this, event, new EventDispatcher(this, method));
                }
            }
        }
    }

    /**
     * Stops this receiver from getting events.
     */
    public void detach() {
        EventPublisher.instance().unregister(this);
    }
}
