/*
 * Shows up to eight product cards in a row, with the eighth slot replaced by a "see more" entry.
 * getItemCount caps the count at 8, and onCreateViewHolder inflates item_product into a
 * ProductViewHolder. bindProduct then either shows the "see more" view at position 7 or fills the
 * card with the name, thumbnail, labels, price, sessions and progress. The price and label rules
 * match the product cards in CatalogueListAdapter, and here the thumbnail is also requested at a
 * fixed square size. Every item must carry a ProductViewModel, since each position is cast to it.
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
import com.dordavia.sling.model.viewmodel.ProductViewModel;
import com.dordavia.sling.ui.utils.TextHighlighter;
import com.dordavia.sling.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class ProductListAdapter extends RecyclerView.Adapter {

    Context context;
    int productItemSize;
    TextHighlighter colorizer;

    private List<CatalogueListItem> products;

    public ProductListAdapter(Context context, List<CatalogueListItem> products) {

        this.context = context;
        this.products = products;
        // The context is cast to Activity, so any other Context throws ClassCastException here.
        colorizer = new TextHighlighter((Activity) context);
        // The float pixel size is truncated to an int and used for both sides of the thumbnail
        // request.
        productItemSize = (int) context.getResources().getDimension(R.dimen.item_product);
    }

    @Override
    public int getItemCount() {

        if (products == null) {
            return 0;
        }

        // Twenty products give 8 slots: seven cards, and the "see more" entry at index 7.
        return products.size() < 8 ? products.size() : 8;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createProductViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindProduct((ProductViewHolder) holder, position);
    }

    public void bindProduct(final ProductViewHolder holder, final int position) {

        ProductViewModel productViewModel = (ProductViewModel) products.get(position).getViewModel();
        // The tag is set before the branch, so the card's tag is updated on the "see more" slot
        // too.
        holder.itemParent.setTag(productViewModel);

        // the eighth slot shows the "see more" entry instead of a product
        if (position == 7) {
            holder.seeMore.setVisibility(View.VISIBLE);
            // The "see more" view carries the eighth product's view model, which is the item at
            // index 7.
            holder.seeMore.setTag(productViewModel);
            holder.itemParent.setVisibility(View.GONE);
        } else {
            // A recycled holder may come from slot 7, so the label is hidden and the card shown
            // again.
            holder.seeMore.setVisibility(View.GONE);
            holder.itemParent.setVisibility(View.VISIBLE);

            holder.productName.setText(productViewModel.getProductName());
            String imageUrl = null;

            if (StringUtils.isNotBlank(productViewModel.getImageUrl())) {
                imageUrl = productViewModel.getImageUrl();
            }

            Glide
                    .with(context)
                    .load(imageUrl)
                    .apply(new com.bumptech.glide.request.RequestOptions()
                            .centerCrop()
                            .override(productItemSize, productItemSize)
                            .placeholder(R.drawable.catalogue_item_placeholder))
                    .into(holder.thumbnail);


            // Coming-soon cards show the overlay and lose any click listener that an earlier bind
            // of this holder had set.
            if(productViewModel.isComingSoon()){

                holder.itemParent.setOnClickListener(null);
                holder.comingSoonLayout.setVisibility(View.VISIBLE);

            }else {

                holder.comingSoonLayout.setVisibility(View.GONE);
                holder.itemParent.setOnClickListener(holder);

                if (productViewModel.isNew()) {
                    holder.newLabel.setVisibility(View.VISIBLE);
                } else {
                    holder.newLabel.setVisibility(View.GONE);
                }

                if (productViewModel.isPremium()) {
                    holder.premiumLabel.setVisibility(View.VISIBLE);
                } else {
                    holder.premiumLabel.setVisibility(View.GONE);
                }

                int topicCount = productViewModel.getTopicCount();
                // The topic count shows only inside a current catalogue subscription with more
                // than zero topics.
                if (productViewModel.isCurrentCatalogueSubscription() && topicCount > 0) {
                    holder.topicCount.setVisibility(View.VISIBLE);
                    holder.topicCount.setText(context.getResources().getQuantityString(R.plurals.lbl_plural_topic, topicCount,
                            topicCount));
                } else {
                    holder.topicCount.setVisibility(View.GONE);
                }

                if (productViewModel.isPurchased(true)) {
                    holder.purchasedLabel.setVisibility(View.VISIBLE);
                } else {
                    holder.purchasedLabel.setVisibility(View.GONE);
                }

                // compute the cost to be displayed
                String cost = productViewModel.getCost();
                // A non-blank cost wins. Otherwise, outside a current subscription, no plans shows
                // the empty-value text and only free plans shows the free title. Every other case
                // hides the price.
                if (StringUtils.isNotBlank(cost)) {
                    holder.cost.setVisibility(View.VISIBLE);
                    holder.cost.setText(cost);
                } else if ((!productViewModel.isCurrentCatalogueSubscription()) && (!productViewModel.hasAnyPlans())) {
                    holder.cost.setText(R.string.str_empty_value);
                    holder.cost.setVisibility(View.VISIBLE);
                    holder.cost.setTextColor(context.getResources().getColor(R.color.black));
                } else if ((!productViewModel.isCurrentCatalogueSubscription()) && (productViewModel.hasOnlyFreePlans())) {
                    holder.cost.setText(R.string.title_free);
                    holder.cost.setVisibility(View.VISIBLE);
                    holder.cost.setTextColor(context.getResources().getColor(R.color.black));
                } else {
                    holder.cost.setVisibility(View.GONE);
                }

                String promotionalCost = productViewModel.getCostPromotional();
                // With a promotional price outside a subscription, the full cost text is
                // highlighted in black; a cost of "$20" gives the range 0 to 3. Otherwise the cost
                // is set to the primary colour, replacing any black set above.
                if ((!productViewModel.isCurrentCatalogueSubscription()) && StringUtils.isNotBlank(promotionalCost)) {

                    holder.promotionalCost.setText(promotionalCost);
                    holder.promotionalCost.setVisibility(View.VISIBLE);
                    // The range is measured on the cost text bound just above, so the cost must be
                    // set first.
                    SelectedTextIndices indices = new SelectedTextIndices(0, holder.cost.getText().length());
                    ArrayList<SelectedTextIndices> indicesList = new ArrayList<>();
                    indicesList.add(indices);
                    colorizer.highlight(holder.cost, indicesList, R.color.black);

                } else {
                    holder.cost.setTextColor(context.getResources().getColor(R.color.primary));
                    holder.promotionalCost.setVisibility(View.GONE);
                }

                String sessionsCount = productViewModel.getSessionCount();
                if (StringUtils.isNotBlank(sessionsCount)) {
                    holder.sessionsCount.setVisibility(View.VISIBLE);
                    holder.sessionsCount.setText(sessionsCount);
                } else {
                    // INVISIBLE keeps the label's space, so cards with and without a session count
                    // line up.
                    holder.sessionsCount.setVisibility(View.INVISIBLE);
                }

                int progress = productViewModel.getProductProgress();
                // Only positive progress shows the bar, drawn with the drawable resource the view
                // model picks.
                if (progress > 0) {
                    holder.courseProgress.setVisibility(View.VISIBLE);
                    holder.courseProgress.setProgress(progress);
                    holder.courseProgress.setProgressDrawable(context.getResources().getDrawable(productViewModel.getProgressDrawableRes()));
                } else {
                    holder.courseProgress.setVisibility(View.GONE);
                }
            }

        }
    }

    public ProductViewHolder createProductViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a null parent, the root's XML layout params are dropped and RecyclerView supplies
        // default ones.
        View itemView = inflater.inflate(R.layout.item_product, null);
        ProductViewHolder viewHolder = new ProductViewHolder(itemView);
        return viewHolder;
    }
}
