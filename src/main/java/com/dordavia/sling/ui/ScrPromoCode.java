/*
 * Hosts PromoCodeFragment and always gives it SOURCE_DRAWER as its source. When opened from a link
 * whose payload parameter is non-blank, it also passes that payload as the promo code. If that
 * link arrives while the USER_LOGGED_IN setting is false, the splash screen is opened as well, and
 * the fragment is still added.
 */
package com.dordavia.sling.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.dordavia.sling.expert.R;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.UiUtils;

public class ScrPromoCode extends NavigationActivity {
  String promoCode ="";

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.scr_promo_code);
    setToolbarTitle(getString(R.string.nav_menu_organization_code));

    Intent intent = getIntent();
    Uri uri = intent.getData();
    Bundle args = new Bundle();
    args.putString("EXTRA_SOURCE", "SOURCE_DRAWER");
    if (uri != null && StringUtils.isNotBlank(uri.getQueryParameter("payload"))) {
      promoCode = uri.getQueryParameter("payload");
      args.putString("EXTRA_PROMO_CODE", promoCode);

      if (!SettingsManager.getInstance().getBoolean("USER_LOGGED_IN", false)) {
        UiUtils.openSplashScreen(this);
      }
    }
    Fragment promoCodeFragment = new PromoCodeFragment();
    promoCodeFragment.setArguments(args);
    addFragment(promoCodeFragment, R.id.flContainer);
  }

}
