// Stand-in for the Fortumo SDK's PaymentChecker: no Fortumo server confirms payments here, so every check reports failure.
package mp.lib;

import android.database.sqlite.SQLiteDatabase;

import mp.lib.model.PaymentRequest2;

public class PaymentChecker {

    public PaymentChecker(SQLiteDatabase database) {
    }

    public void setVerbose(boolean verbose) {
    }

    public void check(PaymentRequest2 request, Callback callback, boolean wait, int retries, boolean notify) {
        callback.onReceiveIabFailure();
    }

    public interface Callback {
        void onReceiveIabNotification();

        void onReceiveIabFailure();
    }
}
