package com.dordavia.sling.model.viewmodel;

/**
 * One row of a list adapter: its item type and the view model (or header text) it shows, which
 * may be null.
 */
public class ListItem {
    private int itemType;
    private Object viewModel;

    public ListItem(int itemType, Object viewModel) {
        this.itemType = itemType;
        this.viewModel = viewModel;
    }

    public int getItemType() {
        return itemType;
    }

    public Object getViewModel() {
        return viewModel;
    }
}
