/*
 * Wraps a list of course view models and decides once, at construction, whether a "see all" link
 * and divider should show, by comparing the list size with ProductProgressController.priority.
 */
package com.dordavia.sling.model.viewmodel;

import com.dordavia.sling.controller.ProductProgressController;

import java.util.ArrayList;

public class ActiveCourseViewModel {

    ArrayList<CourseViewModel> mCourses;
    boolean showSeeAllAndDivider = false;


    public ActiveCourseViewModel(ArrayList<CourseViewModel> courses) {
        mCourses = courses;
        // The flag is computed only here, and setCourses leaves it unchanged. A null list throws
        // on the size call.
        showSeeAllAndDivider = mCourses.size() > ProductProgressController.priority;
    }


    public boolean showSeeAllAndDivider(){
        return showSeeAllAndDivider;
    }

    public void setCourses(ArrayList<CourseViewModel> courses) {
        mCourses = courses;
    }

    public ArrayList<CourseViewModel> getCourses() {
        return mCourses;
    }

}
