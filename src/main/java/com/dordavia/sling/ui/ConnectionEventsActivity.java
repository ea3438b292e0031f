/*
 * Registers with channel 15 between onStart and onStop and folds its four connection events into a
 * single item event 101 for the listener. Every other event falls through to
 * NavigationActivity.eventNotify.
 */
package com.dordavia.sling.ui;

import com.framework.core.events.EventManager;

/**
 * The part ScrHome and ScrCatalogue share: while started, the connection changes of channel 15
 * (events 36, 37, 70 and 74) reach the hosted fragment as event 101.
 */
abstract class ConnectionEventsActivity extends NavigationActivity {
    /**
     * While null, the forwarded events are dropped. It is read on the UI thread when each posted
     * event runs, not when the event arrives.
     */
    ItemEventListener itemEventListener;

    @Override
    public void onStart() {
        super.onStart();
        EventManager.getInstance().getChannel(15).register(this, 1000);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventManager.getInstance().getChannel(15).unregister(this);
    }

    @Override
    public int eventNotify(int eventId, final Object data) {
        switch (eventId) {
            case 36:
            case 37:
            case 70:
            case 74:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (itemEventListener != null) itemEventListener.onItemEvent(101, data);
                    }
                });
                return 2;
        }
        return super.eventNotify(eventId, data);
    }
}
