/*
 * Shows at most eight premium catalogue cells, with the eighth slot used as a "see more" entry
 * instead of a catalogue. getItemCount caps the count at 8. bindCatalogue hides the cell and shows
 * the label at position 7, and fills the name, image and pluralised product count for every other
 * position. Holders are CatalogueViewHolder, so taps are handled there using the catalogue id set
 * as a tag here. A list with exactly one catalogue uses a spanning layout.
 */
package com.dordavia.sling.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.model.viewmodel.CatalogueViewModel;
import com.dordavia.sling.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class PremiumCatalogueAdapter extends RecyclerView.Adapter {

    int itemHeight;
    Context context;
    private List<CatalogueViewModel> catalogues;

    public PremiumCatalogueAdapter(Context context, ArrayList<CatalogueViewModel> catalogues) {

        this.context = context;
        this.catalogues = catalogues;
        itemHeight = (int) context.getResources().getDimension(R.dimen.item_premium_catalogue);
    }

    @Override
    public int getItemCount() {

        if (catalogues == null) {
            return 0;
        }

        // Three catalogues give 3 slots and twelve give 8, so the "see more" slot only appears
        // when there are at least eight.
        return catalogues.size() < 8 ? catalogues.size() : 8;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCatalogueViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindCatalogue((CatalogueViewHolder) holder, position);
    }

    public void bindCatalogue(final CatalogueViewHolder holder, final int position) {

        CatalogueViewModel catalogueViewModel = catalogues.get(position);
        // Both tap targets get the id, so a tap on either one can read a valid int.
        holder.seeMoreText.setTag(catalogueViewModel.getCatalogueId());
        holder.itemLayout.setTag(catalogueViewModel.getCatalogueId());

        if (position == 7) {
            holder.itemLayout.setVisibility(View.GONE);
        } else {
            holder.itemLayout.setVisibility(View.VISIBLE);
        }

        // the eighth slot shows the "see more" entry instead of a catalogue
        if (position != 7) {
            // Holders are recycled and one may come from slot 7, so every other position hides the
            // label and shows the cell again.
            holder.seeMoreText.setVisibility(View.GONE);
            holder.itemLayout.setVisibility(View.VISIBLE);
            String imageUrl = null;

            // A blank URL becomes null, so Glide shows the placeholder instead of loading an empty
            // address.
            if (StringUtils.isNotBlank(catalogueViewModel.getImageURL())) {
                imageUrl = catalogueViewModel.getImageURL();
            }

            Glide.with(context)
                    .load(imageUrl)
                    .apply(new com.bumptech.glide.request.RequestOptions().centerCrop().placeholder(R.drawable.catalogue_item_placeholder))
                    .into(holder.catalogueImage);

            holder.catalogueName.setText(catalogueViewModel.getCatalogueName());

            int categoryCount = catalogueViewModel.getProductCount();
            // getQuantityString picks the plural form from the product count and formats the count
            // in; for example, 1 gives the singular form.
            holder.categoryCount.setText(context.getResources().getQuantityString(R.plurals.lbl_plural_course, categoryCount, categoryCount));

        } else {
            holder.seeMoreText.setVisibility(View.VISIBLE);
            holder.itemLayout.setVisibility(View.GONE);
        }
    }

    public CatalogueViewHolder createCatalogueViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View itemView = null;

        // The check uses the full list size, so the spanning layout is used only when there is
        // exactly one catalogue. Inflating with a null parent drops the root's layout params from
        // XML, and RecyclerView's defaults apply.
        if (catalogues.size() == 1) {
            itemView = inflater.inflate(R.layout.item_premium_catalogue_span, null);
        } else {
            itemView = inflater.inflate(R.layout.item_premium_catalogue, null);
        }

        CatalogueViewHolder viewHolder = new CatalogueViewHolder(itemView);
        return viewHolder;
    }


}
