/*
 * Feeds a RecyclerView with a mixed list of CatalogueListItem rows, where each row's getItemType()
 * value picks both the layout inflated in onCreateViewHolder and the branch in onBindViewHolder
 * that fills it. Most branches cast the row's getViewModel() to the model type for that view type,
 * then build a nested RecyclerView with its own adapter and layout manager on every bind. The
 * items list is shared by reference with whoever passed it in or called setItems, and the
 * walkthrough close button removes a row from it directly. Walkthrough pages come from a separate
 * list set through setWalkthroughItems, not from the row itself.
 */
package com.dordavia.sling.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dordavia.sling.analytics.AnalyticsEvent;
import com.dordavia.sling.analytics.AnalyticsHelper;
import com.dordavia.sling.controller.LiveChatController;
import com.dordavia.sling.controller.ProductProgressController;
import com.dordavia.sling.controller.UserSettingsController;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.model.catalogue.HelpItem;
import com.dordavia.sling.model.catalogue.PaymentReminderItem;
import com.dordavia.sling.model.catalogue.SecondWalkthroughItem;
import com.dordavia.sling.model.viewmodel.ActiveCourseViewModel;
import com.dordavia.sling.model.viewmodel.CatalogueListItem;
import com.dordavia.sling.model.viewmodel.CatalogueViewModel;
import com.dordavia.sling.model.viewmodel.CategoryViewModel;
import com.dordavia.sling.model.viewmodel.PremiumCataloguesViewModel;
import com.dordavia.sling.model.viewmodel.ProductViewModel;
import com.dordavia.sling.util.UiUtils;
import com.dordavia.sling.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter to hold list of course, heading, and premium item
 */
public class CatalogueAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Backs every count, type lookup and bind; setItems replaces it wholesale, and closing the
     * walkthrough row changes it in place.
     */
    ArrayList<CatalogueListItem> items = new ArrayList<>();
    /**
     * Holds the adapter built for the active-courses row bound most recently; each bind of such a
     * row replaces it.
     */
    CourseListAdapter courseAdapter;
    Context context;

    /**
     * Starts empty, so binding a walkthrough row before setWalkthroughItems shows zero pages
     * rather than failing.
     */
    private ArrayList<SecondWalkthroughItem> walkthroughItems = new ArrayList<>();


    /**
     * Keeps the caller's list itself rather than a copy, so later changes by the caller or by this
     * adapter are seen on both sides.
     */
    public CatalogueAdapter(Context context, ArrayList<CatalogueListItem> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * Swaps the list without notifying the RecyclerView, so the caller must call a notify method
     * afterwards for the change to appear.
     */
    public void setItems(ArrayList<CatalogueListItem> items) {
        this.items = items;
    }

    public ArrayList<CatalogueListItem> getItems() {
        return items;
    }

    /**
     * Only stores the list; walkthrough rows already on screen pick it up on their next bind.
     */
    public void setWalkthroughItems(ArrayList<SecondWalkthroughItem> walkthroughItems) {
        this.walkthroughItems = walkthroughItems;
    }

    @Override
    public int getItemViewType(int position) {
        // The row's own item type is the view type, so rows built with the same number share
        // recycled holders.
        return items.get(position).getItemType();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each known view type maps to one layout and holder; any other value falls back to the
        // category layout and holder, the same as type 3.
        switch (viewType) {
            case 0:
                View freeSessionsView= LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.second_walkthrough_layout, parent, false);
                return new FreeSessionsInfoViewHolder(freeSessionsView);
            case 7:
                View progressView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.catalogue_progress_layout, parent, false);
                return new ActiveCoursesViewHolder(progressView);
            case 2:
                View premiumView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.catalogue_premium_catalogue_layout, parent, false);
                return new PremiumCataloguesViewHolder(premiumView);
            case 3:
                View categoryView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.catalogue_category_layout, parent, false);
                return new CatalogueCategoryViewHolder(categoryView);
            case 4:
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.help_item_layout, parent, false);
                return new ExpertListViewHolder(view);
            case 5:
                View payReminderView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.payment_reminder_item_layout, parent, false);
                return new CatalogueUnlockViewHolder(payReminderView);
            case 1:
                View tutorMessageView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.tutor_message_layout, parent, false);
                return new TutorMessageViewHolder(tutorMessageView);
            default:
                View defaultView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.catalogue_category_layout, parent, false);
                return new CatalogueCategoryViewHolder(defaultView);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Fresh layout managers are created on every bind because a LayoutManager can be attached
        // to only one RecyclerView at a time; only the premium and category branches use these
        // two.
        LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager
                (context, LinearLayoutManager.HORIZONTAL, false);
        LinearLayoutManager verticalLayoutManager = new LinearLayoutManager(context);

        switch (holder.getItemViewType()) {
            case 0:
                FreeSessionsInfoViewHolder freeSessionsInfoViewHolder = (FreeSessionsInfoViewHolder) holder;
                // Page count and pager contents both come from walkthroughItems, so the indicator
                // and the pages stay the same length.
                freeSessionsInfoViewHolder.setPageCount(walkthroughItems.size());
                freeSessionsInfoViewHolder.adapter.setItems(walkthroughItems);
                freeSessionsInfoViewHolder.adapter.notifyDataSetChanged();
                // The click handler reads the position back from this tag, so it acts on the
                // position of the latest bind.
                freeSessionsInfoViewHolder.closeButton.setTag(position);
                freeSessionsInfoViewHolder.closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AnalyticsHelper.getInstance().trackEvent(
                                new AnalyticsEvent.AnalyticsEventBuilder("Catalogue", "BTN_CLICKED",
                                        context.getResources().getString(R.string.anl_walkthrough_close_btn_clicked)).build());
                        // The size check skips the removal when the list has shrunk since the
                        // bind: with a tag of 3 and only 3 rows left, nothing is removed.
                        int removedPosition = (Integer) v.getTag();
                        if (removedPosition < items.size()) {
                            items.remove(removedPosition);
                        }
                        // Marks the walkthrough as seen even when no row was removed, then redraws
                        // the whole list because every row after the removed one has shifted
                        // position.
                        UserSettingsController.getInstance().setFreeSessionsInfoSeen(true);
                        notifyDataSetChanged();
                    }
                });
                break;
            case 7:
                ActiveCoursesViewHolder activeCoursesViewHolder = (ActiveCoursesViewHolder) holder;
                // For this view type the row's view model must be an ActiveCourseViewModel, or the
                // cast throws ClassCastException.
                ActiveCourseViewModel activeProductListItem = (ActiveCourseViewModel) items.get(position).getViewModel();

                RecyclerView coursesList = activeCoursesViewHolder.coursesList;
                LinearLayoutManager llManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
                coursesList.setLayoutManager(llManager);

                int maxCourses = activeProductListItem.getCourses().size();
                // One flag from the view model shows or hides the See all link and its divider
                // together.
                boolean maxViewEnabled = activeProductListItem.showSeeAllAndDivider();

                activeCoursesViewHolder.seeAll.setVisibility(maxViewEnabled ?
                        View.VISIBLE : View.GONE);
                activeCoursesViewHolder.seeAllDivider.setVisibility(maxViewEnabled ?
                        View.VISIBLE : View.GONE);

                // Caps the list at ProductProgressController.priority courses: with 5 courses and
                // a cap of 3, subList(0, 3) passes the first three; with 2 courses the whole list
                // is passed. subList returns a view backed by the original list, not a copy.
                courseAdapter = new CourseListAdapter(context, maxCourses > ProductProgressController.priority ?
                        activeProductListItem.getCourses().subList(0, ProductProgressController.priority) :
                        activeProductListItem.getCourses(),
                        1);

                coursesList.setAdapter(courseAdapter);
                break;
            case 2:
                PremiumCataloguesViewHolder premiumCataloguesViewHolder = (PremiumCataloguesViewHolder) holder;
                PremiumCataloguesViewModel premiumListItem = (PremiumCataloguesViewModel) items.get(position).getViewModel();


                RecyclerView catalogueList = premiumCataloguesViewHolder.catalogueList;
                catalogueList.setHasFixedSize(true);
                // Keeps up to 20 off-screen item views cached, so scrolling back does not rebind
                // them.
                catalogueList.setItemViewCacheSize(20);
                catalogueList.setDrawingCacheEnabled(true);

                ArrayList<CatalogueViewModel> catalogueViewModels = premiumListItem.getCatalogueViewModels();

                // A single catalogue is laid out vertically, and the list's padding is left as it
                // is; two or more scroll horizontally.
                if (catalogueViewModels.size() == 1) {
                    catalogueList.setLayoutManager(verticalLayoutManager);
                } else {
                    // Left padding depends on the count: fewer than 3 entries use
                    // activity_horizontal_margin and 3 or more use margin_8, while the right
                    // padding is activity_horizontal_margin in both cases.
                    int horizontalMargin = catalogueViewModels.size() < 3 ?
                            R.dimen.activity_horizontal_margin : R.dimen.margin_8;
                    catalogueList.setPadding((int) context.getResources().getDimension(horizontalMargin),
                            0, (int) context.getResources().getDimension
                                    (R.dimen.activity_horizontal_margin), 0);
                    catalogueList.setLayoutManager(horizontalLayoutManager);
                }

                premiumCataloguesViewHolder.seeAllButton.setVisibility(premiumListItem.isSeeAllEnabled() ?
                        View.VISIBLE : View.GONE);
                catalogueList.setAdapter(new PremiumCatalogueAdapter(context, catalogueViewModels));

                break;
            case 3:
                CatalogueCategoryViewHolder categoryViewHolder = (CatalogueCategoryViewHolder) holder;
                CategoryViewModel categoryViewModel = (CategoryViewModel) items.get(position).getViewModel();

                ArrayList<ProductViewModel> productViewModels = categoryViewModel.getProducts();

                categoryViewHolder.categoryName.setText(categoryViewModel.getCategoryName());

                RecyclerView recyclerView = categoryViewHolder.productList;
                recyclerView.setHasFixedSize(true);
                recyclerView.setItemViewCacheSize(20);
                recyclerView.setDrawingCacheEnabled(true);

                // Resetting the tag on every bind keeps a recycled holder from carrying the
                // previous category.
                categoryViewHolder.seeAllButton.setTag(categoryViewModel);
                categoryViewHolder.seeAllButton.setVisibility(categoryViewModel.isSeeAllEnabled() ?
                        View.VISIBLE : View.GONE);

                // Wraps each product in a CatalogueListItem of type 6 for the nested adapters.
                List<CatalogueListItem> productItems = new ArrayList<>();
                for (ProductViewModel vM : productViewModels) {
                    productItems.add(new CatalogueListItem(6, vM));
                }

                // One product gets a vertical CatalogueListAdapter without margins and margin_12
                // padding on both sides; several get a horizontal ProductListAdapter with the same
                // count-based left padding as the premium branch.
                if (productViewModels.size() == 1) {
                    recyclerView.setLayoutManager(verticalLayoutManager);
                    CatalogueListAdapter adapter = new CatalogueListAdapter(context, productItems);
                    adapter.setWithMargin(false);
                    recyclerView.setAdapter(adapter);
                    recyclerView.setPadding((int) context.getResources().getDimension(R.dimen.margin_12),
                            0,
                            (int) context.getResources().getDimension(R.dimen.margin_12),
                            0);
                } else {
                    int horizontalMargin = productViewModels.size() < 3 ?
                            R.dimen.activity_horizontal_margin : R.dimen.margin_8;

                    recyclerView.setPadding((int) context.getResources().getDimension(horizontalMargin),
                            0, (int) context.getResources().getDimension
                                    (R.dimen.activity_horizontal_margin), 0);
                    recyclerView.setLayoutManager(horizontalLayoutManager);
                    recyclerView.setAdapter(new ProductListAdapter(context, productItems));
                }

                break;
            case 4:

                ExpertListViewHolder expertListViewHolder = (ExpertListViewHolder) holder;
                HelpItem helpItem = (HelpItem) items.get(position).getViewModel();

                expertListViewHolder.helpText.setText(helpItem.getMessageRes());

                // When chat is enabled, the message count is hidden whatever the lock state;
                // otherwise it shows only for unlocked items, and the count is refreshed only when
                // it is visible.
                if (LiveChatController.getInstance().isChatFeatureEnabled()) {
                    UiUtils.setVisibleOrGone(expertListViewHolder.messageCountText, false);
                } else {
                    UiUtils.setVisibleOrGone(expertListViewHolder.messageCountText, !helpItem.isLocked());
                    if (!helpItem.isLocked()) {
                        expertListViewHolder.updateMessageCount();
                    }
                }

                // A null or empty condition hides the view, so a recycled holder never shows stale
                // condition text.
                if (StringUtils.isNullOrEmpty(helpItem.getCondition())) {
                    expertListViewHolder.conditionText.setVisibility(View.GONE);
                } else {
                    expertListViewHolder.conditionText.setVisibility(View.VISIBLE);
                    expertListViewHolder.conditionText.setText(helpItem.getCondition());
                }

                // Arrow and lock are mutually exclusive: locked items show the lock, unlocked
                // items show the arrow.
                expertListViewHolder.arrowIcon.setVisibility(
                        helpItem.isLocked() ?
                                View.GONE :
                                View.VISIBLE);

                expertListViewHolder.lockIcon.setVisibility(
                        helpItem.isLocked() ?
                                View.VISIBLE :
                                View.GONE);

                // A locked item gets no listener and is disabled; clearing the listener matters
                // because a recycled holder may still hold the one set for an unlocked item.
                expertListViewHolder.parentLayout.setOnClickListener(helpItem.isLocked() ? null : expertListViewHolder);
                expertListViewHolder.parentLayout.setEnabled(!helpItem.isLocked());

                break;

            case 5:

                CatalogueUnlockViewHolder unlockViewHolder = (CatalogueUnlockViewHolder) holder;
                PaymentReminderItem paymentReminderViewModel = (PaymentReminderItem) items.get(position).getViewModel();

                unlockViewHolder.description.setText(paymentReminderViewModel.getMessage());

                // Blank offer text hides the view instead of leaving an empty line in the
                // reminder.
                if(StringUtils.isNotBlank(paymentReminderViewModel.getOfferText())) {
                    unlockViewHolder.offerText.setVisibility(View.VISIBLE);
                    unlockViewHolder.offerText.setText(paymentReminderViewModel.getOfferText());
                } else {
                    unlockViewHolder.offerText.setVisibility(View.GONE);
                }

                break;
            // Unknown view types bind nothing, so the holder from the default branch of
            // onCreateViewHolder stays as inflated.
            default:
        }
    }
}
