/*
 * Shows the premium plans a user can pick and hands the chosen one to UpgradePlanFragment for
 * payment. Plans come from PlanManager sorted ascending, but only when CatalogueController holds
 * catalogues. For users whose stored USER_COUNTRY is "KW", the list is loaded only after a
 * carrier-billing event arrives on event channel 8, and it is then filtered by the carrier
 * subscription type. selectedPlanIndex is shared by default selection, row clicks and the Continue
 * button, so it must always point into the current plans list. The collapsing app bar fades its
 * header views as it scrolls, and the host's shadow stays hidden between onResume and onStop.
 */
package com.dordavia.sling.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dordavia.sling.analytics.AnalyticsEvent;
import com.dordavia.sling.analytics.AnalyticsHelper;
import com.dordavia.sling.controller.CatalogueController;
import com.dordavia.sling.database.PlanManager;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.model.Plan;
import com.dordavia.sling.model.catalogue.Catalogue;
import com.dordavia.sling.model.payment.CarrierBillingHelper;
import com.dordavia.sling.model.payment.CarrierSubscriptionType;
import com.dordavia.sling.model.viewmodel.PlanItemViewModel;
import com.dordavia.sling.ui.utils.views.Button;
import com.dordavia.sling.ui.utils.views.TextView;
import com.dordavia.sling.util.HelpShiftHelper;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.UiUtils;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.framework.core.events.EventManager;
import com.framework.core.events.EventListener;

import java.util.ArrayList;

/**
 * Handles clicks for Continue, help and plan rows; a row uses the llParent id and carries an int
 * tag. It is passed to PlanAdapter, and it is an EventListener so that carrier events can start
 * loading.
 */
public class CataloguePlansFragment extends BaseFragment implements View.OnClickListener, EventListener {
    private Toolbar toolbar;
    private TextView titleView, personalisedLearningView;
    private AppBarLayout appBarLayout;
    private ImageView helpIcon, upgradeIcon;
    View rootView;
    LayoutInflater layoutInflater;
    LinearLayoutManager plansLayoutManager;
    PlanAdapter planAdapter;
    LoadingDialog loadingDialog;
    RecyclerView plansRecycler;
    Button continueButton;
    CollapsingToolbarLayout collapsingToolbar;

    /**
     * Starts empty, so filtering and selection still work when there are no catalogues. loadPlans
     * replaces it with PlanManager's list, and the filters then edit that list in place.
     */
    private ArrayList<PlanItemViewModel> plans = new ArrayList<>();

    /**
     * -1 means no plan is chosen, and Continue then shows a toast instead of opening payment. Once
     * set, the index is kept across reloads because selectDefaultPlan returns early.
     */
    private int selectedPlanIndex = -1;
    /**
     * Raw code read from CarrierBillingHelper and mapped through CarrierSubscriptionType.get in
     * applyCarrierFilter.
     */
    int carrierSubscriptionType;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frg_catalogue_plans, container, false);
        initViews();

        // For KW users, the carrier lookup starts and the listener is registered before the
        // blocking dialog shows. loadPlans then runs from eventNotify on event 215 or 216, not
        // here. The dialog cannot be cancelled, so the screen waits for one of those events.
        if (isKuwaitUser()) {
            CarrierBillingHelper.getInstance().getHEForKuwait();
            registerEventListener();
            loadingDialog = new LoadingDialog(getActivity());
            loadingDialog.setMessage(getString(R.string.str_progress_loading_msg));
            loadingDialog.setCancelable(false);
            loadingDialog.setCanceledOnTouchOutside(false);
            showDialog(loadingDialog);
        } else {
            loadPlans();
        }
        return rootView;
    }

    private void initViews() {
        // Must run after rootView is inflated, since every findViewById here reads it.
        layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        plansLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        plansRecycler = (RecyclerView) rootView.findViewById(R.id.rvPlans);
        plansRecycler.setLayoutManager(plansLayoutManager);
        continueButton = (Button) rootView.findViewById(R.id.btnContinue);
        continueButton.setOnClickListener(this);

        personalisedLearningView = (TextView) rootView.findViewById(R.id.tvPersonalisedLearning);
        collapsingToolbar = (CollapsingToolbarLayout) rootView.findViewById(R.id.cpCollapsingToolbar);
        toolbar = (Toolbar) rootView.findViewById(R.id.tbBar);
        // Back navigation finishes the whole activity instead of popping this fragment.
        toolbar.setNavigationIcon(R.drawable.chat_ab_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        titleView = (TextView) toolbar.findViewById(R.id.tvTitle);
        helpIcon = (ImageView) toolbar.findViewById(R.id.ivHelp);
        upgradeIcon = (ImageView) rootView.findViewById(R.id.ivUpgradeIcon);
        helpIcon.setOnClickListener(this);
        titleView.setText(getString(R.string.lbl_upgrade_to_premium));

        appBarLayout = rootView.findViewById(R.id.cpAppBar);
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // Alpha falls from 1 when the bar is expanded to 0 when it is fully collapsed.
                // With a total scroll range of 200 and an offset of -50, alpha = 1 - 50/200 =
                // 0.75; at -200 it is 0.
                float alpha = 1.0f - (float) Math.abs(verticalOffset) / (float) appBarLayout.getTotalScrollRange();
                upgradeIcon.setAlpha(alpha);
                personalisedLearningView.setAlpha(alpha);
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Clearing before super drops any items already in the menu, so this screen shows none of
        // them. setHasOptionsMenu in onResume is what makes this callback run.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onResume() {
        // Hides both the host's shadow controller and the vShadow view while this screen is
        // resumed, and onStop shows them again. The cast requires the host activity to be
        // ScrMyPlan.
        super.onResume();
        ((ScrMyPlan) getActivity()).getShadowController().hideShadow();
        getActivity().findViewById(R.id.vShadow).setVisibility(View.GONE);
        setHasOptionsMenu(true);

        AnalyticsHelper analyticsHelper = AnalyticsHelper.getInstance();
        // Screen tracking opened here is closed under the same name in onPause.
        analyticsHelper.trackScreen(getActivity(), "FrgCataloguePlans",
                new AnalyticsEvent.AnalyticsEventBuilder()
                        .setScreenName(getString(R.string.anl_scr_multiple_plan_selection))
                        .build());
    }

    @Override
    public void onPause() {
        super.onPause();

        AnalyticsHelper analyticsHelper = AnalyticsHelper.getInstance();
        analyticsHelper.endScreen(getActivity(), "FrgCataloguePlans");
    }

    @Override
    public void onStop() {
        // Restores what onResume hid; it again assumes the host is ScrMyPlan.
        super.onStop();
        ((ScrMyPlan) getActivity()).getShadowController().showShadow();
        getActivity().findViewById(R.id.vShadow).setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroyView() {
        // Paired with registerEventListener in onCreateView. It also runs for non-KW users, who
        // never registered.
        unregisterEventListener();
        super.onDestroyView();
    }

    public void loadPlans() {
        // With no catalogues, plans keeps its previous content (empty at first) and the adapter is
        // still built.
        ArrayList<Catalogue> catalogueArrayList = CatalogueController.getInstance().getCatalogues();
        if (catalogueArrayList != null && !catalogueArrayList.isEmpty()) {
            plans = PlanManager.getInstance().getSortedPlans("ASC");
        }

        if (isKuwaitUser()) {
            // Filtering runs before setupAdapter so that the default selection index refers to the
            // filtered list.
            applyCarrierFilter();
        }
        setupAdapter();
    }

    private void applyCarrierFilter() {
        // Reads the subscription type left by the carrier lookup. An empty list skips the switch,
        // and any type other than POSTPAID or PREPAID falls back to the postpaid filter.
        carrierSubscriptionType = CarrierBillingHelper.getInstance().getUserCarrierSubscriptionType();
        if (!plans.isEmpty()) {
            switch (CarrierSubscriptionType.get(carrierSubscriptionType)) {
                case POSTPAID:
                    filterPostpaidPlans(plans);
                    break;
                case PREPAID:
                    filterPrepaidPlans(plans);
                    break;
                default:
                    filterPostpaidPlans(plans);
            }
        }
    }

    /**
     * Keeps only plans with a validity of 1 or 7. The parameter is the same list object as the
     * field, so matches are gathered into tempPlans first; clearing this.plans before copying
     * would empty the list being read.
     */
    private void filterPrepaidPlans(ArrayList<PlanItemViewModel> plans) {
        ArrayList<PlanItemViewModel> tempPlans = new ArrayList<>();
        for (PlanItemViewModel plan : plans) {
            if (plan.getPlan().getPlanValidity() == 1 || plan.getPlan().getPlanValidity() == 7) {
                tempPlans.add(plan);
            }
        }
        this.plans.clear();
        this.plans.addAll(tempPlans);
    }

    /**
     * Same in-place pattern as filterPrepaidPlans, keeping only plans with a validity of 30.
     */
    private void filterPostpaidPlans(ArrayList<PlanItemViewModel> plans) {
        ArrayList<PlanItemViewModel> tempPlans = new ArrayList<>();
        for (PlanItemViewModel plan : plans) {
            if (plan.getPlan().getPlanValidity() == 30) {
                tempPlans.add(plan);
            }
        }
        this.plans.clear();
        this.plans.addAll(tempPlans);
    }

    private void setupAdapter() {
        // The index must be chosen before the adapter is created, because PlanAdapter receives it
        // as the initial selection.
        selectDefaultPlan();
        planAdapter = new PlanAdapter(getActivity(), plans, this, selectedPlanIndex);
        plansRecycler.setAdapter(planAdapter);
    }

    private void selectDefaultPlan() {
        // An existing choice survives reloads, such as when the carrier event calls loadPlans
        // again.
        if(selectedPlanIndex != -1) {
            return;
        }
        // The first plan flagged isDefault wins: for [A, B default, C default] the index becomes
        // 1. With no flagged plan it falls back to 0, and an empty list leaves -1.
        for(int i = 0; i < plans.size(); i++) {
            if(plans.get(i).isDefault()) {
                selectedPlanIndex = i;
                break;
            }
        }
        //Select first plan by default if not found any default plan.
        if(selectedPlanIndex == -1 && !plans.isEmpty()) {
            selectedPlanIndex = 0;
        }
    }

    private boolean isKuwaitUser() {
        // A missing setting defaults to an empty string, so the check is false and plans load
        // immediately.
        String userCountryCode = SettingsManager.getInstance().getString("USER_COUNTRY", "");
        return userCountryCode.equalsIgnoreCase("KW");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnContinue:
                if (selectedPlanIndex != -1) {
                    // Uses the shared index against the current, possibly filtered, plans list.
                    openPaymentFragment(plans.get(selectedPlanIndex).getPlan());
                } else {
                    UiUtils.showToast(getString(R.string.msg_select_plan), Toast.LENGTH_SHORT);
                }
                break;
            case R.id.llParent:
                // The row's position comes from its int tag and becomes the shared selection that
                // Continue later uses.
                int selectedIndex = (int) v.getTag();
                selectedPlanIndex = selectedIndex;
                selectPlan(selectedPlanIndex);
                break;
            case R.id.ivHelp:
                // Opens support with fixed target arguments, then logs the FAQ click under the
                // Payments category.
                HelpShiftHelper.getInstance().showSupportWithTarget(getActivity(), "7",
                        "Payment Options",
                        "Need help with payment", null);
                AnalyticsHelper analyticsHelper = AnalyticsHelper.getInstance();
                analyticsHelper.trackEvent(new AnalyticsEvent.AnalyticsEventBuilder("Payments",
                        "BTN_CLICKED",
                        getString(R.string.anl_payment_faq_btn_clicked)).build());
                break;
            default:
                break;
        }
    }

    private void selectPlan(int selectedIndex) {
        // Clears isDefault on every other plan and sets it on the selected one, so the flag
        // mirrors the selection. The whole list is then rebound.
        for(int i = 0; i < plans.size(); i++) {
            if(i != selectedIndex) {
                plans.get(i).setDefault(false);
            }
        }
        plans.get(selectedPlanIndex).setDefault(true);
        planAdapter.setPlans(plans);
        planAdapter.notifyDataSetChanged();
    }

    private void openPaymentFragment(Plan plan) {
        Bundle args = new Bundle();
        // Amounts are sent as strings formatted without decimals; the other string extras are
        // built by concatenating with an empty string.
        args.putString("EXTRA_PAYMENT_AMOUNT",
                StringUtils.formatNumberWithoutDecimals(plan.getPlanAmount()));
        args.putString("EXTRA_PAYMENT_PROMOTIONAL_AMOUNT",
                StringUtils.formatNumberWithoutDecimals(plan.getPromotionalPlanAmount()));
        args.putString("EXTRA_AVAILABLE_SESSIONS", "" + plan.getNoOfLiveSessions());
        args.putString("EXTRA_PLAN_DESCRIPTION", "" + plan.getPlanDescription());
        args.putInt("EXTRA_PLAN_VALIDITY", plan.getPlanValidity());
        args.putString("EXTRA_PLAN_ID", "" + plan.getPlanId());
        args.putBoolean("EXTRA_IS_CATALAGUE_SUBSCRIPTION", true);
        args.putBoolean("EXTRA_IS_MULTIPLAN", true);

        // Replaces flContainer and adds the transaction to the back stack, so Back returns to this
        // list; the host must be a BaseActivity.
        Fragment upgradeFragment = Fragment.instantiate(getActivity(), UpgradePlanFragment.class.getName(), args);
        ((BaseActivity) getActivity()).replaceFragmentWithBackStack(upgradeFragment, R.id.flContainer);
    }

    @Override
    public int eventNotify(int event, Object params) {
        // Both event codes dismiss the loading dialog and load plans, which then receive the
        // carrier filter. Other codes are ignored.
        switch (event) {
            case 215:
            case 216:
                dismissDialog(loadingDialog);
                loadPlans();
                break;
            default:
                break;
        }
        // Returns 2 for every event, whether handled or not.
        return 2;
    }

    private void registerEventListener() {
        // Registers on channel 8 with argument 1000; unregisterEventListener removes it from the
        // same channel.
        EventManager.getInstance().getChannel(8).register(this, 1000);
    }

    private void unregisterEventListener() {
        EventManager.getInstance().getChannel(8).unregister(this);
    }

}
