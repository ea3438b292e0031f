/*
 * Shows one plan's upgrade screen and starts payment for it. In onCreate, the plan id and
 * multi-plan flag from the arguments build a view model. onCreateView then picks one of four
 * layouts by the model's view type, binds the plan's price, product or image carousel into it,
 * lists the payment options and registers for payment events. A click on an option is routed by
 * view id in onClick, which logs analytics and hands PaymentParams to the PaymentController;
 * carrier options first ask for confirmation in a shared dialog. Progress, errors and outcomes
 * come back through eventNotify, which shows or hides the shared loading dialog and swaps in
 * consent or summary fragments.
 */
package com.dordavia.sling.ui;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.dordavia.sling.analytics.AnalyticsEvent;
import com.dordavia.sling.analytics.AnalyticsHelper;
import com.dordavia.sling.controller.CatalogueController;
import com.dordavia.sling.controller.FirebaseStorylineController;
import com.dordavia.sling.controller.LoginController;
import com.dordavia.sling.controller.PaymentController;
import com.dordavia.sling.database.UserSession;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.model.Plan;
import com.dordavia.sling.model.SelectedTextIndices;
import com.dordavia.sling.model.UtterUser;
import com.dordavia.sling.model.catalogue.Catalogue;
import com.dordavia.sling.model.catalogue.Product;
import com.dordavia.sling.model.payment.CarrierBillingConfig;
import com.dordavia.sling.model.payment.CarrierBillingHelper;
import com.dordavia.sling.model.payment.CarrierSubscriptionType;
import com.dordavia.sling.model.payment.PaymentItem;
import com.dordavia.sling.model.payment.PurchaseRequest;
import com.dordavia.sling.model.payment.PurchaseRequestBuilder;
import com.dordavia.sling.model.viewmodel.PlanItemViewModel;
import com.dordavia.sling.model.viewmodel.payment.UpgradePlanViewModel;
import com.dordavia.sling.payment.PaymentParams;
import com.dordavia.sling.payment.RazorPayHelper;
import com.dordavia.sling.status.PaymentProvider;
import com.dordavia.sling.ui.utils.TextHighlighter;
import com.dordavia.sling.ui.utils.views.BulletTextView;
import com.dordavia.sling.ui.utils.views.TextView;
import com.dordavia.sling.ui.utils.views.WrapContentViewPager;
import com.dordavia.sling.util.HelpShiftHelper;
import com.dordavia.sling.util.NetworkUtils;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.UiUtils;
import com.framework.core.events.EventListener;
import com.framework.core.events.EventManager;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Serves as click listener for its own views, the payment adapter's rows and the confirmation
 * dialogs, and as event listener while its view exists. It hides the host activity's action bar
 * and shadow while shown and restores both in onDestroyView. The host activity must be a
 * ScrMyPlan, since it is cast to that type for the action bar and fragment swaps.
 */
public class UpgradePlanFragment extends BaseFragment implements View.OnClickListener, EventListener{

    View rootView;
    Toolbar toolbar;
    AppBarLayout appBar;
    /**
     * Read from the arguments and passed to the view model; the layout choice itself comes from
     * the view model's isMultiplan.
     */
    boolean isMultiPlan;

    TextView titleView;
    ImageView helpIcon;

    //CollapsingToolbarLayout
    CollapsingToolbarLayout collapsingToolbar;

    //Layouts
    RelativeLayout topUpLayout;
    RelativeLayout singlePlanLayout;
    LinearLayout productSubscriptionLayout;
    LinearLayout multiPlanLayout;
    LinearLayout summaryContainer;
    LinearLayout  paytmContainer;

    /**
     * Built only in onCreate when arguments exist; every binder and click path reads it, so
     * onCreateView relies on it being set.
     */
    UpgradePlanViewModel viewModel;
    /**
     * Kept as the argument string. It is parsed to int only for the view model and passed as text
     * to every PaymentParams and purchase request.
     */
    private String planId;
    /**
     * Taken from the view model once; configureLayout binds nothing when it is null.
     */
    private Plan plan;
    /**
     * Created in initProgressDialog before listeners are registered, so every event that shows or
     * hides it finds it in place.
     */
    private LoadingDialog progressDialog;

    private RecyclerView paymentItemsList;

    /**
     * Stays null when setupPaymentOptions finds no payment options.
     */
    private PaymentMethodAdapter paymentAdapter;

    /**
     * Holds the carrier confirmation built by click cases 5, 6 and 7, so the positive and cancel
     * branches of onClick can dismiss it; each new carrier click overwrites it.
     */
    ConfirmationDialog confirmDialog;


    /**
     * Integer.parseInt throws NumberFormatException when EXTRA_PLAN_ID is missing or not a number,
     * so callers must pass a numeric string.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data = getArguments();
        if(data != null){
            planId = data.getString("EXTRA_PLAN_ID");
            isMultiPlan = data.getBoolean("EXTRA_IS_MULTIPLAN", false);
            viewModel = new UpgradePlanViewModel(getActivity(), Integer.parseInt(planId), isMultiPlan);
            plan = viewModel.getPlan();
        }
    }

    /**
     * Hides the activity's action bar because the fragment draws its own toolbar;
     * restoreParentViews shows it again when the view is destroyed.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((ScrMyPlan)getActivity()).getSupportActionBar().hide();
        AnalyticsHelper.getInstance().trackScreen(getActivity(), "FrgUpgradePlan", new AnalyticsEvent.AnalyticsEventBuilder().setScreenName(getString(R.string.anl_scr_payment_options)).build());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.frg_upgrade_plan, container, false);

        collapsingToolbar = rootView.findViewById(R.id.cpCollapsingToolbar);
        // Only the single-plan carousel, view type 2, uses the collapsing behaviour; the other
        // layouts keep it disabled.
        collapsingToolbar.setEnabled(viewModel.getViewType() == 2);

        appBar = rootView.findViewById(R.id.cpAppBar);

        toolbar = rootView.findViewById(R.id.tbBar);
        toolbar.setNavigationIcon(R.drawable.chat_ab_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow defers to the activity, so the fragment back stack is popped the
                // same way as by the system back button.
                getActivity().onBackPressed();
            }
        });

        titleView = toolbar.findViewById(R.id.tvTitle);
        helpIcon = toolbar.findViewById(R.id.ivHelp);
        titleView.setText(viewModel.getTitle());

        helpIcon.setOnClickListener(this);
        // The help icon clicks into onClick's ivHelp case; it is hidden when the view model offers
        // no FAQ.
        UiUtils.setVisibleOrGone(helpIcon, viewModel.showFaqMenuItem());

        paymentItemsList = rootView.findViewById(R.id.rvPaymentItems);
        // The list sits inside the scroll view, so its own nested scrolling is turned off and the
        // outer view scrolls the whole page as one.
        androidx.core.view.ViewCompat.setNestedScrollingEnabled(paymentItemsList, false);

        final View scrollView = rootView.findViewById(R.id.nsvParent);
        androidx.core.view.ViewCompat.setNestedScrollingEnabled(scrollView, true);

        topUpLayout = rootView.findViewById(R.id.layoutTopup);
        productSubscriptionLayout = rootView.findViewById(R.id.layoutProductSubscription);
        singlePlanLayout = rootView.findViewById(R.id.layoutCatalogueSubscriptionSinglePlan);
        multiPlanLayout = rootView.findViewById(R.id.layoutCatalogueSubscriptionMultiPlan);

        // Visibility can only be set after the four layouts are looked up. configureLayout then
        // fills the one shown, and listeners are registered last so no event arrives before
        // progressDialog exists.
        updateViewVisibility();
        configureLayout();
        setupPaymentOptions();
        initProgressDialog();
        registerEventListeners();

        return rootView;
    }

    /**
     * Not cancelable by back or by an outside touch, so the loader stays until a payment event
     * dismisses it.
     */
    private void initProgressDialog() {
        progressDialog = new LoadingDialog(getActivity());
        progressDialog.setMessage(getString(R.string.msg_please_wait));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the screen timing opened by trackScreen in onResume, under the same screen key.
        AnalyticsHelper.getInstance().endScreen(getActivity(), "FrgUpgradePlan");
    }

    /**
     * Catalogue subscriptions go to configureCatalogueSubscription and all other plans to
     * configureTopUp. With no plan nothing is bound, and the visible layout keeps its inflated
     * defaults.
     */
    private void configureLayout(){
        if(plan == null){
            return;
        }
        if(viewModel.isCatalogueSubscription()){
            configureCatalogueSubscription();
        }
        else{
            configureTopUp();
        }
    }

    /**
     * For a non-catalogue plan, view type 4 binds the product card and any other type falls back
     * to the top-up view.
     */
    private void configureTopUp(){
        if(viewModel.getViewType() == 4){
            bindProductSubscription();
        }
        else{
            bindTopUpView();
        }
    }

    private void bindTopUpView(){
        // Also reached from configureCatalogueSubscription for view type 1. It hides the
        // activity's shadow view, which restoreParentViews shows again.
        getActivity().findViewById(R.id.vShadow).setVisibility(View.GONE);

        android.widget.TextView textview = (android.widget.TextView)rootView.findViewById(R.id.tvNoOfLiveSessions);
        String msg = getString(R.string.top_up_option_text);
        // The session count is passed as a string, so 5 reaches the format as "5".
        textview.setText(String.format(msg, plan.getNoOfLiveSessions()+""));

        android.widget.TextView topUpAmountTextField = (android.widget.TextView)rootView.findViewById(R.id.tvTopUpAmount);
        android.widget.TextView topUpActualAmountTextField = (android.widget.TextView)rootView.findViewById(R.id.tvTopUpActualAmount);

        topUpAmountTextField.setText(viewModel.getAmountPayable());
        topUpActualAmountTextField.setText(viewModel.getActualAmount());

        // The actual amount is shown only when the view model provides one. The highlighter then
        // covers its full text, from index 0 to its length, in black.
        if (!StringUtils.isNullOrEmpty(viewModel.getActualAmount())) {
            TextHighlighter textHighlighter = new TextHighlighter(getActivity());
            SelectedTextIndices selectedTextIndices = new SelectedTextIndices(0,topUpActualAmountTextField.getText().length());
            ArrayList<SelectedTextIndices> indicesList = new ArrayList<>();
            indicesList.add(selectedTextIndices);
            textHighlighter.highlight(topUpActualAmountTextField, indicesList, R.color.black);
        }
        else{
            topUpActualAmountTextField.setVisibility(View.GONE);
        }

    }

    /**
     * Catalogue plans with view type 1 reuse the top-up view; otherwise the view model's
     * multi-plan flag picks the summary list or the carousel.
     */
    private void configureCatalogueSubscription(){
        if(viewModel.getViewType() == 1){
            bindTopUpView();
        }
        else if(!viewModel.isMultiplan()){
            bindSinglePlanCarousel();
        }
        else{
            bindMultiPlanSummary();
        }
    }

    /**
     * Shows the current product from CatalogueController with its icon and the plan's payable and
     * actual amounts. A missing product leaves the name and icon as inflated, but the amounts are
     * still bound.
     */
    private void bindProductSubscription(){
        android.widget.TextView amount = (android.widget.TextView)rootView.findViewById(R.id.tvAmount);
        android.widget.TextView actualAmount = (android.widget.TextView)rootView.findViewById(R.id.tvActualAmount);
        android.widget.TextView productName = (android.widget.TextView)rootView.findViewById(R.id.tvProductName);
        ImageView productIconView = (ImageView)rootView.findViewById(R.id.ivProductIcon);

        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // Removing the state list animator drops the app bar's elevation animation on API 21
            // and above; older versions have no such animator.
            appBar.setStateListAnimator(null);
        }

        int productId = CatalogueController.getInstance().getCurrentProductId();
        final Product product = CatalogueController.getInstance().getProduct(productId);
        if(product != null) {
            // Width and height are both taken from one dimension, so the icon is square.
            int productIconWidth = (int) getResources().getDimension(R.dimen.product_icon);
            int productIconHeight = productIconWidth;

            productName.setText(product.getProductName());

            // A blank or whitespace-only URL becomes null, so Glide shows the placeholder instead
            // of loading it.
            String imageUrl = null;
            if (!StringUtils.isNullOrEmpty(product.getImageURL())
                    && product.getImageURL().trim().length() > 0) {
                imageUrl = product.getImageURL();
            }

            Glide.with(getActivity())
                    .load(imageUrl)
                    .apply(new RequestOptions()
                            .centerCrop()
                            .override(productIconWidth, productIconHeight)
                            .placeholder(R.drawable.product_image_placeholder))
                    .into(productIconView);
        }

        amount.setText(viewModel.getAmountPayable());
        actualAmount.setText(viewModel.getActualAmount());

        if (!StringUtils.isNullOrEmpty(viewModel.getActualAmount())) {
            TextHighlighter textHighlighter = new TextHighlighter(getActivity());
            SelectedTextIndices selectedTextIndices = new SelectedTextIndices(0,actualAmount.getText().length());
            ArrayList<SelectedTextIndices> indicesList = new ArrayList<>();
            indicesList.add(selectedTextIndices);
            // Same rule as the top-up view, except that the highlight colour is white.
            textHighlighter.highlight(actualAmount, indicesList, R.color.white);
        }
        else{
            actualAmount.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the multi-plan layout with the plan description and one bullet view per summary point.
     */
    private void bindMultiPlanSummary(){
        ArrayList<Catalogue> catalogues = CatalogueController.getInstance().getCatalogues();
        if(catalogues != null && !catalogues.isEmpty()){
            android.widget.TextView planDescription = multiPlanLayout.findViewById(R.id.tvPlanDescription);
            // The description is set only when the catalogue list is non-empty; a null plan shows
            // "-".
            planDescription.setText((plan != null) ? ""+plan.getPlanDescription() : "-");
        }

        getActivity().findViewById(R.id.vShadow).setVisibility(View.GONE);

        summaryContainer = (LinearLayout) rootView.findViewById(R.id.llSummaryContainer);

        // Bullets are added only into an empty container, so a repeated bind adds no duplicates.
        // Blank points are skipped, so the container can be visible with fewer bullets than there
        // are points.
        if(viewModel.getPlanViewModel().hasSummaryPoints() && summaryContainer.getChildCount() < 1){
            summaryContainer.setVisibility(View.VISIBLE);
            ArrayList<PlanItemViewModel.SummaryPoint> summaryPoints = viewModel.getPlanViewModel().getSummaryPoints();
            for(int i=0; i<summaryPoints.size(); i++){
                BulletTextView bulletText = new BulletTextView(getActivity());
                PlanItemViewModel.SummaryPoint summaryPoint = summaryPoints.get(i);
                if (StringUtils.isNotBlank(summaryPoint.getPoint())) {
                    bulletText.setPointText(summaryPoint.getPoint());
                    bulletText.setColor(summaryPoint.getHighlightColor());
                    summaryContainer.addView(bulletText);
                }

            }
        }

    }

    /**
     * Binds a swipeable image pager with a circle indicator above the description, and ties their
     * fading to the app bar's collapse.
     */
    private void bindSinglePlanCarousel(){
        final android.widget.TextView planDescription = singlePlanLayout.findViewById(R.id.tvPlanDescription);
        planDescription.setText(plan.getPlanDescription());

        final WrapContentViewPager viewPager = singlePlanLayout.findViewById(R.id.vpImages);
        final CirclePageIndicator pageIndicator = singlePlanLayout.findViewById(R.id.ciImages);

        getActivity().findViewById(R.id.vShadow).setVisibility(View.GONE);

        PaymentScreenPagerAdapter adapter = new PaymentScreenPagerAdapter(getActivity(), viewModel.getCatalogueUIPagerItems());
        viewPager.setAdapter(adapter);

        // Page changes are observed through the indicator, which is attached to the pager just
        // below; each selected position is logged.
        pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                trackPageSwipe(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        pageIndicator.setViewPager(viewPager);
        pageIndicator.setSnap(true);
        // Page 0 is logged by hand because onPageSelected fires only on a change, not for the
        // first page shown.
        trackPageSwipe(0);

        // mutate gives this toolbar its own drawable state, so the colour filter set while
        // collapsing does not tint other users of the same icon.
        toolbar.getNavigationIcon().mutate();
        titleView.setText(viewModel.getTitle());

        // Fade the carousel out and the toolbar in as the app bar collapses
        appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
                // Percent is the collapsed fraction. For example, offset -150 with a total scroll
                // range of 300 gives 0.5: the carousel, indicator and description are at half
                // opacity and the title at half.
                float percent = Math.abs(offset) / (float) appBarLayout.getTotalScrollRange();
                viewPager.setAlpha(1 - percent);
                pageIndicator.setAlpha(1 - percent);
                planDescription.setAlpha(1 - percent);
                UpgradePlanFragment.this.titleView.setAlpha(percent);

                // Colours blend linearly with percent. The bar goes from white at 0 to primary at
                // 1, while the back and help icons go from grey to white so they stay readable on
                // the darker bar.
                UpgradePlanFragment.this.toolbar.setBackgroundColor(ColorUtils.blendARGB(
                        UpgradePlanFragment.this.getResources().getColor(R.color.white),
                        UpgradePlanFragment.this.getResources().getColor(R.color.primary), percent));

                UpgradePlanFragment.this.toolbar.getNavigationIcon().setColorFilter(ColorUtils.blendARGB(
                        UpgradePlanFragment.this.getResources().getColor(R.color.grey_4),
                        UpgradePlanFragment.this.getResources().getColor(R.color.white), percent), PorterDuff.Mode.SRC_IN);

                UpgradePlanFragment.this.helpIcon.setColorFilter(ColorUtils.blendARGB(
                        UpgradePlanFragment.this.getResources().getColor(R.color.grey_4),
                        UpgradePlanFragment.this.getResources().getColor(R.color.white), percent), PorterDuff.Mode.SRC_IN);
            }
        });
    }

    /**
     * Logs the shown slot, with its number formatted into the swipe label.
     */
    private void trackPageSwipe(int slotNumber){
        AnalyticsHelper.getInstance().trackEvent(new AnalyticsEvent.AnalyticsEventBuilder(
                "Payments", "VIEW_PAGER_SWIPE",
                String.format(getString(R.string.anl_payment_viewpager_swipe), slotNumber)).build());
    }

    @Override
    public void onDestroyView() {
        // Listeners come off first so no payment event reaches views that are going away; the
        // action bar and shadow hidden by this fragment are then restored.
        unregisterEventListeners();
        setHasOptionsMenu(false);
        restoreParentViews();
        super.onDestroyView();
    }

    private void restoreParentViews(){
        ((ScrMyPlan)getActivity()).getSupportActionBar().show();
        getActivity().findViewById(R.id.vShadow).setVisibility(View.VISIBLE);
    }

    /**
     * The options container is shown only for normal options, and nothing more is bound when there
     * are none. Otherwise quick options are added, and the list adapter gets this fragment as its
     * click listener, so its rows reach onClick by their view ids.
     */
    private void setupPaymentOptions(){

        UiUtils.setVisibleOrGone(rootView.findViewById(R.id.llPaymentOptionsContainer), viewModel.hasNormalPaymentOptions());

        if(viewModel.hasNoPaymentOptions()){
            return;
        }

        UiUtils.setVisibleOrGone(rootView.findViewById(R.id.rlPaymentSecurityContainer), viewModel.showSecurityBanner());

        if(viewModel.hasQuickPaymentOptions()){
            addQuickPaymentItems(viewModel.getQuickPayPaymentItems());
        }

        // With no plan, an empty offer string is passed.
        paymentAdapter = new PaymentMethodAdapter(getActivity(), viewModel.getPaymentItems(), plan != null ? plan.getOffer() : "", this );
        paymentItemsList.setLayoutManager(new LinearLayoutManager(getActivity()));
        paymentItemsList.setAdapter(paymentAdapter);
    }

    /**
     * Only items with payment method id 1 get a view; other quick items are ignored.
     */
    private void addQuickPaymentItems(ArrayList<PaymentItem> quickPaymentItems){
        for(PaymentItem paymentItem : quickPaymentItems){
            if(paymentItem.getPaymentMethodId() == 1){
                addPaytmOption(paymentItem);
            }
        }
    }

    private void addPaytmOption(PaymentItem paymentItem) {
        paytmContainer = (LinearLayout) rootView.findViewById(R.id.llPaytmContainer);
        android.widget.TextView paytmOfferTextView = (android.widget.TextView) paytmContainer.findViewById(R.id.tvPaymentMethodPaytmOfferText);

        // The offer line shows only when the item asks for it and the plan has a non-blank offer.
        // A null plan counts as blank, so plan.getOffer() below is reached only with a plan.
        if (paymentItem.isShowOffertext() && StringUtils.isNotBlank(plan != null ? plan.getOffer() : "")) {
            paytmOfferTextView.setVisibility(View.VISIBLE);
            paytmOfferTextView.setText(plan.getOffer());
        }
        else{
            paytmOfferTextView.setVisibility(View.GONE);
        }

        // The separator is shown only for non-catalogue plans.
        UiUtils.setVisibleOrGone(paytmContainer.findViewById(R.id.llPaytmSeparator), !viewModel.isCatalogueSubscription());

        paytmContainer.setVisibility(View.VISIBLE);
        paytmContainer.setOnClickListener(this);
        // Setting the container's id to 1 sends its clicks into case 1 of onClick's switch.
        paytmContainer.setId(1);
    }

    /**
     * Handles the confirmation dialog's positive and cancel buttons, the help icon, and payment
     * option views whose ids are the option numbers.
     */
    @Override
    public void onClick(View v) {

        // The positive button of a carrier confirmation builds a pending purchase request and
        // starts the carrier payment named by the button's tag.
        if(v.getId() == R.id.btnPositive){

            dismissDialog(confirmDialog);

            PaymentParams paymentParams = null;
            PurchaseRequest request;
            // Product and category ids stay -1 for catalogue subscriptions; only other plans carry
            // the current product and category.
            int productId = -1;
            int catId = -1;

            if(!viewModel.isCatalogueSubscription()) {
                productId = CatalogueController.getInstance().getCurrentProductId();
                catId = CatalogueController.getInstance().getCurrentCategoryId();
            }

            // The request starts as PENDING with status code -1 and no order, timestamp or
            // transaction. The tag is unboxed as the gateway type, so a missing or non-Integer tag
            // throws here.
            request = new PurchaseRequestBuilder()
                    .setUserName(UserSession.getInstance().getUserName())
                    .setPlanId(planId)
                    .setPaymentMode(null)
                    .setPaymentStatus(PaymentController.PaymentStatus.PENDING.ordinal())
                    .setPaymentStatusCode(-1)
                    .setOrderId(null)
                    .setPaymentTS(null)
                    .setTransactionId(null)
                    .setInAppPaymentGatewayType((Integer) v.getTag())
                    .setCatalogueId(CatalogueController.getInstance().getSelectedCatalogueId())
                    .setCategoryId(catId)
                    .setProductId(productId)
                    .build();


            request.setmOrderId(null);
            paymentParams = new PaymentParams(new CarrierBillingConfig(request), planId);

            // The tag is compared against three PaymentProvider values; if none matches,
            // paymentMode is passed to startPayment as null.
            String paymentMode = null;

            if((int)v.getTag() == PaymentProvider.OoredooIMIMobile.getValue()){
                paymentMode = PaymentController.OOREDOO_IMI_METHOD;
            }else if((int)v.getTag() == PaymentProvider.Robi.getValue()){
                paymentMode = PaymentController.ROBI_METHOD;
            }else if((int)v.getTag() == PaymentProvider.OoredooKuwait.getValue()){
                paymentMode = PaymentController.OOREDOO_KUWAIT_METHOD;
            }

            // A false return from startPayment means no payment started, and the user sees a
            // generic error toast.
            if(!PaymentController.getInstance().startPayment(paymentMode, paymentParams, getActivity())){
                UiUtils.showResToast(R.string.msg_something_went_wrong, Toast.LENGTH_SHORT);
            }
        }else if(v.getId() == R.id.btnCancel){
            //Send cancel error:
            dismissDialog(confirmDialog);
            // Cancel goes through the 231 event path directly, so the loader is dismissed and the
            // message is toasted after a short delay.
            eventNotify(231, getResources().getString(R.string.err_paytm_back_or_cancel));
        }

        // Both dialog branches also reach this check and the switch below. With no connection, any
        // click ends here with a toast.
        if (!NetworkUtils.isNetworkAvailable()) {
            UiUtils.showResToast(R.string.msg_not_connected_to_internet, Toast.LENGTH_SHORT);
            return;
        }

        // Payment option views carry the ids 1 to 11
        switch (v.getId()){
            case 1:
                // Logs the click to analytics and the storyline, then builds params with a fresh
                // order id and the user's id, email and phone.
                AnalyticsHelper.getInstance()
                        .trackEvent(new AnalyticsEvent.AnalyticsEventBuilder(
                                "PaymentOptions", "ITEM_CLICKED",
                                String.format(getString(R.string.anl_payment_option_clicked),
                                        planId, "PAYMENT_OPTION_PAYTM"))
                                .setCustomDimension(4, planId)
                                .setCustomDimension(5, "PAYMENT_OPTION_PAYTM")
                                .build());
                HashMap<String, Object> params = new HashMap<>();
                params.put(FirebaseStorylineController.KEY_METHOD, PaymentController.PAYTM_METHOD);
                FirebaseStorylineController.getInstance().logStoryline(FirebaseStorylineController.EVENT_PAYMENT_ATTEMPT, params);
                UtterUser user = UserSession.getInstance().getUser(UserSession.getInstance().getUserName());
                String emailId = user.getUserEmail();
                String mobileNo = user.getContactNo();
                PaymentParams paramsPaytm;
                double promoAmount = 0.0;
                // A promotional amount that is absent, empty or parses to 0.0 means the full
                // amount is charged. For example, "0" gives promoAmount 0.0 and getAmount() is
                // used, while "149" is sent as is; a non-numeric string throws
                // NumberFormatException.
                if (!StringUtils.isNullOrEmpty(viewModel.getPromotionalAmount())) {
                    promoAmount = Double.parseDouble(viewModel.getPromotionalAmount());
                }
                paramsPaytm = new PaymentParams(PaymentController.generateOrderId(planId), user.getId(),
                        promoAmount == 0.0 ? viewModel.getAmount() : viewModel.getPromotionalAmount(), emailId, mobileNo, planId);
                if(!PaymentController.getInstance().startPayment(PaymentController.PAYTM_METHOD, paramsPaytm, getActivity())){
                    UiUtils.showResToast(R.string.msg_something_went_wrong, Toast.LENGTH_SHORT);
                }
                break;
            case R.id.ivHelp:
                HelpShiftHelper.getInstance().showSupportWithTarget(getActivity(), "7", "Payment Options", "Need help with payment", null);
                AnalyticsHelper.getInstance()
                        .trackEvent(new AnalyticsEvent.AnalyticsEventBuilder(
                                "Payments", "BTN_CLICKED",
                                getString(R.string.anl_payment_faq_btn_clicked)).build());
                break;
            case 2:
                AnalyticsHelper.getInstance()
                        .trackEvent(new AnalyticsEvent.AnalyticsEventBuilder(
                                "PaymentOptions", "ITEM_CLICKED",
                                String.format(getString(R.string.anl_payment_option_clicked),
                                        planId, "PAYMENT_OPTION_IN_APP"))
                                .setCustomDimension(4, planId)
                                .setCustomDimension(5, "PAYMENT_OPTION_IN_APP")
                                .build());
                HashMap<String,Object> inAppParam = new HashMap<>();
                inAppParam.put(FirebaseStorylineController.KEY_METHOD, PaymentController.GOOGLE_PLAY_METHOD);
                FirebaseStorylineController.getInstance().logStoryline(FirebaseStorylineController.EVENT_PAYMENT_ATTEMPT, inAppParam);
                // Store billing passes the view model's SKU id instead of an amount.
                PaymentParams googlePlayParams = new PaymentParams(viewModel.getSkuID(), planId);
                if(!PaymentController.getInstance().startPayment(PaymentController.GOOGLE_PLAY_METHOD, googlePlayParams, getActivity())){
                    UiUtils.showResToast(R.string.msg_something_went_wrong, Toast.LENGTH_SHORT);
                }
                break;
            case 3:
                AnalyticsHelper.getInstance()
                        .trackEvent(new AnalyticsEvent.AnalyticsEventBuilder(
                                "PaymentOptions", "ITEM_CLICKED",
                                String.format(getString(R.string.anl_payment_option_clicked),
                                        planId, "PAYMENT_OPTION_COUPON_CODE"))
                                .setCustomDimension(4, planId)
                                .setCustomDimension(5, "PAYMENT_OPTION_COUPON_CODE")
                                .build());
                HashMap<String,Object> couponParam = new HashMap<>();
                couponParam.put(FirebaseStorylineController.KEY_METHOD, PaymentController.COUPON_METHOD);
                FirebaseStorylineController.getInstance().logStoryline(FirebaseStorylineController.EVENT_PAYMENT_ATTEMPT, couponParam);
                Bundle args = new Bundle();
                // A blank plan id reaches the coupon screen as "-1"; that screen replaces this one
                // with a back stack entry.
                args.putString(CouponCodeFragment.PLAN_ID_KEY, StringUtils.isNotBlank(planId) ? planId : "-1");
                Fragment frgCoupon = new CouponCodeFragment();
                frgCoupon.setArguments(args);
                ((ScrMyPlan)getActivity()).replaceFragmentWithBackStack(frgCoupon, R.id.flContainer);
                break;
            case 4:
                AnalyticsHelper.getInstance()
                        .trackEvent(new AnalyticsEvent.AnalyticsEventBuilder(
                                "PaymentOptions", "ITEM_CLICKED",
                                String.format(getString(R.string.anl_payment_option_clicked),
                                        planId, "PAYMENT_OPTION_FORTUMO"))
                                .setCustomDimension(4, planId)
                                .setCustomDimension(5, "PAYMENT_OPTION_FORTUMO")
                                .build());
                HashMap<String,Object> fortumoParam = new HashMap<>();
                fortumoParam.put(FirebaseStorylineController.KEY_METHOD, PaymentController.FORTUMO_METHOD);
                FirebaseStorylineController.getInstance().logStoryline(FirebaseStorylineController.EVENT_PAYMENT_ATTEMPT, fortumoParam);
                // Without a config on the plan, the click shows an error and starts nothing.
                if(plan.getFortumoConfig() == null){
                    UiUtils.showResToast(R.string.error_occurred, Toast.LENGTH_SHORT);
                    return;
                }
                PaymentParams fortumoParams = new PaymentParams(plan.getFortumoConfig(), planId);
                if(!PaymentController.getInstance().startPayment(PaymentController.FORTUMO_METHOD, fortumoParams, getActivity())){
                    UiUtils.showResToast(R.string.msg_something_went_wrong, Toast.LENGTH_SHORT);
                }
                break;
            case 5:
                AnalyticsHelper.getInstance()
                        .trackEvent(new AnalyticsEvent.AnalyticsEventBuilder(
                                "PaymentOptions", "ITEM_CLICKED",
                                String.format(getString(R.string.anl_payment_option_clicked),
                                        planId, "PAYMENT_OPTION_ROBI"))
                                .setCustomDimension(4, planId)
                                .setCustomDimension(5, "PAYMENT_OPTION_ROBI")
                                .build());
                HashMap<String,Object> robiOptionParam = new HashMap<>();
                robiOptionParam.put(FirebaseStorylineController.KEY_METHOD, PaymentController.ROBI_METHOD);
                FirebaseStorylineController.getInstance().logStoryline(FirebaseStorylineController.EVENT_PAYMENT_ATTEMPT,robiOptionParam);
                // Carrier options need a plan id; without one the click is logged, but no dialog
                // is shown.
                if (StringUtils.isNullOrEmpty(planId)) {
                    return;
                }
                // The quoted price is the promotional amount unless that is 0, so amount 99 with
                // promotion 0 quotes 99. Payment starts only from the dialog's positive button,
                // via the first branch of this method.
                double amount = plan.getPromotionalPlanAmount() == 0 ? plan.getPlanAmount() : plan.getPromotionalPlanAmount();
                confirmDialog = new ConfirmationDialog(getActivity(), PaymentProvider.Robi.getValue(), String.format(getString(R.string.dlg_payment_robi_confirm_carrier)
                        , StringUtils.formatNumberWithoutDecimals(amount)), "Ok", "Cancel", true, this);
                showDialog(confirmDialog);
                break;
            case 6:
                AnalyticsHelper.getInstance()
                        .trackEvent(new AnalyticsEvent.AnalyticsEventBuilder(
                                "PaymentOptions", "ITEM_CLICKED",
                                String.format(getString(R.string.anl_payment_option_clicked),
                                        planId, "PAYMENT_OPTION_ROBI"))
                                .setCustomDimension(4, planId)
                                .setCustomDimension(5, "PAYMENT_OPTION_OOREDOO_MYANMAR")
                                .build());
                HashMap<String,Object> ooredooOptionParam = new HashMap<>();
                ooredooOptionParam.put(FirebaseStorylineController.KEY_METHOD, PaymentController.OOREDOO_IMI_METHOD);
                FirebaseStorylineController.getInstance().logStoryline(FirebaseStorylineController.EVENT_PAYMENT_ATTEMPT,ooredooOptionParam);
                if (StringUtils.isNullOrEmpty(planId)) {
                    return;
                }

                // The stored USER_COUNTRY value is turned into a country name for the prompt, and
                // the same promotional-or-full rule picks the amount.
                String countryCode = LoginController.getInstance().getCountryName(SettingsManager.getInstance().getString("USER_COUNTRY", ""));
                double ooredooAmount = plan.getPromotionalPlanAmount() == 0 ? plan.getPlanAmount() : plan.getPromotionalPlanAmount();
                confirmDialog = new ConfirmationDialog(getActivity(), PaymentProvider.OoredooIMIMobile.getValue(), String.format(getString(R.string.dlg_payment_confirm_carrier)
                        , countryCode, StringUtils.formatNumberWithoutDecimals(ooredooAmount)), "Ok", "Cancel", true, this);

                showDialog(confirmDialog);
                break;
            case 8:
                // Cases 8 to 11 share one gateway but pass different payment types: 8 uses 0, 9
                // uses 2, 10 uses 1 and 11 uses 3. The helper supplies the matching method name
                // for the storyline log.
                PaymentParams params1 = buildPaymentRequest(0, RazorPayHelper.getInstance().getMethodName(0));
                if (!PaymentController.getInstance().startPayment(PaymentController.RAZORPAY_METHOD, params1, getActivity())) {
                    UiUtils.showResToast(R.string.msg_something_went_wrong, Toast.LENGTH_SHORT);
                }
                break;
            case 9:
                PaymentParams params2 = buildPaymentRequest(2, RazorPayHelper.getInstance().getMethodName(2));
                if (!PaymentController.getInstance().startPayment(PaymentController.RAZORPAY_METHOD, params2, getActivity())) {
                    UiUtils.showResToast(R.string.msg_something_went_wrong, Toast.LENGTH_SHORT);
                }
                break;
            case 10:
                PaymentParams params3 = buildPaymentRequest(1, RazorPayHelper.getInstance().getMethodName(1));
                if (!PaymentController.getInstance().startPayment(PaymentController.RAZORPAY_METHOD, params3, getActivity())) {
                    UiUtils.showResToast(R.string.msg_something_went_wrong, Toast.LENGTH_SHORT);
                }
                break;
            case 11:
                PaymentParams params4 = buildPaymentRequest(3, RazorPayHelper.getInstance().getMethodName(3));
                if (!PaymentController.getInstance().startPayment(PaymentController.RAZORPAY_METHOD, params4, getActivity())) {
                    UiUtils.showResToast(R.string.msg_something_went_wrong, Toast.LENGTH_SHORT);
                }
                break;
            case 7:
                // A blocked carrier subscription stops the click before any analytics, with an
                // error dialog instead of the confirmation.
                if(CarrierBillingHelper.getInstance().getUserCarrierSubscriptionType() == CarrierSubscriptionType.BLOCK.getValue()){
                    showErrorDialog(getString(R.string.lbl_carrier_block));
                    return;
                }
                AnalyticsHelper.getInstance()
                        .trackEvent(new AnalyticsEvent.AnalyticsEventBuilder(
                                "PaymentOptions", "ITEM_CLICKED",
                                String.format(getString(R.string.anl_payment_option_clicked),
                                        planId, "PAYMENT_OPTION_ROBI"))
                                .setCustomDimension(4, planId)
                                .setCustomDimension(5, "PAYMENT_OPTION_OOREDOO_KUWAIT")
                                .build());
                HashMap<String,Object> ooredooKuwaitOptionParam = new HashMap<>();
                ooredooKuwaitOptionParam.put(FirebaseStorylineController.KEY_METHOD, PaymentController.OOREDOO_KUWAIT_METHOD);
                FirebaseStorylineController.getInstance().logStoryline(FirebaseStorylineController.EVENT_PAYMENT_ATTEMPT,ooredooKuwaitOptionParam);
                if (StringUtils.isNullOrEmpty(planId)) {
                    return;
                }

                String country = LoginController.getInstance().getCountryName(SettingsManager.getInstance().getString("USER_COUNTRY", ""));
                double kuwaitAmount = plan.getPromotionalPlanAmount() == 0 ? plan.getPlanAmount() : plan.getPromotionalPlanAmount();
                confirmDialog = new ConfirmationDialog(getActivity(), PaymentProvider.OoredooKuwait.getValue(), String.format(getString(R.string.dlg_payment_confirm_carrier)
                        , country, StringUtils.formatNumberWithoutDecimals(kuwaitAmount)), "Ok", "Cancel", true, this);

                showDialog(confirmDialog);
                break;
        }
    }

    /**
     * Logs the attempt, then builds params like case 1 but with the amount multiplied by 100 and
     * the payment type attached. For example, "499" with no promotion becomes 49900.0 and is sent
     * as "49900.0"; a promotion of "199" is sent as "19900.0".
     */
    private PaymentParams buildPaymentRequest(int paymentType, String paymentName) {
        HashMap<String, Object> params = new HashMap<>();
        params.put(FirebaseStorylineController.KEY_METHOD, paymentName);
        FirebaseStorylineController.getInstance().logStoryline(FirebaseStorylineController.EVENT_PAYMENT_ATTEMPT, params);
        UtterUser user = UserSession.getInstance().getUser(UserSession.getInstance().getUserName());
        String emailId = user.getUserEmail();
        String mobileNo = user.getContactNo();
        double promoAmount = 0.0;
        PaymentParams payTmParams;
        if (!StringUtils.isNullOrEmpty(viewModel.getPromotionalAmount())) {
            promoAmount = Double.parseDouble(viewModel.getPromotionalAmount());
        }
        float amountPaise = Float.valueOf(promoAmount == 0.0 ? viewModel.getAmount() : viewModel.getPromotionalAmount()) * 100;
        payTmParams = new PaymentParams(PaymentController.generateOrderId(planId), user.getId(),
                String.valueOf(amountPaise), emailId, mobileNo,
                planId,paymentType);
        return payTmParams;
    }

    /**
     * Builds and shows the one-button dialog on the UI thread, so callers on any thread can use
     * it.
     */
    private void showErrorDialog(final String msg) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ConfirmationDialog dialog = new ConfirmationDialog
                        (getActivity(), 0, msg, getString(R.string.dlg_btn_ok), true,
                                null);
                dialog.show();
            }
        });
    }

    private void registerEventListeners() {
        // Subscribes to channels 8 and 18 with the value 1000. unregisterEventListeners must undo
        // both in onDestroyView so that a destroyed view gets no events.
        EventManager.getInstance().getChannel(8).register(this, 1000);
        EventManager.getInstance().getChannel(18).register(this, 1000);
    }

    private void unregisterEventListeners() {
        EventManager.getInstance().getChannel(8).unregister(this);
        EventManager.getInstance().getChannel(18).unregister(this);
    }

    @Override
    public int eventNotify(int eventId, final Object data) {
        // Unlisted event ids are ignored, and every call returns 2.
        switch (eventId) {
            // 206 and 207 show and hide the loader on the calling thread, while 225 posts the show
            // to the UI thread.
            case 206:
                showDialog(progressDialog);
                break;
            case 207:
                dismissDialog(progressDialog);
                break;
            case 211:
                // Hides the loader and adds the consent screen on top, with a back stack entry so
                // back returns here; data must be a Bundle.
                dismissDialog(progressDialog);
                Fragment frgPaymentConsent = new PaymentConsentFragment();
                frgPaymentConsent.setArguments((Bundle) data);
                androidx.fragment.app.FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.add(R.id.flContainer, frgPaymentConsent);
                fragmentTransaction.addToBackStack("FrgPaymentConsent");
                fragmentTransaction.commit();
                break;
            case 225:
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UpgradePlanFragment.this.showDialog(progressDialog);
                    }
                });
                break;
            case 231:
                final Activity activity = getActivity();
                // Nothing is posted unless an activity is returned and isVisible() holds.
                if(activity != null && isVisible()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            UpgradePlanFragment.this.dismissDialog(progressDialog);
                            // The Handler is created inside the UI-thread runnable, so the toast
                            // also runs on the main thread. After the 500 ms wait, the activity
                            // and visibility are checked again; data must be a String, and null
                            // shows nothing.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if(UpgradePlanFragment.this.getActivity() != null && isVisible() && data != null) {
                                        UiUtils.showToast((String) data, Toast.LENGTH_SHORT);
                                    }
                                }
                            }, 500);
                        }
                    });
                }
                break;
            case 229:
                // 229 and 230 run the same steps. The summary screen replaces this fragment in
                // flContainer without a back stack entry, so this screen is removed and
                // onDestroyView unregisters its listeners.
                dismissDialog(progressDialog);
                final Activity act = getActivity();
                if(act != null && isVisible()) {
                    act.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Fragment frgNewFragment = new PaymentSummaryFragment();
                            frgNewFragment.setArguments((Bundle) data);
                            androidx.fragment.app.FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                            fragmentTransaction.replace(R.id.flContainer, frgNewFragment);
                            fragmentTransaction.commit();
                        }
                    });
                }
                break;
            case 230:
                dismissDialog(progressDialog);
                final Activity activity2 = getActivity();
                if(activity2 != null && isVisible()) {
                    activity2.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Fragment frgNewFragment2 = new PaymentSummaryFragment();
                            frgNewFragment2.setArguments((Bundle) data);
                            androidx.fragment.app.FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                            fragmentTransaction.replace(R.id.flContainer, frgNewFragment2);
                            fragmentTransaction.commit();
                        }
                    });
                }

                break;
        }
        return 2;
    }

    /**
     * Shows exactly one of the four layouts for view types 1 to 4, and none for any other value.
     */
    private void updateViewVisibility(){
        int viewType = viewModel.getViewType();
        // 1: top up, 2: single plan, 3: multi plan, 4: product subscription
        UiUtils.setVisibleOrGone(multiPlanLayout, viewType == 3);
        UiUtils.setVisibleOrGone(singlePlanLayout, viewType == 2);
        UiUtils.setVisibleOrGone(topUpLayout, viewType == 1);
        UiUtils.setVisibleOrGone(productSubscriptionLayout, viewType == 4);
    }

}
