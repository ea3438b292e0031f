/*
 * Shows plans as single-choice rows, each with a description, an optional most popular label,
 * bullet summary points and a radio button. The selection is tracked in two places:
 * selectedPosition in the adapter and the default flag on each PlanItemViewModel. A row's radio is
 * checked when either one marks it. A row tap updates both for that row and passes the view,
 * tagged with its position, to the selection listener. Row backgrounds round the outer corners of
 * the list as a whole.
 */
package com.dordavia.sling.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.recyclerview.widget.RecyclerView;

import com.dordavia.sling.expert.R;
import com.dordavia.sling.model.viewmodel.PlanItemViewModel;
import com.dordavia.sling.ui.utils.views.BulletTextView;
import com.dordavia.sling.ui.utils.views.TextView;
import com.dordavia.sling.util.StringUtils;

import java.util.ArrayList;

class PlanAdapter extends RecyclerView.Adapter<PlanAdapter.PlanViewHolder> {

    Context context;
    ArrayList<PlanItemViewModel> plans;
    View.OnClickListener selectionListener;
    /**
     * -1 means no row is selected. It stays -1 when no plan is default and no display position is
     * given.
     */
    private int selectedPosition = -1;

    public PlanAdapter(Context context, ArrayList<PlanItemViewModel> plans, View.OnClickListener selectionListener, int displayPosition) {
        this.context = context;
        this.plans = plans;
        // With displayPosition -1, the first plan flagged default becomes selected, and the flags
        // are left as they are.
        if (displayPosition == -1) {
            for (int i = 0; i < this.plans.size(); i++) {
                if (this.plans.get(i).isDefault()) {
                    selectedPosition = i;
                    break;
                }
            }
        } else {

            // Otherwise the given position wins and every default flag is rewritten to match:
            // displayPosition 2 with four plans gives false, false, true, false. A position
            // outside the list clears every flag, while selectedPosition still keeps that
            // position.
            selectedPosition = displayPosition;
            for (int i = 0; i < this.plans.size(); i++) {
                this.plans.get(i).setDefault(i == selectedPosition);
            }
        }
        this.selectionListener = selectionListener;
    }

    @Override
    public PlanViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View convertView = inflater.inflate(R.layout.item_catalogue_plans, parent, false);
        PlanViewHolder holder = new PlanViewHolder(convertView);
        return holder;
    }

    @Override
    public void onBindViewHolder(final PlanViewHolder holder, final int position) {

        final PlanItemViewModel planItem = plans.get(position);
        holder.mostPopularText.setVisibility(planItem.isMostPopular() ? View.VISIBLE : View.GONE);
        // The listener is removed before setChecked further down, so checking a recycled radio
        // fires no listener.
        holder.defaultRadio.setOnCheckedChangeListener(null);
        // String concatenation turns the description into text, whatever its type.
        holder.description.setText("" + planItem.getPlan().getPlanDescription());

        holder.divider.setVisibility((position != plans.size() - 1) ? View.VISIBLE : View.GONE);
        // The points of the plan bound before are cleared, then this plan's are added. Blank points
        // are skipped.
        holder.summaryContainer.removeAllViews();
        ArrayList<PlanItemViewModel.SummaryPoint> points = planItem.getSummaryPoints();
        for (int i = 0; i < points.size(); i++) {
            // A view is created for every point, but only points with non-blank text are added.
            BulletTextView bulletTextView = new BulletTextView(context);
            PlanItemViewModel.SummaryPoint currentPoint = points.get(i);
            if (StringUtils.isNotBlank(currentPoint.getPoint())) {
                bulletTextView.setPointText(currentPoint.getPoint());
                bulletTextView.setColor(currentPoint.getHighlightColor());
                holder.summaryContainer.addView(bulletTextView);
            }
        }
        // Checked when the model is default or the row is the selected position; the constructor
        // or a tap sets both.
        holder.defaultRadio.setChecked((planItem.isDefault() || position == selectedPosition));
        holder.parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Tapping the row that is already selected does nothing.
                if (position == selectedPosition) return;

                // Only this row's flag and radio change here. A row that is not yet default
                // becomes default and checked. A row still flagged default while another position
                // is selected has its flag cleared and its radio unchecked instead.
                if (planItem.isDefault()) {
                    planItem.setDefault(false);
                    holder.defaultRadio.setChecked(false);
                } else {
                    planItem.setDefault(true);
                    holder.defaultRadio.setChecked(true);
                }
                selectedPosition = position;
                // The position travels in the view's tag as a boxed Integer, so the listener can
                // read it with getTag.
                view.setTag(position);
                selectionListener.onClick(view);
            }
        });
        updateBackground(position, holder);
    }

    /**
     * Rounds corners by position. A single plan gets the fully rounded background; with three
     * plans, row 0 gets the rounded top, row 1 the sides only and row 2 the rounded bottom.
     */
    private void updateBackground(int position, PlanViewHolder holder) {
        if (plans.size() == 1) {
            holder.parent.setBackgroundResource(R.drawable.recyclerview_item_bg_rounded_full);
        } else {
            if (position == 0) {
                holder.parent.setBackgroundResource(R.drawable.recyclerview_item_bg_rounded_top);
            } else if (position == (plans.size() - 1)) {
                holder.parent.setBackgroundResource(R.drawable.recyclerview_item_bg_rounded_bottom);
            } else {
                holder.parent.setBackgroundResource(R.drawable.recyclerview_item_bg_rounded_sides);
            }
        }
    }

    @Override
    public int getItemCount() {
        return plans.size();
    }

    /**
     * Swaps the list without notifying the RecyclerView or recomputing selectedPosition, so the
     * caller must request a rebind.
     */
    public void setPlans(ArrayList<PlanItemViewModel> plans) {
        this.plans = plans;
    }

    /**
     * Finds each row's views once, when the holder is created.
     */
    class PlanViewHolder extends RecyclerView.ViewHolder {

        TextView description;
        TextView mostPopularText;
        View divider;
        LinearLayout parent;
        LinearLayout summaryContainer;
        RadioButton defaultRadio;

        public PlanViewHolder(View convertView) {
            super(convertView);
            description = (TextView) convertView.findViewById(R.id.tvPlanDescription);
            mostPopularText = (TextView) convertView.findViewById(R.id.tvMostPopular);
            divider = convertView.findViewById(R.id.vDivider);
            parent = (LinearLayout) convertView.findViewById(R.id.llParent);
            summaryContainer = (LinearLayout) convertView.findViewById(R.id.summaryContainer);
            defaultRadio = (RadioButton) convertView.findViewById(R.id.rbDefaultPlan);
        }
    }
}
