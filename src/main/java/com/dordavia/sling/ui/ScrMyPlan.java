/*
 * Purchase screen that hosts a plan fragment and forwards checkout results to the payment helpers.
 * It opens either through start(), which logs analytics and passes screenType and a
 * catalogue-subscription flag as extras, or through a link whose payload query parameter is parsed
 * as JSON into a ProductNotification. onCreate adds ChoosePlanFragment for screenType 1; otherwise
 * setupToolbar picks a plan-list fragment or a single-plan UpgradePlanFragment from controller
 * data. onActivityResult routes the two checkout request codes to FortumoHelper or RazorPayHelper.
 * GiapHelper may be initialised in onCreate and is always disconnected in onDestroy.
 */
package com.dordavia.sling.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.dordavia.sling.analytics.AnalyticsEvent;
import com.dordavia.sling.analytics.AnalyticsHelper;
import com.dordavia.sling.controller.CatalogueController;
import com.dordavia.sling.controller.PaymentController;
import com.dordavia.sling.controller.SubscriptionController;
import com.dordavia.sling.database.PlanManager;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.model.Plan;
import com.dordavia.sling.model.ProductNotification;
import com.dordavia.sling.model.catalogue.Catalogue;
import com.dordavia.sling.model.payment.PaymentConfig;
import com.dordavia.sling.payment.FortumoHelper;
import com.dordavia.sling.payment.GiapHelper;
import com.dordavia.sling.payment.RazorPayHelper;
import com.dordavia.sling.util.HelpShiftHelper;
import com.dordavia.sling.util.JsonUtils;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.UiUtils;
import com.framework.core.logging.AppLogger;

import java.util.ArrayList;

import mp.PaymentResponse;

public class ScrMyPlan extends NavigationActivity implements View.OnClickListener {

  /**
   * Defaults to 2, which a link launch keeps because it never reads screenType.
   */
  private int screenType = 2;
  /**
   * Built with id 888, which onClick compares against the tag of the pressed button.
   */
  private ConfirmationDialog errorDialog;
  /**
   * Starts empty. A normal launch replaces it with the intent extras, while a link launch only
   * writes the catalogue flag into it.
   */
  Bundle extras = new Bundle();

  public static void start(Context activity, String source, int screenType, boolean isCatalogueSubscription) {
    // The open-options event is tracked only for a non-blank source; the screen-visit log runs
    // every time.
    if (StringUtils.isNotBlank(source)) {
      AnalyticsHelper.getInstance()
          .trackEvent(new AnalyticsEvent.AnalyticsEventBuilder("Payments", "ACTION_OPEN_PAYMENT_OPTIONS",
              source).build());
    }
    AnalyticsHelper.logPaymentScreenVisited(activity, source);
    Intent iMyPlan = new Intent(activity, ScrMyPlan.class);
    Bundle b = new Bundle();
    b.putInt("screenType", screenType);
    b.putBoolean("EXTRA_IS_CATALAGUE_SUBSCRIPTION", isCatalogueSubscription);
    iMyPlan.putExtras(b);
    activity.startActivity(iMyPlan);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.scr_my_plan);

    Intent intent = getIntent();
    Uri uri = intent.getData();
    if (uri != null) {
      ProductNotification id = JsonUtils.fromJson(uri.getQueryParameter("payload"),
          ProductNotification.class);
      // A catalogue counts as deleted only when the payload names a positive catalogue ID that the
      // local controller cannot find.
      boolean isCatDeleted =
          id != null && id.getCatalogueId() > 0 && CatalogueController.getInstance().getCatalogueById(id.getCatalogueId()) == null;
      if (SubscriptionController.getInstance().isTrialUsed() || isCatDeleted) {
        finish();
      } else {
        extras.putBoolean("EXTRA_IS_CATALAGUE_SUBSCRIPTION", true);
      }
    } else {
      // This path reads extras without a null check, so a non-link launch needs the extras that
      // start() supplies.
      extras = getIntent().getExtras();
      screenType = extras.getInt("screenType", 2);
    }

    // Only 1 selects the live-session flow; any other value takes the course-purchase flow below.
    if (screenType == 1) {
      setTitle(R.string.title_add_live_sessions);
      addFragment(new ChoosePlanFragment(), R.id.flContainer);
    } else {
      setTitle(R.string.title_buy_course);
      // The toolbar shadow is shown only for catalogue subscriptions.
      if (extras.getBoolean("EXTRA_IS_CATALAGUE_SUBSCRIPTION")) {
        findViewById(R.id.vShadow).setVisibility(View.VISIBLE);
      } else {
        findViewById(R.id.vShadow).setVisibility(View.GONE);
      }
      setupToolbar();
    }

    getIntent().getExtras();

    errorDialog = new ConfirmationDialog(this, 888, getString(R.string.msg_error_occured_contact_support),
        getString(R.string.dlg_btn_ok), getString(R.string.title_help), false, this);

    // Google Play billing is set up only when it is enabled, a payment config exists and its
    // in-app key is non-blank.
    if (PaymentController.getInstance().isGooglePlayEnabled()) {
      PaymentConfig paymentConfig = PaymentController.getInstance().getPaymentConfig();
      if (paymentConfig != null) {
        String inAppKey = paymentConfig.getGoogleInAppKey();
        if (StringUtils.isNotBlank(inAppKey)) {
          GiapHelper.getInstance().init((Context) this, inAppKey);
        }
      }
    }
  }

  /**
   * Subscribed users need at least one catalogue and one available plan: one plan goes straight to
   * UpgradePlanFragment, several go to CataloguePlansFragment. Others use the first plan from
   * getPlans(2). An empty plan list shows a toast and leaves the screen; an empty catalogue list
   * only shows a toast.
   */
  private void setupToolbar() {
    Plan plan = null;
    if (SubscriptionController.getInstance().hasActiveSubscription()) {
      ArrayList<Catalogue> catalogueList = CatalogueController.getInstance().getCatalogues();
      if (catalogueList == null || catalogueList.isEmpty()) {
        UiUtils.showToast(getResources().getString(R.string.error_occurred), Toast.LENGTH_SHORT);
        return;
      }

      ArrayList<Plan> planList = PlanManager.getInstance().getAvailablePlans();
      if (planList == null || planList.isEmpty()) {
        UiUtils.showToast(getResources().getString(R.string.error_occurred), Toast.LENGTH_SHORT);
        onBackPressed();
        return;
      }
      // The first catalogue becomes current before either fragment is added.
      CatalogueController.getInstance().setCurrentCatalogueId(catalogueList.get(0).getCatalogueId());
      if (planList.size() == 1) {
        plan = planList.get(0);
      } else if (planList.size() > 1) {
        Fragment catalgoueFragment = Fragment.instantiate(this, CataloguePlansFragment.class.getName(), null);
        addFragment(catalgoueFragment, R.id.flContainer);
        return;
      } else {
        UiUtils.showToast(getResources().getString(R.string.error_occurred), Toast.LENGTH_SHORT);
        return;
      }
    } else {
      ArrayList<Plan> planList = CatalogueController.getInstance().getPlans(2);
      if (planList == null || planList.isEmpty()) {
        UiUtils.showToast(getResources().getString(R.string.error_occurred), Toast.LENGTH_SHORT);
        onBackPressed();
        return;
      }
      plan = planList.get(0);
    }

    if (plan == null) {
      UiUtils.showToast(getResources().getString(R.string.error_occurred), Toast.LENGTH_LONG);
    }
    // Amounts are formatted without decimals; session count, description and plan ID are passed as
    // strings, validity as an int, and the catalogue flag is copied from extras.
    Bundle args = new Bundle();
    args.putString("EXTRA_PAYMENT_AMOUNT", StringUtils.formatNumberWithoutDecimals(plan.getPlanAmount()));
    args.putString("EXTRA_PAYMENT_PROMOTIONAL_AMOUNT",
        StringUtils.formatNumberWithoutDecimals(plan.getPromotionalPlanAmount()));
    args.putString("EXTRA_AVAILABLE_SESSIONS", plan.getNoOfLiveSessions() + "");
    args.putString("EXTRA_PLAN_DESCRIPTION", plan.getPlanDescription() + "");
    args.putInt("EXTRA_PLAN_VALIDITY", plan.getPlanValidity());
    args.putString("EXTRA_PLAN_ID", plan.getPlanId() + "");
    args.putBoolean("EXTRA_IS_CATALAGUE_SUBSCRIPTION", extras.getBoolean("EXTRA_IS_CATALAGUE_SUBSCRIPTION"));
    Fragment planFragment = Fragment.instantiate(this, UpgradePlanFragment.class.getName(), args);
    addFragment(planFragment, R.id.flContainer);
  }


  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    AppLogger.log(Log.DEBUG, "ScrMyPlan", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
    // Billing statuses 1 and 2 go to the success handler, and every other status to the failure
    // handler. Any exception, including one from parsing the result, is logged and shows the error
    // dialog.
    if (requestCode == 1234) {
      try {
        PaymentResponse paymentResponse = new PaymentResponse(data);
        switch (paymentResponse.getBillingStatus()) {
          case 1:
          case 2:
            FortumoHelper.getInstance().onPaymentSuccess(paymentResponse);
            break;
          case 3:
          default:
            FortumoHelper.getInstance().onPaymentFailure(paymentResponse);
            break;
        }
      } catch (Exception e) {
        AppLogger.log(Log.ERROR, "ScrMyPlan", "onActivityResult fortumo exception " + e.getMessage());
        e.printStackTrace();
        errorDialog.show();
      }
    } else if (requestCode == 1235 && data != null) {
      // A checkout that could not open has shown its error and finished without a result.
      // A missing status reads as PENDING's ordinal. Values outside 0..2 are ignored.
      int paymentStatus = data.getIntExtra("EXTRA_PAYMENT_STATUS", PaymentController.PaymentStatus.PENDING.ordinal());
      String txnId = data.getStringExtra("EXTRA_TXN_ID");
      String payAmount = data.getStringExtra("EXTRA_AMOUNT");
      String orderId = data.getStringExtra("EXTRA_ORDER_ID");
      AppLogger.log(Log.DEBUG, "ScrMyPlan", "onActivityResult( RZP: payStatus" + paymentStatus);
      // Status 0 reports a cancel, 1 a success with order, amount and transaction ID, and 2 a
      // failure with order and amount.
      switch (paymentStatus) {
        case 0:
          RazorPayHelper.getInstance().notifyCancelled();
          break;
        case 1:
          RazorPayHelper.getInstance().notifySuccess(orderId, payAmount, txnId);
          break;
        case 2:
          RazorPayHelper.getInstance().notifyFailure(orderId, payAmount);
          break;
      }
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * The screen itself shows and hides the shadow under its toolbar.
   */
  public ScrMyPlan getShadowController() {
    return this;
  }

  /**
   * Hides the shadow view under the toolbar; showShadow below reverses it.
   */
  public void hideShadow() {
    findViewById(R.id.vShadow).setVisibility(View.GONE);
  }

  public void showShadow() {
    findViewById(R.id.vShadow).setVisibility(View.VISIBLE);
  }

  @Override
  public void onClick(View v) {
    // The superclass sees every click first; only the dialog buttons are handled here.
    super.onClick(v);
    switch (v.getId()) {
      case R.id.btnNegative:
        // The cast assumes every button that reaches these cases carries an Integer tag.
        if ((Integer) v.getTag() == 888) {
          // The help screen opens before the dialog is dismissed.
          HelpShiftHelper.getInstance().openHelp(this, "Fortumo Crash Dialog");
          errorDialog.dismiss();
        }
        break;
      case R.id.btnPositive:
        if ((Integer) v.getTag() == 888) {
          errorDialog.dismiss();
        }
        break;
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Disconnects even when onCreate skipped the Google Play setup.
    GiapHelper.getInstance().disconnect();
  }
}
