package com.framework.core.events;

import java.util.ArrayList;

/**
 * One channel of {@link EventManager}. Listeners are called in order of priority, highest first,
 * and in order of registration within one priority.
 */
public final class EventChannel {

    private static final int NOT_HANDLED = 3;

    private final ArrayList<EventListener> listeners = new ArrayList<>();
    private final ArrayList<Integer> priorities = new ArrayList<>();

    EventChannel() {
    }

    /**
     * A listener that is already registered stays as it is.
     */
    public synchronized void register(EventListener listener, int priority) {
        if (listeners.contains(listener)) {
            return;
        }
        int i = 0;
        while (i < priorities.size() && priorities.get(i) >= priority) {
            i++;
        }
        listeners.add(i, listener);
        priorities.add(i, priority);
    }

    public synchronized void unregister(EventListener listener) {
        int i = listeners.indexOf(listener);
        if (i >= 0) {
            listeners.remove(i);
            priorities.remove(i);
        }
    }

    /**
     * Calls the listeners on the caller's thread. A listener unregistered while the event is
     * delivered is not called after that. Returns the first result other than 3 (not handled),
     * or 3.
     */
    public int post(int what, Object data) {
        EventListener[] snapshot;
        synchronized (this) {
            snapshot = listeners.toArray(new EventListener[0]);
        }
        int result = NOT_HANDLED;
        for (EventListener listener : snapshot) {
            synchronized (this) {
                if (!listeners.contains(listener)) {
                    continue;
                }
            }
            int r = listener.eventNotify(what, data);
            if (result == NOT_HANDLED) {
                result = r;
            }
        }
        return result;
    }
}
