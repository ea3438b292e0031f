/*
 * Shows the payment history list by adding PaymentHistoryFragment to the payment layout's
 * container.
 */
package com.dordavia.sling.ui;

import android.os.Bundle;

import com.dordavia.sling.expert.R;

public class ScrPayment extends NavigationActivity {

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.scr_payment);
    addFragment(new PaymentHistoryFragment(), R.id.flContainer);
  }

}
