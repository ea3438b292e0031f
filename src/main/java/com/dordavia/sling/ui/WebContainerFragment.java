/*
 * Loads a web page named in the fragment arguments and sets the activity title from them. onResume
 * maps that title to an analytics screen name and starts tracking; onPause ends tracking under the
 * same key.
 */
package com.dordavia.sling.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dordavia.sling.analytics.AnalyticsEvent;
import com.dordavia.sling.analytics.AnalyticsHelper;
import com.dordavia.sling.expert.R;

/**
 * Web container fragment can be used for
 * viewing web pages which are displayed within the app.
 */
public class WebContainerFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.frg_web_container, null);

        Bundle location = getArguments();

        // Without arguments, the web view stays empty and the activity title is not changed. A
        // missing title falls back to the settings label.
        if (location != null) {
            String title =
                    location.getString("EXTRA_AB_TITLE", getString(R.string.settings));
            getActivity().setTitle(title);

            String url = location.getString("EXTRA_WEB_PAGE_URL");

            WebView wvContainer = (WebView) contentView.findViewById(R.id.wvContainer);

            wvContainer.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

            wvContainer.loadUrl(url);

        }

        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();

        Bundle locationBundle = getArguments();

        if (locationBundle != null) {

            String strPageTitle =
                    locationBundle.getString("EXTRA_AB_TITLE",
                            getString(R.string.settings));

            // Holds the string resource id of the analytics screen name, with -1 for none. Titles
            // are compared against localized labels; for example, a title equal to the FAQ label
            // selects anl_scr_faq. Any title other than the three listed starts no tracking.
            int position = -1;

            if (strPageTitle.equals(getString(R.string.lbl_about_us))) {
                position = R.string.anl_scr_about;

            } else if (strPageTitle.equals(getString(R.string.lbl_faq))) {
                position = R.string.anl_scr_faq;

            } else if (strPageTitle.equals(getString(R.string.title_privacy_policy))) {
                position = R.string.anl_scr_privacy_policy;

            }

            if (position != -1) {
                AnalyticsHelper.getInstance().trackScreen(getActivity(), "FrgWebContainer",
                        new AnalyticsEvent.AnalyticsEventBuilder().setScreenName(getString(position)).build());

            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        AnalyticsHelper.getInstance().endScreen(getActivity(), "FrgWebContainer");

    }

}
