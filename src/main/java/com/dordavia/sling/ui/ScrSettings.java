/*
 * Hosts either the profile editor or the settings list in flContainer, chosen from two boolean
 * extras; if either extra is true, the editor is picked. The full extras bundle, possibly null, is
 * passed to the chosen fragment as its arguments.
 */
package com.dordavia.sling.ui;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.dordavia.sling.expert.R;

public class ScrSettings extends NavigationActivity {
    /**
     * Set only in onCreate and only when extras exist; otherwise both stay false.
     */
    public boolean editProfile = false;
    public boolean editProfileStrict = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scr_settings);
        setToolbarTitle(getString(R.string.nav_menu_settings));
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            editProfile = getIntent().getBooleanExtra("EXTRA_EDIT_PROFILE", false);
            editProfileStrict = getIntent().getBooleanExtra("EXTRA_EDIT_PROFILE_STRICT", false);
        }
        Fragment fragment = editProfile || editProfileStrict ? new EditProfileFragment() : new SettingsFragment();
        fragment.setArguments(extras);
        replaceFragment(fragment, R.id.flContainer);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
    }
}
