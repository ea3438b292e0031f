/*
 * Shows the active-course list in a RecyclerView and refreshes it from the progress controller
 * each time the fragment resumes. The view and adapter are built once in onCreateView around an
 * empty list. onResume swaps in fresh view models and redraws. onResume and onPause bracket an
 * analytics screen session under the same screen key.
 */
package com.dordavia.sling.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dordavia.sling.analytics.AnalyticsEvent;
import com.dordavia.sling.analytics.AnalyticsHelper;
import com.dordavia.sling.controller.ProductProgressController;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.model.viewmodel.CourseViewModel;

import java.util.ArrayList;

public class ActiveCoursesFragment extends Fragment {

    /**
     * Starts empty, so the adapter shows nothing until onResume replaces this list with the
     * controller's data.
     */
    ArrayList<CourseViewModel> courses = new ArrayList<>();
    View rootView;
    RecyclerView recyclerView;
    LinearLayoutManager layoutManager;
    CourseListAdapter adapter;
    Context context;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {

        rootView = inflater.inflate(R.layout.frg_active_courses, null);
        context = getContext();
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rvCourseList);
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        // list type 2: active courses
        adapter = new CourseListAdapter(getContext(),courses, 2);
        recyclerView.setAdapter(adapter);
        return rootView;
    }

    @Override
    public void onResume() {

        super.onResume();
        AnalyticsHelper.getInstance().trackScreen(getActivity(), "FrgActiveCourses", new
                AnalyticsEvent.AnalyticsEventBuilder().setScreenName(getString(R.string
                .anl_scr_recent_courses)).build());
        // Reloaded on every resume, not only the first, so returning here shows current progress.
        // The reference is replaced, not mutated, which is why the adapter must be handed the new
        // list below.
        courses = ProductProgressController.getInstance().getCourseViewModels(getContext());
        if (adapter!=null){
            adapter.setCourses(courses);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        AnalyticsHelper.getInstance().endScreen(getActivity(), "FrgActiveCourses");
    }
}
