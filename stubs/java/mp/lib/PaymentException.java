// Stand-in for the Fortumo SDK's PaymentException: a payment error with its code.
package mp.lib;

import java.io.IOException;

public class PaymentException extends IOException {

    private final int errorCode;

    public PaymentException(boolean fatal, int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
