/*
 * The constructor copies four values from a Catalogue once, so later changes to that Catalogue do
 * not show here. The categories list is separate state that the caller supplies.
 */
package com.dordavia.sling.model.viewmodel;

import com.dordavia.sling.model.catalogue.Catalogue;

import java.util.ArrayList;
import java.util.List;

/**
 * A catalogue as the catalogue lists show it. Categories start empty until setCategories, and the
 * product count is summed over them each time it is asked for.
 */
public class CatalogueViewModel {
    private int catalogueId;
    private String catalogueName;
    private String imageURL;
    private boolean isPremium;
    /**
     * The empty default keeps getProductCount valid, returning 0, before setCategories is called.
     */
    private ArrayList<CategoryViewModel> categories = new ArrayList<>();

    public CatalogueViewModel(Catalogue catalogue) {
        this.catalogueId = catalogue.getCatalogueId();
        this.catalogueName = catalogue.getCatalogueName();
        this.imageURL = catalogue.getImageURL();
        this.isPremium = catalogue.isPremiumCatalogue();
    }

    public int getCatalogueId() {
        return catalogueId;
    }

    public String getCatalogueName() {
        return catalogueName;
    }

    public String getImageURL() {
        return imageURL;
    }

    public boolean isPremium() {
        return isPremium;
    }

    public List<CategoryViewModel> getCategories() {
        return categories;
    }

    /**
     * Stores the given list itself, not a copy, so later changes by the caller show up here; a
     * null list would make getProductCount throw.
     */
    public void setCategories(ArrayList<CategoryViewModel> categories) {
        this.categories = categories;
    }

    public int getProductCount() {
        int count = 0;
        for (CategoryViewModel category : categories) {
            count += category.getProducts().size();
        }
        return count;
    }
}
