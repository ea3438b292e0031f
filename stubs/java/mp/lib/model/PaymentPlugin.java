// Stand-in for the Fortumo SDK's PaymentPlugin: a way to pay (SMS); keeps the requests under way.
package mp.lib.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * All plugins share one request list; start adds to it under its lock, then calls register.
 */
public abstract class PaymentPlugin {

    static final List<PaymentRequest2> requests = new LinkedList<>();

    protected Context context;
    protected SQLiteDatabase database;
    protected Listener listener;
    protected Observer observer;
    protected Thread thread;

    public void start(PaymentRequest2 request, Map map) {
        synchronized (requests) {
            requests.add(request);
        }
        register();
    }

    public abstract void stop();

    public abstract void onEvent(String message, String paramJSONObject);

    public abstract void register();

    public interface Listener {
        void onEvent(String action, String resultData);

        void onFailure(PaymentRequest2 request);
    }

    public interface Observer {
        void onStateChanged();
    }
}
