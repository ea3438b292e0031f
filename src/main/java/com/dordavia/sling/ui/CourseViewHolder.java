/*
 * Holds the views of one course row and opens the home screen for that course when the row is
 * tapped. Only the root layout listens for clicks. A click tracks an analytics event whose label
 * depends on where the list is shown, stores the course's ids in CatalogueController and starts
 * ScrHome. The CourseViewModel is read from the clicked view's tag, so the code that binds the row
 * has to set that tag on the root layout.
 */
package com.dordavia.sling.ui;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.dordavia.sling.analytics.AnalyticsEvent;
import com.dordavia.sling.analytics.AnalyticsHelper;
import com.dordavia.sling.controller.CatalogueController;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.model.viewmodel.CourseViewModel;
import com.dordavia.sling.ui.utils.views.TextView;

public class CourseViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    ImageView courseImage;
    TextView courseName;
    TextView courseStatus;
    ProgressBar progress;
    LinearLayout parent;
    /**
     * With the default of 1, clicks are labelled as coming from the catalogue; setSource(2)
     * switches the label to the see-all screen, and any other value keeps the catalogue label.
     */
    int source = 1;

    public CourseViewHolder(View itemView) {
        super(itemView);
        courseImage = itemView.findViewById(R.id.ivCourseImage);
        courseName = itemView.findViewById(R.id.tvCourseName);
        courseStatus = itemView.findViewById(R.id.tvCourseStatus);
        progress = itemView.findViewById(R.id.pbCourseProgress);
        parent = itemView.findViewById(R.id.llParent);
        parent.setOnClickListener(this);
    }

    public void setSource (int source) {
        this.source = source;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.llParent) {
            String analyticLabel = v.getContext().getResources().getString(R.string.anl_recent_course_item_clicked_from_catalogue);
            if (source == 2) {
                analyticLabel = v.getContext().getResources().getString(R.string.anl_recent_course_item_clicked_from_see_all);
            }
            AnalyticsEvent event = new AnalyticsEvent.AnalyticsEventBuilder("Catalogue", "BTN_CLICKED", analyticLabel).build();
            AnalyticsHelper.getInstance().trackEvent(event);
            // The cast requires the tag to be a CourseViewModel; a missing tag makes the id
            // lookups below throw.
            CourseViewModel course = (CourseViewModel) v.getTag();
            Intent intent = new Intent(v.getContext(), ScrHome.class);
            // The ids are stored in the controller before startActivity, because the intent
            // carries no extras.
            CatalogueController.getInstance().setCurrentIds(course.getProductId(), course.getCategoryId(), course.getCatalogueId());
            v.getContext().startActivity(intent);
        }
    }
}
