/*
 * RecyclerView adapter for a user report list that mixes category title rows and per-topic report
 * rows. getItemViewType maps each item to type 0 (category) or 1 (anything else), and
 * onCreateViewHolder inflates the matching layout. onBindViewHolder casts the item to
 * UserReportFeedbackTitle or UserReports, so category items must be titles and all others must be
 * reports. Which divider a row shows depends on its neighbours in the list.
 */
package com.dordavia.sling.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.dordavia.sling.expert.R;
import com.dordavia.sling.model.Item;
import com.dordavia.sling.model.UserReports;
import com.dordavia.sling.model.catalogue.UserReportFeedbackTitle;
import com.dordavia.sling.ui.utils.views.TextView;

import java.util.ArrayList;

public class UserFeedbackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The list is held by reference, so adding or removing items needs the matching notify call
     * before the RecyclerView reflects it.
     */
    ArrayList<Item> items = new ArrayList<>();
    Context context;

    public UserFeedbackAdapter(Context context, ArrayList<Item> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getItemViewType(int position) {

        // Any item not flagged as a category gets type 1, so every item maps to 0 or 1.
        Item item = items.get(position);

        if (item.isCategory()) {
            return 0;
        }
        if (!item.isCategory()) {
            return 1;
        }

        return 0;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View convertView;
        RecyclerView.ViewHolder vh = null;

        switch (viewType) {
            case 0: // IF Item is Title

                convertView = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.item_user_feedback_title, parent, false);
                vh = new UserFeedbackTitleViewHolder(convertView);
                break;

            case 1: // IF Item is User Report

                convertView = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.item_user_feedback, parent, false);
                vh = new UserReportViewHolder(convertView);
                break;

            // Any other type falls back to the title layout.
            default:
                convertView = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.item_user_feedback_title, parent, false);
                vh = new UserFeedbackTitleViewHolder(convertView);
                break;
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        switch (holder.getItemViewType()) {

            case 0: {
                UserFeedbackTitleViewHolder userFeedbackTitleViewHolder = (UserFeedbackTitleViewHolder) holder;
                UserReportFeedbackTitle title = (UserReportFeedbackTitle) items.get(position);

                // Title type 0 uses the primary colour; any other type value uses the
                // course-complete green.
                if (title.getType() == 0) {
                    userFeedbackTitleViewHolder.titleText.setTextColor(context.getResources().getColor(R.color.primary));
                } else {
                    userFeedbackTitleViewHolder.titleText.setTextColor(context.getResources().getColor(R.color.green_course_complete));
                }
                userFeedbackTitleViewHolder.titleText.setText(title.getTitle());

                // The divider starts visible for every row except the first, and the check below
                // may hide it again. Example: for [title, report, title, title], rows 0 and 2 end
                // up hidden and row 3 stays visible.
                if (position == 0) {
                    userFeedbackTitleViewHolder.divider.setVisibility(View.GONE);
                } else {
                    userFeedbackTitleViewHolder.divider.setVisibility(View.VISIBLE);
                }

                // HIDE DIVIDER ABOVE CATEGORY TITLE IF A REPORT ROW PRECEDES IT
                if (position - 1 >= 0) {
                    // Runs from position 1 on; position 0 has no preceding row.
                    if ((items.get(position - 1)) instanceof UserReports) {
                        // Decided by the previous item's class, not by its category flag.
                        userFeedbackTitleViewHolder.divider.setVisibility(View.GONE);
                    }
                }
            }
            break;

            case 1: {
                UserReportViewHolder reportViewHolder = (UserReportViewHolder) holder;
                UserReports report = (UserReports) items.get(position);

                //Set Progress bar at runtime
                float currentProgress = report.getRightCountNormalized();
                // The bar gets the truncated value, so 7.8 shows as 7, while the score text below
                // prints the full float.
                reportViewHolder.progressBar.setProgress((int) currentProgress);
                // Only values strictly above 5 switch to the green drawables: 5.0 keeps the
                // default pair and 5.1 turns green. Both branches set both drawables, so a
                // recycled holder does not keep the previous row's drawables.
                if (currentProgress > 5F) {
                    reportViewHolder.progressBar.setBackgroundDrawable(context.getResources()
                            .getDrawable(R.drawable.course_progress_selector_green));
                    reportViewHolder.progressBar.setProgressDrawable(context.getResources()
                            .getDrawable(R.drawable.course_progress_progress_selector_green));
                } else {
                    reportViewHolder.progressBar.setBackgroundDrawable(context.getResources()
                            .getDrawable(R.drawable.course_progress_selector));
                    reportViewHolder.progressBar.setProgressDrawable(context.getResources()
                            .getDrawable(R.drawable.course_progress_progress_selector));
                }

                // Concatenating with an empty string turns a null topic name into the text null
                // instead of throwing.
                reportViewHolder.topicNameText.setText("" + report.getTopicName());
                // The normalized value is passed as a String, so the format resource must take a
                // string argument; 7.5 is inserted as 7.5.
                reportViewHolder.scoreText.setText(String.format(context.getResources().getString(R.string.lbl_user_report_normalised),
                        "" + report.getRightCountNormalized()));

                // REMOVE DIVIDER AT THE END OF REPORT LIST BEFORE NEXT CATEGORY
                boolean needToRemoveDividerWithMargin = false;
                // A report directly before a title, or the last row, shows the divider without
                // margin; other reports show the one with margin. Example: for [title, r1, r2,
                // title, r3], r1 gets the margin divider, while r2 and r3 get the one without.
                int nextIndex = (position + 1);
                if (nextIndex < items.size()) {
                    if (items.get(nextIndex) instanceof UserReportFeedbackTitle) {
                        needToRemoveDividerWithMargin = true;
                    }
                }
                if (position == items.size() - 1) {
                    needToRemoveDividerWithMargin = true;
                }

                if (needToRemoveDividerWithMargin) {
                    reportViewHolder.dividerWithoutMargin.setVisibility(View.VISIBLE);
                    reportViewHolder.dividerWithMargin.setVisibility(View.GONE);
                } else {
                    reportViewHolder.dividerWithoutMargin.setVisibility(View.GONE);
                    reportViewHolder.dividerWithMargin.setVisibility(View.VISIBLE);
                }

            }
            break;
        }
    }

    /**
     * Title row: the title text and the divider whose visibility onBindViewHolder sets for each
     * position.
     */
    static class UserFeedbackTitleViewHolder extends RecyclerView.ViewHolder {
        TextView titleText;
        View divider;

        public UserFeedbackTitleViewHolder(View v) {
            super(v);
            titleText = (TextView) v.findViewById(R.id.tvUserFeedbackTitle);
            divider = v.findViewById(R.id.vDivider);
        }
    }

    /**
     * Report row: topic name, score text, progress bar and two alternative dividers, exactly one
     * of which is visible after binding.
     */
    static class UserReportViewHolder extends RecyclerView.ViewHolder {
        ProgressBar progressBar;
        TextView topicNameText;
        TextView scoreText;
        View dividerWithoutMargin, dividerWithMargin;

        public UserReportViewHolder(View v) {
            super(v);
            topicNameText = (TextView) v.findViewById(R.id.tvTopicName);
            scoreText = (TextView) v.findViewById(R.id.tvTestScore);
            progressBar = (ProgressBar) v.findViewById(R.id.pbCourseProgress);
            dividerWithoutMargin = v.findViewById(R.id.divider_with_no_margin);
            dividerWithMargin = v.findViewById(R.id.divider_with_margin);

        }
    }

}
