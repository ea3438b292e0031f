package com.dordavia.sling.ui;

import android.os.Bundle;

import com.dordavia.sling.controller.CatalogueController;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.model.catalogue.Product;
import com.framework.core.events.EventManager;

/**
 * Hosts ProductFragment for one product: EXTRA_PRODUCT_ID, or else the current product id that the
 * starter stored in CatalogueController. Connection changes reach the fragment as event 101.
 */
public class ScrHome extends NavigationActivity {
    private ItemEventListener eventListener;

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
        this.eventListener = eventListener;
    }

    @Override
    public void onStart() {
        super.onStart();
        EventManager.getInstance().getChannel(15).register(this, 1000);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventManager.getInstance().getChannel(15).unregister(this);
    }

    @Override
    public int eventNotify(int eventId, final Object data) {
        switch (eventId) {
            case 36:
            case 37:
            case 70:
            case 74:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (eventListener != null) eventListener.onItemEvent(101, data);
                    }
                });
                return 2;
        }
        return super.eventNotify(eventId, data);
    }
}
