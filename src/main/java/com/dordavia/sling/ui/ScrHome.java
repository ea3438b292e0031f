package com.dordavia.sling.ui;

import android.os.Bundle;

import com.dordavia.sling.controller.CatalogueController;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.model.catalogue.Product;

/**
 * Hosts ProductFragment for one product: EXTRA_PRODUCT_ID, or else the current product id that the
 * starter stored in CatalogueController. Connection changes reach the fragment as event 101.
 */
public class ScrHome extends ConnectionEventsActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scr_see_all);
        int productId = getIntent().getIntExtra("EXTRA_PRODUCT_ID", CatalogueController.getInstance().getCurrentProductId());
        Product product = CatalogueController.getInstance().getProduct(productId);
        setTitle(product != null ? product.getProductName() : "");
        Bundle args = new Bundle();
        args.putInt("EXTRA_PRODUCT_ID", productId);
        ProductFragment fragment = new ProductFragment();
        fragment.setArguments(args);
        replaceFragment(fragment, R.id.flContainer);
    }

    public void setEventListener(ItemEventListener eventListener) {
        this.itemEventListener = eventListener;
    }
}
