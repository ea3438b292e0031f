/*
 * Shows one catalogue product: its icon, description, course progress, plan purchase panel and a
 * RecyclerView of chapter headers, topics and an optional certificate footer. onCreate resolves
 * the product from the fragment arguments, and onCreateView starts a ChapterLoadTask whose
 * main-thread step calls loadTopicList to rebuild the shared listItems, the bot and live counters
 * and, through loadProgressMap, the course percent that updateCourseProgressView and
 * updatePlanPanel then read. eventNotify reacts to catalogue, report and chat events by reloading
 * the list, starting new load tasks or updating the tutor-search dialog. After a topic screen
 * returns, onActivityResult can start a two-step tutor search on handlers: networkCheckRunnable,
 * then tutorSearchRunnable. Event listeners live from onCreate to onDestroy, while the load task
 * and pending runnables are dropped in onDestroyView.
 */
package com.dordavia.sling.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.framework.core.events.EventManager;
import com.framework.core.events.EventListener;
import com.framework.core.logging.AppLogger;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.analytics.AnalyticsEvent;
import com.dordavia.sling.analytics.AnalyticsHelper;
import com.dordavia.sling.communication.CommunicationController;
import com.dordavia.sling.controller.CatalogueController;
import com.dordavia.sling.controller.ChapterController;
import com.dordavia.sling.controller.ChatController;
import com.dordavia.sling.controller.LoginController;
import com.dordavia.sling.controller.ProductTopicReportController;
import com.dordavia.sling.controller.SubscriptionController;
import com.dordavia.sling.database.DeviceProgressRepository;
import com.dordavia.sling.database.DisconnectionRepository;
import com.dordavia.sling.database.ProgressUploader;
import com.dordavia.sling.database.TrendManager;
import com.dordavia.sling.database.UserSession;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.model.ChatRequestConfig;
import com.dordavia.sling.model.Plan;
import com.dordavia.sling.model.SelectedTextIndices;
import com.dordavia.sling.model.Trend;
import com.dordavia.sling.model.UserPlanSubscription;
import com.dordavia.sling.model.UserProductProgress;
import com.dordavia.sling.model.UserReports;
import com.dordavia.sling.model.UtterUser;
import com.dordavia.sling.model.catalogue.Chapter;
import com.dordavia.sling.model.catalogue.DeviceProgressTrackerResponse;
import com.dordavia.sling.model.catalogue.Product;
import com.dordavia.sling.model.viewmodel.ListItem;
import com.dordavia.sling.model.viewmodel.ProductInfoViewModel;
import com.dordavia.sling.model.viewmodel.TopicViewModel;
import com.dordavia.sling.ui.utils.TextHighlighter;
import com.dordavia.sling.ui.utils.views.ExpandableTextView;
import com.dordavia.sling.util.BackgroundHandler;
import com.dordavia.sling.util.ConnectionState;
import com.dordavia.sling.util.HelpShiftHelper;
import com.dordavia.sling.util.MathUtils;
import com.dordavia.sling.util.NetworkUtils;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.UiUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Product fragment
 *
 */
public class ProductFragment extends BaseFragment implements DialogInterface.OnCancelListener, View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener, EventListener, ItemEventListener {

    /**
     * Set in onAttach by casting the host, so the host must extend BaseActivity; used as the
     * context for the settings intent and to run the plan-expired handling on the UI thread.
     */
    private BaseActivity hostActivity;
    /**
     * Built in onCreate from the product found for the argument id; it stays null when the
     * fragment has no arguments, and onCreateView then returns no view.
     */
    ProductInfoViewModel productViewModel;
    private TopicAdapter topicAdapter;
    private LinearLayout loadingListContainer;
    private RecyclerView topicList;
    /**
     * The one list behind the screen: the adapter holds this same instance, and loadTopicList
     * clears and refills it in place, so notifyDataSetChanged shows the new rows. Type 0 items
     * hold a chapter name, type 1 a TopicViewModel and type 2 the certificate footer with null
     * data.
     */
    private ArrayList<ListItem> listItems = new ArrayList<>();
    private TextView emptyListView;
    /**
     * Passed as the second argument to every TopicViewModel built in loadTopicList; being static,
     * one value is shared by all instances of this fragment.
     */
    private static int sTopicDefaultRes;
    private LinearLayout productDetailsSection;
    private RelativeLayout planSubscribeOption;
    private com.dordavia.sling.ui.utils.views.TextView actualAmountView;
    private com.dordavia.sling.ui.utils.views.TextView promotionalAmountView;
    private com.dordavia.sling.ui.utils.views.TextView planLabelView;
    private com.dordavia.sling.ui.utils.views.Button buyButton;
    private com.dordavia.sling.ui.utils.views.TextView offerView;
    private com.dordavia.sling.ui.utils.views.TextView validityView;
    private LinearLayout courseProgressContainer;
    private ProgressBar courseProgressBar;
    private TextView courseProgressText;
    private ImageView courseProgressIcon;
    /**
     * The latest load task; report and chapter-update events replace it, and onResume reloads the
     * list only once it has finished.
     */
    private ChapterLoadTask chapterLoadTask;
    private SwipeRefreshLayout topicRefreshLayout;
    /**
     * Set by a pull-to-refresh and cleared by the chapter success or failure event that follows;
     * while set, the success path skips the delayed loading-dialog dismissal.
     */
    private boolean refreshPending;
    private LoadingDialog loadingDialog;
    private TextView lookingForTutorMessage;
    private Button cancelButton;
    /**
     * Runs tutorSearchRunnable after a delay; every post is preceded by removeCallbacks, so at
     * most one search is pending.
     */
    private BackgroundHandler tutorSearchHandler = new BackgroundHandler();
    private AddNoteDialog lookingForTutorDialog;
    private boolean chatStarting = false;
    private ConfirmationDialog messageDialog;
    /**
     * -1 means no report count is known yet, which makes loadTopicList request the product topic
     * report. Report events store the count they carry, and loadProgressMap stores the device
     * progress list size or -1.
     */
    private int courseTopicCount = -1;
    /**
     * These three counters are zeroed and recounted on every loadTopicList, only for default
     * users; the bot counts gate the final report panel and liveTopicCount decides the plan detail
     * type passed to ScrMyPlan.
     */
    int testBotCount = 0;
    int learnBotCount = 0;
    int liveTopicCount = 0;
    private LinearLayout certificateHeader;
    /**
     * Runs networkCheckRunnable 1500 ms after the network-check dialog opens from
     * onActivityResult.
     */
    private BackgroundHandler networkCheckHandler = new BackgroundHandler();
    private BackgroundHandler reserveHandler = new BackgroundHandler();
    /**
     * First tutor-search step. On the UI thread it checks recent disconnections: if unstable, the
     * dialog shows the failure text and an OK button and the search ends; if stable, the message
     * changes and tutorSearchRunnable is scheduled 1000 ms later, so a full path takes about 2.5 s
     * after the dialog opens.
     */
    private Runnable networkCheckRunnable = new Runnable() {
        @Override
        public void run() {
            Activity act = getActivity();
            // A run after the fragment has left its activity does nothing.
            if (act != null) {
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isConnectionStable()) {
                            lookingForTutorMessage.setText(R.string.msg_checking_network_failure);
                            cancelButton.setText(getString(R.string.dlg_btn_ok));
                            AnalyticsHelper.getInstance().trackEvent(new AnalyticsEvent.AnalyticsEventBuilder("Home",
                                    "CHAT_SESSION_REQUEST_STATUS_CHANGED",
                                    getString(R.string.anl_chat_session_start_failure_connectivity_unstable))
                                    .setCustomDimension(1, "REASON_CONNECTIVITY_NOT_STABLE").build());
                        } else {
                            lookingForTutorMessage.setText(R.string.msg_looking_for_tutor);
                            // Removing before posting keeps a single pending search even if this
                            // check runs twice.
                            tutorSearchHandler.removeCallbacks(tutorSearchRunnable);
                            tutorSearchHandler.postDelayed(tutorSearchRunnable, 1000);
                        }
                    }
                });
            }

        }
    };
    /**
     * Second tutor-search step. It locks the dialog so it cannot be cancelled, requests a chat
     * session and marks ChatController suspended; eventNotify later unlocks, updates or dismisses
     * the same dialog for events 33, 31, 79 and 114.
     */
    private Runnable tutorSearchRunnable = new Runnable() {
        @Override
        public void run() {
            Activity act = getActivity();
            if (act != null) {
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        lookingForTutorDialog.setCancelable(false);
                        cancelButton.setEnabled(false);
                    }
                });
                CommunicationController.getInstance().fetchChatSession();
                // onCreate reads this flag to reopen the dialog in its locked state when the
                // fragment is created again.
                ChatController.getInstance().setSuspended(true);
            }
        }
    };
    /**
     * Whole-number percent kept as a float; written by loadProgressMap and shown by
     * updateCourseProgressView on the not-completed path.
     */
    private float courseProgressPercent;
    private ImageView productIcon;
    private ExpandableTextView descriptionView;
    /**
     * True when any topic's device progress status equals 3; together with a positive course
     * progress it decides whether the progress block appears.
     */
    private boolean hasCompletedTopics;
    private View rootView;
    private LinearLayout finalReportContainer;
    private TextView finalScoreView;
    /**
     * Passed to the certificate screen as its in-progress extra; loadProgressMap sets it false
     * once the reported topic count equals the trend count or the percent reaches 100.
     */
    boolean finalReportAvailable = true;
    private ConfirmationDialog profileUpdateDialog;
    /**
     * Created in onCreate and shown from the resume check and from taps on locked bot topics.
     */
    private PaymentReminderDialog paymentDialog;

    /**
     * Whether payment dialog can be shown
     */
    private boolean paymentPromptAllowed = true;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that is not a BaseActivity fails this cast with ClassCastException.
        hostActivity = (BaseActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments productViewModel stays null, so onCreateView creates no views.
        if (getArguments() != null) {
            // A missing extra gives -1, which is looked up like any other id.
            int productId = getArguments().getInt("EXTRA_PRODUCT_ID", -1);

            Product product = CatalogueController.getInstance().getProduct(productId);
            // An unknown product leaves the screen through the activity's back handling and
            // returns before listener registration and payment dialog creation.
            if(product == null) {
                getActivity().onBackPressed();
                return;
            }

            productViewModel = new ProductInfoViewModel(product);
        }

        // The listeners stay registered from here until onDestroy.
        registerEventListeners();

        // A chat request left suspended reopens the search dialog locked, with cancel disabled, so
        // the user waits for the outcome events.
        if (ChatController.getInstance().getSuspended()) {
            showLookingForTutorDialog();
            lookingForTutorDialog.setCancelable(false);
            cancelButton.setEnabled(false);
        }

        paymentDialog = new PaymentReminderDialog(getActivity());
    }

    /**
     * Shows or hides the topic list and its loading image together. For default users, a visible
     * list also requires a live connection before refresh is enabled, and the host ScrHome gets
     * this fragment as its item-event listener while the list is shown and loses it when hidden.
     */
    private void setListVisible(boolean visible) {
        topicList.setVisibility(visible ? View.VISIBLE : View.GONE);
        topicRefreshLayout.setEnabled(visible);
        if (UtterApp.isDefaultUserType) {
            if (visible) {
                topicRefreshLayout.setEnabled(CommunicationController.getInstance().isConnected());
                ((ScrHome) getActivity()).setEventListener(this);
            } else {
                ((ScrHome) getActivity()).setEventListener(null);
                topicRefreshLayout.setEnabled(false);
            }
        }
        // The loading image follows the list's visibility.
        rootView.findViewById(R.id.ivLoadingList).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Screen timing ends here and restarts in onResume; clearing the listener stops connection
        // events from reaching the paused fragment.
        AnalyticsHelper.getInstance().endScreen(getActivity(), "FrgProduct");
        ((ScrHome) getActivity()).setEventListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsHelper.getInstance().trackScreen(getActivity(), "FrgProduct",
                new AnalyticsEvent.AnalyticsEventBuilder().setScreenName(getString(R.string.anl_scr_product)).build());

        // Default users reload only after an earlier load has finished, so resuming during the
        // first load does not start a second rebuild; the running task rebuilds the list itself.
        if (UtterApp.isDefaultUserType) {
            if (chapterLoadTask != null && chapterLoadTask.getStatus() == AsyncTask.Status.FINISHED) {
                reloadTopicList();
            }
            showPaymentDialogIfNeeded();
        }
        ((ScrHome) getActivity()).setEventListener(this);
        // Non-default users get the connection-based refresh gate here instead of through
        // setListVisible.
        if (!UtterApp.isDefaultUserType && topicRefreshLayout != null) {
            topicRefreshLayout.setEnabled(CommunicationController.getInstance().isConnected());
        }
    }

    /**
     * Four conditions must all hold: an active subscription, an unused trial, prompts allowed
     * (cleared while topic screens chain from onActivityResult) and a due rating prompt. The
     * stored flag is then read with default true, so the dialog appears only when that flag has
     * been stored as false.
     */
    private void showPaymentDialogIfNeeded() {
        if (SubscriptionController.getInstance().hasActiveSubscription() &&
                !SubscriptionController.getInstance().isTrialUsed() &&
                paymentPromptAllowed &&
                CatalogueController.getInstance().isRatingPromptDue()) {
           if(!SettingsManager.getInstance().
                   getBoolean("PAYMENT_DIALOG_DISMISSED", true)) {
               paymentDialog.show();
           }
        }
    }

    /**
     * Each of the four channels is registered with the same value 1000; eventNotify dispatches on
     * the event id, not on the channel.
     */
    private void registerEventListeners(){
        EventManager.getInstance().getChannel(6).register(this, 1000);
        EventManager.getInstance().getChannel(3).register(this, 1000);
        EventManager.getInstance().getChannel(5).register(this, 1000);
        EventManager.getInstance().getChannel(8).register(this, 1000);
    }

    /**
     * Mirrors registerEventListeners channel by channel.
     */
    private void unregisterEventListeners() {
        EventManager.getInstance().getChannel(3).unregister(this);
        EventManager.getInstance().getChannel(6).unregister(this);
        EventManager.getInstance().getChannel(5).unregister(this);
        EventManager.getInstance().getChannel(8).unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                      Bundle savedInstanceState) {
        // No product means no view, and none of the view fields are assigned.
        if (productViewModel == null) {
            return null;
        }
        rootView = inflater.inflate(R.layout.frg_product, container, false);

        // Reused by the catalogue and chapter events; not cancelable, so it stays until an event
        // handler dismisses it.
        loadingDialog = new LoadingDialog(rootView.getContext());
        loadingDialog.setMessage(rootView.getContext()
                .getString(R.string.msg_empty_trending_list_while_loading));
        loadingDialog.setCancelable(false);

        initViews();
        // The first load passes the chapters ChapterController already holds, read on the main
        // thread here, and shows the loading state; the task then only rebuilds the list.
        chapterLoadTask = new ChapterLoadTask(true,
                ChapterController.getInstance().getChapters(productViewModel.getId()));
        chapterLoadTask.execute();
        // Runs before the task completes, so it shows the progress the view model already holds;
        // the recomputed values arrive later through setEmptyStateVisible.
        updateCourseProgressView();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels a load still in flight and drops both pending tutor steps, then closes the tutor
        // dialog.
        if (chapterLoadTask != null && chapterLoadTask.getStatus() != AsyncTask.Status.FINISHED)
            chapterLoadTask.cancel(true);
        networkCheckHandler.removeCallbacks(networkCheckRunnable);
        tutorSearchHandler.removeCallbacks(tutorSearchRunnable);
        dismissDialog(lookingForTutorDialog);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterEventListeners();
    }

    /**********************************************************************
     * Method Name: initViews
     * Description:Initialises the views of the product screen
     * Parameters: NA
     * Return Value: NA
     *********************************************************************/
    void initViews(){
        // Icon size in pixels, used as Glide's override so the image is decoded at the displayed
        // size.
        int iconSize = (int) getResources().getDimension(R.dimen.product_icon);

        topicRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.srlTrend);
        topicRefreshLayout.setColorSchemeResources(
                R.color.primary,
                R.color.custom_pop_up_bg,
                R.color.dark_green);
        topicRefreshLayout.setOnRefreshListener(this);

        loadingListContainer = (LinearLayout) rootView.findViewById(R.id.llLoadingList);
        topicList = (RecyclerView) rootView.findViewById(R.id.rvTopics);
        // Fixed size lets RecyclerView skip re-measuring itself when its content changes, and
        // nested scrolling is off so the list moves with the enclosing scrolling layout.
        topicList.setHasFixedSize(true);
        topicList.setLayoutManager(new LinearLayoutManager(getActivity()));
        androidx.core.view.ViewCompat.setNestedScrollingEnabled(topicList, false);
        // The adapter receives the same listItems instance, not a copy; this is how later rebuilds
        // reach the screen.
        topicAdapter = new TopicAdapter(getActivity(), listItems);
        topicList.setAdapter(topicAdapter);
        emptyListView = (TextView) rootView.findViewById(R.id.tvEmptyList);
        productDetailsSection = (LinearLayout) rootView.findViewById(R.id.llProductDetailsSection);
        planSubscribeOption = (RelativeLayout) rootView.findViewById(R.id.rlPlanSubscribeOption);
        // The price, label, buy and offer views are looked up inside planSubscribeOption, and the
        // validity view inside productDetailsSection.
        actualAmountView = (com.dordavia.sling.ui.utils.views.TextView) planSubscribeOption.findViewById(R.id.tvActualAmount);
        promotionalAmountView = (com.dordavia.sling.ui.utils.views.TextView) planSubscribeOption.findViewById(R.id.tvPromotionalAmount);
        planLabelView = (com.dordavia.sling.ui.utils.views.TextView) planSubscribeOption.findViewById(R.id.tvLabel);
        buyButton = (com.dordavia.sling.ui.utils.views.Button) planSubscribeOption.findViewById(R.id.btnBuy);
        buyButton.setOnClickListener(this);
        offerView = (com.dordavia.sling.ui.utils.views.TextView) planSubscribeOption.findViewById(R.id.tvOffer);
        validityView = (com.dordavia.sling.ui.utils.views.TextView) productDetailsSection.findViewById(R.id.tvValidity);
        courseProgressContainer = (LinearLayout) rootView.findViewById(R.id.llCourseProgressContainer);
        courseProgressBar = (ProgressBar) rootView.findViewById(R.id.pbCourseProgress);
        courseProgressText = (TextView) rootView.findViewById(R.id.tvCourseProgress);
        courseProgressIcon = (ImageView) rootView.findViewById(R.id.ivCourseProgress);
        finalReportContainer = (LinearLayout) rootView.findViewById(R.id.llFinalReportContainer);
        finalScoreView = (TextView) rootView.findViewById(R.id.tvFinalScore);
        certificateHeader = (LinearLayout) rootView.findViewById(R.id.llCertificateContainerHeader);
        certificateHeader.setOnClickListener(this);
        rootView.findViewById(R.id.llSeeFinalReportContainer).setOnClickListener(this);
        descriptionView = (ExpandableTextView) rootView.findViewById(R.id.tvItemText);

        productIcon = (ImageView) rootView.findViewById(R.id.ivProductIcon);
        // A URL that is empty or only spaces leaves url null, so Glide gets a null model and shows
        // the placeholder.
        String url = null;
        if(!StringUtils.isNullOrEmpty(productViewModel.getMediaUrl()) &&
                productViewModel.getMediaUrl().trim().length() > 0) {
            url = productViewModel.getMediaUrl();
        }
        Glide.with(getActivity()).load(url).apply(new RequestOptions()
                .centerCrop().override(iconSize, iconSize)
                .placeholder(R.drawable.product_image_placeholder))
                .into(productIcon);

        descriptionView.setText(productViewModel.getDescription());
    }

    /**
     * Shows the progress block only when the product has topics and either a completed topic
     * exists or stored progress is positive. At 100 it applies the green completed styling, shows
     * the certificate header for certified products and may show the final score; below 100 it
     * shows courseProgressPercent, e.g. 42 gives the formatted 42 plus the percent-complete label
     * and a bar at 42. It always ends by refreshing the plan panel.
     */
    private void updateCourseProgressView() {

        if (productViewModel.getTotalTopicCount() > 0 && (hasCompletedTopics ||
                productViewModel.getCourseProgress() > 0)) {

            if (productViewModel.getCourseProgress() == 100) {
                courseProgressBar.setProgress(100);
                courseProgressText.setText(R.string.lbl_course_completed);
                courseProgressText.setTextColor(getResources().getColor(R.color.green_course_complete));
                courseProgressIcon.setVisibility(View.VISIBLE);
                LinearLayout.LayoutParams  layoutParams = (LinearLayout.LayoutParams) courseProgressText.getLayoutParams();
                layoutParams.setMargins((int) getResources().getDimension(R.dimen.margin_5), 0, 0, 0);
                courseProgressText.setLayoutParams(layoutParams);
                courseProgressBar.setBackgroundDrawable(getActivity().getResources()
                        .getDrawable(R.drawable.course_progress_selector_green));
                courseProgressBar.setProgressDrawable(getActivity().getResources()
                        .getDrawable(R.drawable.course_progress_progress_selector_green));
                certificateHeader.setVisibility(productViewModel.isCertified() ?
                        View.VISIBLE : View.GONE);

                // The final score needs at least one test or learn bot counted in the last rebuild
                // and an average other than the string 0; formatAverageScore runs twice, once for
                // the check and once for the text, e.g. 7.5 /10.
                if ((testBotCount > 0 || learnBotCount > 0) &&
                        !formatAverageScore(productViewModel).equals("0")) {
                    finalReportContainer.setVisibility(View.VISIBLE);
                    finalScoreView.setText(String.format("%s /10", formatAverageScore(productViewModel)));
                } else {
                    finalReportContainer.setVisibility(View.GONE);
                }

            } else {
                courseProgressText.setText(UiUtils.formatFloat(courseProgressPercent) + getResources()
                        .getString(R.string.lbl_percent_complete));
                courseProgressBar.setProgress((int) courseProgressPercent);
                courseProgressText.setTextColor(getResources().getColor(R.color.black));
                courseProgressBar.setBackgroundDrawable(getActivity().getResources()
                        .getDrawable(R.drawable.course_progress_selector));
                courseProgressBar.setProgressDrawable(getActivity().getResources()
                        .getDrawable(R.drawable.course_progress_progress_selector));
                courseProgressIcon.setVisibility(View.GONE);
            }

            courseProgressContainer.setVisibility(View.VISIBLE);
        } else {
            courseProgressContainer.setVisibility(View.GONE);
        }

        updatePlanPanel();
    }

    /**
     * Sums the normalized right counts of the stored reports whose ids match this product's trends
     * and divides by the size of the whole stored report map, which may also hold reports for
     * other trends. Example: four stored reports, two matching with 8 and 6, give 14 / 4 = 3.5,
     * rounded to one decimal. With no reports or no trends it returns the formatted zero.
     */
    public String formatAverageScore(ProductInfoViewModel product) {
        HashMap<Integer, UserReports> userReports =
                ProductTopicReportController.getInstance().getStoredReports();

        ArrayList<Trend> trends = CatalogueController.getInstance().getTrendList(product.getId());
        float scoreSum = 0;
        if (userReports != null && !userReports.isEmpty() && !trends.isEmpty()) {
            for (Trend trend : trends){
                // Trends without a report add nothing to the sum.
                if (userReports.get(trend.getTrendId()) != null) {
                    scoreSum += userReports.get(trend.getTrendId()).getRightCountNormalized();
                }
            }

            float averageScore = scoreSum / userReports.size();
            AppLogger.log(Log.DEBUG, "FrgProduct",
                    "getUserReport " + averageScore + " " + userReports.size() + " " +
                            scoreSum + " " + trends.size());
            return String.format("%s", UiUtils.formatFloat(MathUtils.round(averageScore, 1)));
        }

        // Formatted the same way as a real average; updateCourseProgressView compares the result
        // with the string 0.
        return UiUtils.formatFloat(MathUtils.round(0, 1));
    }

    /**
     * Logs the tap with the topic name and position, then opens the bot chat for the trend found
     * by the topic id, passing liveTopicCount; request code 1 sends the result to
     * onActivityResult. pos must index a type 1 item, or the cast to TopicViewModel fails.
     */
    public void onTopicClicked(int pos) {
        AnalyticsHelper.getInstance().trackEvent(new AnalyticsEvent.AnalyticsEventBuilder("Home",
                "LST_ITEM_CLICKED",
                String.format(getString(R.string.anl_bot_list_item_clicked),
                        ((TopicViewModel)listItems.get(pos).getViewModel()).getName(), String.valueOf(pos))
        )
                .setCustomDimension(2, "" + pos)
                .setCustomDimension(3, ((TopicViewModel)listItems.get(pos).getViewModel()).getName()).build());

        // A running chat session blocks opening another topic and shows a notice instead.
        if(ChatController.getInstance().isSessionActive()) {
            showSessionActiveDialog();
            return;
        }

        Intent intent = new Intent(getActivity(), ScrBotChatConversation.class);
        intent.putExtra("EXTRA_TREND",
                TrendManager.getInstance().getTrendById(
                        ((TopicViewModel)listItems.get(pos).getViewModel()).getTopicId()));
        intent.putExtra("EXTRA_LIVE_TOPIC_COUNT", liveTopicCount);
        this.startActivityForResult(intent, 1);
    }

    private void showProfileIncompleteDialog() {
        // Posted to the UI thread; the fragment is the dialog's listener, and onClick handles its
        // btnPositive by opening settings in edit-profile mode.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                profileUpdateDialog = new ConfirmationDialog(getActivity(),
                        0,
                        getString(R.string.err_complete_your_profile_to_start_session),
                        getString(R.string.dlg_update_profile), false, ProductFragment.this);
                profileUpdateDialog.setCanceledOnTouchOutside(true);
                profileUpdateDialog.show();
            }
        });

    }

    /**
     * Opens the support screen with the topic name in the prefilled message and as a Topic entry
     * in the metadata map, then logs the user as a live-chat user.
     */
    private void openLiveChatHandoff(String name) {
        HashMap<String, Object> map = new HashMap();
        map.put("Topic", name);

        HelpShiftHelper.getInstance().showSupportWithDetails(getActivity(),
                "Talk to an expert from live chat",
                String.format(getString(R.string.msg_bot_handoff_prefill), name), map);
        AnalyticsHelper.logLiveChatUser(getContext());
    }

    /**********************************************************************
     * Method Name: isConnectionStable
     * Description:To determine if connection is reliable depending on number of disconnections
     * within the configured check interval
     * Parameters: NA
     * Return Value: boolean
     *********************************************************************/
    private boolean isConnectionStable() {
        // Counts disconnections in the window ending now. Example: an interval of 30 s and 3
        // allowed look back 30000 ms; 2 disconnections count as stable, 3 do not.
        ChatRequestConfig config = ChatController.getInstance().getChatRequestConfig();
        long to = System.currentTimeMillis();
        long from = to - (config.getNwCheckIntervalInSec() * 1000);
        int count = DisconnectionRepository.getInstance().countDisconnections(from, to);
        AppLogger.log(Log.DEBUG, "FrgProduct","noOfDisconnections : "+count);
        return (count < config.getNoOfAllowedDisconn());
    }

    /**********************************************************************
     * Method Name: showSessionActiveDialog
     * Description:To show the which tells that a chat session is going on;Hence user cannot join bot chat
     * Parameters: NA
     * Return Value: NA
     *********************************************************************/
    private void showSessionActiveDialog(){
        //Show Error dialog saying session is already active
        ConfirmationDialog dialog = new ConfirmationDialog(getActivity(),
                0, getString(R.string.dlg_msg_session_is_active),
                getString(R.string.dlg_btn_ok), true, null);
        // A fresh dialog with no listener, so its button only closes it.
        dialog.show();
    }

    /**
     * Runs on the main thread, from ChapterLoadTask's final step and through
     * reloadTopicList. Either way it rebuilds the shared listItems in place. A null argument
     * reloads the chapters of this product.
     */
    private boolean loadTopicList(ArrayList<Chapter> chapters) {
        if (chapters == null)
            chapters = ChapterController.getInstance().getChapters(productViewModel.getId());

        // Built first because loadProgressMap also updates courseTopicCount, the course percent
        // and hasCompletedTopics, which the rest of this rebuild and updateCourseProgressView
        // read.
        HashMap<Integer, Integer> progressMap = loadProgressMap();
        HashMap<Integer, UserReports> userReports = new HashMap<>();
        // Copies the stored reports into a local map, only when any exist, so each topic model
        // gets its report from this snapshot.
        if ((ProductTopicReportController.getInstance().getStoredReports().size() > 0)) {
            userReports.clear();
            userReports.putAll(ProductTopicReportController.getInstance().getStoredReports());
        }

        // Cleared before the counters are reset, so rows and counts both match the chapters passed
        // now; the adapter learns of the change only when notified later.
        listItems.clear();

        testBotCount = 0;
        learnBotCount = 0;
        liveTopicCount = 0;

        if (chapters.size() > 0) {
            // With no report count known yet the report is requested; its event later starts
            // another load task with fresh reports.
            if (courseTopicCount == -1) {
                ProductTopicReportController.getInstance().requestProductTopicReport();
            }

            for (Chapter chapter : chapters) {
                // A chapter whose trend list is null gets no header and is only logged; an empty
                // non-null list still gives a header with no topics under it.
                List<Trend> trendList = CatalogueController.getInstance().getChapterTrends(chapter.getChapterId());

                if (trendList != null) {
                    listItems.add(new ListItem(0, chapter.getChapterName()));

                    if (trendList.size() > 0) {
                        for (Trend trend : trendList) {
                            // Only default users are counted, so for other users all three
                            // counters stay 0 and the final score panel stays hidden.
                            if (UtterApp.isDefaultUserType) {
                                if (trend.getIsTestBot() == 1) {
                                    testBotCount++;
                                }
                                if (trend.getIsLearnBot() == 1) {
                                    learnBotCount++;
                                }

                                String fileName = trend.getBotFileName();
                                if (fileName != null) {
                                    fileName = fileName.trim();
                                }

                                // A live topic has no bot file name after trimming and is neither
                                // test, learn nor separator; e.g. a trend whose file name is only
                                // spaces and whose three flags are 0 counts as live.
                                if (StringUtils.isNullOrEmpty(fileName) &&
                                        trend.getIsTestBot() != 1 &&
                                        trend.getIsLearnBot() != 1 &&
                                        trend.getIsSeparator() != 1) {
                                    liveTopicCount++;
                                }
                            }

                            // Topics with no device progress get null from progressMap, and topics
                            // without a report get null from userReports; both nulls go into
                            // TopicViewModel as they are.
                            listItems.add(new ListItem(1, new TopicViewModel(trend,
                                    sTopicDefaultRes, progressMap.get(trend.getTrendId()),
                                    userReports.get(trend.getTrendId()))));
                        }
                    }
                } else {
                    AppLogger.log(Log.ERROR, "FrgProduct", "prepareTopicListData trendList empty " + chapter.getChapterId() + " prod id" + productViewModel.getId());
                }
            }

            // Certified products end with a footer of type 2 that the adapter draws as the
            // certificate container.
            if (productViewModel.isCertified()) {
                listItems.add(listItems.size(), new ListItem(2, null));
            }
            return (listItems.size() > -1);
        }

        // An empty chapter list leaves listItems empty with zeroed counters and returns false.
        return false;
    }

    private void reloadTopicList() {
        // Rebuilds on the calling thread and shows the list only when the rebuild reported success
        // and produced at least one row.
        setEmptyStateVisible(loadTopicList(null) && listItems.size() > 0);
    }

    /**********************************************************************
     * Method Name: setEmptyStateVisible
     * Description:
     * Displays "empty list " view if list is empty; else displays Trend list
     * Parameters: present - Whether list is present
     * Return Value: NA
     *********************************************************************/
    private void setEmptyStateVisible(boolean present) {

        // The present path refreshes progress and plan panel before notifying the adapter, so rows
        // and header show the same rebuild; the absent path hides the details section and shows
        // the empty message.
        if (present) {
            emptyListView.setVisibility(View.GONE);
            productDetailsSection.setVisibility(View.VISIBLE);
            updateCourseProgressView();
            topicList.getAdapter().notifyDataSetChanged();
        } else {
            productDetailsSection.setVisibility(View.GONE);
            emptyListView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Dispatches on the event id. Catalogue, chapter and report events return 1 or 2 as written
     * below, while the chat events break out of the switch and, like unknown ids, return 3.
     */
    @Override
    public int eventNotify(int eventId, Object data) {
        switch (eventId) {
            // Rebuilds the list so topic rows pick up the new plan data.
            case 108:
                AppLogger.log(Log.INFO, "FrgProduct", "eventNotify: GET_PLAN_SUCCESS");
                reloadTopicList();
                return 2;
            // Shows the loading dialog and asks for this product's chapters; events 154, 155 and
            // 156 close it again.
            case 153:
                AppLogger.log(Log.DEBUG, "FrgProduct", "Catalogue updated successfully");
                showDialog(loadingDialog);
                ChapterController.getInstance().updateChapter(productViewModel.getId());
                return 2;
            case 154:
                AppLogger.log(Log.DEBUG, "FrgProduct", "Chapters update unsuccessful");
                dismissDialog(loadingDialog);
                // Stops the spinner, re-enables pull-to-refresh and clears the pending flag, so
                // the next pull starts cleanly.
                topicRefreshLayout.setRefreshing(false);
                topicRefreshLayout.setEnabled(true);
                refreshPending = false;
                return 2;
            case 155:
                AppLogger.log(Log.DEBUG, "FrgProduct", "Chapters updated successfully");
                // Handler() binds to the calling thread's Looper, so this event must arrive on a
                // thread that has one.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {

                        // With the list shown, the spinner stops, refresh is re-enabled and the
                        // list scrolls to the top; the loading dialog is closed after 2 s only
                        // when the update did not come from a pull-to-refresh.
                        if (topicList.getVisibility() == View.VISIBLE) {
                            topicRefreshLayout.setRefreshing(false);
                            topicRefreshLayout.setEnabled(true);
                            topicList.scrollToPosition(0);

                            if (!refreshPending) {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        dismissDialog(loadingDialog);
                                    }
                                }, 2000L);
                            }

                            refreshPending = false;
                        } else {
                            topicRefreshLayout.setEnabled(false);
                        }

                        // With a known positive report count a new load task starts; otherwise the
                        // report is requested, and its event starts the load.
                        if (courseTopicCount > 0) {
                            // Captured when the update arrives: a running load gets 2000 ms to
                            // finish instead of being cancelled, otherwise the new task starts at
                            // once.
                            boolean isRunning = chapterLoadTask != null && (chapterLoadTask.getStatus() != AsyncTask.Status.FINISHED);

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // The loading state appears only when nothing is displayed
                                    // yet.
                                    chapterLoadTask = new ChapterLoadTask(listItems
                                            .size() < 1,
                                            null);
                                    chapterLoadTask.execute();

                                }
                            }, !isRunning ? 0L : 2000L);
                        } else {
                            ProductTopicReportController.getInstance().requestProductTopicReport();
                        }

                    }
                });
                return 1;

            case 156:
                AppLogger.log(Log.DEBUG, "FrgProduct", "Chapters update unsuccessful");
                dismissDialog(loadingDialog);
                topicRefreshLayout.setRefreshing(false);
                topicRefreshLayout.setEnabled(true);
                refreshPending = false;
                return 1;
            // data must be an Integer for the unboxing cast. A zero count with rows already shown
            // leaves the list alone; otherwise any running load is cancelled and replaced by one
            // without the loading state that reads chapters again in the background.
            case 232:
            case 233:

                courseTopicCount = (int) data;
                AppLogger.log(Log.DEBUG, "FrgProduct", "GET_PRODUCT_TOPIC_REPORT_SUCCESS : " + courseTopicCount);

                if (courseTopicCount == 0 && listItems.size() > 0) {
                    return 2;
                }

                if(chapterLoadTask != null && chapterLoadTask.getStatus() != AsyncTask.Status.FINISHED){
                    // A cancelled AsyncTask never reaches onPostExecute, so the replaced task
                    // cannot overwrite the list.
                    chapterLoadTask.cancel(true);
                }

                chapterLoadTask = new ChapterLoadTask(false, null);
                chapterLoadTask.execute();

                return 2;
            // Unlocks the search dialog, shows the no-tutor text and turns cancel into OK; it
            // writes to the dialog views bound by the last show method.
            case 33:
                AppLogger.log(Log.DEBUG, "FrgProduct", "CHAT_SESSION_DATA_FAILURE");
                lookingForTutorDialog.setCanceledOnTouchOutside(true);
                lookingForTutorDialog.setCancelable(true);
                cancelButton.setEnabled(true);
                lookingForTutorMessage.setText(getString(R.string.msg_no_tutor_available));
                cancelButton.setText(getString(R.string.dlg_btn_ok));
                AnalyticsHelper.getInstance().trackEvent(new AnalyticsEvent.AnalyticsEventBuilder("Home",
                        "CHAT_SESSION_REQUEST_STATUS_CHANGED",
                        getString(R.string.anl_chat_session_start_failure_no_tutor_found))
                        .setCustomDimension(1, "REASON_NO_TUTOR_FOUND").build());
                break;
            case 31:
                // data carries the error text, which replaces the dialog message.
                String error = (String) data;
                AppLogger.log(Log.DEBUG, "FrgProduct", "CHAT_SESSION_DATA_RECEIVED_ERROR");
                lookingForTutorDialog.setCanceledOnTouchOutside(true);
                lookingForTutorDialog.setCancelable(true);
                cancelButton.setEnabled(true);
                lookingForTutorMessage.setText(error);
                cancelButton.setText(getString(R.string.dlg_btn_ok));
                AnalyticsHelper.getInstance().trackEvent(
                        new AnalyticsEvent.AnalyticsEventBuilder("Home", "CHAT_SESSION_REQUEST_STATUS_CHANGED",
                                getString(R.string.anl_chat_session_start_failure_error))
                                .setCustomDimension(1, "REASON_NO_TUTOR_FOUND")
                                .build()
                );
                break;
            case 79:
                // The session was accepted, so the search dialog closes and the start is logged.
                lookingForTutorDialog.dismiss();
                AppLogger.log(Log.DEBUG, "FrgProduct", "CHAT_SESSION_ACCEPTED");
                AnalyticsHelper.getInstance().trackEvent(new AnalyticsEvent.AnalyticsEventBuilder("Home",
                        "CHAT_SESSION_REQUEST_STATUS_CHANGED",
                        getString(R.string.anl_chat_session_started)).
                        build());
                break;
            case 32:
                AppLogger.log(Log.DEBUG, "FrgProduct", "CHAT_SESSION_DATA_SUCCESS");
                break;
            case 114:
                // Runs on the UI thread; without an active subscription it stops after closing the
                // dialog and logging, otherwise it opens payment options and shows the list again.
                hostActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        lookingForTutorDialog.dismiss();
                        AnalyticsHelper.getInstance()
                                .trackEvent(new AnalyticsEvent.AnalyticsEventBuilder(
                                        "Home", "CHAT_SESSION_REQUEST_STATUS_CHANGED",
                                        getString(R.string.anl_chat_session_start_failure_plan_expired)
                                ).setCustomDimension(1, "REASON_PLAN_EXPIRED").build());
                        if (SubscriptionController.getInstance().getActiveSubscription() == null) return;
                        openPaymentOptions();
                        setListVisible(true);
                    }
                });
                break;
            default:
                break;
        }
        return 3;
    }

    /**
     * For default users, maps topic id to progress status from the device progress list. When any
     * status is 3 or the catalogue progress count is positive, it recomputes the percent as stored
     * reports over trends, truncated and raised to at least that count, then stores and saves it.
     * Example: 7 reports of 20 trends give 35; with a catalogue count of 40 the result is 40.
     * Other users get an empty map and no changes.
     */
    public HashMap<Integer, Integer> loadProgressMap() {
        HashMap<Integer, Integer> progressMap = new HashMap<>();

        int defaultUserProgressValue = CatalogueController.getInstance().getBotProgressCount();

        if (UtterApp.isDefaultUserType) {
            ArrayList<DeviceProgressTrackerResponse> deviceProgressTrackerResponses =
                    DeviceProgressRepository.getInstance().getProgressList();

            if (!deviceProgressTrackerResponses.isEmpty() || defaultUserProgressValue > 0) {
                // Stores the number of progress entries, or -1 when the list is empty but the
                // catalogue count is positive, which makes loadTopicList request the report again.
                courseTopicCount = deviceProgressTrackerResponses.size() > 0 ? deviceProgressTrackerResponses.size() : -1;
                progressMap.clear();
                for (DeviceProgressTrackerResponse response : deviceProgressTrackerResponses) {
                    progressMap.put(response.getTopicId(), response.getProgressStatus());
                }

                hasCompletedTopics = progressMap.containsValue(3);

                if (hasCompletedTopics || defaultUserProgressValue > 0) {
                    float topicProgressCount = ProductTopicReportController.getInstance().getStoredReportCount();
                    float totalTopicCount = CatalogueController.getInstance().getTrendCount(
                            productViewModel.getId());

                    // With no trends it returns before dividing, so the percent, view model and
                    // saved progress keep their earlier values.
                    if (totalTopicCount < 1) {
                        return progressMap;
                    }
                    // Float division then truncation: 7 / 20 * 100 = 35.0 gives 35, and 1 / 3 *
                    // 100 = 33.3 gives 33.
                    courseProgressPercent = (int)((topicProgressCount / totalTopicCount) * 100);
                    courseProgressPercent = courseProgressPercent > defaultUserProgressValue
                            ? (int)courseProgressPercent : defaultUserProgressValue;
                    productViewModel.setCourseProgress(courseProgressPercent);
                    // True only while the reported count differs from the trend count and the
                    // percent is not 100.
                    finalReportAvailable = topicProgressCount != totalTopicCount &&
                            courseProgressPercent != 100;
                    // Saves the recomputed percent every time the list is rebuilt, including on
                    // each refresh and on each report event.
                    ProgressUploader.getInstance().saveProgress(
                            new UserProductProgress(UserSession.getInstance().getUserName(),
                                    CatalogueController.getInstance().getCurrentProductId(),
                                    CatalogueController.getInstance().getCurrentCategoryId(),
                                    CatalogueController.getInstance().getCurrentCatalogueId(),
                                    (int) courseProgressPercent, System.currentTimeMillis()));
                }
            }
        }

        return progressMap;

    }

    /**
     * text is a string resource id; the dialog is built on the UI thread and the last one is kept
     * in messageDialog.
     */
    private void showMessageDialog(final int text) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                messageDialog = new ConfirmationDialog(getActivity(), 0,
                        getString(text),
                        getString(R.string.dlg_btn_ok), true, null);
                messageDialog.show();
            }
        });
    }

    /**
     * Type 1 only when an active subscription's plan resolves, its type is not 1 and at least one
     * live topic was counted; otherwise 2. Example: a type 3 plan with 2 live topics gives 1, and
     * the same plan with no live topics gives 2.
     */
    private void openPaymentOptions() {
        UserPlanSubscription userPlanSubscription = SubscriptionController.getInstance().getActiveSubscription();

        Plan Plan = userPlanSubscription != null ? SubscriptionController.getInstance()
                .getPlan(userPlanSubscription.getPlanId()) : null;

        int planDetailType = userPlanSubscription != null && Plan != null && Plan.getPlanTypeId() != 1
                && liveTopicCount != 0 ? 1 : 2;

        ScrMyPlan.start(getActivity(), getString(R.string.anl_payment_options_from_product), planDetailType, false);
    }

    /**
     * Handles this fragment's own views plus the tutor dialog's cancel button and the profile
     * dialog's positive button, since all of them use this fragment as their click listener.
     */
    @Override
    public void onClick(View view) {
        Plan activeSubPlan = null;

        switch (view.getId()) {

            case R.id.btnBuy:
            case R.id.llCatalogueSubscribeOption:
                // With an active subscription the plan screen opens with type 2 and true as its
                // last argument; otherwise the buy tap is logged with the product name and the
                // type is chosen as in openPaymentOptions.
                if(SubscriptionController.getInstance().hasActiveSubscription()) {
                    ScrMyPlan.start(getActivity(),
                            getString(R.string.anl_payment_options_from_product),
                            2, true);
                } else {
                    //User has no subscription
                    AnalyticsHelper.getInstance().trackEvent(new AnalyticsEvent.AnalyticsEventBuilder(
                            "Home",
                            "BTN_CLICKED",
                            getActivity().getResources().getString(R.string.anl_product_buy_btn_clicked))
                            .setCustomDimension(7, productViewModel.getName()).build());
                    UserPlanSubscription userPlanSubscription = SubscriptionController.getInstance().getActiveSubscription();

                    activeSubPlan = userPlanSubscription != null ? SubscriptionController.getInstance()
                            .getPlan(userPlanSubscription.getPlanId()) : null;

                    int planDetailType = userPlanSubscription != null && activeSubPlan != null
                            && activeSubPlan.getPlanTypeId() != 1 && liveTopicCount != 0 ? 1 : 2;

                    ScrMyPlan.start(getActivity(), getString(R.string.anl_payment_options_from_product), planDetailType, false);
                }
                break;

            case R.id.btnCancel:
                // Both pending steps are removed before the dialog closes, so a search not yet
                // started never sends its session request.
                networkCheckHandler.removeCallbacks(networkCheckRunnable);
                tutorSearchHandler.removeCallbacks(tutorSearchRunnable);
                lookingForTutorDialog.dismiss();
                AnalyticsHelper.getInstance().trackEvent(new AnalyticsEvent.AnalyticsEventBuilder("Home",
                        "CHAT_SESSION_REQUEST_STATUS_CHANGED",
                        getString(R.string.anl_chat_session_request_cancelled)).build());
                break;
            case R.id.btnPositive:
                dismissDialog(profileUpdateDialog);
                profileUpdateDialog = null;
                // Opens settings in edit-profile mode so the user can fill in what the profile
                // check found missing.
                Intent intent = new Intent(hostActivity, ScrSettings.class);
                intent.putExtra("EXTRA_EDIT_PROFILE", true);
                startActivity(intent);
                break;
            case R.id.ivInfoIcon:
                AnalyticsHelper.getInstance().trackEvent(new AnalyticsEvent.AnalyticsEventBuilder(
                        "Home", "BTN_CLICKED",
                        getString(R.string.anl_practice_info_icon_btn_clicked)
                ).build());

                // The icon's tag picks the message: 4 shows the final report info, 2 the plan
                // info, any other tag shows nothing.
                if (view.getTag().equals("4")) {
                    showMessageDialog(R.string.lbl_final_report_info);
                } else if (view.getTag().equals("2")) {
                    showMessageDialog(R.string.plan_info_dialog_text);
                }
                break;
            case R.id.llCertificateContainerHeader:
                AnalyticsHelper.getInstance().trackEvent(new AnalyticsEvent.AnalyticsEventBuilder(
                        "Home", "BTN_CLICKED",
                        getActivity().getResources().getString(R.string.anl_certificate_header_btn_clicked)
                ).build());
                openCertificate();
                break;
            case R.id.llSeeFinalReportContainer:
                openFinalReport();
                break;
        }
    }

    /**
     * Passes finalReportAvailable as the course-in-progress flag; started through the activity, so
     * no result returns to this fragment.
     */
    public void openCertificate() {
        Intent certificateIntent = new Intent(getActivity(), ScrCertificate.class);
        certificateIntent.putExtra(ScrCertificate.EXTRA_COURSE_IN_PROGRESS, finalReportAvailable);
        getActivity().startActivity(certificateIntent);
    }

    /**
     * Opens the report feedback screen with no extras.
     */
    public void openFinalReport() {
        Intent intent = new Intent(getActivity(), ScrUserReportFeedback.class);
        getActivity().startActivity(intent);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Back press or cancel on the search dialog stops both pending steps; a plain dismiss does
        // not call this listener.
        networkCheckHandler.removeCallbacks(networkCheckRunnable);
        tutorSearchHandler.removeCallbacks(tutorSearchRunnable);
    }

    @Override
    public void onItemEvent(int event, Object data) {
        // Event 101 carries a ConnectionState, and refresh is allowed only for CONNECTED or
        // RECONNECTED.
        if (event == 101) {
            ConnectionState state = (ConnectionState) data;
            topicRefreshLayout.setEnabled(state == ConnectionState.CONNECTED ||
                    state == ConnectionState.RECONNECTED);
        }
    }

    @Override
    public void onRefresh () {
        // Further pulls stay disabled and refreshPending stays set until the chapter success or
        // failure event re-enables refresh.
        ChapterController.getInstance().updateChapter(productViewModel.getId());
        topicRefreshLayout.setEnabled(false);
        refreshPending = true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any non-OK result allows the payment prompt again.
        if(resultCode != Activity.RESULT_OK) {
            paymentPromptAllowed = true;
            return;
        }

        if(requestCode == 1) {
            // An OK result must carry trend and isBotTrend extras; the Boolean cast fails if
            // isBotTrend is missing.
            final Trend trend = (Trend)data.getExtras().get("trend");
            // Prompts stay off while the user moves straight from one topic screen to the next.
            paymentPromptAllowed = false;
            final boolean isBotTrend = (Boolean)data.getExtras().get("isBotTrend");

            if (isBotTrend) {
                // Bot topics reopen the bot chat after 500 ms with the same request code, so each
                // OK result loops back here.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(getActivity(), ScrBotChatConversation.class);
                        intent.putExtra("EXTRA_TREND", trend);
                        ProductFragment.this.startActivityForResult(intent, 1);
                    }
                }, 500);
            } else {
                // Live topics start the tutor search: with network check enabled the check runs
                // after 1500 ms and the search 1000 ms after that; otherwise the search runs after
                // 1000 ms.
                if (!ChatController.getInstance().isSessionActive()) {
                    ChatController.getInstance().setTrend(trend);

                    if(ChatController.getInstance().getChatRequestConfig().isNetworkCheckEnabled()){
                        showTutorSearchDialog();
                        //Show progress and enable cancel button
                        networkCheckHandler.removeCallbacks(networkCheckRunnable);
                        networkCheckHandler.postDelayed(networkCheckRunnable, 1500);
                    }else {
                        showLookingForTutorDialog();
                        tutorSearchHandler.removeCallbacks(tutorSearchRunnable);
                        tutorSearchHandler.postDelayed(tutorSearchRunnable, 1000);
                    }
                } else {
                    showSessionActiveDialog();
                }
            }
        } else {
            paymentPromptAllowed = true;
        }
    }

    /**
     * Called from the load task's first step when showLoading is true; hides the details and list
     * behind the loading container.
     */
    public void showLoadingState() {
        productDetailsSection.setVisibility(View.GONE);
        topicList.setVisibility(View.GONE);
        loadingListContainer.setVisibility(View.VISIBLE);

    }

    /**
     * Reverses showLoadingState; the load task calls it once the list can be revealed.
     */
    public void hideLoadingState() {
        loadingListContainer.setVisibility(View.GONE);
        productDetailsSection.setVisibility(View.VISIBLE);
        topicList.setVisibility(View.VISIBLE);

    }

    /**********************************************************************
     * Method Name: showTutorSearchDialog
     * Description:Shows progress dialog while connection is checked; cancel button is enabled
     * Parameters: NA
     * Return Value: NA
     *********************************************************************/
    private void showTutorSearchDialog(){
        // Replaces any earlier dialog and rebinds lookingForTutorMessage and cancelButton to the
        // new one, so the runnables and eventNotify write to the dialog on screen. Back press
        // cancels it, an outside touch does not.
        if(lookingForTutorDialog != null){
            lookingForTutorDialog.dismiss();
            lookingForTutorDialog = null;
        }

        lookingForTutorDialog = new AddNoteDialog(getActivity());
        lookingForTutorDialog.setContentView(R.layout.dlg_looking_for_tutor);
        lookingForTutorMessage = (TextView)lookingForTutorDialog.findViewById(R.id.tvMessage);
        lookingForTutorMessage.setText(R.string.msg_checking_network);
        cancelButton = (Button) lookingForTutorDialog.findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(this);
        lookingForTutorDialog.setOnCancelListener(this);
        lookingForTutorDialog.setCancelable(true);
        lookingForTutorDialog.setCanceledOnTouchOutside(false);
        lookingForTutorDialog.show();
        AnalyticsHelper.getInstance().trackEvent(new AnalyticsEvent.AnalyticsEventBuilder(
                "Home", "DLG_DISPLAYED",
                getString(R.string.anl_connectivity_dlg_displayed)).build());
    }

    /**********************************************************************
     * Method Name: showLookingForTutorDialog
     * Description:Shows progress dialog while a tutor is being looked for; cancel button is enabled
     * Parameters: NA
     * Return Value: NA
     *********************************************************************/
    private void showLookingForTutorDialog(){
        // Same setup as showTutorSearchDialog except for the first message and the logged dialog
        // label.
        if(lookingForTutorDialog != null){
            lookingForTutorDialog.dismiss();
            lookingForTutorDialog = null;
        }

        lookingForTutorDialog = new AddNoteDialog(getActivity());
        lookingForTutorDialog.setContentView(R.layout.dlg_looking_for_tutor);
        lookingForTutorMessage = (TextView)lookingForTutorDialog.findViewById(R.id.tvMessage);
        lookingForTutorMessage.setText(R.string.msg_looking_for_tutor);
        cancelButton = (Button) lookingForTutorDialog.findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(this);
        lookingForTutorDialog.setOnCancelListener(this);
        lookingForTutorDialog.setCancelable(true);
        lookingForTutorDialog.setCanceledOnTouchOutside(false);
        lookingForTutorDialog.show();
        AnalyticsHelper.getInstance().trackEvent(new AnalyticsEvent.AnalyticsEventBuilder(
                "Home", "DLG_DISPLAYED",
                getString(R.string.anl_looking_for_tutor_dlg_displayed)).build());
    }

    private void updatePlanPanel() {
        // With no plans the panel is hidden; with an active subscription it is hidden too;
        // otherwise the first plan's price is shown.
        ArrayList<Plan> plans = CatalogueController.getInstance().getPlans(2);
        if (plans != null && !plans.isEmpty()) {
            Plan activePlan = null;
            UserPlanSubscription subscription = SubscriptionController.getInstance().getActiveSubscription();
            if (subscription != null) {
                activePlan = SubscriptionController.getInstance().getPlan(subscription.getPlanId());
            }
            // True when the subscription exists, its plan resolves and the plan type is not 1.
            boolean hasPaidPlan = subscription != null && activePlan != null && activePlan.getPlanTypeId() != 1;

            if (!SubscriptionController.getInstance().hasActiveSubscription()) {
                boolean upgradeAvailable = !SubscriptionController.getInstance().hasActiveSubscription()
                        && SubscriptionController.getInstance().isUpgradeAvailable();
                if (hasPaidPlan && !upgradeAvailable) {
                    planSubscribeOption.setVisibility(View.GONE);
                } else {
                    Plan plan = plans.get(0);
                    planSubscribeOption.setVisibility(View.VISIBLE);
                    // Both currency symbols come from the same lookup on the stored USER_COUNTRY,
                    // which defaults to an empty string.
                    String currency = LoginController.getInstance()
                            .getCurrencySymbol(SettingsManager.getInstance().getString("USER_COUNTRY", ""));
                    String actualCurrency = LoginController.getInstance()
                            .getCurrencySymbol(SettingsManager.getInstance().getString("USER_COUNTRY", ""));
                    double promotionalPlanAmount = plan.getPromotionalPlanAmount();
                    double planAmount = plan.getPlanAmount();
                    String priceText;
                    String actualPriceText;
                    // With symbol S, promo 199 and plan 499 give S199 as the price and S499 as the
                    // second amount; a promo of 0 shows S499 alone and hides the second amount.
                    if (promotionalPlanAmount > 0.0) {
                        priceText = currency + StringUtils.formatNumberWithoutDecimals(promotionalPlanAmount);
                        actualPriceText = actualCurrency + StringUtils.formatNumberWithoutDecimals(planAmount);
                    } else {
                        priceText = currency + StringUtils.formatNumberWithoutDecimals(planAmount);
                        actualPriceText = "";
                    }
                    actualAmountView.setVisibility(View.VISIBLE);
                    promotionalAmountView.setVisibility(View.VISIBLE);
                    planLabelView.setVisibility(View.GONE);
                    setOfferText(plan, false);
                    actualAmountView.setText(actualPriceText);
                    promotionalAmountView.setText(priceText);
                    promotionalAmountView.setTextColor(getResources().getColor(R.color.black));
                    buyButton.setText(R.string.btn_buy_upgrade);
                    // The highlighter covers the whole regular price, and the promotional price
                    // switches to the primary color.
                    if (!StringUtils.isNullOrEmpty(actualPriceText)) {
                        TextHighlighter highlighter = new TextHighlighter(getActivity());
                        SelectedTextIndices indices = new SelectedTextIndices(0, actualAmountView.getText().length());
                        ArrayList<SelectedTextIndices> indicesList = new ArrayList<>();
                        indicesList.add(indices);
                        highlighter.highlight(actualAmountView, indicesList, R.color.black);
                        promotionalAmountView.setTextColor(getResources().getColor(R.color.primary));
                    } else {
                        actualAmountView.setVisibility(View.GONE);
                    }
                }

                // Validity of four or more digits counts as long, e.g. 30 is short and 3650 is
                // long; the expiry date shows only for a paid plan with short validity.
                boolean longValidity = String.valueOf(plans.get(0).getPlanValidity()).length() >= 4;
                if (hasPaidPlan && !longValidity) {
                    DateFormat format = new SimpleDateFormat("dd/MM/yyyy");
                    // The expiry timestamp is read as milliseconds by Date and shown as dd/MM/yyyy
                    // with an expired or valid-until label.
                    Date date = new Date(subscription.getSubscriptionExipryTs());
                    int validityRes = SubscriptionController.getInstance().isSubscriptionExpired()
                            ? R.string.plan_expired_validity
                            : R.string.prod_item_valid_until;
                    validityView.setText(String.format(getString(validityRes), format.format(date)));
                    validityView.setVisibility(View.VISIBLE);
                } else {
                    validityView.setVisibility(View.GONE);
                }
            } else {
                planSubscribeOption.setVisibility(View.GONE);
            }
            return;
        }
        planSubscribeOption.setVisibility(View.GONE);
    }

    /**
     * With showCourseCount false the offer depends on the plan's validity digits: 1 day uses the
     * single-day text, other values below four digits the valid-for text with the number, e.g. 30,
     * and four or more digits the unlock-instantly text; a null plan keeps the default text.
     */
    private void setOfferText(Plan plan, boolean showCourseCount) {
        String offer = getString(R.string.lbl_unlock_all_courses_and_topics_no_tick);
        if (showCourseCount) {
            offer = String.format(getString(R.string.lbl_unlock_all_x_courses_now_no_tick),
                    String.format(getString(R.string.lbl_unlock_all_x_courses_now_no_tick),
                            CatalogueController.getInstance().getBotCountLabel(false)));
        } else if (plan != null && !showCourseCount) {
            offer = String.valueOf(plan.getPlanValidity()).length() < 4
                    ? String.format(getString(plan.getPlanValidity() == 1
                            ? R.string.prod_item_valid_for_single_day
                            : R.string.prod_item_valid_for),
                    Integer.valueOf(plan.getPlanValidity()))
                    : getString(R.string.lbl_unlock_all_topics_instantly);
        }
        offerView.setText(offer);
    }

    /**
     * Draws three row kinds from the fragment's listItems: chapter headers, topic rows and the
     * certificate footer.
     */
    public class TopicAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Replaced by the constructor's argument, so items and listItems are the same list.
         */
        private ArrayList<ListItem> items = new ArrayList<>();
        LayoutInflater inflater;

        /**
         * One holder class serves all three row kinds; only the fields for its kind are looked up,
         * and the rest stay null.
         */
        class TopicViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            TextView topicName;
            ImageView topicIcon;
            ImageView lockIcon;
            ImageView completionIcon;
            TextView testScoreView;
            ImageView testScoreIcon;
            RelativeLayout topicRow;
            View tutorsBadge;
            View chapterDivider;
            TextView chapterName;
            LinearLayout certificateContainer;
            View dividerWithMargin;
            View dividerWithoutMargin;

            public TopicViewHolder(View itemView, int holderType) {
                super(itemView);

                switch (holderType) {
                    case 1:
                        topicRow = (RelativeLayout) itemView.findViewById(R.id.rlParent);
                        // Only default users get tap handling on topic rows.
                        if (UtterApp.isDefaultUserType) {
                            topicRow.setOnClickListener(this);
                        }

                        topicName = (TextView) itemView.findViewById(R.id.tvTopicName);
                        testScoreView = (TextView) itemView.findViewById(R.id.tvTestScore);
                        topicIcon = (ImageView) itemView.findViewById(R.id.ivTopicIcon);
                        lockIcon = (ImageView) itemView.findViewById(R.id.ivTopicLocked);
                        completionIcon = (ImageView) itemView.findViewById(R.id.ivCompletionStatus);
                        testScoreIcon = (ImageView) itemView.findViewById(R.id.ivTestScore);
                        tutorsBadge = itemView.findViewById(R.id.vAvailableTutors);
                        dividerWithMargin = itemView.findViewById(R.id.divider_with_margin);
                        dividerWithoutMargin = itemView.findViewById(R.id.divider_without_margin);
                        break;
                    case 0:
                        chapterDivider = itemView.findViewById(R.id.product_chapter_divider);
                        chapterName = (TextView) itemView.findViewById(R.id.tvTopicName);
                        break;

                    case 2:
                        certificateContainer = (LinearLayout) itemView.findViewById(R.id.llCertificateContainer);
                        certificateContainer.setOnClickListener(this);
                        break;
                }
            }

            @Override
            public void onClick(View v) {
                ListItem listItem;
                final int pos;
                UtterUser user;

                switch (v.getId()) {
                    case R.id.rlParent:

                        // The row's tag holds the position from its last bind.
                        pos = (int) v.getTag();
                        listItem = listItems.get(pos);

                        if (listItem == null) {
                            return;
                        }

                        switch (listItem.getItemType()) {
                            case 1:
                                if (UtterApp.isDefaultUserType) {
                                    TopicViewModel topic = (TopicViewModel)listItem.getViewModel();

                                    user = UserSession.getInstance().getUser(
                                            UserSession.getInstance().getUserName());

                                    if (user == null)
                                        return;

                                    // A profile that is not sufficient stops the tap with the
                                    // update-profile dialog.
                                    if (!LoginController.getInstance().isProfileSufficient(user)) {
                                        showProfileIncompleteDialog();
                                        return;
                                    }

                                    // Unlocked bot topics open the chat; locked ones show the
                                    // payment dialog only with an active subscription. Unlocked
                                    // live topics open the support handoff when a user name
                                    // exists; locked ones open the plan screen with an active
                                    // subscription.
                                    if (topic.isBotTopic()) {
                                        if (topic.isLocked()) {
                                            if (SubscriptionController.getInstance()
                                                    .hasActiveSubscription()) {
                                                paymentDialog.show();
                                            }

                                            return;
                                        } else {
                                            onTopicClicked(pos);
                                        }
                                    } else {//Is it a live Trend
                                        if (!topic.isLocked()) {
                                            if (UserSession.getInstance().getUserName() != null) {
                                                openLiveChatHandoff(topic.getName());
                                            }
                                        } else {
                                            if (SubscriptionController.getInstance().hasActiveSubscription()) {
                                                ScrMyPlan.start(ProductFragment.this.getActivity(),
                                                        ProductFragment.this.getString(R.string.anl_payment_options_from_product),
                                                        2, true);
                                            }
                                        }
                                    }

                                }
                                break;
                        }

                        break;
                    // Footer tap: logs the click and opens the certificate like the header does.
                    case R.id.llCertificateContainer:
                        AnalyticsHelper.getInstance().trackEvent(new AnalyticsEvent.AnalyticsEventBuilder(
                                "Home", "BTN_CLICKED",
                                ProductFragment.this.getActivity().getResources().getString(R.string.anl_certificate_footer_btn_clicked)
                        ).build());
                        openCertificate();
                        break;
                }
            }
        }

        /**
         * Creates the adapter over the given list items
         *
         * @param p     The context
         * @param items The list items to show
         */
        public TopicAdapter(Context p, ArrayList<ListItem> items) {
            this.items = items;
            inflater = (LayoutInflater) p.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * The item type doubles as the view type, so 0, 1 and 2 choose the layout.
         */
        @Override
        public int getItemViewType(int position) {
            return items.get(position).getItemType();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                                    int viewKind) {
            View v;
            TopicViewHolder vh;

            // Unknown types fall back to the topic row layout.
            int _id = R.layout.topic_list_item;

            switch (viewKind)
            {
                case 1:
                    _id = R.layout.topic_list_item;
                    break;
                case 0:
                    _id = R.layout.product_chapter_item;
                    break;

                case 2:
                    _id = R.layout.layout_trendlist_footer;
                    break;
            }

            v = LayoutInflater.from(parent.getContext()).inflate(_id, parent, false);
            vh = new TopicViewHolder(v, viewKind);

            return vh;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int viewKind = getItemViewType(position);
            TopicViewHolder vh = (TopicViewHolder) holder;
            TopicViewModel topic;
            String chapterName;
            switch (viewKind) {

                case 1:
                    topic = (TopicViewModel)items.get(position).getViewModel();
                    // The tag gives onClick the position, and clickability follows
                    // topic.isTappable.
                    vh.topicRow.setTag(position);
                    vh.topicRow.setClickable(topic.isTappable());
                    vh.topicName.setText(topic.getName());

                    if(topic.isBotTopic()) {
                        vh.testScoreView.setVisibility(View.VISIBLE);
                        vh.tutorsBadge.setVisibility(View.GONE);
                    } else {
                        vh.testScoreView.setVisibility(View.GONE);

                        vh.tutorsBadge.setVisibility(View.VISIBLE);

                        // -1 means no tutor badge is shown.
                        int res = topic.getAvailableTutorsRes();
                        if(res == -1) {
                            vh.tutorsBadge.setVisibility(View.GONE);
                        }else {
                            vh.tutorsBadge.setVisibility(View.VISIBLE);
                            vh.tutorsBadge.setBackgroundResource(res);
                        }
                    }

                    vh.topicName.setTextColor(ProductFragment.this.getResources().getColor(topic.getTopicNameColorRes()));
                    vh.topicIcon.setImageResource(topic.getTopicIconRes());
                    vh.lockIcon.setVisibility(topic.getLockIconVisibility());

                    // -1 means no completion icon is shown.
                    int res = topic.getCompletionStatusRes();

                    if(res == -1) {
                        vh.completionIcon.setVisibility(View.GONE);//Do not show when progress is unknown
                    }else {
                        vh.completionIcon.setVisibility(View.VISIBLE);
                        vh.completionIcon.setImageResource(res);
                    }

                    UiUtils.setTextOrHide(topic.getTestScore(), vh.testScoreView);
                    vh.testScoreView.setEnabled(!topic.isLocked());

                    // Divider choice by the next row: before a chapter header, before the footer
                    // or on the last row the full-width divider shows; between two topics the
                    // inset one does.
                    boolean isNextItemListHeader = position + 1 < items.size() &&
                            items.get(position + 1).getItemType() == 0;

                    boolean isNextItemListItem = position + 1 < items.size() &&
                            items.get(position + 1).getItemType() == 1;

                    boolean isNextItemListFooter = position + 1 < items.size() &&
                            items.get(position + 1).getItemType() == 2;

                    boolean isLastItem = position == items.size() - 1;

                    if (isNextItemListHeader) {
                        vh.dividerWithMargin.setVisibility(View.GONE);
                        vh.dividerWithoutMargin.setVisibility(View.VISIBLE);
                    } else if (isNextItemListItem) {
                        vh.dividerWithMargin.setVisibility(View.VISIBLE);
                        vh.dividerWithoutMargin.setVisibility(View.GONE);
                    } else if (isNextItemListFooter) {
                        vh.dividerWithMargin.setVisibility(View.GONE);
                        vh.dividerWithoutMargin.setVisibility(View.VISIBLE);
                    } else if (isLastItem) {
                        vh.dividerWithMargin.setVisibility(View.GONE);
                        vh.dividerWithoutMargin.setVisibility(View.VISIBLE);
                    } else {
                        vh.dividerWithMargin.setVisibility(View.VISIBLE);
                        vh.dividerWithoutMargin.setVisibility(View.GONE);
                    }
                    break;

                case 0:
                    chapterName = (String)items.get(position).getViewModel();
                    vh.chapterName.setText(chapterName);
                    // Each header bind also clears any click listener on the fragment's root view.
                    rootView.setOnClickListener(null);
                    break;

            }
        }

        @Override
        public int getItemCount() {
            // Counts listItems directly, which is the same list the adapter indexes.
            return listItems.size();
        }
    }

    /**
     * Async task to load topic list view
     */
    class ChapterLoadTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Replaced by the constructor's argument.
         */
        boolean showLoading = true;
        ArrayList<Chapter> chapterList;

        public ChapterLoadTask(boolean showLoading, ArrayList<Chapter> cList) {
            this.showLoading = showLoading;
            chapterList = cList;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(showLoading) {
                showLoadingState();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs off the main thread and only fetches the chapters. The shared listItems is
            // rebuilt in onPostExecute, on the main thread.
            if (chapterList == null)
                chapterList = ChapterController.getInstance().getChapters(productViewModel.getId());
            return true;
        }

        @Override
        protected void onPostExecute(Boolean res) {
            // The rebuild runs here on the main thread, and its result decides whether the list is
            // revealed.
            onLoadFinished(loadTopicList(chapterList));
        }

        protected void onLoadFinished(Boolean res) {
            super.onPostExecute(res);
                // The list is revealed after a successful rebuild or when offline, so an offline
                // device with no chapters sees the empty message; online with no chapters the
                // loading state stays up.
                if (res|| !NetworkUtils.isNetworkAvailable()) {
                    hideLoadingState();
                    setEmptyStateVisible(listItems.size() > 0);
            }
        }
    }
}
