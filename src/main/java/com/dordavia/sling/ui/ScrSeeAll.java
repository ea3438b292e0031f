/*
 * Shows CatalogueSeeAllFragment either for a deep link or for extras passed by the caller. A link
 * whose payload query parameter parses as a known category id makes that category current in
 * CatalogueController and opens the list type. A payload that is not a number, or that names no
 * category, closes the screen. Without a usable payload, the intent extras go to the fragment
 * unchanged.
 */
package com.dordavia.sling.ui;

import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.dordavia.sling.controller.CatalogueController;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.model.catalogue.Category;
import com.dordavia.sling.util.StringUtils;

public class ScrSeeAll extends NavigationActivity {
    public static int TYPE_NONE = 0,
            TYPE_LIST = 1,
            TYPE_GRID = 3;
    public static String EXTRA_DATA_TYPE = "DATA_TYPE";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scr_see_all);

        Fragment fragment = new CatalogueSeeAllFragment();
        Uri uri = getIntent().getData();
        if (uri != null && StringUtils.isNotBlank(uri.getQueryParameter("payload"))) {
            String payload = uri.getQueryParameter("payload");
            int categoryId;
            try {
                // "12" parses to 12; "12a" or a value outside the int range throws and finishes
                // before any fragment is added.
                categoryId = Integer.valueOf(payload);
            } catch (NumberFormatException e) {
                finish();
                return;
            }
            Category category = CatalogueController.getInstance().getCategory(categoryId);
            if (category != null) {
                CatalogueController.getInstance().setCurrentIds(-1, category.getCategoryId(), -1);
                Bundle bundle = new Bundle();
                bundle.putInt(EXTRA_DATA_TYPE, TYPE_LIST);
                fragment.setArguments(bundle);
            } else {
                finish();
                return;
            }
        } else if (getIntent().getExtras() != null)
            fragment.setArguments(getIntent().getExtras());
        replaceFragment(fragment, R.id.flContainer);
    }
}
