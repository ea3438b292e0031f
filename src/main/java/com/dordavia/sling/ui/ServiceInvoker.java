/*
 * Posts a message code and payload to an EventManager channel and returns what post returns.
 */
package com.dordavia.sling.ui;

import com.framework.core.events.EventManager;

public class ServiceInvoker {

    public static int invokeService(int id, int what, Object data) {
        return EventManager.getInstance().getChannel(id).post(what, data);
    }
}
