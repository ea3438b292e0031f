// Stand-in for the Fortumo SDK's PaymentRequest2 (vendor jar, not served here): an SMS payment in progress; nothing here creates one.
package mp.lib.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Declares only abstract accessors and steps of a payment request, so every behaviour comes from a
 * subclass.
 */
public abstract class PaymentRequest2 {

    public abstract String getServiceId();

    public abstract String getProductId();

    public abstract int getState();

    public abstract void setState(int state);

    public abstract boolean isValid();

    public abstract boolean isPersistent();

    public abstract boolean save(SQLiteDatabase database);

    public abstract void prepare(Context context);

    public abstract String buildMessage(String userId);

    public abstract String getRecipient();

    public abstract long getMessageId();

    public abstract String getResultData();

    public abstract void setErrorMessage(String message);

    public abstract String getConfirmationKeyword();

    public abstract String getConfirmationPattern();

    public abstract String getFailureKeyword();

    public abstract String getFailedPattern();

    public abstract int getVerificationType();

    public abstract String getVerificationKeyword();

    public abstract void setVerificationMessage(String message);
}
