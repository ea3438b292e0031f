/*
 * Shows a list of CourseViewModel entries as item_course rows in a RecyclerView. The framework's
 * onCreateViewHolder and onBindViewHolder only forward to createCourseViewHolder and bindCourse.
 * Each bind writes status, name, progress and a Glide-loaded image into the holder, and tags the
 * row view with its course. The adapter reads the list it was given by reference, and setCourses
 * swaps it without notifying, so callers must trigger a refresh themselves.
 */
package com.dordavia.sling.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.model.viewmodel.CourseViewModel;

import java.util.List;

public class CourseListAdapter extends RecyclerView.Adapter<CourseViewHolder> {
    /**
     * Passed to every holder on bind through setSource; the default of 1 is always replaced by the
     * constructor's span.
     */
    int spanCount = 1;
    Context context;
    int imageSize;
    private List<CourseViewModel> courses;

    public CourseListAdapter(Context context, List<CourseViewModel> courses, int span) {
        this.context = context;
        this.courses = courses;
        // getDimension returns pixels as a float and the cast truncates, so 96.7 becomes 96; the
        // value is used as both width and height of each loaded image.
        this.imageSize = (int) context.getResources().getDimension(R.dimen.item_course_image);
        this.spanCount = span;
    }

    @Override
    public int getItemCount() {
        return courses.size();
    }

    @Override
    public void onBindViewHolder(CourseViewHolder holder, int position) {
        bindCourse(holder, position);
    }

    @Override
    public CourseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCourseViewHolder(parent, viewType);
    }

    public void bindCourse(final CourseViewHolder holder, int position) {
        holder.setSource(spanCount);
        final CourseViewModel course = courses.get(position);
        // Storing the course as the row's tag lets code that holds only the view recover the bound
        // model.
        holder.itemView.setTag(course);

        holder.courseStatus.setText(course.getStatus());
        holder.courseName.setText(course.getName());
        final int progress = course.getProgress();
        // Both branches set visibility because holders are recycled: without the GONE branch, a
        // row that once showed progress would keep its bar.
        if (progress > 0) {
            holder.progress.setVisibility(View.VISIBLE);
            holder.progress.setProgress(progress);
            holder.progress.setProgressDrawable(context.getResources().getDrawable(course.getProgressDrawableRes()));
        } else {
            holder.progress.setVisibility(View.GONE);
        }

        RequestBuilder<Drawable> requestBuilder = Glide.with(context).load(course.getImageUrl());
        // Glide decodes to an imageSize square and center-crops it, and the same placeholder shows
        // while loading and on failure.
        RequestOptions options = new RequestOptions()
                .override(imageSize, imageSize)
                .centerCrop()
                .error(R.drawable.catalogue_item_placeholder);
        requestBuilder.apply(options.placeholder(R.drawable.catalogue_item_placeholder)).into(holder.courseImage);
    }

    public CourseViewHolder createCourseViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.item_course, parent, false);
        return new CourseViewHolder(view);
    }

    public void setCourses(List<CourseViewModel> courses) {
        this.courses = courses;
    }
}
