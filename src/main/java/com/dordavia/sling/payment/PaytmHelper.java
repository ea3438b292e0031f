/*
 * Runs a Paytm payment in two steps and reports the outcome as a PaymentResult through
 * ServiceInvoker. requestChecksum stores the context and posts order details as JSON to the
 * checksum endpoint. The reply arrives later in eventNotify, which this singleton receives because
 * its constructor registers it on event channel 3. A parsed PaytmPSConfig then drives
 * startTransaction, which hands the server's values to the Paytm SDK using the stored context.
 * Each SDK callback and each failure before the SDK starts sends one result with the same service
 * ids.
 */
package com.dordavia.sling.payment;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.dordavia.sling.UtterApp;
import com.dordavia.sling.communication.ServerEndpoints;
import com.dordavia.sling.communication.ServiceRequests;
import com.dordavia.sling.communication.WebServiceResult;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.model.payment.PaymentResult;
import com.dordavia.sling.model.payment.PaytmPSConfig;
import com.dordavia.sling.status.PaymentProvider;
import com.dordavia.sling.ui.ServiceInvoker;
import com.dordavia.sling.util.JsonUtils;
import com.dordavia.sling.util.StringUtils;
import com.framework.core.events.EventListener;
import com.framework.core.events.EventManager;
import com.framework.core.logging.AppLogger;
import com.paytm.pgsdk.PaytmOrder;
import com.paytm.pgsdk.PaytmPGService;
import com.paytm.pgsdk.PaytmPaymentTransactionCallback;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class PaytmHelper implements EventListener {

    private static final PaytmHelper INSTANCE = new PaytmHelper();

    /**
     * Context from the latest requestChecksum. startTransaction passes it to the SDK, so a
     * transaction started without an earlier checksum request has none.
     */
    private Context context;

    private PaytmHelper() {
        registerEventListener();
    }

    public static PaytmHelper getInstance() {
        return INSTANCE;
    }

    /**
     * A blank mobile number or email is left out of the body rather than sent empty. Order id,
     * customer id and amount are always put into the map.
     */
    public void requestChecksum(PaymentParams paymentParams, Context context) {
        this.context = context;

        Map<String, String> params = new HashMap<>();

        params.put("ORDER_ID", paymentParams.getOrderId());
        params.put("CUST_ID", paymentParams.getCustomerId());
        params.put("TXN_AMOUNT", paymentParams.getAmount());

        if (StringUtils.isNotBlank(paymentParams.getMobileNo())) {
            params.put("MOBILE_NO", paymentParams.getMobileNo());
        }

        if (StringUtils.isNotBlank(paymentParams.getEmail())) {
            params.put("EMAIL", paymentParams.getEmail());
        }

        String jsonBody = JsonUtils.toJson(params);
        // the response is delivered to eventNotify with request id 9188
        ServiceRequests.executeRequest(ServerEndpoints.DeviceLambdaUrls.GET_PAYMENT_PAYTM_CHECKSUM.getUrl(),
                jsonBody, null, 9188, true);

    }

    private void registerEventListener() {
        // Runs once, from the private constructor, so the listener is registered as soon as the
        // singleton is created.
        EventManager.getInstance().getChannel(3).register(this, 1000);
    }

    @Override
    public int eventNotify(int eventUid, Object eventInfo) {

        if (eventUid == 9188) {
            WebServiceResult webServiceResult = (WebServiceResult) eventInfo;
            // A non-zero result type, a status other than 200 and a body that does not parse into
            // PaytmPSConfig each send the same unable-to-reach failure.
            if (webServiceResult.getType() != 0) {
                PaymentResult paymentResult = new PaymentResult(0, PaymentProvider.Paytm, UtterApp.appContext.getResources().getString(R.string.err_paytm_unable_to_reach));
                ServiceInvoker.invokeService(18, 252, paymentResult);
            } else if (webServiceResult.getStatusCode() != 200) {

                PaymentResult paymentResult = new PaymentResult(0, PaymentProvider.Paytm, UtterApp.appContext.getResources().getString(R.string.err_paytm_unable_to_reach));
                ServiceInvoker.invokeService(18, 252, paymentResult);
            } else {
                String responseItemJson = webServiceResult.getBody().toString();
                PaytmPSConfig paytmPSConfig = JsonUtils.fromJson(responseItemJson, PaytmPSConfig.class);

                if (paytmPSConfig != null) {
                    startTransaction(paytmPSConfig);
                } else {
                    PaymentResult paymentResult = new PaymentResult(0, PaymentProvider.Paytm, UtterApp.appContext.getResources().getString(R.string.err_paytm_unable_to_reach));
                    ServiceInvoker.invokeService(18, 252, paymentResult);
                }
            }
            return 2;
        }
        return 3;
    }

    public void startTransaction(PaytmPSConfig paytmPSConfig) {
        String environment = "production";

        PaytmPGService pGService;

        if (environment.equals("production")) {
            pGService = PaytmPGService.getProductionService();
        } else {
            pGService = PaytmPGService.getStagingService();
        }

        // Every value comes from the server reply rather than from PaymentParams, including
        // CHECKSUMHASH and CALLBACK_URL.
        HashMap<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("MID", paytmPSConfig.getMid());
        paramMap.put("CHANNEL_ID", paytmPSConfig.getChannelId());
        paramMap.put("INDUSTRY_TYPE_ID", paytmPSConfig.getIndustryTypeId());
        paramMap.put("WEBSITE", paytmPSConfig.getWebsite());

        paramMap.put("ORDER_ID", paytmPSConfig.getOrderId());
        paramMap.put("CUST_ID", paytmPSConfig.getCustId());

        // As in the checksum request, a blank mobile number or email is left out.
        if (StringUtils.isNotBlank(paytmPSConfig.getMobileNo())) {
            paramMap.put("MOBILE_NO", paytmPSConfig.getMobileNo());
        }
        if (StringUtils.isNotBlank(paytmPSConfig.getEmail())) {
            paramMap.put("EMAIL", paytmPSConfig.getEmail());
        }

        paramMap.put("TXN_AMOUNT", paytmPSConfig.getTxnAmount());
        paramMap.put("CALLBACK_URL", paytmPSConfig.getCallbackUrl());
        paramMap.put("CHECKSUMHASH", paytmPSConfig.getChecksumHash());

        PaytmOrder paytmOrder = new PaytmOrder(paramMap);
        pGService.initialize(paytmOrder, null);
        pGService.startPaymentTransaction(context, true, true, new PaytmPaymentTransactionCallback() {
            @Override
            public void onTransactionResponse(Bundle bundle) {

                AppLogger.log(Log.INFO, "PaytmHelper", "onTransactionResponse :" + bundle);

                // Built from the SDK's response Bundle keys; fields whose key is missing are left
                // as the Bundle returns them.
                PaymentResult paymentResult = new PaymentResult();

                paymentResult.setOrderId(bundle.getString("ORDERID"));

                try {
                    // The date must match "yyyy-MM-dd HH:mm:ss.S". A missing or differently
                    // formatted date is only logged, and txnTs stays unset.
                    String txtDateStr = bundle.getString("TXNDATE");
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
                    Date date = simpleDateFormat.parse(txtDateStr);
                    paymentResult.setTxnTs(date.getTime());
                } catch (Exception e) {
                    AppLogger.log(Log.DEBUG, "PaytmHelper", "error in getting txn_ts");
                }


                paymentResult.setTxnId(bundle.getString("TXNID"));

                paymentResult.setPaymentMethod(PaymentProvider.Paytm);

                // Parsed as a double, so "10.00" gives 10.0.
                paymentResult.setAmount(Double.valueOf(bundle.getString("TXNAMOUNT")));

                String statusCodeStr = bundle.getString("RESPCODE");
                // A blank RESPCODE leaves the status code unset; "01" gives 1.
                if (StringUtils.isNotBlank(statusCodeStr)) {
                    paymentResult.setStatusCode(Integer.parseInt(statusCodeStr));
                }

                // Only TXN_SUCCESS counts as success and keeps the checksum. TXN_FAILURE, PENDING
                // and any other status all become failure, with RESPMSG or "" as the error.
                String errorMessage = bundle.getString("RESPMSG", "");

                // 1 = success, 2 = failure
                switch (bundle.getString("STATUS")) {
                    case "TXN_SUCCESS":
                        paymentResult.setResult(1);
                        paymentResult.setChecksumHash(bundle.getString("CHECKSUMHASH"));
                        break;
                    case "TXN_FAILURE":
                        paymentResult.setResult(2);
                        paymentResult.setErrorMsg(errorMessage);
                        break;
                    case "PENDING":
                        paymentResult.setResult(2);
                        paymentResult.setErrorMsg(errorMessage);
                        break;
                    default:
                        paymentResult.setResult(2);
                        paymentResult.setErrorMsg(errorMessage);
                        break;
                }

                ServiceInvoker.invokeService(18, 252, paymentResult);
            }

            @Override
            public void someUIErrorOccurred(String s) {
                // The SDK's error text becomes the user-facing message as it is.
                AppLogger.log(Log.INFO, "PaytmHelper", "error: someUIErrorOccurred : " + s);
                PaymentResult paymentResult = new PaymentResult(0, PaymentProvider.Paytm, s);
                ServiceInvoker.invokeService(18, 252, paymentResult);
            }

            @Override
            public void networkNotAvailable() {
                // A lost network gives the same unable-to-reach message as a failed checksum
                // request.
                AppLogger.log(Log.INFO, "PaytmHelper", "error: networkNotAvailable ");
                PaymentResult paymentResult = new PaymentResult(0, PaymentProvider.Paytm, UtterApp.appContext.getResources().getString(R.string.err_paytm_unable_to_reach));
                ServiceInvoker.invokeService(18, 252, paymentResult);
            }

            @Override
            public void clientAuthenticationFailed(String s) {
                // The SDK's authentication error text is passed through as the message.
                AppLogger.log(Log.INFO, "PaytmHelper", "error: clientAuthenticationFailed : " + s);
                PaymentResult paymentResult = new PaymentResult(0, PaymentProvider.Paytm, s);
                ServiceInvoker.invokeService(18, 252, paymentResult);
            }

            @Override
            public void onErrorLoadingWebPage(int iniErrorCode, String inErrorMessage, String inFailingUrl) {
                // Only the error message reaches the result; the error code and failing URL are
                // only logged.
                AppLogger.log(Log.INFO, "PaytmHelper", "error: onErrorLoadingWebPage : iniErrorCode(" + iniErrorCode + ") :" + inErrorMessage + "| inFailingUrl : " + inFailingUrl);
                PaymentResult paymentResult = new PaymentResult(0, PaymentProvider.Paytm, inErrorMessage);
                ServiceInvoker.invokeService(18, 252, paymentResult);
            }

            @Override
            public void onBackPressedCancelTransaction() {
                // Back press and cancel send the same back-or-cancel message; onTransactionCancel
                // also ignores its message and Bundle.
                AppLogger.log(Log.INFO, "PaytmHelper", "error: onBackPressedCancelTransaction : ");
                PaymentResult paymentResult = new PaymentResult(0, PaymentProvider.Paytm, UtterApp.appContext.getResources().getString(R.string.err_paytm_back_or_cancel));
                ServiceInvoker.invokeService(18, 252, paymentResult);
            }

            @Override
            public void onTransactionCancel(String inErrorMessage, Bundle inResponse) {
                AppLogger.log(Log.INFO, "PaytmHelper", "error: onTransactionCancel : ");
                PaymentResult paymentResult = new PaymentResult(0, PaymentProvider.Paytm, UtterApp.appContext.getResources().getString(R.string.err_paytm_back_or_cancel));
                ServiceInvoker.invokeService(18, 252, paymentResult);
            }
        });

    }
}
