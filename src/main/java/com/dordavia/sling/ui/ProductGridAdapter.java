/*
 * Shows catalogue products in a grid, with one ProductViewHolder per item. Each CatalogueListItem
 * must carry a ProductViewModel. bindProduct stores that model as the tag of the clickable parent,
 * so the holder's click handler can read it back, then loads the thumbnail with Glide and sets the
 * badges, price, session count and progress. The list is kept by reference, so the caller's later
 * changes to it show once the adapter is notified.
 */
package com.dordavia.sling.ui;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.model.SelectedTextIndices;
import com.dordavia.sling.model.viewmodel.CatalogueListItem;
import com.dordavia.sling.model.viewmodel.ProductViewModel;
import com.dordavia.sling.ui.utils.TextHighlighter;
import com.dordavia.sling.util.StringUtils;

import java.util.ArrayList;

public class ProductGridAdapter extends RecyclerView.Adapter {

    Context context;
    private ArrayList<CatalogueListItem> items;
    TextHighlighter textStyler;

    public ProductGridAdapter(Context context, ArrayList<CatalogueListItem> items) {
        this.context = context;
        this.items = items;
        // The context must be an Activity because TextHighlighter is given one; any other Context
        // makes this cast throw ClassCastException.
        this.textStyler = new TextHighlighter((Activity) context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is ignored, so every row uses the same product grid layout.
        return createProductHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createProductHolder is the only place holders are created.
        bindProduct((ProductViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void bindProduct(ProductViewHolder holder, int position) {
        ProductViewModel viewModel = (ProductViewModel) items.get(position).getViewModel();

        // ProductViewHolder.onClick casts this tag back to ProductViewModel, so it must be set
        // before any tap.
        holder.itemParent.setTag(viewModel);
        holder.productName.setText(viewModel.getProductName());

        // A blank URL becomes null, so Glide shows the placeholder drawable rather than attempting
        // a load.
        String thumbnailUrl = (StringUtils.isNotBlank(viewModel.getImageUrl()))
                ? viewModel.getImageUrl()
                : null;

        Glide.with(context)
                .load(thumbnailUrl)
                .apply(new RequestOptions().centerCrop().placeholder(R.drawable.catalogue_item_placeholder))
                .into(holder.thumbnail);

        // Coming-soon items get no click listener, and the fields below are left as they are.
        if (viewModel.isComingSoon()) {
            holder.itemParent.setOnClickListener(null);
            holder.comingSoonLayout.setVisibility(View.VISIBLE);
        } else {
            holder.comingSoonLayout.setVisibility(View.GONE);
            // The listener is set again because a recycled holder may have had it cleared by a
            // coming-soon item.
            holder.itemParent.setOnClickListener(holder);


            boolean isNew = viewModel.isNew();
            holder.newLabel.setVisibility(((isNew) ? View.VISIBLE : View.GONE));

            boolean isPremium = viewModel.isPremium();
            holder.premiumLabel.setVisibility(((isPremium) ? View.VISIBLE : View.GONE));

            int topicCount = viewModel.getTopicCount();
            // The topic count shows only for the current catalogue subscription with at least one
            // topic; for example, 3 is passed both as the plural quantity and as the format
            // argument.
            if (viewModel.isCurrentCatalogueSubscription() && topicCount > 0) {
                holder.topicCount.setVisibility(View.VISIBLE);
                holder.topicCount.setText(context.getResources().getQuantityString(R.plurals.lbl_plural_topic, topicCount, topicCount));
            } else {
                holder.topicCount.setVisibility(View.GONE);
            }

            boolean showPurchasedLabel = viewModel.isPurchased(true);
            holder.purchasedLabel.setVisibility(((showPurchasedLabel) ? View.VISIBLE : View.GONE));

            String productCost = viewModel.getCost();
            // The price label takes the first case that applies. A non-blank cost string is shown
            // as is. Otherwise, when this is not the current subscription, no plans gives the
            // empty-value text and only free plans gives the free title, both in black. In every
            // other case the label is hidden.
            if (StringUtils.isNotBlank(productCost)) {
                holder.cost.setVisibility(View.VISIBLE);
                holder.cost.setText(productCost);

            } else if (!viewModel.isCurrentCatalogueSubscription() && !viewModel.hasAnyPlans()) {
                holder.cost.setText(R.string.str_empty_value);
                holder.cost.setVisibility(View.VISIBLE);
                holder.cost.setTextColor(context.getResources().getColor(R.color.black));
            } else if (!viewModel.isCurrentCatalogueSubscription() && viewModel.hasOnlyFreePlans()) {
                holder.cost.setText(R.string.title_free);
                holder.cost.setVisibility(View.VISIBLE);
                holder.cost.setTextColor(context.getResources().getColor(R.color.black));
            } else {
                holder.cost.setVisibility(View.GONE);
            }

            String productPromotionalCost = viewModel.getCostPromotional();
            // The whole regular cost text, from index 0 to its length, is restyled black through
            // TextHighlighter. The cost text has to be set above before its length is read here.
            // Without a promotional price, the cost turns the primary colour and the promotional
            // label is hidden.
            if (!viewModel.isCurrentCatalogueSubscription() && StringUtils.isNotBlank(productPromotionalCost)) {
                holder.promotionalCost.setText(productPromotionalCost);
                holder.promotionalCost.setVisibility(View.VISIBLE);


                SelectedTextIndices costIndicies = new SelectedTextIndices(0, holder.cost.getText().length());
                ArrayList<SelectedTextIndices> list = new ArrayList<SelectedTextIndices>();

                list.add(costIndicies);

                textStyler.highlight(holder.cost, list, R.color.black);

            } else {
                holder.cost.setTextColor(context.getResources().getColor(R.color.primary));
                holder.promotionalCost.setVisibility(View.GONE);
            }


            String sessionsCount = viewModel.getSessionCount();
            if (StringUtils.isNotBlank(sessionsCount)) {
                holder.sessionsCount.setVisibility(View.VISIBLE);
                holder.sessionsCount.setText(sessionsCount);
            } else {
                // INVISIBLE rather than GONE keeps the label's space, so the neighbouring views in
                // the cell keep their place.
                holder.sessionsCount.setVisibility(View.INVISIBLE);
            }

            int productProgress = viewModel.getProductProgress();
            // A value above zero shows the bar, whose maximum of 100 is set by the holder, using a
            // drawable chosen by the view model; 0 or less hides it.
            if (productProgress > 0) {
                holder.courseProgress.setVisibility(View.VISIBLE);
                holder.courseProgress.setProgress(productProgress);
                holder.courseProgress.setProgressDrawable(context.getResources().getDrawable(viewModel.getProgressDrawableRes()));
            } else {
                holder.courseProgress.setVisibility(View.GONE);
            }
        }
    }

    public ProductViewHolder createProductHolder(ViewGroup parent, int viewType) {
        // Inflating with attachToRoot set to false lets RecyclerView attach the view itself, while
        // the parent's layout params are still applied.
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View itemProduct = layoutInflater.inflate(R.layout.item_product_grid, parent, false);

        return new ProductViewHolder(itemProduct);
    }


}
