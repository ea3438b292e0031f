/*
 * Shows the detailed test report screen: it sets its layout and title, then places a new
 * UserReportFeedbackFragment in flContainer with no arguments.
 */
package com.dordavia.sling.ui;

import android.os.Bundle;

import com.dordavia.sling.expert.R;

public class ScrUserReportFeedback extends NavigationActivity {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scr_user_report_feedback);
        setTitle(getString(R.string.lbl_detailed_test_report));
        
        replaceFragment(new UserReportFeedbackFragment(), R.id.flContainer);
    }

}
