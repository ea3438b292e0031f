/*
 * A singleton bus that hands out channels by int id, creating a channel the first time its id is
 * asked for.
 */
package com.framework.core.events;

import android.util.SparseArray;

/**
 * The app's event bus: channels by int id, each created on first use.
 */
public final class EventManager {

    private static final EventManager instance = new EventManager();

    private final SparseArray<EventChannel> channels = new SparseArray<>();

    private EventManager() {
    }

    public static EventManager getInstance() {
        return instance;
    }

    /**
     * This method is synchronized, so two threads asking for a new id get the same channel.
     */
    public synchronized EventChannel getChannel(int channelId) {
        EventChannel channel = channels.get(channelId);
        if (channel == null) {
            channel = new EventChannel();
            channels.put(channelId, channel);
        }
        return channel;
    }
}
