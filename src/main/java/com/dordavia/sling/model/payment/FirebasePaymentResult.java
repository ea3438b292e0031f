package com.dordavia.sling.model.payment;

/**
 * Status of a carrier transaction as the realtime database reports it: an ordinal of
 * PaymentController.PaymentStatus and the amount as text.
 */
public class FirebasePaymentResult
{
    private int status;
    private String amount;

    public FirebasePaymentResult(int status, String amount)
    {
        this.status = status;
        this.amount = amount;
    }

    public int getStatus()
    {
        return status;
    }

    public String getAmount()
    {
        return amount;
    }
}
