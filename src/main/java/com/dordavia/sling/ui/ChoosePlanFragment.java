/*
 * Shows the available live-session top-up plans, one row each, and opens UpgradePlanFragment for
 * the plan whose button is tapped. onCreateView reads the catalogue-subscription flag from the
 * arguments and fetches the plans, and populatePlans inflates one row per plan into
 * llTopUpOptions. Each button's tag holds its row index, which onClick uses to look the plan up
 * again in the same list. The chosen plan's amounts, sessions, description, validity, id and the
 * subscription flag are passed on in the new fragment's arguments.
 */
package com.dordavia.sling.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.framework.core.logging.AppLogger;
import com.dordavia.sling.analytics.AnalyticsEvent;
import com.dordavia.sling.analytics.AnalyticsHelper;
import com.dordavia.sling.controller.CatalogueController;
import com.dordavia.sling.controller.LoginController;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.model.Plan;
import com.dordavia.sling.model.SelectedTextIndices;
import com.dordavia.sling.ui.utils.TextHighlighter;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.StringUtils;

import java.util.ArrayList;

public class ChoosePlanFragment extends BaseFragment implements View.OnClickListener {

    public ChoosePlanFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle) {
        AppLogger.log(Log.DEBUG, "FrgChoosePlan", "onCreateView");
        view = layoutinflater.inflate(R.layout.frg_choose_plan, viewgroup, false);
        getActivity().setTitle(getString(R.string.title_add_live_sessions));
        arguments = getArguments();
        // The flag is false when there are no arguments or the key is absent.
        if (arguments != null)
            isCatalogueSubscription = arguments.getBoolean("EXTRA_IS_CATALAGUE_SUBSCRIPTION", false);
        // A null result leaves the plan list empty, because populatePlans returns at once.
        plans = CatalogueController.getInstance().getPlans(3);
        populatePlans();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsEvent.AnalyticsEventBuilder analyticseventbuilder = new AnalyticsEvent.AnalyticsEventBuilder();
        AnalyticsEvent analyticsevent = analyticseventbuilder.setScreenName(getString(R.string.anl_scr_payment_live_tutor_top_up)).build();
        AnalyticsHelper.getInstance().trackScreen(getActivity(), "FrgChoosePlan", analyticsevent);
    }

    @Override
    public void onPause() {
        super.onPause();
        AnalyticsHelper.getInstance().endScreen(getActivity(), "FrgChoosePlan");
    }

    private void populatePlans() {
        if (plans == null) {
            return;
        }
        int count = plans.size();
        for (int index = 0; index < count; index++) {
            Plan plan = (Plan) plans.get(index);
            double promotionPlanPrice = plan.getPromotionalPlanAmount();
            // A promotional price above zero goes on the button and the plan amount is shown
            // beside it; for example, a promo of 499 on a plan of 999 shows 499 on the button and
            // 999 in tvActualAmt. Otherwise the plan amount goes on the button and -1 hides the
            // second figure.
            if (promotionPlanPrice > 0.0D) {
                addPlanOption(plan.getNoOfLiveSessions(), promotionPlanPrice, plan.getPlanAmount());
            } else {
                addPlanOption(plan.getNoOfLiveSessions(), plan.getPlanAmount(), -1d);
            }
        }

    }

    public View addPlanOption(int noOfSessions, double amount, double actualAmout) {
        // This lookup runs on the fragment's root view field, because the local row variable named
        // view is declared only on the next statement.
        LinearLayout llPlans = (LinearLayout) view.findViewById(R.id.llTopUpOptions);
        View view = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.top_up_plan_item, null);
        llPlans.addView(view);
        TextView tvNoOfLiveSessions = (TextView) view.findViewById(R.id.tvNoOfLiveSessions);
        tvNoOfLiveSessions.setText(String.format(getString(R.string.top_up_option_text), "" + noOfSessions));
        Button btnTopUp = (Button) view.findViewById(R.id.btnTopUp);
        String totalPayableAmount = "" + StringUtils.formatNumberWithoutDecimals(amount);
        btnTopUp.setText(LoginController.getInstance().getCurrencySymbol(SettingsManager.getInstance().getString(
                "USER_COUNTRY", "")) + totalPayableAmount);
        // The tag is the new row's index in llTopUpOptions: after the third row is added the child
        // count is 3 and the tag is 2. It matches a plans index only while the container holds
        // nothing but these rows, added in plan order.
        btnTopUp.setTag(Integer.valueOf(llPlans.getChildCount() - 1));
        btnTopUp.setOnClickListener(this);
        TextView textViewActualPlanAmount = (TextView) view.findViewById(R.id.tvActualAmt);
        // -1 marks "no original price"; any other value, zero included, is shown.
        if (actualAmout == -1) {
            textViewActualPlanAmount.setVisibility(View.GONE);
        } else {
            textViewActualPlanAmount.setVisibility(View.VISIBLE);
            String totalPayableActualAmount = "" + StringUtils.formatNumberWithoutDecimals(actualAmout);
            textViewActualPlanAmount.setText(LoginController.getInstance()
                    .getCurrencySymbol(SettingsManager.getInstance().getString("USER_COUNTRY", ""))
                    + totalPayableActualAmount);
            TextHighlighter textHighlighter = new TextHighlighter(getActivity());
            // The whole text of the original price, from 0 to its length, is highlighted.
            SelectedTextIndices indices = new SelectedTextIndices(0, textViewActualPlanAmount.getText().length());
            ArrayList<SelectedTextIndices> arrayList = new ArrayList<SelectedTextIndices>();
            arrayList.add(indices);
            textHighlighter.highlight(textViewActualPlanAmount, arrayList, R.color.black);
        }

        return view;

    }

    @Override
    public void onClick(View view) {
        int i = view.getId();
        if (i == R.id.btnTopUp) {
            // The row index from the tag selects the plan from the same list the rows were built
            // from.
            Plan plan = plans.get(((Integer) view.getTag()).intValue());
            onPlanSelected(plan);
        }
    }

    private void onPlanSelected(Plan plan) {

        AnalyticsEvent.AnalyticsEventBuilder analyticseventbuilder = new AnalyticsEvent.AnalyticsEventBuilder("PaymentOptions",
                "ITEM_CLICKED",  String.format(
                        getString(R.string.anl_topup_option_clicked), "" + plan.getPlanId()));
        AnalyticsEvent.AnalyticsEventBuilder analyticseventbuilder1 = analyticseventbuilder.setCustomDimension(4,
                "" + plan.getPlanId());
        AnalyticsEvent analyticsevent = analyticseventbuilder1.build();
        AnalyticsHelper.getInstance().trackEvent(analyticsevent);

        Bundle bundle = new Bundle();
        // Both amounts are always sent; the promotional one is formatted even when it is zero.
        bundle.putString("EXTRA_PAYMENT_AMOUNT", StringUtils.formatNumberWithoutDecimals(plan.getPlanAmount()));
        bundle.putString("EXTRA_PAYMENT_PROMOTIONAL_AMOUNT", StringUtils.formatNumberWithoutDecimals(plan.getPromotionalPlanAmount()));
        bundle.putString("EXTRA_AVAILABLE_SESSIONS", "" + plan.getNoOfLiveSessions());
        bundle.putString("EXTRA_PLAN_DESCRIPTION", "" + plan.getPlanDescription());
        bundle.putInt("EXTRA_PLAN_VALIDITY", plan.getPlanValidity());
        bundle.putString("EXTRA_PLAN_ID", "" + plan.getPlanId());
        bundle.putBoolean("EXTRA_IS_CATALAGUE_SUBSCRIPTION", isCatalogueSubscription);
        // The host must be a BaseActivity; the new fragment replaces flContainer and goes on the
        // back stack, so back returns to this list.
        Fragment fragment = Fragment.instantiate(getActivity(), com.dordavia.sling.ui.UpgradePlanFragment.class.getName(), bundle);
        ((BaseActivity) getActivity()).replaceFragmentWithBackStack(fragment, R.id.flContainer);
    }

    private ArrayList<Plan> plans;
    View view;
    Bundle arguments;
    /**
     * Set from the arguments in onCreateView and passed on unchanged to UpgradePlanFragment.
     */
    boolean isCatalogueSubscription;
}
