package com.framework.core.events;

/**
 * Receives the events posted on the channels it is registered on.
 */
public interface EventListener {

    /**
     * Called on the posting thread. Returns 2 when the event was handled, 3 when it was not.
     */
    int eventNotify(int what, Object data);
}
