package com.dordavia.sling.model.viewmodel;

import java.util.ArrayList;

/**
 * The premium catalogues row. As with CategoryViewModel, "see all" is on from three entries.
 */
public class PremiumCataloguesViewModel {
    private ArrayList<CatalogueViewModel> catalogueViewModels;

    public PremiumCataloguesViewModel(ArrayList<CatalogueViewModel> catalogueViewModels) {
        this.catalogueViewModels = catalogueViewModels;
    }

    public ArrayList<CatalogueViewModel> getCatalogueViewModels() {
        return catalogueViewModels;
    }

    public boolean isSeeAllEnabled() {
        return catalogueViewModels.size() > 2;
    }
}
