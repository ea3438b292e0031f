/*
 * Fragment that only inflates and shows the report-abuse layout and keeps its root view in a
 * field; inflating with a null parent means the root's XML layout params are not applied.
 */
package com.dordavia.sling.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dordavia.sling.expert.R;

public class ReportAbuseFragment extends BaseFragment {

    private View screenView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        screenView = inflater.inflate(R.layout.report_abuse_screen_fragment, null);
        return screenView;
    }
}
