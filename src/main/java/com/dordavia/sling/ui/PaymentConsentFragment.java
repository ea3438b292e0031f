/*
 * Shows a payment consent web page in a WebView and hooks the fragment into the hosting
 * BaseActivity's back handling. onCreate passes the fragment's argument bundle to
 * FirebaseStorylineController.subscribeToTransactionStatus, and onCreateView reads the page
 * address from that same bundle under CONSENT_URL. Both steps therefore depend on arguments being
 * set before the fragment is created. The nested WebViewClient shows a progress container around
 * each page load. The back-press interceptor registered in onCreateView is cleared again in
 * onDestroyView.
 */
package com.dordavia.sling.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.framework.core.logging.AppLogger;
import com.dordavia.sling.controller.FirebaseStorylineController;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.UiUtils;

public class PaymentConsentFragment extends BaseFragment implements BaseActivity.BackPressInterceptor {


    private static String TAG = "FrgPaymentConsent";
    WebView webView;
    LinearLayout progressContainer;

    /**
     * Captured in onCreate, so onCreateView can read the consent address from it; onCreate must
     * run first.
     */
    Bundle args = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        args = getArguments();
        AppLogger.log(Log.DEBUG, TAG, "calling subscribeToTransactionStatus");
        FirebaseStorylineController.getInstance().subscribeToTransactionStatus(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frg_payment_consent, container, false);
        progressContainer = (LinearLayout) view.findViewById(R.id.progressContainer);
        String consentUrl = args.getString("CONSENT_URL");

        ((BaseActivity)getActivity()).setBackPressInterceptor(this);

        // A blank or missing address skips all WebView setup and only shows a generic error toast;
        // the toast's second argument, 0, has the same value as Toast.LENGTH_SHORT.
        if (StringUtils.isNotBlank(consentUrl)) {
            webView = (WebView) view.findViewById(R.id.webviewConsentPage);
            webView.setWebViewClient(new ConsentWebViewClient());
            if (webView.getSettings() != null) {
                webView.getSettings().setJavaScriptEnabled(true);
            }
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            webView.loadUrl(consentUrl);
        } else {
            UiUtils.showToast(getString(R.string.error_something_went_wrong),0);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ((BaseActivity)getActivity()).setBackPressInterceptor(null);
    }

    @Override
    public boolean intercept() {
        // Runs while this fragment's view exists, because onCreateView registers it and
        // onDestroyView clears it. Each call fires a service call with fixed arguments and returns
        // false.
        AppLogger.log(Log.DEBUG, TAG, "onBackPressed called");
        ServiceInvoker.invokeService(3, 214, null);
        return false;
    }

    private class ConsentWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Every started load shows the container and every finished load hides it, so
            // redirects show it again until the last page finishes.
            progressContainer.setVisibility(View.GONE);
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            progressContainer.setVisibility(View.VISIBLE);
            super.onPageStarted(view, url, favicon);
        }
    }
}
