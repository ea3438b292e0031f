package com.dordavia.sling.ui;

import android.os.Bundle;

import com.dordavia.sling.expert.R;

/**
 * The drawer's expert activity dashboard, shown by ExpertWebFragment.
 */
public class ScrExpertActivity extends NavigationActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scr_see_all);
        setToolbarTitle(getString(R.string.anl_scr_expert_activity));
        replaceFragment(new ExpertWebFragment(), R.id.flContainer);
    }
}
