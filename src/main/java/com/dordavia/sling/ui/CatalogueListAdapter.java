/*
 * Renders a mixed list of category title rows and product cards from CatalogueListItem entries.
 * getItemViewType sends item type 3 to a title row and everything else to a product card.
 * onCreateViewHolder then inflates the matching layout, and onBindViewHolder casts the item's view
 * model to CategoryViewModel or ProductViewModel to match. Holders are recycled, so each product
 * bind sets the visibility of every optional label again. The price text is worked out from the
 * cost, the plans, the subscription state and the promotional price.
 */
package com.dordavia.sling.ui;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.model.SelectedTextIndices;
import com.dordavia.sling.model.viewmodel.CatalogueListItem;
import com.dordavia.sling.model.viewmodel.CategoryViewModel;
import com.dordavia.sling.model.viewmodel.ProductViewModel;
import com.dordavia.sling.ui.utils.TextHighlighter;
import com.dordavia.sling.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class CatalogueListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type values returned by getItemViewType. ITEM_TYPE_CATALOGUE is the one used for
     * product cards.
     */
    private static final int ITEM_TYPE_CATEGORY = 0;
    private static final int ITEM_TYPE_CATALOGUE = 1;

    Context context;
    List<CatalogueListItem> items;
    TextHighlighter spanColorizer;
    /**
     * Picks the margined or the margin-less product card layout; cards have margins by default.
     */
    boolean withMargin = true;

    public CatalogueListAdapter(Context context, List<CatalogueListItem> items) {
        this.context = context;
        this.items = items;
        // The highlighter is built from the context cast to Activity, so passing any other Context
        // throws ClassCastException here.
        spanColorizer = new TextHighlighter((Activity) context);
    }

    /**
     * The flag is only read in onCreateViewHolder, so it must be set before cards are created;
     * holders that already exist keep their layout.
     */
    public void setWithMargin(boolean withMargin) {
        this.withMargin = withMargin;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = null;
        switch (viewType) {

            case ITEM_TYPE_CATALOGUE:

                if (withMargin) {
                    itemView = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.item_product_standalone, parent, false);
                } else {
                    itemView = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.item_product_standalone_no_margin, parent, false);
                }

                return new ProductViewHolder(itemView);
            case ITEM_TYPE_CATEGORY:

                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.catalogue_category_title_item, parent, false);

                return new CategoryTitleViewHolder(itemView);
            // Any other view type falls back to a title row, though getItemViewType only returns
            // the two known values.
            default:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.catalogue_category_title_item, parent, false);

                return new CategoryTitleViewHolder(itemView);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            int viewType = holder.getItemViewType();
            switch (viewType) {
                case ITEM_TYPE_CATALOGUE:
                    // The cast relies on getItemViewType, so every item whose type is not 3 must
                    // carry a ProductViewModel.
                    ProductViewModel viewModel = (ProductViewModel) items.get
                            (position).getViewModel();

                    final ProductViewHolder productHolder = (ProductViewHolder) holder;
                    // The view model goes on the same view that the holder listens to for clicks.
                    productHolder.itemParent.setTag(viewModel);
                    productHolder.productName.setText(viewModel.getProductName());

                    String imageUrl = null;

                    // A blank URL becomes null, so Glide shows the placeholder instead of trying
                    // to load an empty address.
                    if (StringUtils.isNotBlank(viewModel.getImageUrl())) {
                        imageUrl = viewModel.getImageUrl();
                    }

                    Glide
                            .with(context)
                            .load(imageUrl)
                            .apply(new com.bumptech.glide.request.RequestOptions().centerCrop().placeholder(R.drawable.catalogue_item_placeholder))
                            .into(productHolder.thumbnail);

                    // Coming-soon cards show the overlay and get no click listener. The listener
                    // must be cleared because a recycled holder may have had one set by an earlier
                    // bind.
                    if(viewModel.isComingSoon()){

                        productHolder.itemParent.setOnClickListener(null);
                        productHolder.comingSoonLayout.setVisibility(View.VISIBLE);

                    }else {

                        productHolder.comingSoonLayout.setVisibility(View.GONE);
                        productHolder.itemParent.setOnClickListener(productHolder);

                        if (viewModel.isNew()) {
                            productHolder.newLabel.setVisibility(View.VISIBLE);
                        } else {
                            productHolder.newLabel.setVisibility(View.GONE);
                        }

                        if (viewModel.isPremium()) {
                            productHolder.premiumLabel.setVisibility(View.VISIBLE);
                        } else {
                            productHolder.premiumLabel.setVisibility(View.GONE);
                        }

                        int topicCount = viewModel.getTopicCount();
                        // The topic count shows only inside a current catalogue subscription and
                        // only when above zero. For example, 0 topics hides the label.
                        if (viewModel.isCurrentCatalogueSubscription() && topicCount > 0) {
                            productHolder.topicCount.setVisibility(View.VISIBLE);
                            productHolder.topicCount.setText(context.getResources().getQuantityString(R.plurals.lbl_plural_topic, topicCount,
                                    topicCount));
                        } else {
                            productHolder.topicCount.setVisibility(View.GONE);
                        }

                        if (viewModel.isPurchased(true)) {
                            productHolder.purchasedLabel.setVisibility(View.VISIBLE);
                        } else {
                            productHolder.purchasedLabel.setVisibility(View.GONE);
                        }

                        // compute the cost to be displayed
                        String cost = viewModel.getCost();
                        // The price cases run in this order. A non-blank cost is shown as it is.
                        // Otherwise, outside a current subscription, having no plans shows the
                        // empty-value text and having only free plans shows the free title, both
                        // in black. Every other case hides the price. The first case sets no
                        // colour here; the promotional block below decides it.
                        if (StringUtils.isNotBlank(cost)) {
                            productHolder.cost.setVisibility(View.VISIBLE);
                            productHolder.cost.setText(cost);
                        } else if ((!viewModel.isCurrentCatalogueSubscription()) && (!viewModel.hasAnyPlans())) {
                            productHolder.cost.setText(R.string.str_empty_value);
                            productHolder.cost.setVisibility(View.VISIBLE);
                            productHolder.cost.setTextColor(context.getResources().getColor(R.color.black));
                        } else if ((!viewModel.isCurrentCatalogueSubscription()) && (viewModel.hasOnlyFreePlans())) {
                            productHolder.cost.setText(R.string.title_free);
                            productHolder.cost.setVisibility(View.VISIBLE);
                            productHolder.cost.setTextColor(context.getResources().getColor(R.color.black));
                        } else {
                            productHolder.cost.setVisibility(View.GONE);
                        }

                        String promotionalCost = viewModel.getCostPromotional();
                        // With a promotional price outside a subscription, the promo is shown and
                        // the whole regular cost text is highlighted in black. For a cost of "$20"
                        // the range is 0 to 3. Otherwise the cost turns to the primary colour,
                        // which also replaces the black set above for the empty and free texts.
                        if ((!viewModel.isCurrentCatalogueSubscription()) && StringUtils.isNotBlank(promotionalCost)) {

                            productHolder.promotionalCost.setText(promotionalCost);
                            productHolder.promotionalCost.setVisibility(View.VISIBLE);
                            // The range is measured on the text just set, so the cost must be
                            // bound before this block runs.
                            SelectedTextIndices indices = new SelectedTextIndices(0, productHolder.cost.getText().length());
                            ArrayList<SelectedTextIndices> indicesList = new ArrayList<>();
                            indicesList.add(indices);
                            spanColorizer.highlight(productHolder.cost, indicesList, R.color.black);

                        } else {
                            productHolder.cost.setTextColor(context.getResources().getColor(R.color.primary));
                            productHolder.promotionalCost.setVisibility(View.GONE);
                        }

                        String sessionsCount = viewModel.getSessionCount();
                        if (StringUtils.isNotBlank(sessionsCount)) {
                            productHolder.sessionsCount.setVisibility(View.VISIBLE);
                            productHolder.sessionsCount.setText(sessionsCount);
                        } else {
                            // INVISIBLE keeps the label's space in the layout, unlike GONE used
                            // for the other labels.
                            productHolder.sessionsCount.setVisibility(View.INVISIBLE);
                        }

                        int progress = viewModel.getProductProgress();
                        // Zero or negative progress hides the bar. Otherwise the bar takes the
                        // value and the drawable resource chosen by the view model.
                        if (progress > 0) {
                            productHolder.courseProgress.setVisibility(View.VISIBLE);
                            productHolder.courseProgress.setProgress(progress);
                            productHolder.courseProgress.setProgressDrawable(context.getResources().getDrawable(viewModel.getProgressDrawableRes()));
                        } else {
                            productHolder.courseProgress.setVisibility(View.GONE);
                        }
                    }
                    break;
                case ITEM_TYPE_CATEGORY:

                    final CategoryTitleViewHolder titleHolder = (CategoryTitleViewHolder) holder;
                    final CatalogueListItem item = items.get(position);
                    // This cast relies on item type 3 always carrying a CategoryViewModel.
                    final CategoryViewModel categoryViewModel = (CategoryViewModel) item.getViewModel();

                    titleHolder.titleText.setText(categoryViewModel.getCategoryName());
                    break;
            }

    }

    @Override
    public int getItemCount() {

        // A null list is treated as empty rather than failing.
        if (items == null)
            return 0;

        return items.size();
    }

    /**
     * Item types other than 3, unknown ones included, all become product cards.
     */
    @Override
    public int getItemViewType(int position) {
        // item type 3 marks a category title row
        if (items.get(position).getItemType() == 3)
            return ITEM_TYPE_CATEGORY;
        else
            return ITEM_TYPE_CATALOGUE;

    }
}
