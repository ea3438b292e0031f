/*
 * Turns a Plan into display data for a plan list entry. The constructor reads the plan's summary,
 * parses it as JSON into a PlanSummary, splits its text into lines and flags each line whose index
 * appears in the highlighted index list. It then compares the plan id with the default and
 * most-popular plan ids from the subscription controller's catalogue configuration. Both steps run
 * once, so setPlan refreshes neither the summary points nor the flags.
 */
package com.dordavia.sling.model.viewmodel;

import com.dordavia.sling.controller.SubscriptionController;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.JsonUtils;
import com.dordavia.sling.model.CatalogueConfiguration;
import com.dordavia.sling.model.Plan;
import com.dordavia.sling.model.PlanSummary;

import java.util.ArrayList;
import java.util.Collections;

public class PlanItemViewModel  {


    private Plan plan;
    private boolean isDefault;
    private boolean isMostPopular;
    private boolean hasSummaryPoints = false;
    private ArrayList<SummaryPoint > summaryPoints = new ArrayList<>();

    private String planSummary;


    public PlanItemViewModel(Plan plan) {
        this.plan = plan;
        planSummary = this.plan.getSummary();
        initSummaryPoints();
        initIsDefaultAndMostPopularPlan();
    }

    private void initIsDefaultAndMostPopularPlan() {
        CatalogueConfiguration configuration = SubscriptionController.getInstance().getCatalogueConfiguration();
        if(configuration != null){
            // Without a configuration, both flags keep their false defaults.
            setDefault(plan.getPlanId() == configuration.getDefaultPlanId());
            setMostPopular(plan.getPlanId() == configuration.getMostPopularPlanId());
        }
    }

    private void initSummaryPoints() {
        // An empty or missing summary, or one that does not parse, leaves the list empty and
        // hasSummaryPoints false.
        if(StringUtils.isNullOrEmpty(planSummary)) return;
        PlanSummary summary = JsonUtils.fromJson(planSummary,PlanSummary.class);
        if(summary == null) return;
        // Each newline-separated line becomes one point, indexed from 0. For text "A\nB\nC" with
        // highlighted indices [2], points are A plain, B plain and C highlighted.
        String [] summaryText = summary.getSummaryText().split("\n");
        ArrayList<Integer> highlightedPoints = summary.getHighlightedPointIndices();
        ArrayList<String> hightlightedSummaryPoints = new ArrayList<>();
        Collections.addAll(hightlightedSummaryPoints, summaryText);
        // Each line scans the index list; an index past the last line matches nothing and is
        // ignored.
        for(int i=0; i < hightlightedSummaryPoints.size(); i++ ){
            boolean isHighlighted = false;
            for(int j=0; j < highlightedPoints.size(); j++){
               if(i == highlightedPoints.get(j)){
                   isHighlighted = true;
                   break;
               }
            }
            summaryPoints.add(new SummaryPoint(hightlightedSummaryPoints.get(i), isHighlighted));
        }

        // split returns at least one element, so this is true whenever a PlanSummary was parsed
        // and its text is non-null.
        hasSummaryPoints = summaryPoints.size() > 0;
    }

    public Plan getPlan() {
        return plan;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean aDefault) {
        isDefault = aDefault;
    }

    public boolean isMostPopular() {
        return isMostPopular;
    }

    public void setMostPopular(boolean mostPopular) {
        isMostPopular = mostPopular;
    }

    public void setPlan(Plan plan) {
        this.plan = plan;
    }

    public class SummaryPoint{
        String point;
        boolean isHighlighted;

        public SummaryPoint(String point, boolean isHighlighted) {
            this.point = point;
            this.isHighlighted = isHighlighted;
        }

        public String getPoint() {
            return point;
        }

        public void setPoint(String point) {
            this.point = point;
        }

        public boolean isHighlighted() {
            return isHighlighted;
        }

        public int getHighlightColor(){
            // Returns a color resource id, not a resolved color value.
            return  isHighlighted() ? R.color.primary : R.color.grey_4;
        }
    }

    public ArrayList<SummaryPoint> getSummaryPoints() {
        return summaryPoints;
    }

    public boolean hasSummaryPoints() {
        return hasSummaryPoints;
    }



}
