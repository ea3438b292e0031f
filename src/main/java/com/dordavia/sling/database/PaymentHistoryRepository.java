/*
 * Stores and lists payment records in payment_history on the shared database inherited from
 * BaseDao. save maps each PaymentHistoryItem field to a column of the same name and replaces any
 * clashing row. getPaymentHistoryList reads back only the signed-in user's rows, newest first, and
 * rebuilds each item column by column, so the two methods must agree on column names.
 */
package com.dordavia.sling.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.dordavia.sling.model.payment.PaymentHistoryItem;

import java.util.ArrayList;

/**
 * The current user's payments in payment_history, one row per order id.
 */
public class PaymentHistoryRepository extends BaseDao {
    /**
     * Created eagerly, so the database handle is taken from MasterDatabase when this class first
     * loads.
     */
    private static final PaymentHistoryRepository INSTANCE = new PaymentHistoryRepository();

    private PaymentHistoryRepository() {
        super();
    }

    public static PaymentHistoryRepository getInstance() {
        return INSTANCE;
    }

    /**
     * Replaces the row with the same order id.
     */
    public boolean save(PaymentHistoryItem item) {
        ContentValues values = new ContentValues();
        values.put("userName", item.getUserName());
        values.put("planId", item.getPlanId());
        values.put("paymentMethodId", item.getPaymentMethodId());
        values.put("transactionId", item.getTransactionId());
        values.put("amount", item.getAmount());
        values.put("currencyCode", item.getCurrencyCode());
        values.put("orderId", item.getOrderId());
        values.put("paymentMode", item.getPaymentMode());
        values.put("paymentTS", item.getPaymentTS());
        values.put("paymentStatus", item.getPaymentStatus());
        values.put("paymentStatusCode", item.getPaymentStatusCode());
        values.put("slingTxnId", item.getSlingTxnId());
        values.put("catalogueId", item.getCatalogueId());
        values.put("categoryId", item.getCategoryId());
        values.put("productId", item.getProductId());
        // replace2 returns -1 when the write fails. Any other value counts as success.
        return database.replace2("payment_history", null, values) != -1;
    }

    /**
     * Newest payment first; empty while nobody is signed in.
     */
    public ArrayList<PaymentHistoryItem> getPaymentHistoryList() {
        ArrayList<PaymentHistoryItem> items = new ArrayList<>();
        String userName = UserSession.getInstance().getUserName();
        // Returning early avoids passing a null user name as a selection argument.
        if (userName == null) {
            return items;
        }
        // The SQL orders rows by paymentTS descending, so the list needs no sorting afterwards.
        Cursor cursor = database.query2(false, "payment_history", null, "userName=?", new String[]{userName},
                null, null, "paymentTS DESC", null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Arguments follow the PaymentHistoryItem constructor's parameter order. Each
                // column is looked up by name, so the order of columns in the table does not
                // matter.
                items.add(new PaymentHistoryItem(cursor.getString(cursor.getColumnIndex("userName")),
                        cursor.getInt(cursor.getColumnIndex("planId")),
                        cursor.getInt(cursor.getColumnIndex("paymentMethodId")),
                        cursor.getString(cursor.getColumnIndex("transactionId")),
                        cursor.getDouble(cursor.getColumnIndex("amount")),
                        cursor.getString(cursor.getColumnIndex("currencyCode")),
                        cursor.getString(cursor.getColumnIndex("orderId")),
                        cursor.getString(cursor.getColumnIndex("paymentMode")),
                        cursor.getLong(cursor.getColumnIndex("paymentTS")),
                        cursor.getString(cursor.getColumnIndex("paymentStatus")),
                        cursor.getInt(cursor.getColumnIndex("paymentStatusCode")),
                        cursor.getString(cursor.getColumnIndex("slingTxnId")),
                        cursor.getInt(cursor.getColumnIndex("catalogueId")),
                        cursor.getInt(cursor.getColumnIndex("categoryId")),
                        cursor.getInt(cursor.getColumnIndex("productId"))));
            }
            // Closed once every row has been read.
            cursor.close();
        }
        return items;
    }
}
