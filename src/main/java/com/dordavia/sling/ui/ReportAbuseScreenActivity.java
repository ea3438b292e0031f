/*
 * Hosts the report-abuse screen: inflates its layout, then places a new ReportAbuseFragment into
 * the flContainer view each time onCreate runs.
 */
package com.dordavia.sling.ui;

import android.os.Bundle;

import com.dordavia.sling.expert.R;

public class ReportAbuseScreenActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.report_abuse_screen_activity);
        replaceFragment(new ReportAbuseFragment(), R.id.flContainer);
    }

}
