package com.draviza.sdk.event;

/**
 * Delivers one published event to one subscriber.
 */
public interface IEventDispatcher {

    /**
     * Delivers the published arguments.
     *
     * @param args the event's arguments
     * @return true when the subscriber was called
     */
    boolean dispatch(Object... args);
}
