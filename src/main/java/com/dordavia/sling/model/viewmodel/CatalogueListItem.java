package com.dordavia.sling.model.viewmodel;

/**
 * A row of the catalogue lists; the same item type and view model pair as ListItem.
 */
public class CatalogueListItem extends ListItem {

    public CatalogueListItem(int itemType, Object viewModel) {
        super(itemType, viewModel);
    }
}
