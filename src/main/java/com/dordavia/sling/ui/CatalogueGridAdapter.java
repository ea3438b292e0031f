/*
 * Shows a list of catalogues as grid cells of a single view type, each a CatalogueViewHolder
 * inflated from item_catalogue_grid. Binding stores the catalogue id on the cell's tag and on its
 * "see more" tag, where CatalogueViewHolder's click handler reads it back as an int. It then sets
 * the name, loads the image with Glide at a fixed square size read once from resources, and shows
 * a pluralised product count. The caller's list is kept by reference, so changes to it appear once
 * the adapter is notified.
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

public class CatalogueGridAdapter extends RecyclerView.Adapter {

    Context context;
    int gridItemSize;
    /**
     * This empty list is always replaced in the constructor by the caller's list.
     */
    private List<CatalogueViewModel> catalogues = new ArrayList<CatalogueViewModel>();

    public CatalogueGridAdapter(Context context, List<CatalogueViewModel> catalogues) {

        this.context = context;
        this.catalogues = catalogues;
        // getDimension returns pixels as a float and the cast truncates it, so 120.7 px becomes
        // 120. The value is used as both width and height of every image request.
        gridItemSize = (int) context.getResources().getDimension(R.dimen.item_catalogue_grid);
    }

    @Override
    public int getItemCount() {
        return catalogues.size();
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
        // The id is boxed to an Integer here, and CatalogueViewHolder.onClick casts it back to
        // int.
        holder.seeMoreText.setTag(catalogueViewModel.getCatalogueId());
        holder.itemLayout.setTag(catalogueViewModel.getCatalogueId());

        holder.catalogueName.setText(catalogueViewModel.getCatalogueName());
        String imageUrl = null;

        // A blank URL becomes null, so Glide gets no model at all and shows the placeholder
        // drawable, which is also set as the error image.
        if (StringUtils.isNotBlank(catalogueViewModel.getImageURL())) {
            imageUrl = catalogueViewModel.getImageURL();
        }

        // override decodes the image at gridItemSize by gridItemSize pixels, and centerCrop fills
        // that square without distortion.
        Glide
                .with(context)
                .load(imageUrl)
                .apply(new com.bumptech.glide.request.RequestOptions()
                        .centerCrop()
                        .override(gridItemSize, gridItemSize)
                        .error(R.drawable.catalogue_item_placeholder)
                        .placeholder(R.drawable.catalogue_item_placeholder))
                .into(holder.catalogueImage);

        int categoryCount = catalogueViewModel.getProductCount();
        // getQuantityString picks the plural form from the count and also formats the count into
        // it. For example, 1 gives the singular form and 5 the plural form with 5 filled in. The
        // count comes from getProductCount.
        holder.categoryCount.setText(context.getResources().getQuantityString(R.plurals.lbl_plural_course, categoryCount, categoryCount));
    }

    public CatalogueViewHolder createCatalogueViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing the parent with attachToRoot false gives the view its layout params while
        // leaving RecyclerView to add it.
        View itemView = inflater.inflate(R.layout.item_catalogue_grid, parent, false);
        CatalogueViewHolder viewHolder = new CatalogueViewHolder(itemView);
        return viewHolder;
    }
}
