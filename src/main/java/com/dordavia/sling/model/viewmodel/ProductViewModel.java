/*
 * Builds the display state of one product tile within a catalogue category. The constructor copies
 * basic fields from the Product, then queries several singletons in a fixed order. Bot progress
 * comes from ProgressUploader, plan mappings and free-trial (type 1) and paid (type 2) plans from
 * CatalogueController, and the user's subscription from ProductManager2 and PlanManager. Later
 * steps read flags set by earlier ones: premium status and costs depend on hasPaidPlans, and
 * session text depends on hasFreePlans and purchase state, so reordering the init calls changes
 * results. Setters change single fields and recompute no derived value.
 */
package com.dordavia.sling.model.viewmodel;

import com.dordavia.sling.controller.CatalogueController;
import com.dordavia.sling.controller.LoginController;
import com.dordavia.sling.database.PlanManager;
import com.dordavia.sling.database.ProductManager2;
import com.dordavia.sling.database.ProgressUploader;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.model.Plan;
import com.dordavia.sling.model.UserPlanSubscription;
import com.dordavia.sling.model.catalogue.Product;

import java.util.ArrayList;

public class ProductViewModel {

    /**
     * -1 marks an id not yet assigned; the constructor overwrites it.
     */
    private int productId=-1;
    private int catalogueId=-1;
    private int categoryId=-1;
    private String productName;
    private String imageUrl;
    private boolean isComingSoon;
    private boolean isNew, isPurchased, isPremium;
    private String cost, costPromotional;
    private int topicCount;
    private boolean isCurrentCatalogueSubscription;
    private boolean hasPaidPlans;
    private boolean hasAnyPlans;
    private boolean isUserCatalogueSubscribed;
    private boolean hasFreePlans;
    private String sessionCount;
    int productProgress;
    private int progressDrawableRes=-1;

    /**
     * catalogId and categoryId come from the caller, not the Product. Together with the product
     * id, they key the progress and subscription lookups.
     */
    public ProductViewModel(Product product, int catalogId, int categoryId, boolean isCurrentCatalogueSubscription, boolean isUserCatalogueSubscribed){
        this.isCurrentCatalogueSubscription = isCurrentCatalogueSubscription;
        this.isUserCatalogueSubscribed = isUserCatalogueSubscribed;
        this.productId = product.getProductId();
        this.catalogueId = catalogId;
        this.categoryId = categoryId;
        this.productName = product.getProductName();
        this.imageUrl = product.getImageURL();
        this.isComingSoon = product.isComingSoon();
        this.isNew = product.getIsNew();
        // Must run after the three ids are assigned above, since it passes them to the progress
        // lookup.
        initProductProgress();
        initHasAnyPlans();
        initHasPaidPlans();
        initHasFreePlans();
        // Also needs the ids, and must precede initCosts and initSessionCount because both read
        // isPurchased.
        initIsPurchased();
        initIsPremium();  //should be initialized after hasPaid Plans
        initCosts();  //should be initialized after hasPaid Plans
        initSessionCount();  //should be initialized after hasFree Plans
        // Set last; no init step reads the topic count.
        this.topicCount = product.getProductTopicCount();
    }

    public int getProductId() {
        return productId;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public boolean isComingSoon() {
        return isComingSoon;
    }

    public void setComingSoon(boolean comingSoon) {
        isComingSoon = comingSoon;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean aNew) {
        isNew = aNew;
    }

    /**
     * With the flag true, a purchase that is also the current catalogue subscription is reported
     * as not purchased. For example, isPurchased true and isCurrentCatalogueSubscription true give
     * false here, while passing false returns true.
     */
    public boolean isPurchased(boolean excludeCurrentCatalogueSubscription) {
        if(excludeCurrentCatalogueSubscription)
            return !isCurrentCatalogueSubscription() && isPurchased;
        return isPurchased;
    }

    public void setPurchased(boolean purchased) {
        isPurchased = purchased;
    }

    public boolean isPremium() {
        return isPremium;
    }

    public void setPremium(boolean premium) {
        isPremium = premium;
    }

    public String getCost() {
        return cost;
    }

    public void setCost(String cost) {
        this.cost = cost;
    }

    public String getCostPromotional() {
        return costPromotional;
    }

    public void setCostPromotional(String costPromotional) {
        this.costPromotional = costPromotional;
    }

    public int getTopicCount() {
        return topicCount;
    }

    public void setTopicCount(int topicCount) {
        this.topicCount = topicCount;
    }

    public boolean isCurrentCatalogueSubscription() {
        return isCurrentCatalogueSubscription;
    }

    public void setCurrentCatalogueSubscription(boolean currentCatalogueSubscription) {
        isCurrentCatalogueSubscription = currentCatalogueSubscription;
    }

    public boolean isUserCatalogueSubscribed() {
        return isUserCatalogueSubscribed;
    }

    public void setUserCatalogueSubscribed(boolean userCatalogueSubscribed) {
        isUserCatalogueSubscribed = userCatalogueSubscribed;
    }

    public boolean hasPaidPlans() {
        return hasPaidPlans;
    }

    public void setHasPaidPlans(boolean hasPaidPlans) {
        this.hasPaidPlans = hasPaidPlans;
    }

    public boolean hasAnyPlans() {
        return hasAnyPlans;
    }

    public void setHasAnyPlans(boolean hasAnyPlans) {
        this.hasAnyPlans = hasAnyPlans;
    }

    public String getSessionCount() {
        return sessionCount;
    }

    public void setSessionCount(String sessionCount) {
        this.sessionCount = sessionCount;
    }

    public boolean hasFreePlans() {
        return hasFreePlans;
    }

    public void setHasFreePlans(boolean hasFreePlans) {
        this.hasFreePlans = hasFreePlans;
    }

    public int getCatalogueId() {
        return catalogueId;
    }

    public void setCatalogueId(int catalogueId) {
        this.catalogueId = catalogueId;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    private void initHasAnyPlans(){
        // True when the product has at least one plan mapping of any type.
        this.hasAnyPlans = !CatalogueController.getInstance().getProductPlanMappings(getProductId()).isEmpty();
    }

    // plan type 1: free trial
    private void initHasFreePlans(){
        ArrayList<Plan> plans = CatalogueController.getInstance().getPlansByProduct(getProductId(), 1);
        this.hasFreePlans = !plans.isEmpty();
    }

    // plan type 2: paid
    private void initHasPaidPlans(){
        ArrayList<Plan> plans = CatalogueController.getInstance().getPlansByProduct(getProductId(), 2);
        this.hasPaidPlans = !plans.isEmpty();
    }

    /**
     * Marks the product purchased only when a subscription exists and its plan resolves to a type
     * other than 1. A free-trial subscription, a missing subscription or an unknown plan leaves
     * isPurchased false.
     */
    private void initIsPurchased() {
        UserPlanSubscription subscription = ProductManager2.getInstance().findSubscription(getCatalogueId(), getCategoryId(), getProductId());
        if(subscription != null){
           Plan plan = PlanManager.getInstance().getPlan(subscription.getPlanId());
           if(plan != null){
              if(plan.getPlanTypeId() != 1)
                  isPurchased = true;
           }
        }
    }

    /**
     * These three helpers split products with plans by type: only paid, only free, or both. When a
     * product has neither type, all three return false.
     */
    public boolean hasOnlyPaidPlans(){
        return hasPaidPlans() && !hasFreePlans();
    }

    public boolean hasOnlyFreePlans(){
        return hasFreePlans() && !hasPaidPlans();
    }

    public boolean hasBothFreeAndPaidPlans(){
        return  hasFreePlans() && hasPaidPlans();
    }

    private void initIsPremium() {
        // Premium requires all three conditions: the product is in the current catalogue
        // subscription, the user is not subscribed to that catalogue, and at least one paid plan
        // exists.
        isPremium = isCurrentCatalogueSubscription() && !isUserCatalogueSubscribed() && hasPaidPlans();
    }

    private void initCosts() {
        //If current catalogue subscription, or user already purchased the product,
        // or if product has only Free Trial plans, then no need to set cost
        cost = null;
        costPromotional =null;
        if(isCurrentCatalogueSubscription()) return;
        if(isPurchased(false) || !hasPaidPlans()) return;

        ArrayList<Plan> plans = CatalogueController.getInstance().getPlansByProduct(getProductId(), 2);

        if(plans.isEmpty()) return;
        // The country is read from stored settings with an empty default, and is mapped to the
        // currency symbol that prefixes each amount.
        String country = SettingsManager.getInstance().getString("USER_COUNTRY","");
        String currency = LoginController.getInstance().getCurrencySymbol(country);

        // Only the first paid plan returned is priced. Its amount and promotional amount are
        // formatted by StringUtils and prefixed with the currency symbol.
        double productPrice = plans.get(0).getPlanAmount();
        cost = currency+StringUtils.formatNumberWithoutDecimals(productPrice);
        double productDiscount = plans.get(0).getPromotionalPlanAmount();
        // A promotional amount of 0 or less means no promotion, so costPromotional stays null.
        costPromotional = productDiscount > 0d ? currency+StringUtils.formatNumberWithoutDecimals(productDiscount) : null;
    }

    private void initSessionCount() {
        // Purchased products show no session text.
        if(isPurchased(false)){
            sessionCount = null;
            return;
        }

        // Only products that are not new and offer both free-trial and paid plans get session
        // text, taken from the first free-trial plan's description. Every other path ends with
        // null.
        if(hasBothFreeAndPaidPlans() && !isNew() ){
            ArrayList<Plan> plans = CatalogueController.getInstance().getPlansByProduct(getProductId(), 1);
            if(!plans.isEmpty()){
                String planDescription  = plans.get(0).getPlanDescription();
                sessionCount = planDescription;
                return;
            }
        }

        sessionCount = null;
    }

    public int getProductProgress() {
        return productProgress;
    }

    public void initProgressDrawable(){
        // Exactly 100 selects the complete background; anything else selects the normal one.
        this.progressDrawableRes = productProgress == 100 ? R.drawable.course_progressbar_complete_selector_bg : R.drawable.course_progressbar_selector_bg;
    }

    /**
     * Public, so a caller can refresh progress and its drawable after construction. It reads the
     * current ids, so changing them through setters first changes the lookup.
     */
    public void initProductProgress(){
        productProgress = ProgressUploader.getInstance().getBotCount(productId, categoryId, catalogueId);
        initProgressDrawable();
    }

    public int getProgressDrawableRes(){
        return progressDrawableRes;
    }
}
