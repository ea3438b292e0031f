/*
 * Builds everything the plan purchase screen shows for one plan, all in the constructor, from the
 * subscription, payment, login and settings controllers. The constructor fixes the screen variant,
 * its title, the two payment method lists, whether a security banner is shown, and the two price
 * strings. The getters then return these stored values, apart from getAmount, getPromotionalAmount
 * and the pager items, which are recomputed on each call. The init steps must run in the
 * constructor's order, because each one reads fields set by an earlier step.
 */
package com.dordavia.sling.model.viewmodel.payment;

import android.content.Context;

import com.dordavia.sling.controller.CatalogueController;
import com.dordavia.sling.controller.LoginController;
import com.dordavia.sling.controller.PaymentController;
import com.dordavia.sling.controller.SubscriptionController;
import com.dordavia.sling.controller.UserSettingsController;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.model.Plan;
import com.dordavia.sling.model.UpgradeScreenViewPagerItem;
import com.dordavia.sling.model.payment.PaymentItem;
import com.dordavia.sling.model.viewmodel.PlanItemViewModel;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.StringUtils;

import java.util.ArrayList;

public class UpgradePlanViewModel {
    private Plan plan;
    private Context context;
    private String title = "";
    public static final int VIEW_TYPE_TOPUP_PLAN = 1;
    public static final int VIEW_TYPE_CATALOGUE_SUBSCRIPTION_SINGLE_PLAN = 2;
    public static final int VIEW_TYPE_CATALOGUE_SUBSCRIPTION_MULTI_PLAN = 3;
    public static final int VIEW_TYPE_PRODUCT_SUBSCRIPTION = 4;
    private ArrayList<PaymentItem> paymentItems = new ArrayList<>();
    private ArrayList<PaymentItem> quickPayItems = new ArrayList<>();
    /**
     * This starting value is always overwritten by initViewType in the constructor.
     */
    int viewType = VIEW_TYPE_CATALOGUE_SUBSCRIPTION_SINGLE_PLAN;
    private PlanItemViewModel planItemViewModel;
    private boolean isCatalogueSubscription;
    private boolean isMultiplan;
    boolean showSecurityBanner;
    boolean showFaqMenuItem;
    private String amountPayable,actualAmount;

    public UpgradePlanViewModel(Context context, int planId, boolean isMultiplan) {
        this.context = context;
        plan = SubscriptionController.getInstance().getPlan(planId);
        planItemViewModel = new PlanItemViewModel(plan);
        // Read once here; a subscription that starts or ends later does not change this object.
        isCatalogueSubscription = SubscriptionController.getInstance().hasActiveSubscription();
        this.isMultiplan = isMultiplan;
        // The FAQ menu item is shown only on single-plan screens.
        showFaqMenuItem = !isMultiplan;
        // initViewType needs plan, isMultiplan and isCatalogueSubscription already set. initTitle
        // needs viewType. initSecurityBannerFlag needs the payment lists.
        initViewType();
        initTitle();
        initPaymentItems();
        initSecurityBannerFlag();
        initAmountsForUI();
    }

    /**
     * Conditions are checked in priority order. Plan type 3 wins over everything, so a multi-plan
     * screen for a type 3 plan still gets VIEW_TYPE_TOPUP_PLAN. With no active subscription and a
     * single plan, the result is VIEW_TYPE_PRODUCT_SUBSCRIPTION.
     */
    private void initViewType() {
        if (plan.getPlanTypeId() == 3) {
            viewType = VIEW_TYPE_TOPUP_PLAN;
        } else if (isMultiplan) {
            viewType = VIEW_TYPE_CATALOGUE_SUBSCRIPTION_MULTI_PLAN;
        } else if (isCatalogueSubscription) {
            viewType = VIEW_TYPE_CATALOGUE_SUBSCRIPTION_SINGLE_PLAN;
        } else {
            viewType = VIEW_TYPE_PRODUCT_SUBSCRIPTION;
        }
    }

    private void initTitle() {
        switch (viewType) {
            case VIEW_TYPE_CATALOGUE_SUBSCRIPTION_SINGLE_PLAN:
            case VIEW_TYPE_CATALOGUE_SUBSCRIPTION_MULTI_PLAN:
                title = context.getString(R.string.lbl_upgrade_to_premium);
                break;
            case VIEW_TYPE_TOPUP_PLAN:
                title = context.getString(R.string.title_buy_sessions);
                break;
            // Only VIEW_TYPE_PRODUCT_SUBSCRIPTION reaches this branch.
            default:
                title = context.getString(R.string.title_buy_course);

        }
    }

    private void initPaymentItems() {
        // These calls replace the empty lists created with the fields, so the getters return the
        // controller's lists.
        paymentItems = PaymentController.getInstance().getPaymentItems();
        quickPayItems = PaymentController.getInstance().getPaytmPaymentItems();
    }

    private void initSecurityBannerFlag() {
        // Both lists are merged so that one loop checks every method. The flag becomes true at the
        // first item whose method id is in the listed set, and stays false when both lists are
        // empty.
        ArrayList<PaymentItem> paymentItemsList = new ArrayList<>();
        paymentItemsList.addAll(paymentItems);
        paymentItemsList.addAll(quickPayItems);
        for (PaymentItem paymentItem : paymentItemsList) {
            if (paymentItem.getPaymentMethodId() == 8 ||
                    paymentItem.getPaymentMethodId() == 10 ||
                    paymentItem.getPaymentMethodId() == 11 ||
                    paymentItem.getPaymentMethodId() == 9 ||
                    paymentItem.getPaymentMethodId() == 2 ||
                    paymentItem.getPaymentMethodId() == 1) {
                showSecurityBanner = true;
                break;
            }
        }
    }

    private void initAmountsForUI() {
                // Both strings start with the currency symbol for the country stored under
                // USER_COUNTRY. Example: with symbol "₹", promotional 499 and amount 999,
                // amountPayable is "₹499" and actualAmount is "₹999". With promotional 0,
                // amountPayable is "₹999" and actualAmount is empty, so there is no struck price
                // to show.
                amountPayable = actualAmount = LoginController.getInstance().getCurrencySymbol(
                SettingsManager.getInstance().getString("USER_COUNTRY", ""));
                if (Double.parseDouble(getPromotionalAmount()) > 0) {
                    amountPayable += StringUtils.getFormattedDoubleStringWithNoDecimalValue(getPromotionalAmount());
                    actualAmount += StringUtils.getFormattedDoubleStringWithNoDecimalValue(getAmount());
                } else {
                    amountPayable += StringUtils.getFormattedDoubleStringWithNoDecimalValue(getAmount());
                    actualAmount = "";
                }
            }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public ArrayList<PaymentItem> getPaymentItems() {
        return paymentItems;
    }

    public ArrayList<PaymentItem> getQuickPayPaymentItems() {
        return quickPayItems;
    }

    public boolean showSecurityBanner() {
        return showSecurityBanner;
    }

    public boolean showFaqMenuItem() {
        return showFaqMenuItem;
    }

    public int getViewType() {
        return viewType;
    }

    /**
     * Changing the view type afterwards does not recompute the title.
     */
    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public Plan getPlan() {
        return plan;
    }

    public String getSkuID() {
        return plan.getSkuId();
    }

    public String getAmount() {
        return StringUtils.formatNumberWithoutDecimals(plan.getPlanAmount());
    }

    public String getPromotionalAmount() {
        return StringUtils.formatNumberWithoutDecimals(plan.getPromotionalPlanAmount());
    }

    public boolean isMultiplan() {
        return isMultiplan;
    }

    public boolean isCatalogueSubscription() {
        return isCatalogueSubscription;
    }

    /**
     * True only when both the normal and the quick pay lists are empty.
     */
    public boolean hasNoPaymentOptions() {
        return paymentItems.isEmpty() && quickPayItems.isEmpty();
    }

    public boolean hasNormalPaymentOptions() {
        return !paymentItems.isEmpty();
    }

    public boolean hasQuickPaymentOptions() {
        return !quickPayItems.isEmpty();
    }

    public PlanItemViewModel getPlanViewModel() {
        return planItemViewModel;
    }

    /**
     * Builds a new list on every call, with two or three pages. The middle page is added only when
     * expert chat is enabled. For plan type 4 its subtitle is a plural built from the plan's
     * number of live sessions, used both as the quantity and as the format argument. Otherwise the
     * subtitle is the generic message.
     */
    public ArrayList<UpgradeScreenViewPagerItem> getCatalogueUIPagerItems() {
        String subtitle = String.format(context.getString(R.string.lbl_access_topics), CatalogueController.getInstance().getBotCountLabel(false));

        ArrayList<UpgradeScreenViewPagerItem> upgradeScreenViewPagerItems = new ArrayList<>();
        upgradeScreenViewPagerItems.add(new UpgradeScreenViewPagerItem(context.getString(R.string.lbl_unlock_all_premium_courses),
                subtitle, R.drawable.premium_01));

        if (UserSettingsController.getInstance().isExpertChatEnabled()) {
            String subtitle2 = plan.getPlanTypeId() == 4 ?
                    context.getResources().getQuantityString(R.plurals.lbl_get_practice_sessions, plan.getNoOfLiveSessions(),
                            plan.getNoOfLiveSessions()) :
                    context.getString(R.string.lbl_ask_doubts);
            upgradeScreenViewPagerItems.add(new UpgradeScreenViewPagerItem(context.getString(R.string.lbl_practice_with_our_expert),
                    subtitle2, R.drawable.premium_02));
        }

        String subtitle3 = context.getString(R.string.lbl_payment_screen_vp_message);
        upgradeScreenViewPagerItems.add(new UpgradeScreenViewPagerItem(context.getString(R.string.lbl_trusted_by_users),
                subtitle3, R.drawable.premium_03));

        return upgradeScreenViewPagerItems;
    }

    public String getAmountPayable() {
        return amountPayable;
    }

    public String getActualAmount() {
        return actualAmount;
    }
}
