/*
 * Shows the catalogue home screen as a RecyclerView of typed rows: premium catalogues, categories
 * with products, a walkthrough or header row, an active-course row, a help row and a payment
 * reminder. A background task builds the rows from the catalogue, progress and subscription
 * controllers. Back on the main thread it hands them to the adapter and records where the
 * walkthrough, course and help rows sit. Events from the registered event channels and each resume
 * then patch single rows at those recorded positions, or rebuild the whole list. The fragment also
 * drives the new-catalogue and share-app dialogs, the inbox bell badge, pull-to-refresh and
 * starting the first bot chat.
 */
package com.dordavia.sling.ui;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.framework.core.events.EventManager;
import com.framework.core.events.EventListener;
import com.framework.core.logging.AppLogger;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.analytics.AnalyticsEvent;
import com.dordavia.sling.analytics.AnalyticsHelper;
import com.dordavia.sling.communication.CommunicationController;
import com.dordavia.sling.controller.CatalogueController;
import com.dordavia.sling.controller.CatalogueRefreshController;
import com.dordavia.sling.controller.LoginController;
import com.dordavia.sling.controller.ProductProgressController;
import com.dordavia.sling.controller.SubscriptionController;
import com.dordavia.sling.controller.UserSettingsController;
import com.dordavia.sling.database.BotCompletionStore;
import com.dordavia.sling.database.UserSession;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.model.Trend;
import com.dordavia.sling.model.catalogue.Catalogue;
import com.dordavia.sling.model.catalogue.HelpItem;
import com.dordavia.sling.model.catalogue.PaymentReminderItem;
import com.dordavia.sling.model.catalogue.SecondWalkthroughItem;
import com.dordavia.sling.model.catalogue.TopicInfo;
import com.dordavia.sling.model.viewmodel.ActiveCourseViewModel;
import com.dordavia.sling.model.viewmodel.CatalogueListItem;
import com.dordavia.sling.model.viewmodel.CatalogueViewModel;
import com.dordavia.sling.model.viewmodel.CategoryViewModel;
import com.dordavia.sling.model.viewmodel.CourseViewModel;
import com.dordavia.sling.model.viewmodel.PremiumCataloguesViewModel;
import com.dordavia.sling.model.viewmodel.ProductViewModel;
import com.dordavia.sling.util.ConnectionState;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.UiUtils;
import com.dordavia.sling.util.HelpShiftHelper;

import java.util.ArrayList;

public class CatalogueFragment extends BaseFragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, EventListener, ItemEventListener {
    /**
     * Set while the new-catalogue migration request is in flight. Events 107, 108, 109, 147, 149
     * and 152 read it to decide whether to dismiss the wait dialog and report an error, and then
     * clear it.
     */
    private boolean migrating;
    private LoadingDialog migrateDialog;
    private NotifyDialog newCatalogueDialog;
    private ImageView bellBadge;
    LinearLayoutManager layoutManager;
    CatalogueAdapter adapter;
    private BaseActivity host;
    /**
     * Set by event 208 so that event 155, which arrives once chapters are updated, opens the chat.
     * It is cleared by event 155 after use, by openTopic when no topic is found, and by onPause.
     */
    private boolean pendingChatStart = false;
    /**
     * Holds only the most recently started build task, and onDestroy cancels this one.
     */
    private MigrateCatalogueTask migrateTask;
    private LoadingDialog chaptersDialog;
    /**
     * Lock state of the help row as last seen: -1 before any help row was found, 0 locked, 1
     * unlocked. refreshCatalogueOnResume compares it with the current expert prompt state.
     */
    private int helpItemUnlocked = -1;

    @Override
    public void onAttach(Activity a) {
        super.onAttach(a);
        // The hosting activity must be a BaseActivity, or the cast fails. The scroll listener uses
        // it to pause and resume Glide.
        this.host = (BaseActivity) a;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        rootView = layoutInflater.inflate(R.layout.frg_catalogue, null);
        setHasOptionsMenu(true);
        setupViews();
        registerListeners();
        // Arriving from login skips the immediate build and leaves the loading view up. The list
        // is built later, when event 108 or 109 calls resetRefresh, which starts the task.
        if(getArguments() != null && getArguments().getBoolean("EXTRA_ARRIVING_FROM_LOGIN")){
            showLoading();
        }else{
            startMigrateTask();
        }
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.helpshift_inbox_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
        final MenuItem inboxItem = menu.findItem(R.id.menu_helpshift_inbox);
        View actionView = inboxItem.getActionView();
        bellBadge = (ImageView) actionView.findViewById(R.id.ivCampaignBellBadge);
        // The badge view exists only from this point on, which is why updateBellBadge checks it
        // for null.
        updateBellBadge();
        // A menu item with a custom action view does not get onOptionsItemSelected when that view
        // is tapped, so the click is forwarded by hand.
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOptionsItemSelected(inboxItem);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.menu_helpshift_inbox){
            HelpShiftHelper.getInstance().showCampaign(getActivity());
        }
        // Returns true for every item, so each one is marked handled even when it is not the inbox
        // item.
        return true;
    }

    private void setupViews() {
        loadingLayout = (LinearLayout) rootView
                .findViewById(R.id.layoutGettingCatalogue);
        catalogueList = (RecyclerView) rootView
                .findViewById(R.id.rvCatalogue);
        // A tap during a fling stops the fling. Returning false lets the tap go on to the rows as
        // usual.
        RecyclerView.OnItemTouchListener xy = new RecyclerView.OnItemTouchListener() {
            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
            }

            @Override
            public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e) {
                if(e.getAction() ==  MotionEvent.ACTION_DOWN){
                    if(recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_SETTLING){
                       recyclerView.stopScroll(); // stops scroll immediately
                    }
                }
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView recyclerView, MotionEvent e) {

            }
        };
        catalogueList.addOnItemTouchListener(xy);
        catalogueList.setHasFixedSize(true);
        catalogueList.setItemViewCacheSize(20);
        catalogueList.setDrawingCacheEnabled(true);
        catalogueList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Glide loads are paused while the user drags and resumed when the list is idle or
                // settling. The guard keeps these calls off a finishing or destroyed host.
                if (host != null && !host.isDestroyed() && !host.isFinishing()) {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE ||
                            newState == RecyclerView.SCROLL_STATE_SETTLING) {
                        Glide.with(host).resumeRequests();
                    } else {
                        Glide.with(host).pauseRequests();
                    }
                }
            }
        });
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.srlCatalogue);
        swipeRefresh.setOnRefreshListener(this);
        layoutManager = new LinearLayoutManager(getActivity());
        catalogueList.setLayoutManager(layoutManager);
        // The adapter starts empty and MigrateCatalogueTask fills it. The index fields stay -1
        // until then.
        adapter = new CatalogueAdapter(getActivity(), new ArrayList<CatalogueListItem>());
        Drawable dividerDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.non_premium_catalogue_decoration);
        ListDividerDecoration dividerItemDecoration = new ListDividerDecoration(dividerDrawable);
        catalogueList.addItemDecoration(dividerItemDecoration);
        catalogueList.setAdapter(adapter);
    }

    /**
     * Only one of the loading view and the list is visible at a time. showItems switches to the
     * list only when at least one catalogue exists.
     */
    public void showLoading() {
        loadingLayout.setVisibility(View.VISIBLE);
        catalogueList.setVisibility(View.GONE);
    }

    public void showContent() {
        loadingLayout.setVisibility(View.GONE);
        catalogueList.setVisibility(View.VISIBLE);
    }

    /**
     * This builds the row list in display order. It works out walkthroughItemIndex,
     * courseItemIndex, helpItemIndex and helpItemUnlocked in locals that shadow those fields. The
     * fields and walkthroughCount are set from the finished list on the main thread, and later
     * partial updates rely on those positions. It returns an empty list when detached.
     */
    private ArrayList<CatalogueListItem> buildCatalogueItems() {
        ArrayList<CatalogueListItem> items = new ArrayList<>();
        int walkthroughItemIndex = this.walkthroughItemIndex;
        int courseItemIndex;
        int helpItemIndex = -1;
        int helpItemUnlocked;
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return items;
        }
        // The size of this list decides below whether a walkthrough row is added. applyItemIndices
        // reads the list again to pass it to the adapter.
        ArrayList<SecondWalkthroughItem> walkthroughList = CatalogueController.getInstance().getSecondWalkthroughItems(activity);
        ArrayList<CatalogueViewModel> cataViewModels = loadCatalogues();
        ArrayList<CatalogueViewModel> premiumCatalogues = new ArrayList<>();
        // All premium catalogues are gathered into one grouped row of type 2 at the head of the
        // list.
        for (CatalogueViewModel viewModel : cataViewModels) {
            if (viewModel.isPremium()) {
                premiumCatalogues.add(viewModel);
            }
        }
        if (!premiumCatalogues.isEmpty()) {
            CatalogueListItem premiumCataItem = new CatalogueListItem(2,
                    new PremiumCataloguesViewModel(premiumCatalogues));
            items.add(premiumCataItem);
        }
        // The loop skips the first N sorted catalogues, where N is the premium count, so it relies
        // on the sorted order placing every premium catalogue first. Only categories that have
        // products get a row of type 3.
        for (int i = premiumCatalogues.size(); i < cataViewModels.size(); i++) {
            for (CategoryViewModel catViewModel : cataViewModels.get(i).getCategories()) {
                if (catViewModel.hasProducts()) {
                    CatalogueListItem item = new CatalogueListItem(3, catViewModel);
                    items.add(item);
                }
            }
        }
        // A non-default user gets a type 1 row at the top, and the local walkthrough index keeps
        // the field's value. A default user gets a type 0 walkthrough row only with two or more
        // walkthrough items. For example, with three items the walkthrough row is at 0 and the
        // local index becomes 0.
        if(!UtterApp.isDefaultUserType){
            CatalogueListItem catItem = new CatalogueListItem(1,
                    null);
            items.add(0, catItem);
        }else{
            if ((!walkthroughList.isEmpty() && walkthroughList.size() > 1)) {
                walkthroughItemIndex = 0;
                CatalogueListItem catItem = new CatalogueListItem(0, null);
                items.add(0, catItem);
            }else{
                walkthroughItemIndex = -1;
            }
        }
        ArrayList<CourseViewModel> courseViewModels = ProductProgressController.getInstance().getCourseViewModels(activity);
        if (courseViewModels.size() > 0) {
            // The active-course row goes right after the walkthrough row: walkthrough index 0 puts
            // it at 1, and index -1 puts it at 0.
            courseItemIndex = walkthroughItemIndex + 1;
            CatalogueListItem catItem = new CatalogueListItem(7,
                    new ActiveCourseViewModel(courseViewModels));
            items.add(courseItemIndex, catItem);
        }else{
            courseItemIndex = -1;
        }
        // The help row goes directly after the first category row, and only when both chat
        // settings are on. The reset after the check runs for every row that does not trigger an
        // insert, so the index ends at -1 when no help row is added.
        for (int i = 0; i < items.size(); i++) {
            if ((items.get(i).getItemType() == 3)) {
                if (UserSettingsController.getInstance().isExpertChatEnabled()
                        && UserSettingsController.getInstance().isUtterLiveChatEnabled2()) {
                    HelpItem helpItem = CatalogueController.getInstance().getHelpItem();
                    helpItemUnlocked = helpItem.isLocked() ? 0 : 1;
                    CatalogueListItem catItem = new CatalogueListItem(4, helpItem);
                    helpItemIndex = i + 1;
                    items.add(helpItemIndex, catItem);
                    break;
                }
            }
            helpItemIndex = -1;
        }
        // With no help row, the reminder goes two rows after the first category. With a help row,
        // it goes three rows after the help row. For example, in [walkthrough, course, category,
        // help, category, category, category] the help row at 3 gives position 6, so the reminder
        // lands before the third category that follows it.
        int insertPaymentReminderAt = -1;
        for (int i = 0; i < items.size(); i++) {
            if (insertPaymentReminderAt == -1) {
                if (helpItemIndex == -1 && items.get(i).getItemType() == 3) {
                    insertPaymentReminderAt = i + 2;
                }else if(items.get(i).getItemType() == 4){
                    insertPaymentReminderAt = i + 3;
                }
            }
            // The reminder is fetched only on reaching the target position. If that position is
            // past the end, or the controller returns null, nothing is inserted, and no other spot
            // is tried because the target stays set.
            if (i == insertPaymentReminderAt) {
                PaymentReminderItem paymentReminderItem = CatalogueController.getInstance().getPaymentReminderItem(activity, cataViewModels);
                if (paymentReminderItem != null) {
                    CatalogueListItem paymentReminderListItem = new CatalogueListItem(5, paymentReminderItem);
                    items.add(insertPaymentReminderAt, paymentReminderListItem);
                    break;
                }
            }
        }
        return items;
    }

    /**
     * Runs on the task's background thread. It fills each sorted catalogue with its categories and
     * each category with products filtered by the subscription and trial flags, which are read
     * once so every catalogue uses the same values. It also sets catalogueCount as a side effect,
     * and showItems checks that count.
     */
    private ArrayList<CatalogueViewModel> loadCatalogues() {
        ArrayList<CatalogueViewModel> catalogues = CatalogueController.getInstance().getSortedCatalogueViewModels();
        catalogueCount = catalogues.size();
        boolean hasActiveSubscription = SubscriptionController.getInstance().hasActiveSubscription();
        boolean isTrialUsed = SubscriptionController.getInstance().isTrialUsed();
        if (catalogueCount > 0) {
            for (CatalogueViewModel catalogue : catalogues) {
                ArrayList<CategoryViewModel> categories = CatalogueController.getInstance().getCategoryViewModels(catalogue.getCatalogueId());
                catalogue.setCategories(categories);
                for (CategoryViewModel category : categories) {
                    ArrayList<ProductViewModel> products = CatalogueController.getInstance().getProductViewModels(catalogue.getCatalogueId(),
                            category.getCategoryId(), hasActiveSubscription, isTrialUsed);
                    category.setProducts(products);
                }
            }
        }
        return catalogues;
    }

    /**
     * doInBackground runs off the main thread. The index fields are set from the returned list in
     * showItems, on the main thread, when the adapter receives it.
     */
    class MigrateCatalogueTask extends AsyncTask<Void, Void, ArrayList<CatalogueListItem>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoading();
        }

        @Override
        protected ArrayList<CatalogueListItem> doInBackground(Void... voids) {
            return loadItems(voids);
        }

        protected ArrayList<CatalogueListItem> loadItems(Void... voids) {
            return buildCatalogueItems();
        }

        @Override
        protected void onPostExecute(ArrayList<CatalogueListItem> catalogueItems) {
            showItems(catalogueItems);
        }

        /**
         * With no catalogues, the loading view stays up and the adapter keeps its old rows.
         * Otherwise the rows are set before applyItemIndices, which hands walkthrough items to the
         * adapter, and one full notify follows both.
         */
        protected void showItems(ArrayList<CatalogueListItem> catalogueItems) {
            super.onPostExecute(catalogueItems);
            if (catalogueCount >= 1) {
                showContent();
                adapter.setItems(catalogueItems);
                applyItemIndices(catalogueItems);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Each call makes a new task because an AsyncTask can run only once. execute must be called on
     * the main thread, which is why resetRefresh posts it there.
     */
    private void startMigrateTask() {
        migrateTask = new MigrateCatalogueTask();
        migrateTask.execute();
    }

    /**
     * Rescans the finished rows for the type 0, 7 and 4 positions and the help row's lock state.
     * The three positions are reset to -1 first, so stale positions from an older list do not
     * survive. It also records the walkthrough count that refreshCatalogueOnResume compares
     * against.
     */
    private void applyItemIndices(ArrayList<CatalogueListItem> items) {
        walkthroughItemIndex = -1;
        courseItemIndex = -1;
        helpItemIndex = -1;
        for (int i = 0; i < items.size(); i++) {
            CatalogueListItem item = items.get(i);
            if (item.getItemType() == 0) {
                walkthroughItemIndex = i;
            } else if (item.getItemType() == 7) {
                courseItemIndex = i;
            } else if (item.getItemType() == 4) {
                helpItemIndex = i;
                helpItemUnlocked = ((HelpItem) item.getViewModel()).isLocked() ? 0 : 1;
            }
        }
        ArrayList<SecondWalkthroughItem> walkthroughList = CatalogueController.getInstance().getSecondWalkthroughItems(getActivity());
        walkthroughCount = walkthroughList.size();
        // The adapter gets the walkthrough items only when a walkthrough row exists.
        if (walkthroughItemIndex != -1) adapter.setWalkthroughItems(walkthroughList);
    }

    @Override
    public void onClick(View v) {
        // Every view routed here must carry an Integer tag. The value picks the dialog: 9876 for
        // the new-catalogue dialog and 23878 for the share dialog, matching the values passed when
        // each NotifyDialog is built.
        int tag = (Integer) v.getTag();
        if (tag == 9876) {
            if (v.getId() == R.id.btnAction) { //New Catalogue
                dismissDialog(newCatalogueDialog);
                if (migrateDialog == null) {
                    migrateDialog = new LoadingDialog(getActivity());
                }
                migrateDialog.setMessage(getString(R.string.msg_please_wait));
                showDialog(migrateDialog);
                // The flag is set before the request is sent, so the result events find it set and
                // dismiss the wait dialog.
                migrating = true;
                LoginController.getInstance().applyInstitutionCode(
                        UserSession.getInstance().getUserName(), "migrate_old_group");
            }
        }else if(tag == 23878){
            dismissDialog(shareAppDialog);
            int id = v.getId();
            // Both the action and the close button turn the share prompt off, so
            // showShareAppDialog will not show it again. Only the action is tracked.
            if (id == R.id.btnAction) {
                if (getActivity() != null) {
                    String peachString = getResources().getString(R.string.anl_share_app_dialog_tapped);
                    AnalyticsHelper.getInstance().trackEvent(new AnalyticsEvent.AnalyticsEventBuilder("Catalogue", "DIALOG_TAPPED", peachString).build());
                    UiUtils.shareApp(getActivity());
                    UserSettingsController.getInstance().setShowShareDialog(false);
                }
            } else if (id == R.id.ivCancel) {
                UserSettingsController.getInstance().setShowShareDialog(false);
            }
        }
    }

    private NotifyDialog shareAppDialog;
    LinearLayout loadingLayout;
    RecyclerView catalogueList;
    SwipeRefreshLayout swipeRefresh;
    View rootView;
    /**
     * Number of sorted catalogues from the last build. It is written by loadCatalogues on the
     * background thread and read in showItems.
     */
    private int catalogueCount;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling an unfinished task keeps its onPostExecute from running against this
        // destroyed fragment's views. Only the task held in migrateTask is cancelled.
        if(migrateTask != null && migrateTask.getStatus() != AsyncTask.Status.FINISHED) {
            migrateTask.cancel(true);
        }
        // Unregistering must cover the same four channels registered in onCreateView.
        unregisterListeners();
    }

    private void registerListeners() {
        // Four channels are registered, each with the same 1000 argument, and unregisterListeners
        // must list the same channels.
        EventManager.getInstance().getChannel(6).register(this, 1000);
        EventManager.getInstance().getChannel(3).register(this, 1000);
        EventManager.getInstance().getChannel(5).register(this, 1000);
        EventManager.getInstance().getChannel(8).register(this, 1000);
    }

    private void unregisterListeners() {
        EventManager.getInstance().getChannel(3).unregister(this);
        EventManager.getInstance().getChannel(6).unregister(this);
        EventManager.getInstance().getChannel(5).unregister(this);
        EventManager.getInstance().getChannel(8).unregister(this);
    }

    @Override
    public int eventNotify(int eventId, Object o) {
        // Each handled event returns 1, 2 or 3. Anything not matched, including 168 and 221 which
        // break out of the switch, reaches the final return 3.
        switch (eventId) {
            case 107:
            case 147:
            case 149:
            case 152:
                // An error is shown only when a migration was in progress. The new-catalogue
                // dialog is then offered again when its conditions hold.
                if (migrating) {
                    showMessage(R.string.msg_something_went_wrong);
                }
                migrating = false;
                dismissDialog(migrateDialog);
                showNewCatalogueDialog();
                return 3;

            case 108:
                // resetRefresh rebuilds the whole list on the main thread and stops the refresh
                // spinner, whichever branch follows.
                resetRefresh();
                AppLogger.log(Log.ERROR, "FrgCatalogue", "eventNotify: GET_PLAN_SUCCESS");
                if (migrating) {
                    dismissDialog(migrateDialog);
                    migrating = false;
                    return 2;
                }
                boolean showDialog = showNewCatalogueDialog();
                // When no new-catalogue dialog is shown, a stored deep link is opened once through
                // the ScrCatalogue host. It is then cleared so later events do not reopen it.
                if (!showDialog) {//open branch link if received
                    String branchDeepLink = CatalogueController.getInstance().getBranchDeepLink();
                    FragmentActivity act = getActivity();
                    if (act != null) {
                        if (StringUtils.isNotBlank(branchDeepLink)) {
                            ScrCatalogue scrCatalogue = (ScrCatalogue) act;
                            scrCatalogue.openDeepLink(Uri.parse(branchDeepLink));
                            CatalogueController.getInstance().clearBranchDeepLink();
                        }
                    }
                }
                return 2;

            case 109:
                resetRefresh();
                AppLogger.log(Log.ERROR, "FrgCatalogue", "eventNotify: GET_PLAN_FAILURE");
                // Outside a migration, this event only rebuilds the list and stops refreshing.
                if (migrating) {
                    dismissDialog(migrateDialog);
                    showNewCatalogueDialog();
                    migrating = false;
                    showMessage(R.string.msg_something_went_wrong);
                }
                return 2;

            case 155:
                AppLogger.log(Log.DEBUG, "FrgCatalogue", "Chapters CHAPTERS_UPDATED_SUCCESS");
                if (chaptersDialog != null) {
                    dismissDialog(chaptersDialog);
                }
                // The chat opens only if the fragment is resumed and event 208 asked for it.
                // openTopic(null) reads the topic info again, now that chapters are updated.
                if (isResumed() && pendingChatStart) {
                    openTopic(null);
                    pendingChatStart = false;
                }
                return 2;

            case 156:
                AppLogger.log(Log.DEBUG, "FrgCatalogue", "Chapters CHAPTERS_UPDATE_FAILURE");
                // On failure only the dialog is dismissed. pendingChatStart stays set until
                // onPause or a later success.
                if (chaptersDialog != null) {
                    dismissDialog(chaptersDialog);
                }
                return 2;

            case 168:
                adapter.notifyDataSetChanged();
                AppLogger.log(Log.DEBUG, "FrgCatalogue", "catalogue unlock success");
                break;
            case 153:
                // Swipe refresh was disabled in onRefresh, and this event and 154 enable it again.
                swipeRefresh.setRefreshing(false);
                swipeRefresh.setEnabled(true);
                AppLogger.log(Log.INFO, "FrgCatalogue", "eventNotify CATALOGUES_UPDATED");
                return 2;
            case 154:
                swipeRefresh.setRefreshing(false);
                swipeRefresh.setEnabled(true);
                AppLogger.log(Log.INFO, "FrgCatalogue", "eventNotify CATALOGUES_UPDATE_FAILURE");
                return 2;

            case 208:
                AppLogger.log(Log.DEBUG, "FrgCatalogue", "Chapters START_FIRST_CHAT");
                // startChatSession either opens the chat now or shows a wait dialog. The flag is
                // set after it in both cases, and event 155 or onPause clears it.
                startChatSession();
                pendingChatStart = true;
                return 1;

            case 221:
                updateBellBadge();
                break;

            case 220:
                // The help row is replaced in place, with its lock state recorded, only when a
                // help row exists and the adapter list is long enough to hold that position.
                if (helpItemIndex > 0) {
                    HelpItem helpItem = CatalogueController.getInstance().getHelpItem();
                    helpItemUnlocked = helpItem.isLocked() ? 0 : 1;
                    if (adapter.getItems() != null && adapter.getItems().size() > helpItemIndex) {
                        adapter.getItems().set(helpItemIndex, new CatalogueListItem(4, helpItem));
                        adapter.notifyItemChanged(helpItemIndex);
                    }
                }
                return 2;
            case 235:
                // The payload must be an Integer product id, and ids below 1 or a detached
                // fragment are ignored. Only the course row is rebuilt, from fresh course view
                // models, and only when that row exists.
                int productId = (Integer) o;
                if (productId < 1 || getActivity() == null) return 2;
                if (courseItemIndex >= 0) {
                    if (adapter != null && !adapter.getItems().isEmpty()) {
                        ArrayList<CourseViewModel> courseViewModels = ProductProgressController.getInstance().getCourseViewModels(getActivity());
                        adapter.getItems().set(courseItemIndex, new CatalogueListItem(7,
                                new ActiveCourseViewModel(courseViewModels)));
                        adapter.notifyItemChanged(courseItemIndex);
                    }
                }
                return 2;
        }
        return 3;
    }

    /**
     * Posts to the main thread because startMigrateTask must run there. It does nothing while the
     * fragment is detached.
     */
    private void resetRefresh() {
        FragmentActivity act = getActivity();
        if (act != null)
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startMigrateTask();
                    swipeRefresh.setRefreshing(false);
                    swipeRefresh.setEnabled(true);
                }
            });
    }

    /**
     * Shows the toast on the main thread, and does nothing while detached.
     */
    private void showMessage(final int messageRes) {
        FragmentActivity act = getActivity();
        if (act != null)
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UiUtils.showResToast(messageRes,
                            Toast.LENGTH_SHORT);
                }
            });
    }

    /**
     * Reads the Helpshift campaign unread count on the main thread and shows the badge only when
     * the count is above 0. Before the menu is built, bellBadge is null and the count is read
     * without effect.
     */
    private void updateBellBadge() {
        FragmentActivity act = getActivity();
        if (act != null)
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int unreadCount = com.helpshift.campaigns.Campaigns.getCountOfUnreadMessages();
                    if (bellBadge != null) {
                        int visibility = unreadCount > 0 ? View.VISIBLE : View.GONE;
                        bellBadge.setVisibility(visibility);
                    }
                }
            });
    }


    @Override
    public void onResume() {
        super.onResume();
        AnalyticsHelper.getInstance().trackScreen(this.getActivity(), "FrgCatalogue",
                new AnalyticsEvent.AnalyticsEventBuilder()
                        .setScreenName(getString(R.string.anl_scr_catalogue))
                        .build());
        updateBellBadge();
        // Pull-to-refresh follows the current connection state, and onItemEvent updates it on
        // later changes.
        setRefreshEnabled(CommunicationController.getInstance().isConnected());
        // The host must be a ScrCatalogue. Registering here routes its item events to onItemEvent.
        ScrCatalogue scrCatalogue = (ScrCatalogue) getActivity();
        scrCatalogue.setItemEventListener(this);
        CatalogueController.getInstance().clearCurrentIds();
        // At most one of the two dialogs is shown per resume, and the new-catalogue dialog takes
        // precedence.
        boolean showDialog = showNewCatalogueDialog();
        if (!showDialog) {
            showShareAppDialog();
        }
        refreshCatalogueOnResume();
        fetchBotsLists();
    }

    /**
     * Shows the new-catalogue dialog when the trial is unused and an admin update is flagged,
     * building the dialog once and reusing it. It returns whether the dialog was shown, so callers
     * can skip their other prompts.
     */
    private boolean showNewCatalogueDialog() {
        boolean hasUsedTrialBefore = SubscriptionController.getInstance().isTrialUsed();
        boolean isUpdatedByAdmin = CatalogueRefreshController.getInstance().isUpdatedByAdmin();
        if (!hasUsedTrialBefore && isUpdatedByAdmin && getActivity() != null) {
            if (newCatalogueDialog == null) {
                newCatalogueDialog = new NotifyDialog(getActivity(),
                        9876,
                        R.string.msg_we_have_a_new_catalogue, -1,
                        R.string.dlg_btn_ok, false,
                        R.drawable.ic_group_change_illustration, false, false, this, null);
            }
            showDialog(newCatalogueDialog);
            return true;
        }
        return false;
    }

    /**
     * The dialog is shown only when both share settings allow it. Each showing is tracked, and the
     * dialog is built once and reused.
     */
    private void showShareAppDialog() {
        boolean shouldShow = UserSettingsController.getInstance().isShareDialogEnabled2()
                && UserSettingsController.getInstance().isShowShareDialog();
        if (shouldShow && getActivity() != null) {
            if (shareAppDialog == null)
                shareAppDialog = new NotifyDialog(getActivity(), 23878,
                        R.string.dlg_share_app_message, R.string.dlg_share_app_sub_message,
                        R.string.dlg_share_app_button_text, true, R.drawable.ic_share_app_illustration_v,
                        true, true, this, this);
            String peachString = getResources().getString(R.string.anl_share_app_dialog_shown);
            AnalyticsHelper.getInstance().trackEvent(new AnalyticsEvent.AnalyticsEventBuilder("Catalogue",
                    "DIALOG_SHOWN", peachString).build());
            showDialog(shareAppDialog);
        }
    }

    /**
     * Requests topics for every catalogue flagged as needing its bot list, one request per flagged
     * catalogue.
     */
    public void fetchBotsLists() {
        ArrayList<Catalogue> catalogues = CatalogueController.getInstance().getCatalogues();
        if (!catalogues.isEmpty()) {
            for (Catalogue catalogue : catalogues) {
                if (catalogue.isBotsFetchListRequired()) {
                    AppLogger.log(Log.DEBUG, "FrgCatalogue", "Bots List handleIsBotsFetchingRequired " + catalogue.getCatalogueId());
                    CatalogueController.getInstance().requestCatalogueTopics(catalogue.getCatalogueId());
                }
            }
        }
    }

    /**
     * Brings the shown rows in line with changes made while another screen was on top. It patches
     * single rows at the recorded positions and falls back to a full rebuild when the course row
     * is missing or has no courses left.
     */
    private void refreshCatalogueOnResume() {
        String userId = UserSession.getInstance().getUserName();
        int botCompletedCount = BotCompletionStore.getInstance().getCompletedBotCount(userId, -1);
        boolean onboardingRequired = CatalogueController.getInstance().canShowExpertPrompt();
        int isUnlockedAsInt = onboardingRequired ? 1 : 0;
        // The help row needs a refresh when its recorded lock state differs from the expert prompt
        // state, or while the completed bot count is at or below the unlock count. For example,
        // with an unlock count of 3 and 2 bots completed, the row is replaced on every resume.
        boolean helpItemSettled = helpItemUnlocked != -1;
        boolean isHelpItemNeedsUpdate = helpItemSettled &&
                helpItemUnlocked != isUnlockedAsInt;
        boolean isNoBotsCompleted = botCompletedCount <= CatalogueController.getInstance().getUnlockExpertBotCount();
        if ((isHelpItemNeedsUpdate || isNoBotsCompleted) && helpItemIndex > 0
                && !adapter.getItems().isEmpty()) {
            helpItemUnlocked = isUnlockedAsInt;
            CatalogueListItem helpItem = new CatalogueListItem(4,
                    CatalogueController.getInstance().getHelpItem());
            adapter.getItems().set(helpItemIndex, helpItem);
            adapter.notifyItemChanged(helpItemIndex);
        }
        int selectedPid = CatalogueController.getInstance().getSelectedCatalogueId();
        boolean isPidValid = selectedPid != -1;
        // With a selected id but no course row there is no row to patch, so the whole list is
        // rebuilt instead and the selection is cleared.
        if (isPidValid && courseItemIndex == -1) {
            startMigrateTask();
            CatalogueController.getInstance().setSelectedCatalogueId(-1);
            return;
        }
        ArrayList<SecondWalkthroughItem> walkthroughList = CatalogueController.getInstance().getSecondWalkthroughItems(getActivity());
        // Walkthrough changes are handled only when the count differs from the one last recorded.
        if (walkthroughCount != walkthroughList.size()) {
            walkthroughCount = walkthroughList.size();
            adapter.setWalkthroughItems(walkthroughList);
            // With more than one item the header row is refreshed, or added when missing. Otherwise
            // the header row is removed. The help and course indexes shift with it so they still
            // point at the same rows.
            if (walkthroughList.size() > 1) {
                if (walkthroughItemIndex != -1) {
                    adapter.notifyItemChanged(walkthroughItemIndex);
                } else if (UtterApp.isDefaultUserType && !adapter.getItems().isEmpty()) {
                    walkthroughItemIndex = 0;
                    adapter.getItems().add(walkthroughItemIndex, new CatalogueListItem(0, null));
                    adapter.notifyItemInserted(walkthroughItemIndex);
                    if(helpItemIndex != -1) helpItemIndex++;
                    if(courseItemIndex != -1) courseItemIndex++;
                }
            } else if (walkthroughItemIndex != -1) {
                adapter.getItems().remove(walkthroughItemIndex);
                adapter.notifyItemRemoved(walkthroughItemIndex);
                walkthroughItemIndex = -1;
                if(helpItemIndex != -1) helpItemIndex--;
                if(courseItemIndex != -1) courseItemIndex--;
            }
        }
        // The selected id is cleared only after refreshCategoryProgress, because that method
        // compares products against it.
        if (isPidValid) {
            if (adapter.getItems().isEmpty()) return;
            try {
                // When no category holds the selected id, findProductIndex gives -1 and the lookup
                // inside refreshCategoryProgress throws. The catch logs it, and the course row is
                // still refreshed below.
                int index = findProductIndex();
                refreshCategoryProgress(index);
            } catch (Exception e) {
                AppLogger.log(8, "FrgCatalogue", " handleIsToBeRefreshedOnResume " + e.getMessage());
            }
            CatalogueController.getInstance().setSelectedCatalogueId(-1);

            ArrayList<CourseViewModel> courseViewModels = ProductProgressController.getInstance().getCourseViewModels(getActivity());
            if (courseViewModels.isEmpty()) {
                // With no courses left, an existing course row can only go away through a full
                // rebuild. With no row, there is nothing to do.
                if (courseItemIndex != -1) startMigrateTask();
                return;
            }
            // A course row is known to exist here, since the earlier return handles a missing one,
            // so set replaces that row. It sits right after the walkthrough row, where
            // buildCatalogueItems places it.
            courseItemIndex = walkthroughItemIndex + 1;
            CatalogueListItem catItem = new CatalogueListItem(7,
                    new ActiveCourseViewModel(courseViewModels));
            adapter.getItems().set(courseItemIndex, catItem);
            adapter.notifyItemChanged(courseItemIndex);
        }
    }

    /**
     * Re-initializes progress for the first product in the category row at index whose id equals
     * the selected id, then redraws that one row. index must point at a category row.
     */
    private void refreshCategoryProgress(int index) {
        ArrayList<ProductViewModel> products = ((CategoryViewModel) adapter.getItems()
                .get(index).getViewModel()).getProducts();
        for (int i = 0; i < products.size(); i++) {
            ProductViewModel productViewModel = products.get(i);
            if (productViewModel.getProductId() == CatalogueController.getInstance().getSelectedCatalogueId()) {
                productViewModel.initProductProgress();
                break;
            }
        }
        ((CategoryViewModel) adapter.getItems().get(index).getViewModel())
                .setProducts(products);
        adapter.notifyItemChanged(index);
    }

    /**
     * Returns the position of the first category row holding a product with the selected id. It
     * returns -1 when no row holds it or the adapter is not yet set.
     */
    private int findProductIndex() {
        int index = 0;
        if (adapter != null) {
            ArrayList<CatalogueListItem> items = adapter.getItems();
            for (int i = 0; i < items.size(); i++) {
                CatalogueListItem listItem = items.get(i);
                if (listItem.getItemType() == 3) {
                    CategoryViewModel catViewModel = (CategoryViewModel) listItem.getViewModel();
                    ArrayList<ProductViewModel> products = catViewModel.getProducts();
                    for (ProductViewModel productViewModel : products) {
                        if (productViewModel.getProductId() == CatalogueController.getInstance().getSelectedCatalogueId()) {
                            index = i;
                            return index;
                        }
                    }
                }
            }
        }
        return -1;
    }

    private void setRefreshEnabled(boolean enabled) {
        if (enabled) {
            swipeRefresh.setEnabled(true);
        } else {
            swipeRefresh.setEnabled(false);
        }
    }

    @Override
    public void onRefresh() {
        CatalogueController.getInstance().requestCatalogueUpdate();
        fetchBotsLists();
        // Swipe refresh stays disabled until event 153 or 154, or a rebuild through resetRefresh,
        // turns it back on.
        swipeRefresh.setEnabled(false);
    }

    /**
     * Adapter positions of the help and active-course rows, -1 when absent. applyItemIndices sets
     * them, and refreshCatalogueOnResume shifts them when the walkthrough row is added or removed.
     */
    private int helpItemIndex = -1;
    private int courseItemIndex = -1;

    @Override
    public void onItemEvent(int eventType, Object eventData) {
        // Event 101 carries a ConnectionState, and refresh is allowed only when connected or
        // reconnected.
        if (eventType == 101) {
            ConnectionState connectionState = (ConnectionState) eventData;
            setRefreshEnabled(connectionState == ConnectionState.CONNECTED
                    || connectionState == ConnectionState.RECONNECTED);
        }
    }

    public void startChatSession() {
        TopicInfo topicInfo = CatalogueController.getInstance().getTopicInfo();
        if (topicInfo == null) {//No places to chat from. Wait for catalogue update response.
            // A new non-cancellable wait dialog is made on each call, and it stays up until event
            // 155 or 156 dismisses it.
            chaptersDialog = new LoadingDialog(getActivity());
            chaptersDialog.setMessage(getString(R.string.lbl_starting_session));
            chaptersDialog.setCanceledOnTouchOutside(false);
            chaptersDialog.setCancelable(false);
            showDialog(chaptersDialog);
            return;
        }
        openTopic(topicInfo);
    }

    /**
     * Starts at 2 and is replaced by the actual walkthrough item count in applyItemIndices or
     * refreshCatalogueOnResume.
     */
    private int walkthroughCount = 2;

    private void openTopic(TopicInfo topicInfoTemp) {
        TopicInfo topicInfo = topicInfoTemp;
        // A null argument means the topic info is read now. If there is still none, a toast is
        // shown and any pending start is dropped.
        if (topicInfo == null) {
            topicInfo = CatalogueController.getInstance().getTopicInfo();
        }
        if (topicInfo == null) {
            UiUtils.showResToast(R.string.msg_something_went_wrong, Toast.LENGTH_SHORT);
            pendingChatStart = false;
            return;
        }
        Trend trend = topicInfo.getTopic();
        int productId = topicInfo.getProductId();
        int categoryId = topicInfo.getCategoryId();
        int catalogueId = topicInfo.getCatalogueId();
        // A user who has used the trial goes straight to the chat. Otherwise a locked topic stores
        // its ids and opens the plan screen, and an unlocked one opens the chat.
        boolean isTrialUsed = SubscriptionController.getInstance().isTrialUsed();
        if (isTrialUsed) {
            ScrBotChatConversation.start(getActivity(), trend, productId, categoryId, catalogueId, true);
        } else if (trend.isTrendLocked(catalogueId, categoryId, productId)) {
            CatalogueController.getInstance().setCurrentIds(productId, categoryId, catalogueId);
            ScrMyPlan.start(getActivity(),
                    getString(R.string.anl_payment_options_from_walkthrough), 2,
                    true);
        } else {
            ScrBotChatConversation.start(getActivity(), trend, productId, categoryId, catalogueId, true);
        }
    }

    /**
     * Position of the walkthrough row, -1 when absent. buildCatalogueItems also starts from this
     * value, which it keeps for a non-default user.
     */
    private int walkthroughItemIndex = -1;

    @Override
    public void onPause() {
        super.onPause();
        AnalyticsHelper.getInstance().endScreen(getActivity(), "FrgCatalogue");
        // Clearing the flag here keeps a late event 155 from opening the chat after the user has
        // left.
        pendingChatStart = false;
    }
}
