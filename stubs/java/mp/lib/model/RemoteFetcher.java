// Stand-in for the Fortumo SDK's RemoteFetcher: the bundle stored from the server; none is ever stored here.
package mp.lib.model;

import android.content.Context;

import mp.lib.PaymentException;

public class RemoteFetcher {

    public RemoteFetcher(Context context, String serviceId, String productId) {
    }

    /** Error code 4: nothing stored, so the caller falls back to the offline XML. */
    public PaymentBundle load() throws PaymentException {
        throw new PaymentException(false, 4, "no stored bundle");
    }

    public void delete() {
    }
}
