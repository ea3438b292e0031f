/*
 * Holds the views of the active-courses row in a catalogue list: a title, a nested list of
 * courses, a see-all label and a divider. Tapping see-all logs a catalogue button-click event and
 * then opens the ScrActiveCourses screen. The holder only looks up and wires views; filling them
 * is left to the binding code.
 */
package com.dordavia.sling.ui;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.dordavia.sling.analytics.AnalyticsEvent;
import com.dordavia.sling.analytics.AnalyticsHelper;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.ui.utils.views.TextView;

public class ActiveCoursesViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    TextView activeCoursesTitle;
    RecyclerView coursesList;
    TextView seeAll;
    View seeAllDivider;

    public ActiveCoursesViewHolder(View itemView) {
        super(itemView);
        activeCoursesTitle = (TextView) itemView.findViewById(R.id.tvActiveCourses);
        seeAll = (TextView) itemView.findViewById(R.id.ivSeeAll);
        coursesList = (RecyclerView) itemView.findViewById(R.id.rvActiveCourses);
        seeAllDivider = (View) itemView.findViewById(R.id.vSeeAllDivider);

        // The holder is its own listener, so onClick has to filter by view id, and only the
        // see-all label is registered here.
        seeAll.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.ivSeeAll) {
            AnalyticsHelper.getInstance().trackEvent(
                    new AnalyticsEvent.AnalyticsEventBuilder("Catalogue",
                            "BTN_CLICKED",
                            view.getContext().getResources().getString(R.string.anl_recent_course_see_all_clicked))
                            .build()
            );

            // The analytics event is sent before the screen starts, so it is logged even if the
            // new screen fails to open.
            Intent i = new Intent(view.getContext(), ScrActiveCourses.class);
            view.getContext().startActivity(i);
        }
    }
}
