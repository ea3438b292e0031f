/*
 * Shows the user's stored reports in a vertical list split into two titled groups. onCreateView
 * builds the RecyclerView with a UserFeedbackAdapter over the items list, then calls loadReports.
 * loadReports copies the reports from ProductTopicReportController and sorts them by normalized
 * right count into an improvement-needed group and a proficient group. It then refills items and
 * notifies the adapter. onResume and onPause start and end analytics screen tracking under the
 * same key.
 */
package com.dordavia.sling.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dordavia.sling.analytics.AnalyticsEvent;
import com.dordavia.sling.analytics.AnalyticsHelper;
import com.dordavia.sling.controller.ProductTopicReportController;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.model.Item;
import com.dordavia.sling.model.UserReports;
import com.dordavia.sling.model.catalogue.UserReportFeedbackTitle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UserReportFeedbackFragment extends BaseFragment {

    View rootView;

    RecyclerView recyclerView;
    LinearLayoutManager layoutManager;
    UserFeedbackAdapter adapter;

    /**
     * Scratch copy of the stored reports; loadReports empties it while iterating, so it holds
     * nothing between calls.
     */
    HashMap<Integer,UserReports> reportsById = new HashMap<Integer,UserReports>();
    /**
     * Rows for the adapter: each group title followed by its report entries. The list is refilled
     * in place rather than replaced.
     */
    ArrayList<Item> items = new ArrayList<Item>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.frg_user_report_feedback, null);

        recyclerView = ((RecyclerView) rootView.findViewById(R.id.rvScoreList));
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        // The adapter is created before loadReports runs, so the notifyDataSetChanged call at the
        // end of loading reaches an existing adapter.
        adapter = new UserFeedbackAdapter(getActivity(),items);
        recyclerView.setAdapter(adapter);

        loadReports();

        return rootView;

    }

    @Override
    public void onResume() {
        super.onResume();

        AnalyticsHelper.getInstance().trackScreen(getActivity(), "FrgUserReportFeedback",
                new AnalyticsEvent.AnalyticsEventBuilder().setScreenName(getString(R.string.anl_scr_user_report_feedback))
                        .build());

    }

    @Override
    public void onPause() {
        super.onPause();

        AnalyticsHelper.getInstance().endScreen(getActivity(), "FrgUserReportFeedback");

    }

    /**
     * Loads the stored user reports.
     */
    private void loadReports() {

        if (reportsById != null) {

            // When the controller has no stored reports, the current list is left as it was.
            if (ProductTopicReportController.getInstance().getStoredReports() != null) {

                reportsById.clear();
                items.clear();
                reportsById.putAll(ProductTopicReportController.getInstance().getStoredReports());

                /**
                 * Splits reports into improvement needed and those which are normal.
                 */

                ArrayList<Item> improvementNeededReportsList = new ArrayList<Item>();
                ArrayList<Item> normalReportsList = new ArrayList<Item>();

                Iterator<Map.Entry<Integer, UserReports>> it = reportsById.entrySet().iterator();
                while (it.hasNext()) {

                    Map.Entry<Integer, UserReports> entry = it.next();

                    UserReports userReports = entry.getValue();

                    // A count strictly above 5.0 counts as proficient; exactly 5.0 or below needs
                    // improvement. For example, reports at 7.2 and 3.0 produce: improvement title,
                    // the 3.0 report, proficient title, the 7.2 report.
                    if (userReports.getRightCountNormalized() > 5.0f) {

                        normalReportsList.add(userReports);

                    } else {

                        improvementNeededReportsList.add(userReports);
                    }

                    // Removing through the iterator avoids ConcurrentModificationException and
                    // leaves reportsById empty after the loop.
                    it.remove();

                }

                // A group title is added only when its group has reports, and the improvement
                // group always comes first. Order within a group follows HashMap iteration order,
                // which is unspecified.
                if (!improvementNeededReportsList.isEmpty()) {

                    items.add(new UserReportFeedbackTitle(getActivity().getString(R.string.lbl_improvement_needed),
                            0));

                    items.addAll(improvementNeededReportsList);

                }

                if (!normalReportsList.isEmpty()) {

                    items.add(new UserReportFeedbackTitle(getActivity().getString(R.string.lbl_proficient),
                            1));

                    items.addAll(normalReportsList);

                }

                adapter.notifyDataSetChanged();

            }
        }

    }

}
