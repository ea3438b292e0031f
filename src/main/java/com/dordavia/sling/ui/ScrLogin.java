package com.dordavia.sling.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dordavia.sling.expert.R;

/**
 * Hosts MobileVerificationCodeFragment, which reads the "mobileNumber" of the launch extras.
 */
public class ScrLogin extends NavigationActivity {
    private boolean backNavigationEnabled = true;

    public static void start(Activity activity, Bundle data) {
        Intent intent = new Intent(activity, ScrLogin.class);
        intent.putExtras(data);
        activity.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scr_settings);
        MobileVerificationCodeFragment fragment = new MobileVerificationCodeFragment();
        fragment.setArguments(getIntent().getExtras());
        replaceFragment(fragment, R.id.flContainer);
    }

    /**
     * The fragment turns Back off while its OTP countdown runs and on again when it ends.
     */
    public void setBackNavigationEnabled(boolean enabled) {
        backNavigationEnabled = enabled;
    }

    @Override
    public void onBackPressed() {
        if (backNavigationEnabled) super.onBackPressed();
    }
}
