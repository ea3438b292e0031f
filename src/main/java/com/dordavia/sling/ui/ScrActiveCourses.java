/*
 * Shows the active courses as a navigation screen: sets the layout and the "your courses" title,
 * then places an ActiveCoursesFragment in its container.
 */
package com.dordavia.sling.ui;

import android.os.Bundle;

import com.dordavia.sling.expert.R;

public class ScrActiveCourses extends NavigationActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scr_active_courses);
        setTitle(getString(R.string.lbl_your_courses));
        replaceFragment(new ActiveCoursesFragment(), R.id.flContainer);
    }
}
