/*
 * Runs one Razorpay checkout and reports its outcome to the activity that started it. onCreate
 * reads the order id, amount and customer details from the intent extras, builds the checkout
 * options JSON and opens Checkout. Razorpay then calls onPaymentSuccess or onPaymentError, which
 * read the orderId and amount fields saved in onCreate and return them with a status. Any
 * exception while building or opening ends the activity with a toast and no result.
 */
package com.dordavia.sling.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.dordavia.sling.controller.CatalogueController;
import com.dordavia.sling.controller.PaymentController;
import com.dordavia.sling.controller.SubscriptionController;
import com.dordavia.sling.database.UserSession;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.model.catalogue.Product;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.UiUtils;
import com.framework.core.logging.AppLogger;
import com.razorpay.Checkout;
import com.razorpay.PaymentResultListener;

import org.json.JSONObject;

public class ScrRazorPayment extends BaseActivity implements PaymentResultListener {
    public static String TAG2 = "ScrRazorPayment";
    private String orderId;
    private String amount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Checkout co = new Checkout();
        co.setImage(R.mipmap.ic_launcher);
        final Bundle bundle = getIntent().getExtras();
        orderId = bundle.getString("EXTRA_ORDER_ID");
        amount = bundle.getString("EXTRA_AMOUNT");
        String email = bundle.getString("EXTRA_EMAIL_ID");
        String contact = bundle.getString("EXTRA_CONTACT");
        bundle.getInt("EXTRA_PAYMENT_METHOD");
        try {
            JSONObject options = new JSONObject();
            options.put("name", getString(com.dordavia.sling.expert.R.string.app_name));
            options.put("description", orderId);
            options.put("currency", "INR");
            options.put("amount", amount);
            // The final description depends on subscription state: an upgrade sentence for active
            // subscribers, else the current product's name, or an empty string when that product
            // is not found.
            if (SubscriptionController.getInstance().hasActiveSubscription()) {
                options.put("description", getString(R.string.lbl_upgrade_to_premium_sentence_case));
            } else {
                final Product product = CatalogueController.getInstance()
                        .getProduct(CatalogueController.getInstance().getCurrentProductId());
                if (product != null)
                    options.put("description", product.getProductName());
                else
                    options.put("description", "");
            }
            JSONObject preFill = new JSONObject();
            preFill.put("email", StringUtils.isNotBlank(email) ? email : "");
            preFill.put("contact", StringUtils.isNotBlank(contact) ? contact : "");
            options.put("prefill", preFill);
            JSONObject notes = new JSONObject();
            // Notes carry the app's order id and, only when non-blank, the session user name.
            notes.put("utterOrderId", orderId);
            String utterUserId = UserSession.getInstance().getUserName();
            if (StringUtils.isNotBlank(utterUserId)) {
                notes.put("utterUserId", utterUserId);
            }
            options.put("notes", notes);
            co.open(ScrRazorPayment.this, options);
            JSONObject theme = new JSONObject();
            // Drops the alpha byte before hex formatting: a primary of 0xFF3F51B5 masks to
            // 0x3F51B5 and becomes "#3f51b5".
            theme.put("color", "#" + Integer.toHexString(getResources().getColor(R.color.primary) & 0x00FFFFFF));
            options.put("theme", theme);
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.log(Log.DEBUG, TAG2, e.getMessage());
            UiUtils.showResToast(R.string.error_occurred, Toast.LENGTH_SHORT);
            finish();
        }
    }

    @Override
    public void onPaymentSuccess(String txnId) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("EXTRA_AMOUNT", amount);
        resultIntent.putExtra("EXTRA_ORDER_ID", orderId);
        // The status travels as the enum's ordinal, so reordering PaymentStatus changes what
        // callers decode.
        resultIntent.putExtra("EXTRA_PAYMENT_STATUS", PaymentController.PaymentStatus.SUCCESS.ordinal());
        resultIntent.putExtra("EXTRA_TXN_ID", txnId);
        AppLogger.log(Log.DEBUG, TAG2, "onPaymentSuccess");
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    @Override
    public void onPaymentError(int i, String s) {
        Intent resultIntent = new Intent();

        resultIntent.putExtra("EXTRA_AMOUNT", amount);
        resultIntent.putExtra("EXTRA_ORDER_ID", orderId);
        // Error code 0 is reported as PENDING and any other code as FAILED; both outcomes still
        // return RESULT_OK, so callers must read EXTRA_PAYMENT_STATUS rather than the result code.
        resultIntent.putExtra("EXTRA_PAYMENT_STATUS", i == 0 ? PaymentController.PaymentStatus.PENDING.ordinal() : PaymentController.PaymentStatus.FAILED.ordinal());
        AppLogger.log(Log.DEBUG, TAG2, "onPaymentError: code" + i + "| s:" + s);
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }
}
