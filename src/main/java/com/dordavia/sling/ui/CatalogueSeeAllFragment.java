/*
 * Builds a see-all list screen from CatalogueController data, choosing its content by the
 * EXTRA_DATA_TYPE argument. onCreateView inflates the layout, sets up the RecyclerView with both
 * layout managers, and registers for event channel 8. onResume runs on every return to the screen:
 * it reads the subscription flags once, rebuilds the view models, and installs a fresh adapter
 * with the matching layout manager. Event 108 only redraws whichever adapter exists. The listener
 * is removed in onDestroyView, so each view lifetime registers exactly once.
 */
package com.dordavia.sling.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dordavia.sling.analytics.AnalyticsEvent;
import com.dordavia.sling.analytics.AnalyticsHelper;
import com.dordavia.sling.controller.CatalogueController;
import com.dordavia.sling.controller.SubscriptionController;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.model.catalogue.Catalogue;
import com.dordavia.sling.model.catalogue.Category;
import com.dordavia.sling.model.viewmodel.CatalogueListItem;
import com.dordavia.sling.model.viewmodel.CatalogueViewModel;
import com.dordavia.sling.model.viewmodel.CategoryViewModel;
import com.dordavia.sling.model.viewmodel.ProductViewModel;
import com.framework.core.events.EventManager;
import com.framework.core.events.EventListener;

import java.util.ArrayList;

/**
 * Shows one of three lists chosen by EXTRA_DATA_TYPE. TYPE_NONE shows the first catalogue's
 * categories with their products as a linear list. TYPE_LIST shows the current category's products
 * in a grid. TYPE_GRID shows all catalogues in a grid. Any other value shows nothing.
 */
public class CatalogueSeeAllFragment extends BaseFragment implements EventListener {

    View rootView;
    RecyclerView recyclerView;

    /**
     * For a given EXTRA_DATA_TYPE, onResume assigns only the matching adapter field; the other two
     * stay null, which refreshAdapter skips.
     */
    CatalogueListAdapter catalogueAdapter;
    ProductGridAdapter categoryAdapter;
    CatalogueGridAdapter premiumAdapter;

    /**
     * Both managers are created once in setupRecyclerView and reused by every onResume on the same
     * RecyclerView.
     */
    LinearLayoutManager linearLayoutManager;
    GridLayoutManager gridLayoutManager;

    @Override
    public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstance) {
        // With a null parent, the layout params on the layout's root are not resolved against
        // container.
        rootView = (View) inflator.inflate(R.layout.frg_see_all, null);
        // This must run before onResume, which uses recyclerView and both layout managers.
        setupRecyclerView();
        registerEventListener();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without arguments, nothing is tracked and no adapter is set, so the list stays empty.
        if (getArguments() != null) {
            if (getArguments().getInt(ScrSeeAll.EXTRA_DATA_TYPE) == ScrSeeAll.TYPE_NONE) {
                AnalyticsHelper.getInstance().trackScreen(getActivity(), "FrgSeeAll", new AnalyticsEvent.AnalyticsEventBuilder().setScreenName(getString(R.string.anl_scr_see_all_premium_courses)).build());
            } else if (getArguments().getInt(ScrSeeAll.EXTRA_DATA_TYPE) == ScrSeeAll.TYPE_LIST) {
                AnalyticsHelper.getInstance().trackScreen(getActivity(), "FrgSeeAll", new AnalyticsEvent.AnalyticsEventBuilder().setScreenName(getString(R.string.anl_scr_see_all_category)).build());
            } else if (getArguments().getInt(ScrSeeAll.EXTRA_DATA_TYPE) == ScrSeeAll.TYPE_GRID) {
                AnalyticsHelper.getInstance().trackScreen(getActivity(), "FrgSeeAll", new AnalyticsEvent.AnalyticsEventBuilder().setScreenName(getString(R.string.anl_scr_see_all_catalogue)).build());
            }

            // TYPE_NONE and TYPE_LIST fill this flat list; TYPE_GRID passes catalogue view models
            // directly instead.
            ArrayList<CatalogueListItem> dataList = new ArrayList<>();

            // Both flags are read once per resume and passed down to every getProductViewModels
            // call below.
            boolean hasActiveSubscription = SubscriptionController.getInstance().hasActiveSubscription();
            boolean isTrialUsed = SubscriptionController.getInstance().isTrialUsed();

            if (getArguments().getInt(ScrSeeAll.EXTRA_DATA_TYPE) == ScrSeeAll.TYPE_NONE) {
                // The catalogue comes from the EXTRA_CATALOGUE_ID argument; Bundle.getInt returns
                // 0 when the key is absent.
                Catalogue catalogue = CatalogueController.getInstance().getCatalogueById(getArguments().getInt("EXTRA_CATALOGUE_ID"));
                getActivity().setTitle(catalogue.getCatalogueName() + "");
                ArrayList<CategoryViewModel> categoryList = loadCategories(catalogue.getCatalogueId(), hasActiveSubscription, isTrialUsed);
                for (CategoryViewModel categoryViewModel : categoryList) {
                    // Each category header is item type 3 and is followed by its products as type
                    // 6: two categories with 2 and 1 products give [3, 6, 6, 3, 6], five rows.
                    dataList.add(new CatalogueListItem(3, categoryViewModel));
                    ArrayList<ProductViewModel> products = categoryViewModel.getProducts();
                    for (ProductViewModel item : products) {
                        dataList.add(new CatalogueListItem(6, item));
                    }
                }


                // A new adapter on each resume means data changed elsewhere shows up after
                // returning to this screen.
                catalogueAdapter = new CatalogueListAdapter(getActivity(), dataList);
                recyclerView.setLayoutManager(linearLayoutManager);
                recyclerView.setAdapter(catalogueAdapter);

            } else if (getArguments().getInt(ScrSeeAll.EXTRA_DATA_TYPE) == ScrSeeAll.TYPE_LIST) {

                // The category comes from the controller's current category id, not from the
                // fragment arguments.
                Category category = CatalogueController.getInstance().getCategory(CatalogueController.getInstance().getCurrentCategoryId());

                getActivity().setTitle(category.getCategoryName() + "");
                // Products are looked up with the category's own catalogue id.
                ArrayList<ProductViewModel> products = loadProducts(category.getCatalogId(), category.getCategoryId(), hasActiveSubscription, isTrialUsed);
                for (ProductViewModel item : products) {
                    dataList.add(new CatalogueListItem(6, item));
                }

                categoryAdapter = new ProductGridAdapter(getActivity(), dataList);
                recyclerView.setLayoutManager(gridLayoutManager);
                recyclerView.setAdapter(categoryAdapter);


            } else if (getArguments().getInt(ScrSeeAll.EXTRA_DATA_TYPE) == ScrSeeAll.TYPE_GRID) {

                getActivity().setTitle(getString(R.string.lbl_premium_courses));
                // loadCatalogues fills the whole catalogue, category and product tree before the
                // adapter gets it.
                premiumAdapter = new CatalogueGridAdapter(getActivity(), loadCatalogues(hasActiveSubscription, isTrialUsed));
                recyclerView.setLayoutManager(gridLayoutManager);
                recyclerView.setAdapter(premiumAdapter);

            }
        }
    }

    private void setupRecyclerView() {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rvSeeAll);

        // This tells RecyclerView that adapter content changes do not alter its own size.
        recyclerView.setHasFixedSize(true);
        // Keeps up to 20 off-screen item views attached before recycling them.
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);

        linearLayoutManager = new LinearLayoutManager(getActivity());
        // The grid uses two columns.
        gridLayoutManager = new GridLayoutManager(getActivity(), 2);

        // Spacing is added only for the two grid types; this runs once per view, so the decoration
        // is not stacked on each resume.
        if (getArguments() != null) {
            if (getArguments().getInt(ScrSeeAll.EXTRA_DATA_TYPE) == ScrSeeAll.TYPE_LIST) {
                recyclerView.addItemDecoration(new GridSpacingItemDecoration(getActivity()));
            } else if (getArguments().getInt(ScrSeeAll.EXTRA_DATA_TYPE) == ScrSeeAll.TYPE_GRID) {
                recyclerView.addItemDecoration(new GridSpacingItemDecoration(getActivity()));
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the screen opened by trackScreen in onResume, using the same "FrgSeeAll" key.
        AnalyticsHelper.getInstance().endScreen(getActivity(), "FrgSeeAll");
    }

    /**
     * Mutates the view models returned by the controller, attaching each category's products
     * through setProducts.
     */
    private ArrayList<CategoryViewModel> loadCategories(int catalogueId, boolean hasActiveSubscription, boolean isTrialUsed) {
        ArrayList<CategoryViewModel> categoryViewModels = CatalogueController.getInstance().getCategoryViewModels(catalogueId);
        for (CategoryViewModel categoryViewModel : categoryViewModels) {
            ArrayList<ProductViewModel> products = loadProducts(catalogueId, categoryViewModel.getCategoryId(), hasActiveSubscription, isTrialUsed);
            categoryViewModel.setProducts(products);
        }
        return categoryViewModels;
    }

    private ArrayList<ProductViewModel> loadProducts(int catalogueId, int categoryId, boolean hasActiveSubscription, boolean isTrialUsed) {
        return CatalogueController.getInstance().getProductViewModels(catalogueId, categoryId, hasActiveSubscription, isTrialUsed);
    }

    /**
     * Costs one getCategoryViewModels call per catalogue plus one getProductViewModels call per
     * category: 3 catalogues with 4 categories each make 1 + 3 + 12 = 16 controller calls.
     */
    private ArrayList<CatalogueViewModel> loadCatalogues(boolean hasActiveSubscription, boolean isTrialUsed) {
        ArrayList<CatalogueViewModel> catalogueList = CatalogueController.getInstance().getCatalogueViewModels();

        for (CatalogueViewModel catalogueViewModel : catalogueList) {
            ArrayList<CategoryViewModel> categoryViewModels = CatalogueController.getInstance().getCategoryViewModels(catalogueViewModel.getCatalogueId());
            catalogueViewModel.setCategories(categoryViewModels);

            for (CategoryViewModel categoryViewModel : categoryViewModels) {
                ArrayList<ProductViewModel> products = CatalogueController.getInstance().getProductViewModels(catalogueViewModel.getCatalogueId(), categoryViewModel.getCategoryId(), hasActiveSubscription, isTrialUsed);

                categoryViewModel.setProducts(products);

            }
        }
        return catalogueList;
    }

    @Override
    public int eventNotify(int iEventType, Object event) {
        final int MSG_HANDLED = 2;
        final int MSG_UN_HANDLED = 3;

        switch (iEventType) {
            case 108:
                // notifyDataSetChanged redraws the existing lists without reloading them; fresh
                // data arrives only through the next onResume.
                refreshAdapter(catalogueAdapter);
                refreshAdapter(categoryAdapter);
                refreshAdapter(premiumAdapter);
                break;
            // Event 109 is reported as handled but triggers nothing.
            case 109:
                break;
            default:
                return MSG_UN_HANDLED;
        }
        return MSG_HANDLED;
    }

    void refreshAdapter(RecyclerView.Adapter adapter) {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void registerEventListener() {
        // This registration must stay paired with unregisterEventListener in onDestroyView.
        EventManager.getInstance().getChannel(8).register(this, 1000);
    }

    private void unregisterEventListener() {
        EventManager.getInstance().getChannel(8).unregister(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unregisterEventListener();
    }
}
