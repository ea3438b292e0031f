// Stand-in for the Fortumo SDK's PaymentSession: the events awaited and the actions queued for one payment.
package mp.lib.model;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import mp.lib.DcbEvent;

public class PaymentSession {

    final List<DcbEvent> events = new ArrayList<>();
    final ActionQueue actionQueue = new ActionQueue();
    final Object lock = new Object();

    static class ActionQueue {
        private final LinkedList<Action> actions = new LinkedList<>();

        synchronized void enqueue(Action action) {
            actions.add(action);
        }
    }
}
