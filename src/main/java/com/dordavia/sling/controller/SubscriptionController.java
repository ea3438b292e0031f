/*
 * Keeps the user's plans and plan subscriptions in step with the server and answers subscription
 * questions for the rest of the app from the local stores. Plan fetches, payment posts and
 * unsubscribe calls are sent through ServiceRequests with request codes 9184, 9141 and 9177. Their
 * results come back through eventNotify, because the single instance registers itself on event
 * channel 3 when the class is loaded. A successful plan fetch is handed to a background task that
 * wipes and rebuilds the plan, mapping and subscription stores and reschedules expiry tasks. The
 * remaining methods read those stores, or user settings, to decide trial, paid, expiry and
 * live-session lock state.
 */
package com.dordavia.sling.controller;

import android.os.AsyncTask;
import android.util.Log;

import com.framework.core.events.EventListener;
import com.framework.core.events.EventManager;
import com.framework.core.logging.AppLogger;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.communication.ServerEndpoints;
import com.dordavia.sling.communication.ServiceRequests;
import com.dordavia.sling.communication.WebServiceResult;
import com.dordavia.sling.database.FortumoConfigManager;
import com.dordavia.sling.database.PlanManager;
import com.dordavia.sling.database.ProductManager;
import com.dordavia.sling.database.ProductManager2;
import com.dordavia.sling.database.ProductPlanMappingStore;
import com.dordavia.sling.database.UserSession;
import com.dordavia.sling.model.CatalogueConfiguration;
import com.dordavia.sling.model.Plan;
import com.dordavia.sling.model.PlanSubscription;
import com.dordavia.sling.model.UpdateUserLiveSessionCountRequest;
import com.dordavia.sling.model.UserPlanSubscription;
import com.dordavia.sling.model.catalogue.Catalogue;
import com.dordavia.sling.model.catalogue.ProductPlanMapping;
import com.dordavia.sling.model.catalogue.ResPlanSubscriptions;
import com.dordavia.sling.model.payment.PurchaseRequest;
import com.dordavia.sling.service.SubscriptionExpiryService;
import com.dordavia.sling.ui.ServiceInvoker;
import com.dordavia.sling.util.JsonUtils;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.SlingTaskHelper;
import com.dordavia.sling.util.StringUtils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;

public class SubscriptionController implements EventListener
{
    /**
     * Created eagerly, so the listener registration in the constructor happens once, when the
     * class is first loaded, before any caller can use the instance.
     */
    private static final SubscriptionController instance = new SubscriptionController();

    public static SubscriptionController getInstance()
    {
        return instance;
    }

    /**
     * Private, so the static instance is the only listener this class puts on the channel and no
     * plan result is handled twice.
     */
    private SubscriptionController()
    {
        registerEventListener();
    }

    private void registerEventListener()
    {
        // Without this registration eventNotify is never called, so plan, payment and unsubscribe
        // responses would be dropped.
        EventManager.getInstance().getChannel(3).register(this, 1000);
    }

    public void fetchPlans(boolean enqueue)
    {
        fetchPlansAndSubscriptions(enqueue, false);
    }

    /**
     * Always takes the executeRequest path, because isPostPaymentFetch is false; the post-payment
     * branch in eventNotify calls this.
     */
    public void fetchPlansOnce()
    {
        fetchPlansAndSubscriptions(false, false);
    }

    /**
     * The enqueue argument is not read here; only isPostPaymentFetch picks enqueueRequest over
     * executeRequest. Both paths tag the request with 9184, which is the code eventNotify matches
     * to parse the plan response.
     */
    public void fetchPlansAndSubscriptions(boolean enqueue, boolean isPostPaymentFetch)
    {
        // Users who are not the default type never fetch plans, so their stores are never rebuilt
        // by this class.
        if (!UtterApp.isDefaultUserType)
        {
            return;
        }
        final String userName = UserSession.getInstance().getUserName();
        // The catalogue id is part of the request URL, so without a catalogue there is nothing to
        // ask for.
        Catalogue catalogue = CatalogueController.getInstance().getFirstCatalogue();
        if(catalogue == null)
        {
            AppLogger.log(Log.DEBUG, "SubscriptionController", "Cancelling getPlansAndSubscriptions since catalogue null");
            return;
        }

        if(StringUtils.isNullOrEmpty(userName))
        {
            AppLogger.log(Log.DEBUG, "SubscriptionController", "Cancelling getPlansAndSubscriptions since user not set");
            return;
        }

        // The URL template takes the user name and then the catalogue id, in that order.
        String endpointUrl = String.format(ServerEndpoints.DeviceApiUrls.GET_PLANS.getUrl(), userName, catalogue.getCatalogueId());
        final HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        if (isPostPaymentFetch)
        {
            ServiceRequests.enqueueRequest(endpointUrl, (HashMap) null, headers, 9184, false);
        }
        else
        {
            ServiceRequests.executeRequest(endpointUrl, (HashMap) null, headers, 9184, false);
        }
    }

    public void postLiveSessionCount(UpdateUserLiveSessionCountRequest request)
    {
        // Same user-type gate as the plan fetch, so other user types never report session counts.
        if (!UtterApp.isDefaultUserType)
        {
            return;
        }
        String postBody = JsonUtils.toJson(request);
        final HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        // Sent over the secure request path, and the 9185 code has no case in eventNotify, so its
        // response gets the default result of 3.
        ServiceRequests.executeSecureRequest(ServerEndpoints.DeviceApiUrls.POST_SAVE_LIVE_SESSION_COUNT.getUrl(), postBody, headers, 9185, false);

    }

    /**
     * True stores the EXPIRED ordinal and false stores ACTIVATED; nothing is saved when there is
     * no current subscription.
     */
    public void setSubscriptionExpired(boolean isTrialPlanExpired)
    {
        UserPlanSubscription activeSubscription = ProductManager2.getInstance().getCurrentSubscription();
        if(activeSubscription != null)
        {
            activeSubscription.setUserPlanSubscriptionStatus((isTrialPlanExpired) ? PlanSubscription.UserPlanSubscriptionStatus.EXPIRED.ordinal() : PlanSubscription.UserPlanSubscriptionStatus.ACTIVATED.ordinal());
            ProductManager2.getInstance().saveSubscription(activeSubscription);
        }
    }

    public boolean hasNoSubscription()
    {
        UserPlanSubscription activeSubscription = ProductManager2.getInstance().getCurrentSubscription();
        if(activeSubscription == null)
        {
            return true;
        }
        return false;
    }

    /**
     * Both branches send to the same payment URL under code 9141, which eventNotify uses to read
     * back the payment result and trigger a refresh.
     */
    public void postInAppPurchase(PurchaseRequest request, boolean enqueue)
    {
        String postBody = JsonUtils.toJson(request);
        AppLogger.log(Log.INFO, "SubscriptionController", "Payment Request : " + postBody);
        final HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        if (enqueue)
        {
            ServiceRequests.enqueueRequest(ServerEndpoints.DeviceLambdaUrls.POST_PAYMENT.getUrl(), postBody, headers, 9141, true);
        }
        else
        {
            ServiceRequests.executeRequest(ServerEndpoints.DeviceLambdaUrls.POST_PAYMENT.getUrl(), postBody, headers, 9141, false, true);
        }
    }

    /**
     * The expiry timestamp is compared with System.currentTimeMillis, so it is read as epoch
     * milliseconds. A timestamp equal to now is still not expired, and no subscription counts as
     * not expired.
     */
    public boolean isSubscriptionExpired()
    {
        UserPlanSubscription activeSubscription = getActiveSubscription();
        if(activeSubscription != null)
        {
            long currentTS = System.currentTimeMillis();

            boolean isExpired = currentTS > activeSubscription.getSubscriptionExipryTs();

            if(isExpired)
            {
                return true;
            }
        }
        return false;
    }

    public UserPlanSubscription getActiveSubscription()
    {
        UserPlanSubscription activeSubscription = ProductManager2.getInstance().getCurrentSubscription();
        return activeSubscription;
    }

    public UserPlanSubscription findSubscription(int catalogueId, int productId, int planId)
    {
        return ProductManager2.getInstance().findSubscription(catalogueId, productId, planId);
    }

    public void setHasPaidPlan(boolean hasPaidPlan)
    {
        UserSettingsController.getInstance().setPaidUser(hasPaidPlan);
    }

    /**
     * Delegates to user settings; the result comes from isPaidUser2 and not from the subscription
     * store.
     */
    public boolean isTrialUsed()
    {
        return UserSettingsController.getInstance().isPaidUser2();
    }

    /**
     * Reads a user-settings flag and not the subscription store, so it can disagree with
     * getActiveSubscription until settings are updated.
     */
    public boolean hasActiveSubscription()
    {
        return UserSettingsController.getInstance().isUserCatalogueSubscription();
    }

    /**
     * True when a stored plan costs more than the plan of the current subscription. Without a
     * current plan, any stored plan counts.
     */
    public boolean isUpgradeAvailable()
    {
        UserPlanSubscription subscription = getActiveSubscription();
        // With no subscription, or a plan id that the plan store cannot find, currentPlan stays
        // null and the first stored plan returns true.
        Plan currentPlan = subscription == null ? null : getPlan(subscription.getPlanId());
        ArrayList<Plan> plans = PlanManager.getInstance().getAvailablePlans();
        // A null list and an empty list both give false.
        if (plans != null)
        {
            for (Plan plan : plans)
            {
                if (currentPlan == null || plan.getPlanAmount() > currentPlan.getPlanAmount())
                {
                    return true;
                }
            }
        }
        return false;
    }

    public Plan getPlan(int id)
    {
        return PlanManager.getInstance().getPlan(id);
    }

    public void setEverPaid(boolean everPaid)
    {
        UserSettingsController.getInstance().setPaidUserEver(everPaid);
    }

    /**
     * Backed by the ever-paid flag, which storePlanSubscriptions writes from the server's everPaid
     * field.
     */
    public boolean hasFreeSessionsLeft()
    {
        return UserSettingsController.getInstance().isPaidUserEver2();
    }

    /**
     * The plan id is turned into a string, so the JSON body carries both values as strings. Code
     * 9177 links the response to the unsubscribe case in eventNotify.
     */
    public void unsubscribePlan(String userName, int planId)
    {
        String[] keys = {"userName", "planId"};
        String[] values = {userName, planId + ""};
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");
        String body = JsonUtils.toJson(JsonUtils.toJsonObject(keys, values));
        ServiceRequests.executeRequest(ServerEndpoints.PaymentUrls.POST_UNSUBSCRIBE_PLAN.getUrl(), body, headers, 9177, true, true);
    }

    /**
     * Returns 3 for codes this class does not handle, 1 for every plan response and 2 for
     * unsubscribe or payment results of type 0 or 1. Other result types for those two codes keep
     * 3.
     */
    @Override
    public int eventNotify(int requestCode, Object attachment)
    {
        int mResultCode = 3;
        switch(requestCode)
        {
            case 9184:
            {
                mResultCode = 1;
                WebServiceResult webServiceResult = (WebServiceResult) attachment;
                // Type 0 means a response arrived and its HTTP status is checked; type 1 is
                // handled as a failed request.
                switch(webServiceResult.getType())
                {
                    case 0:
                        if(webServiceResult.getStatusCode() == HttpURLConnection.HTTP_OK)
                        {
                            AppLogger.log(Log.INFO, "SubscriptionController", "Plans Received");
                            // A null parse result, such as from a malformed body, is reported the
                            // same way as a non-200 status.
                            ResPlanSubscriptions mResPlanSubscriptions = JsonUtils.fromJson(webServiceResult.getBody().toString(), ResPlanSubscriptions.class);

                            if(null != mResPlanSubscriptions)
                            {
                                // Parsing happens on this thread, but storing runs in
                                // PlansFetchTask because it clears and rewrites several stores.
                                new PlansFetchTask(requestCode).execute(mResPlanSubscriptions);
                            }
                            else
                            {
                                AppLogger.log(Log.INFO, "SubscriptionController", "Get Plans Empty or JSON Error");
                                ServiceInvoker.invokeService(8, 109, null);
                            }
                        }
                        else
                        {
                            AppLogger.log(Log.INFO, "SubscriptionController", "Failed to get Plans ");
                            ServiceInvoker.invokeService(8, 109, null);
                        }
                        break;

                    case 1:
                        // After this the flow reaches the default label, which only breaks.
                        AppLogger.log(Log.INFO, "SubscriptionController", "Failed to get Plans ");
                        ServiceInvoker.invokeService(8, 109, null);

                    default:
                        break;
                }
            }
            break;

            case 9177:
            {
                WebServiceResult result = (WebServiceResult) attachment;
                switch(result.getType())
                {
                    case 0:
                        if(result.getStatusCode() != HttpURLConnection.HTTP_OK)
                        {
                            AppLogger.log(Log.INFO, "SubscriptionController", "POST_UNSUBSCRIBE_PLAN Failue with response code : " + result.getStatusCode());
                            ServiceInvoker.invokeService(8, 218, null);
                        }
                        else
                        {
                            AppLogger.log(Log.INFO, "SubscriptionController", "POST_UNSUBSCRIBE_PLAN Success");
                            // Local subscription state is updated only after the server confirms
                            // with HTTP 200; a failure leaves the stores untouched.
                            ProductManager2.getInstance().updateSubscriptionState(false);
                            ServiceInvoker.invokeService(8, 217, null);
                        }
                        mResultCode = 2;
                        break;

                    case 1:
                        AppLogger.log(Log.INFO, "SubscriptionController", "POST_UNSUBSCRIBE_PLAN Failue");
                        ServiceInvoker.invokeService(8, 218, null);
                        mResultCode = 2;
                        break;

                    default:
                        break;
                }
                break;
            }

            case 9141:
            {
                WebServiceResult result = (WebServiceResult) attachment;
                switch(result.getType())
                {
                    case 0:
                        if(result.getStatusCode() != HttpURLConnection.HTTP_OK)
                        {
                            AppLogger.log(Log.INFO, "SubscriptionController", "POST_IN_APP_PURCHASE ERROR");
                            ServiceInvoker.invokeService(18, 228, null);
                        }
                        else
                        {
                            // The response body is parsed back into a PurchaseRequest, so its user
                            // name and payment status come from the server reply, not from the
                            // request that was sent.
                            PurchaseRequest purchaseRequest = JsonUtils.fromJson(result.getBody().toString(), PurchaseRequest.class);
                            AppLogger.log(Log.DEBUG, "SubscriptionController", "POST_IN_APP_PURCHASE success for user : " + purchaseRequest.getUserName());
                            // Only the SUCCESS ordinal counts as paid; any other status is
                            // reported through the 227 path with the parsed request attached.
                            if(purchaseRequest.getmPaymentStatus() == PaymentController.PaymentStatus.SUCCESS.ordinal())
                            {
                                String postPaymentFetchUser = purchaseRequest.getUserName();
                                String currentUser = UserSession.getInstance().getUserName();
                                // Refreshes plans and payment history only if the paying user is
                                // still the one in session. A user switch during the payment call
                                // would otherwise load the new user's data based on the old user's
                                // payment.
                                if (postPaymentFetchUser.equals(currentUser))
                                {
                                    SubscriptionController.getInstance().fetchPlansOnce();
                                    PaymentController.getInstance().fetchPaymentHistory();
                                }
                                // The success notice is sent even when the refresh was skipped for
                                // a different user.
                                ServiceInvoker.invokeService(18, 226, purchaseRequest);
                            }
                            else
                            {
                                ServiceInvoker.invokeService(18, 227, purchaseRequest);
                            }

                        }
                        mResultCode = 2;
                        break;

                    case 1:
                        AppLogger.log(Log.INFO, "SubscriptionController", "POST_IN_APP_PURCHASE ERROR");
                        ServiceInvoker.invokeService(18, 228, null);
                        mResultCode = 2;
                        break;

                    default:
                        break;
                }
                break;
            }

            default:
                break;
        }
        return mResultCode;
    }

    /**
     * Carries the request code through the background step so onPostExecute can pass it on with
     * the completion notice.
     */
    private class PlansFetchTask extends AsyncTask<ResPlanSubscriptions, Integer, Integer>
    {
        int requestCode = -1;

        public PlansFetchTask(int reqId)
        {
            requestCode = reqId;
        }

        /**
         * Runs off the main thread. It stores only the first argument, so execute must be given
         * exactly one response.
         */
        @Override protected Integer doInBackground(ResPlanSubscriptions... params)
        {
            storePlanSubscriptions(params[0]);
            return requestCode;
        }

        /**
         * Runs on the main thread after storing is done, so listeners of the 108 notice see the
         * rebuilt stores.
         */
        @Override protected void onPostExecute(Integer result)
        {
            notifyResult(result);
        }

        protected void notifyResult(Integer result)
        {
            ServiceInvoker.invokeService(8, 108, result);
        }
    }

    /**
     * Rebuilds all local plan state from one server response: the stores are cleared first, so
     * plans, mappings or subscriptions missing from the response do not survive. A null plan list,
     * or null product lists inside a plan, would throw here.
     */
    private void storePlanSubscriptions(ResPlanSubscriptions planSubscriptionsWrapper)
    {
        String userName = UserSession.getInstance().getUserName();
        ArrayList<PlanSubscription> mPlanSubscriptions = planSubscriptionsWrapper.getPlanList();
        PlanManager.getInstance().clearPlans();
        ProductPlanMappingStore.getInstance().clearMappings();
        ProductManager2.getInstance().clearSubscriptions();
        // Every previously scheduled expiry task is cancelled before the loop schedules new ones
        // from the response. Without this, tasks for subscriptions that are gone would still fire.
        SlingTaskHelper.cancelAllTasks(UtterApp.appContext, SubscriptionExpiryService.class);
        CatalogueConfiguration config = new CatalogueConfiguration(planSubscriptionsWrapper.getDefaultPlanId(),
                                                                   planSubscriptionsWrapper.getPopularPlanId(),
                                                                   planSubscriptionsWrapper.getTrialSessionLabel(),
                                                                   planSubscriptionsWrapper.getPaidSessionLabel(),
                                                                   planSubscriptionsWrapper.getTopupSessionLabel());
        // Stored as JSON under the key that getCatalogueConfiguration reads.
        saveCatalogueConfiguration(JsonUtils.toJson(config));
        setEverPaid(planSubscriptionsWrapper.isEverPaid());
        // Becomes true once any plan whose type is not 1 has at least one subscribed product; it
        // is saved as the paid-plan flag at the end.
        boolean found = false;
        int size = mPlanSubscriptions.size();
        for(int i = 0; i < size; i++)
        {
            PlanSubscription subscription = mPlanSubscriptions.get(i);
            // Every plan in the response is saved, whether or not the user is subscribed to it.
            PlanManager.getInstance().savePlan(subscription);
            if(subscription.getFortumoConfig() != null)
            {
                FortumoConfigManager.getInstance().saveFortumoConfig(subscription.getFortumoConfig());
            }

            ArrayList<Integer> productIds = subscription.getAvailbleForProducts();
            int size2 = productIds.size();
            for(int k = 0; k < size2; k++)
            {
                // Flag 1 marks a product the plan is offered for. Plan ids arrive as strings, and
                // a non-numeric id throws NumberFormatException here, which ends storing part way
                // through.
                ProductPlanMapping productPlanMapping = new ProductPlanMapping(Integer.parseInt(subscription.getPlanId()),
                                                                               productIds.get(k),
                                                                               1);
                ProductPlanMappingStore.getInstance().saveMapping(productPlanMapping);
            }

            ArrayList<PlanSubscription> subscribedTopics = subscription.getSubscribedProducts();
            int size3 = subscribedTopics.size();
            for(int j = 0; j < size3; j++)
            {
                PlanSubscription topic = subscribedTopics.get(j);

                if(!found && (subscription.getPlanType() != 1))
                {
                    found = true;
                }

                // Maps the subscribed product ids to category ids. Keys become the topic id and
                // values the product id stored on each subscription, so each category gets one
                // mapping and one subscription row.
                HashMap<Integer, Integer> topicsMap = ProductManager.getInstance().getCategoryIdsByProductIds(topic.getProductIds());
                for(int topicId : topicsMap.keySet())
                {
                    // Flag 0 marks a topic the user is actually subscribed to, as opposed to the
                    // offer mappings saved with flag 1.
                    ProductPlanMapping productPlanMapping = new ProductPlanMapping(Integer.parseInt(subscription.getPlanId()),
                                                                                   topicId,
                                                                                   0);
                    ProductPlanMappingStore.getInstance().saveMapping(productPlanMapping);

                    UserPlanSubscription userPlanSubscription = new UserPlanSubscription(userName,
                                                                                         Integer.parseInt(subscription.getPlanId()),
                                                                                         topic.getSubscriptionStartTS(),
                                                                                         topic.getSubscriptionEndTS(),
                                                                                         topic.getCompletedLiveSessions(),
                                                                                         topic.getCompletedBotSessions(),
                                                                                         topic.getPlanState(),
                                                                                         planSubscriptionsWrapper.getCatalogueId(),
                                                                                         topicsMap.get(topicId),
                                                                                         topicId,
                                                                                         topic.isRenewal(),
                                                                                         subscription.getPlanType());
                    ProductManager2.getInstance().saveSubscription(userPlanSubscription);
                }
                // The tag is built from user and plan only. For user u1 on plan 5, every topic in
                // that plan schedules under "TASK_SUBSCRIPTION_EXPIRY_u1_5", each with its own end
                // timestamp.
                String expiryTaskTag = "TASK_SUBSCRIPTION_EXPIRY_" + userName + "_" + subscription.getPlanId();
                SlingTaskHelper.scheduleSubscriptionExpiryTask(UtterApp.appContext, topic.getSubscriptionEndTS(), expiryTaskTag);
            }
        }

        //Save User Settings
        setHasPaidPlan(found);
    }

    /**
     * Increments the completed live-session count locally and then reports it to the server, but
     * only when the user-settings flag says there is an active subscription.
     */
    public void syncLiveSessionCount()
    {
        int count = 1;
        int planId = -1;
        int catalogueId = -1;

        ArrayList<UserPlanSubscription> activeSubscriptions = new ArrayList<UserPlanSubscription>();

        boolean areWeTreatingTrialUserAsSubscriber = SubscriptionController.getInstance().hasActiveSubscription();

        if(areWeTreatingTrialUserAsSubscriber)
        {
            // All stored subscriptions are tried first; the status-1 query runs only when none are
            // stored at all.
            activeSubscriptions = ProductManager2.getInstance().getAllSubscriptions();

            if(activeSubscriptions.isEmpty())
            {
                activeSubscriptions = ProductManager2.getInstance().getSubscriptionsByStatus(1);
            }
            if(!activeSubscriptions.isEmpty())
            {
                planId = activeSubscriptions.get(0).getPlanId();
                // The new count is taken from the first subscription and written to all of them.
                // For example, a first count of 3 gives 4 on every subscription, whatever their
                // own counts were.
                count = activeSubscriptions.get(0).getCompletedLiveSessionCount() + 1;
                for(UserPlanSubscription subscription : activeSubscriptions)
                {
                    subscription.setCompletedLiveSessionCount(count);
                }

                /*Persist updated count*/
                ProductManager2.getInstance().saveSubscriptions(activeSubscriptions);

                /*In any case if first catalog is null or planId is -1, then do not try to update*/
                if(CatalogueController.getInstance().getFirstCatalogue() != null)
                {
                    // The catalogue id stays -1 without a catalogue. The local count is still
                    // saved above, but nothing is sent to the server.
                    catalogueId = CatalogueController.getInstance().getFirstCatalogue().getCatalogueId();
                }

                if((-1 != planId) && (-1 != catalogueId))
                {
                    /*Now try to change count at your backend*/
                    postLiveSessionCount(new UpdateUserLiveSessionCountRequest(catalogueId, -1, count, planId, UserSession.getInstance().getUserName()));
                }
            }
        }
    }

    /**
     * Precedence: any expired (blocking) subscription means not locked.
     * Next comes the first status-4 subscription, checked with true, then the status-1
     * subscription, checked with false. With none of these, the result is false.
     */
    public boolean isLiveSessionLocked2()
    {
        // Stays false when no subscription is chosen, so a missing subscription never locks live
        // sessions.
        boolean isbock = false;
        if(SubscriptionController.getInstance().hasActiveSubscription())
        {
            // Fetched before the expired check, but it is only used when there are no status-4
            // subscriptions.
            UserPlanSubscription mainSubscription = ProductManager2.getInstance().getSubscriptionByStatus(1);

            ArrayList<UserPlanSubscription> renewalSubscriptions = ProductManager2.getInstance().getSubscriptionsByStatus(4);
            //Checking if other blocking subscriptions exsit
            ArrayList<UserPlanSubscription> otherBlockingSubscriptions = ProductManager2.getInstance().getExpiredSubscriptions();
            if(!otherBlockingSubscriptions.isEmpty())
            {
                return Boolean.FALSE;
            }

            if(!renewalSubscriptions.isEmpty())
            {
                isbock = renewalSubscriptions.get(0).isLiveSessionLocked(true);

            }
            else if(mainSubscription != null)
            {
                isbock = mainSubscription.isLiveSessionLocked(false);
            }
        }
        else
        {
            //Checking if other blocking subscription exists. If it exists , we cannot lock Live Session
            ArrayList<UserPlanSubscription> otherBlockingSubscriptions = ProductManager2.getInstance().getExpiredSubscriptions();
            if(!otherBlockingSubscriptions.isEmpty())
            {
                return Boolean.FALSE;
            }

            // Without the active-subscription flag, status-4 subscriptions are not looked at; only
            // the status-1 subscription decides.
            UserPlanSubscription mainSubscription = ProductManager2.getInstance().getSubscriptionByStatus(1);
            if(mainSubscription != null)
            {
                isbock = mainSubscription.isLiveSessionLocked(false);
            }

        }
        return isbock;
    }

    /**
     * Uses the same precedence as isLiveSessionLocked2 to choose which subscription supplies the
     * button text. The result is an empty string whenever an expired subscription exists or no
     * subscription is chosen.
     */
    public String getPracticeButtonSubText()
    {
        String subtext = "";
        if(SubscriptionController.getInstance().hasActiveSubscription())
        {
            UserPlanSubscription mainSubscription = ProductManager2.getInstance().getSubscriptionByStatus(1);
            ArrayList<UserPlanSubscription> other = ProductManager2.getInstance().getExpiredSubscriptions();
            ArrayList<UserPlanSubscription> renewalSubscriptions = ProductManager2.getInstance().getSubscriptionsByStatus(4);
            if(!other.isEmpty())
            {
                return subtext;
            }

            if(!renewalSubscriptions.isEmpty())
            {
                // True is passed for the status-4 subscription and false for status 1, matching
                // the flags used by the lock check.
                subtext = renewalSubscriptions.get(0).getPracticeWithExpertButtonSubText(true);
            }
            else if(mainSubscription != null)
            {
                subtext = mainSubscription.getPracticeWithExpertButtonSubText(false);
            }
        }
        else
        {
            //Checking if other blocking subscriptions exist
            ArrayList<UserPlanSubscription> other = ProductManager2.getInstance().getExpiredSubscriptions();
            if(!other.isEmpty())
            {
                return subtext;
            }

            UserPlanSubscription mainSubscription = ProductManager2.getInstance().getSubscriptionByStatus(1);
            if(mainSubscription != null)
            {
                subtext = mainSubscription.getPracticeWithExpertButtonSubText(false);
            }
        }
        return subtext;
    }

    public CatalogueConfiguration getCatalogueConfiguration()
    {
        // An absent setting falls back to an empty string, which gives null here and never reaches
        // the JSON parser.
        String configurationJson = SettingsManager.getInstance().getString("CATALOGUE_CONFIGURATION", "");
        if(StringUtils.isNullOrEmpty(configurationJson))
        {
            return null;
        }

        CatalogueConfiguration configuration = JsonUtils.fromJson(configurationJson, CatalogueConfiguration.class);
        return configuration;
    }

    public void saveCatalogueConfiguration(String configurationJson)
    {
        // Overwrites the stored configuration as a whole; storePlanSubscriptions calls this on
        // every successful plan fetch.
        SettingsManager.getInstance().putString("CATALOGUE_CONFIGURATION", configurationJson);
    }
}
