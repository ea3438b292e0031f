/*
 * Shows the expert activity page in a WebView with JavaScript enabled and keeps every link inside
 * that view. While a page loads, the WebView is hidden, a progress panel is shown and
 * swipe-to-refresh is disabled. When the page finishes, the WebView returns and the swipe control
 * is enabled again. Pull-to-refresh reloads the current page, and screen tracking runs from
 * onResume to onPause.
 */
package com.dordavia.sling.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dordavia.sling.analytics.AnalyticsEvent;
import com.dordavia.sling.analytics.AnalyticsHelper;
import com.dordavia.sling.controller.LiveChatController;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.util.NetworkUtils;
import com.dordavia.sling.util.UiUtils;

public class ExpertWebFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    SwipeRefreshLayout refreshLayout;
    LinearLayout progressContainer;
    private String url;
    private WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frg_expert_activity, null);
        // The URL is read from LiveChatController once per view creation, so later changes to it
        // appear only when the view is recreated.
        url = LiveChatController.getInstance().getExpertActivityUrl();
        progressContainer = (LinearLayout) view.findViewById(R.id.progressContainer);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.srlWebViewContainer);
        webView = (WebView) view.findViewById(R.id.wvContainer);
        refreshLayout.setOnRefreshListener(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new ExpertWebViewClient());
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        webView.loadUrl(url);

        // The page load starts even when offline; the toast only tells the user why it may fail.
        if (!NetworkUtils.isNetworkAvailable()) {
            UiUtils.showResToast(R.string.msg_not_connected_to_internet, Toast.LENGTH_SHORT);
        }

        return view;
    }

    @Override
    public void onRefresh() {
        // The swipe control stays disabled until onPageFinished, so a second refresh cannot start
        // during a reload.
        refreshLayout.setEnabled(false);
        refreshLayout.setRefreshing(true);
        webView.reload();
    }

    private class ExpertWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The requested page is loaded in this WebView.
            view.loadUrl(request.getUrl().toString());
            // Returning true tells WebView the navigation was handled here, which stops it from
            // passing the link to another app.
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            UiUtils.setVisibleOrGone(webView, true);
            UiUtils.setVisibleOrGone(progressContainer, false);
            refreshLayout.setEnabled(true);
            refreshLayout.setRefreshing(false);
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            UiUtils.setVisibleOrGone(webView, false);
            UiUtils.setVisibleOrGone(progressContainer, true);
            refreshLayout.setEnabled(false);
            // The swipe spinner is turned off because the progress panel shows the loading state.
            refreshLayout.setRefreshing(false);
            super.onPageStarted(view, url, favicon);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        AnalyticsEvent event = new AnalyticsEvent.AnalyticsEventBuilder().setScreenName(getString(R.string.anl_scr_expert_activity)).build();
        AnalyticsHelper.getInstance().trackScreen(getActivity(), "FrgExpertActivity", event);
    }

    @Override
    public void onPause() {
        super.onPause();
        AnalyticsHelper.getInstance().endScreen(getActivity(), "FrgExpertActivity");
    }
}
