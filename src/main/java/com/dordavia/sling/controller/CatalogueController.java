/*
 * Keeps the locally stored catalogue data in step with the server and answers UI queries about
 * catalogues, categories, products, chapters, trends and plans. A single, eagerly built instance
 * registers with an EventManager channel. Request methods send calls through ServiceRequests with
 * a numeric tag, and eventNotify handles the responses by that same tag. A catalogue response
 * (9149) stores catalogues, categories and products, then requests the topics of each catalogue
 * (9180); saveCatalogueTopics stores those topics on a background task and uses them to queue bot
 * downloads. Current catalogue, category and product ids and several feature flags are kept in
 * SettingsManager, while the selected catalogue id is held only on the singleton.
 */
package com.dordavia.sling.controller;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.framework.core.events.EventListener;
import com.framework.core.events.EventManager;
import com.framework.core.logging.AppLogger;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.communication.ServerEndpoints;
import com.dordavia.sling.communication.ServiceRequests;
import com.dordavia.sling.communication.WebServiceRequest;
import com.dordavia.sling.communication.WebServiceResult;
import com.dordavia.sling.database.BotCompletionStore;
import com.dordavia.sling.database.CatalogueManager;
import com.dordavia.sling.database.CategoryManager;
import com.dordavia.sling.database.ChapterManager;
import com.dordavia.sling.database.DownloadFileManager;
import com.dordavia.sling.database.PlanManager;
import com.dordavia.sling.database.ProductManager;
import com.dordavia.sling.database.ProductPlanMappingStore;
import com.dordavia.sling.database.ProgressUploader;
import com.dordavia.sling.database.TrendManager;
import com.dordavia.sling.database.UserCatalogueStore;
import com.dordavia.sling.database.UserSession;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.util.StoreLinks;
import com.dordavia.sling.util.JsonUtils;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.model.Plan;
import com.dordavia.sling.model.Trend;
import com.dordavia.sling.model.TrendCategory;
import com.dordavia.sling.model.UserProductProgress;
import com.dordavia.sling.model.catalogue.Catalogue;
import com.dordavia.sling.model.catalogue.CatalogueTopicsResponse;
import com.dordavia.sling.model.catalogue.Category;
import com.dordavia.sling.model.catalogue.Chapter;
import com.dordavia.sling.model.catalogue.DeviceCatalogueResponse;
import com.dordavia.sling.model.catalogue.GroupConfigResponse;
import com.dordavia.sling.model.catalogue.HelpItem;
import com.dordavia.sling.model.catalogue.PaymentReminderItem;
import com.dordavia.sling.model.catalogue.Product;
import com.dordavia.sling.model.catalogue.ProductChapter;
import com.dordavia.sling.model.catalogue.ProductPlanMapping;
import com.dordavia.sling.model.catalogue.SecondWalkthroughItem;
import com.dordavia.sling.model.catalogue.TopicInfo;
import com.dordavia.sling.model.catalogue.UnlockCourseResponse;
import com.dordavia.sling.model.catalogue.UserCatalogue;
import com.dordavia.sling.model.viewmodel.CatalogueViewModel;
import com.dordavia.sling.model.viewmodel.CategoryViewModel;
import com.dordavia.sling.model.viewmodel.ProductViewModel;
import com.dordavia.sling.ui.ServiceInvoker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Manages product catalogues, plans and catalogue unlocking,
 * updating the stored catalogues from the server
 */
public class CatalogueController implements EventListener {

    /**
     * Built when the class is initialised, so the constructor's event registration has already run
     * before any request method on the instance can be called.
     */
    private static CatalogueController instance = new CatalogueController();
    /**
     * Held only in memory on the singleton and starts at -1. Unlike the current ids further down,
     * it is not written to SettingsManager.
     */
    private int selectedCatalogueId = -1;

    public static CatalogueController getInstance() {
        return instance;
    }

    private CatalogueController() {
        // eventNotify is the only place in this class where responses to its requests are handled,
        // so the listener must be registered before any request is made.
        registerForEvents();
    }

    private void registerForEvents() {
        EventManager.getInstance().getChannel(3).register(this, 1000);
    }

    /**
     * public api to fetch catalogues from storage
     */
    public ArrayList<Catalogue> getCatalogues() {
        // A null result from the manager becomes an empty list. Callers such as getFirstCatalogue,
        // getSecondWalkthroughItems and getTopicInfo therefore test isEmpty without a null check.
        ArrayList<Catalogue> catalogues = CatalogueManager.getInstance().getCatalogues();
        if (catalogues == null) catalogues = new ArrayList<>();
        return catalogues;
    }

    public ArrayList<CatalogueViewModel> getSortedCatalogueViewModels() {

        // The manager's list is sorted in place and then wrapped into view models.
        ArrayList<Catalogue> list = CatalogueManager.getInstance().getCatalogues();
        // premium catalogues first
        Collections.sort(list, new Comparator<Catalogue>() {
            @Override
            public int compare(Catalogue o1, Catalogue o2) {
                // Comparing o2 before o1 puts premium catalogues first. Collections.sort is
                // stable, so catalogues keep their stored order within each group; for example, [A
                // plain, B premium, C plain, D premium] becomes [B, D, A, C].
                return Boolean.compare(o2.isPremiumCatalogue(), o1.isPremiumCatalogue());
            }
        });


        ArrayList<CatalogueViewModel> viewModels = new ArrayList<>();
        for (Catalogue catalogue : list) {
            viewModels.add(new CatalogueViewModel(catalogue));
        }
        return viewModels;
    }

    public ArrayList<CatalogueViewModel> getCatalogueViewModels() {
        // Only the manager's premium catalogues are wrapped, so non-premium ones never appear
        // here, in contrast with getSortedCatalogueViewModels.
        ArrayList<Catalogue> list = CatalogueManager.getInstance().getPremiumCatalogues();
        ArrayList<CatalogueViewModel> viewModels = new ArrayList<>();
        for (Catalogue catalogue : list) {
            viewModels.add(new CatalogueViewModel(catalogue));
        }
        return viewModels;
    }


    public ArrayList<CategoryViewModel> getCategoryViewModels(int catalogueId) {
        // Each Category becomes one CategoryViewModel, in the order the manager returns them.
        ArrayList<Category> categories = CategoryManager.getInstance().getCategories(catalogueId);
        ArrayList<CategoryViewModel> viewModels = new ArrayList<>();
        for (Category category : categories) {
            viewModels.add(new CategoryViewModel(category));
        }
        return viewModels;
    }

    public ArrayList<ProductViewModel> getProductViewModels(int catalogueId, int categoryId, boolean showTrendCount, boolean isMainCategory) {
        // Products are looked up by categoryId alone. catalogueId and the two flags are only
        // passed through to each ProductViewModel.
        ArrayList<Product> products = ProductManager.getInstance().getProductsByCategory(categoryId);
        ArrayList<ProductViewModel> viewModels = new ArrayList<>();
        for (Product product : products) {
            viewModels.add(new ProductViewModel(product, catalogueId, categoryId, showTrendCount, isMainCategory));
        }
        return viewModels;
    }

    /**
     * requests a catalogue update for the default user_type
     */
    public void updateCataloguesIfEnabled() {


        // UtterApp.isDefaultUserType is read at call time, and requestCatalogueUpdate checks it
        // again before building the request.
        if (UtterApp.isDefaultUserType) {
            //get from server only for default user_type
            requestCatalogueUpdate();

        }
    }

    /**
     * fetch catalogue data from server for the current user
     */
    public void requestCatalogueUpdate()
    {

        // The request body carries the user name, so a null or empty one stops the update before
        // the timestamp is read or anything is sent.
        if (StringUtils.isNullOrEmpty(UserSession.getInstance().getUserName())) {
            AppLogger.log(Log.DEBUG, "CatalogueController", "Cancelling catalogue update since user not set");
            return;
        }

        // The timestamp stored by the 9149 handler after the last successful response is sent
        // back, so each update carries the value saved by the one before.
        long acquiredTimestamp = UserSettingsController.getInstance().getCatalogueDataTimestamp();
        String url = "";
        String json = "";
        HashMap<String, String> hRequestHeader = new HashMap<>();
        hRequestHeader.put("Content-Type", "application/json");

        if (UtterApp.isDefaultUserType) {
            url = ServerEndpoints.DeviceApiUrls.POST_GET_CATALOGUES.getUrl();


            // Both values go out as strings; the long timestamp becomes text by concatenation, so
            // 12345 is sent as "12345".
            json = JsonUtils.toJson(
                    JsonUtils.toJsonObject(
                            new String[]{"userName", "timeStamp"},
                            new String[]{UserSession.getInstance().getUserName(), acquiredTimestamp + ""}
                    )
            );

            // Tag 9149 is the case eventNotify uses to handle this response.
            ServiceRequests.executeRequest(url, json, hRequestHeader, 9149, false);
        }
        // When the user type is not the default, url and json stay empty, no request is sent, and
        // this line logs an empty body.
        AppLogger.log(Log.ERROR, "CatalogueController", "updateCatalogue " + json);
    }

    public void requestCatalogueTopics(int catalogueId) {
        String url;
        HashMap<String, String> hRequestHeader = new HashMap<>();
        hRequestHeader.put("Content-Type", "application/json");
        // The endpoint is used as a format pattern that receives the catalogue id. The request has
        // no body, and its response is handled in eventNotify under 9180.
        url = String.format(ServerEndpoints.DeviceApiUrls.GET_CATALOGUE_TOPICS.getUrl(), catalogueId);
        ServiceRequests.executeRequest(url, (HashMap<String, Object>) null, hRequestHeader, 9180, false);
    }

    //has selected catelogue
    public void setSelectedCatalogueId(int catalogueId) {
        this.selectedCatalogueId = catalogueId;
    }

    public int getSelectedCatalogueId() {
        return selectedCatalogueId;
    }

    //get plans for a catalogue
    public ArrayList<Plan> getPlans(int catalogueId) {
        return PlanManager.getInstance().getCataloguePlans(catalogueId);
    }

    /**
     * @param productId
     * @return List of subscription plans for the product
     */

    public ArrayList<Plan> getPlansByProduct(int productId, int catalogueId) {
        return PlanManager.getInstance().getProductPlans(productId, catalogueId);
    }

    public ArrayList<ProductPlanMapping> getProductPlanMappings(int productId) {
        return ProductPlanMappingStore.getInstance().getMappings(productId);
    }

    public Product getProduct(int productId) {
        return ProductManager.getInstance().getProduct(productId);
    }

    /**
     * Handles responses by the tag given when each request was sent: 9149 for catalogues, 9155 for
     * catalogue unlock, 9178 for group config and 9180 for catalogue topics. Each handled tag
     * returns 1 except 9180, which returns 2; any other event returns 3. Within each tag, result
     * type 0 carries a status code and a body, type 1 is logged as a failure, and any other type
     * reaches the return without action.
     */
    @Override
    public int eventNotify(int i_event, Object i_eventData) {

        WebServiceResult webServiceResult;

        switch (i_event) {

            case 9149:

                // Every case casts the event data to WebServiceResult; an event under one of these
                // tags carrying another type would throw ClassCastException.
                webServiceResult = (WebServiceResult) i_eventData;

                switch (webServiceResult.getType()) {

                    case 0:
                        if (webServiceResult.getStatusCode() == 200) {
                            AppLogger.log(Log.INFO, "CatalogueController", "Catalogue Received");
                            // The body is read as a JSON string and parsed into
                            // DeviceCatalogueResponse; a null result goes to the empty branch
                            // below.
                            DeviceCatalogueResponse catalogueResponse = (DeviceCatalogueResponse) WebServiceRequest.fromJson(DeviceCatalogueResponse.class, (String) webServiceResult.getBody());

                            // Only a response with at least one catalogue replaces stored data.
                            // Otherwise the stored catalogues are left untouched and listeners
                            // receive a null payload.
                            if (catalogueResponse != null && catalogueResponse.getCatalogues() != null && !catalogueResponse.getCatalogues().isEmpty()) {

                                HashMap<String, Object> params = new HashMap<String, Object>();
                                // The first catalogue stands for the whole response, both in the
                                // storyline event and in the two translation flags below.
                                params.put(FirebaseStorylineController.KEY_NAME, catalogueResponse.getCatalogues().get(0).getCatalogueName());
                                FirebaseStorylineController.getInstance().logStoryline(FirebaseStorylineController.EVENT_CATALOGUE_FETCHED, params);

                                setTranslationEnabled(catalogueResponse.getCatalogues().get(0).isTranslationEnabled());
                                setMeaningTranslationEnabled(catalogueResponse.getCatalogues().get(0).isMeaningEnabled());
                                AppLogger.log(Log.ERROR, "CatalogueController", "getCatalogues returned non-empty Catalogue!");

                                //store the timestamp return from server
                                UserSettingsController.getInstance().setCatalogueDataTimestamp(catalogueResponse.getTimeStamp());
                                // These flags come from the response itself, not from any one
                                // catalogue. The expert chat flag is also written by the 9178
                                // handler, so whichever response is handled last decides its
                                // value.
                                UserSettingsController.getInstance().setExpertChatEnabled(catalogueResponse.getIsExpertChatEnabled());
                                UserSettingsController.getInstance().setUtterLiveChatEnabled(catalogueResponse.isUtterLiveChatEnabled());
                                UserSettingsController.getInstance().setShareDialogEnabled(catalogueResponse.isShareDialogEnabled());
                                UserSettingsController.getInstance().setUtterNotificationsEnabled(catalogueResponse.isUtterNotificationsEnabled());

                                List<Catalogue> userCatalogueList = catalogueResponse.getCatalogues();

                                // Catalogues are saved first. The loop below then sets
                                // per-catalogue flags through the same manager, and
                                // saveCatalogueTopics later reads them back with getCatalogueById.
                                CatalogueManager.getInstance().saveCatalogues(userCatalogueList);

                                // The download file list is emptied after the new catalogues are
                                // saved and before any per-catalogue bot flag is set.
                                DownloadFileManager.getInstance().clearAll();

                                //refresh the user catalogues
                                refreshUserCatalogues();



                                // Catalogues are processed in response order. For each one, the
                                // subscription flag is taken from the first catalogue only, topic
                                // and topic-report requests are sent, the bot fetch flag is set
                                // when needed, and the user catalogue record is checked.
                                for (int j = 0; j < userCatalogueList.size(); j++) {

                                    Catalogue catalogue = userCatalogueList.get(j);
                                    UserCatalogue uCat = UserCatalogueStore.getInstance().getUserCatalogue(catalogue.getCatalogueId());
                                    if (j == 0) {
                                        UserSettingsController.getInstance().setUserCatalogueSubscription(catalogue.isCatalogueSubscription());
                                    }

                                    // Each catalogue sends its own topics request, so n catalogues
                                    // produce n separate 9180 responses, each stored on its own by
                                    // saveCatalogueTopics.
                                    this.requestCatalogueTopics(catalogue.getCatalogueId());
                                    ProductTopicReportController.getInstance().requestCatalogueTopicReport(catalogue.getCatalogueId());

                                    // The flag set here is used once in saveCatalogueTopics, which
                                    // queues the bots from that catalogue's topics response and
                                    // then clears it. A catalogue without autoBotDownload keeps
                                    // whatever flag it already had.
                                    if (catalogue.isAutoBotDownload()) {
                                        CatalogueManager.getInstance().setBotsFetchListRequired(catalogue.getCatalogueId(), true);
                                        AppLogger.log(8, "CatalogueController", "Fetching bots to download list");
                                    }

                                    // A user catalogue record is written when none exists or when
                                    // the stored one is locked (non-zero). An existing unlocked
                                    // record is left as it is, so a refresh does not overwrite it.
                                    if (uCat != null) {
                                        if (uCat.getIsCatalogueLocked() != 0) {
                                            UserCatalogueStore.getInstance().saveUserCatalogue(new UserCatalogue(UserSession.getInstance().getUserName(), catalogue.getCatalogueId(), catalogue.getIsCoupon()));
                                        }
                                    } else {
                                        UserCatalogueStore.getInstance().saveUserCatalogue(new UserCatalogue(UserSession.getInstance().getUserName(), catalogue.getCatalogueId(), catalogue.getIsCoupon()));
                                    }
                                }

                                //store categories and products
                                ArrayList<Integer> contentProvidersIds = new ArrayList<Integer>();
                                // Categories and products are stored in a second pass. Each
                                // category's products are saved under its categoryId, which
                                // getProductViewModels and getProducts later use for their
                                // lookups.
                                for (int j = 0; j < userCatalogueList.size(); j++) {
                                    Catalogue catalogue = userCatalogueList.get(j);
                                    //save categories
                                    CategoryManager.getInstance().saveCategories(catalogue.getCategories(), catalogue.getCatalogueId());

                                    //save products
                                    List<Category> categories = catalogue.getCategories();
                                    for (int k = 0; k < categories.size(); k++) {
                                        Category category = categories.get(k);
                                        contentProvidersIds.add(category.getCategoryId());
                                        ProductManager.getInstance().saveProducts(category.getProducts(), category.getCategoryId());
                                    }

                                }

                                // fetchPlansOnce runs after all catalogues, categories and
                                // products are saved; it runs again after a successful unlock in
                                // the 9155 case.
                                SubscriptionController.getInstance().fetchPlansOnce();

                                ChapterManager.getInstance().hasChapters();
                                // All stored trends are deleted on each successful catalogue
                                // refresh. In this class, new ones are written only by
                                // saveCatalogueTopics.
                                TrendManager.getInstance().deleteAllTrends();
                                // Called only after the stored data has been replaced and trends
                                // cleared, just before listeners receive the first catalogue id.
                                CatalogueRefreshController.getInstance().onCataloguesRefreshed();

                                // On success, listeners get the first catalogue's id. The empty
                                // branch sends the same code 153 with null, so a null payload
                                // marks a response without catalogues.
                                ServiceInvoker.invokeService(8, 153, userCatalogueList.get(0).getCatalogueId());

                            } else {
                                AppLogger.log(Log.ERROR, "CatalogueController", "getCatalogues returned empty Catalogue!");
                                ServiceInvoker.invokeService(8, 153, null);
                            }
                        } else {
                            AppLogger.log(Log.INFO, "CatalogueController", "Failed to get Catalogues ");
                            // A non-200 status and a type 1 result both send code 154 with no
                            // payload.
                            ServiceInvoker.invokeService(8, 154, null);
                        }
                        break;

                    case 1:
                        AppLogger.log(Log.INFO, "CatalogueController", "Failed to get Catalogues ");
                        ServiceInvoker.invokeService(8, 154, null);
                        break;
                }

                return 1;

            case 9155:
                webServiceResult = (WebServiceResult) i_eventData;
                switch (webServiceResult.getType()) {

                    case 0:

                        // Codes 400 and 401 report failure with a null payload, as do unlisted
                        // codes; only 403 passes a value, which is parsed from the body.
                        switch (webServiceResult.getStatusCode()) {

                            case 400:
                                AppLogger.log(Log.ERROR, "CatalogueController", "Unlock Catalogue: Bad request");
                                ServiceInvoker.invokeService(8, 169, null);
                                break;

                            case 200:
                                AppLogger.log(Log.INFO, "CatalogueController", "Course Unlocked");

                                // The parsed UnlockCourseResponse is passed on as the success
                                // payload once plans have been fetched again.
                                UnlockCourseResponse unlockCourseResponse = (UnlockCourseResponse) WebServiceRequest.fromJson(UnlockCourseResponse.class, (String) webServiceResult.getBody());

                                SubscriptionController.getInstance().fetchPlansOnce();

                                ServiceInvoker.invokeService(8, 168, unlockCourseResponse);
                                break;

                            case 401:
                                AppLogger.log(Log.ERROR, "CatalogueController", "Unlock Catalogue: Unauthorized");
                                ServiceInvoker.invokeService(8, 169, null);
                                break;

                            case 403:
                                AppLogger.log(Log.ERROR, "CatalogueController", "Unlock Catalogue: Forbidden ");
                                // The 403 body must be a plain integer string; anything else makes
                                // Integer.parseInt throw NumberFormatException out of eventNotify.
                                ServiceInvoker.invokeService(8, 169, Integer.parseInt(webServiceResult.getBody().toString()));
                                break;

                            default:
                                AppLogger.log(Log.INFO, "CatalogueController", "Failed to Unlock Catalogue");
                                ServiceInvoker.invokeService(8, 169, null);
                                break;
                        }
                        break;

                    case 1:
                        AppLogger.log(Log.INFO, "CatalogueController", "Failed to Unlock Catalogue");
                        ServiceInvoker.invokeService(8, 169, null);
                        break;
                }

                return 1;

            case 9178:
                webServiceResult = (WebServiceResult) i_eventData;
                Object res = webServiceResult.getBody();
                switch (webServiceResult.getType()) {

                    case 0:
                        if (webServiceResult.getStatusCode() == 200) {

                            // On 200, the parsed config writes IS_PROFILE_UPDATE_MANDATORY to
                            // SettingsManager and overwrites the expert chat flag that the
                            // catalogue response also sets.
                            GroupConfigResponse response = JsonUtils.fromJson((String) res, GroupConfigResponse.class);

                            SettingsManager.getInstance().putBoolean("IS_PROFILE_UPDATE_MANDATORY", response.getIsProfileMandatory());
                            UserSettingsController.getInstance().setExpertChatEnabled(response.getIsExpertChatEnabled());

                        } else {
                            AppLogger.log(Log.INFO, "CatalogueController", "Get Group Config failed");
                        }
                        break;

                    case 1:
                        AppLogger.log(Log.INFO, "CatalogueController", "Get Group Config failed");
                        break;
                }

                return 1;

            case 9180:
                webServiceResult = (WebServiceResult) i_eventData;

                switch (webServiceResult.getType()) {

                    case 0:
                        if (webServiceResult.getStatusCode() == 200) {
                            // Parsing and saving run in doInBackground of an AsyncTask, off the
                            // thread that delivers the event; eventNotify returns at once without
                            // waiting for the result.
                            new SaveCatalogueTopicsTask().execute(webServiceResult);
                        } else {
                            AppLogger.log(Log.INFO, "CatalogueController", "Get Catalogue Topics failed");
                        }
                        break;

                    case 1:
                        AppLogger.log(Log.INFO, "CatalogueController", "Get Catalogue Topics failed");
                        break;
                }

                return 2;

        }
        return 3;
    }

    /**
     * Wraps saveCatalogueTopics so that it runs on a background thread. onPostExecute runs on the
     * main thread and only logs whether anything was stored.
     */
    private class SaveCatalogueTopicsTask extends AsyncTask<WebServiceResult, Void, Boolean> {

        @Override
        protected Boolean doInBackground(WebServiceResult... params) {
            return saveCatalogueTopics(params[0]);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            AppLogger.log(Log.DEBUG, "CatalogueController", "SaveCatalogueTopicsTask " + success);
        }
    }

    private boolean saveCatalogueTopics(WebServiceResult webServiceResult) {
        ArrayList<String> botsToDownload = new ArrayList<>();

        // The body is converted to text with toString and parsed into CatalogueTopicsResponse. A
        // null response or an empty product chapter list stores nothing and returns false.
        CatalogueTopicsResponse catalogueTopicsResponse = JsonUtils.fromJson(webServiceResult.getBody().toString(), CatalogueTopicsResponse.class);

        if (catalogueTopicsResponse != null && catalogueTopicsResponse.getProductChapterList() != null && !catalogueTopicsResponse.getProductChapterList().isEmpty()) {

            List<ProductChapter> productChapterList = catalogueTopicsResponse.getProductChapterList();
            // Each product chapter lists the TrendCategory entries of one product. Each entry
            // becomes a Chapter built from its chapter id, the owning product id, its name and its
            // sort key, and is saved one at a time.
            for (ProductChapter productChapter : productChapterList) {
                List<TrendCategory> trendCategoryList = productChapter.getChapters();
                for (int j = 0; j < trendCategoryList.size(); j++) {
                    TrendCategory trendCategory = trendCategoryList.get(j);
                    Chapter chapter = new Chapter(trendCategory.getChapterId(), productChapter.getProductId(), trendCategory.getChapterName(), trendCategory.getSortKey());
                    ChapterManager.getInstance().saveChapter(chapter); //save single chapter
                    ArrayList<Trend> trendList = trendCategory.getTrends();

                    // A chapter with no trends is still saved. When trends are present, they are
                    // saved under the new chapter's id, and each non-blank bot file name is
                    // collected in order, duplicates included.
                    if (trendList != null) {
                        for (Trend trend : trendList) {
                            TrendManager.getInstance().saveTrend(chapter.getChapterId(), trend);
                            String botFileName = trend.getBotFileName();
                            if (StringUtils.isNotBlank(botFileName)) {
                                botsToDownload.add(botFileName);
                            }
                        }
                    }

                }

            }


            // The catalogue id comes from the response, so the flag checked is the one the 9149
            // handler set for that catalogue. If the catalogue is not found, queuing is skipped
            // but the method still returns true.
            Catalogue catalogue = getInstance().getCatalogueById(catalogueTopicsResponse.getCatalogueId());
            if (catalogue != null) {
                if (catalogue.isBotsFetchListRequired()) {
                    BotDownloadController.getInstance().enqueueAll(botsToDownload);
                    // Clearing the flag after enqueueAll means a later topics response for the
                    // same catalogue does not queue the bots again until a catalogue refresh sets
                    // the flag once more.
                    CatalogueManager.getInstance().setBotsFetchListRequired(catalogue.getCatalogueId(), false);
                    AppLogger.log(8, "CatalogueController", "Bots List downloaded for catalogueId " + catalogue.getCatalogueId() + " , Download starting");
                    FirebaseStorylineController.getInstance().logStoryline(FirebaseStorylineController.EVENT_CATALOGUE_AUTO_BOT_DOWNLOAD_STARTED, (HashMap<String, Object>) null);
                }
            }


            return true;

        } else {
            AppLogger.log(Log.ERROR, "CatalogueController", "eventNotify catalogueTopicsResponse null ");

        }
        return false;

    }

    public void setCurrentIds(int productId, int categoryId, int catalogueId) {

        // The three ids are written one after another through SettingsManager. clearCurrentIds
        // writes -1 to each, the same default the getters return for an absent key, so cleared ids
        // and ids never set read the same.
        setCurrentProductId(productId);
        setCurrentCategoryId(categoryId);
        setCurrentCatalogueId(catalogueId);

    }

    public void clearCurrentIds() {

        setCurrentCatalogueId(-1);
        setCurrentCategoryId(-1);
        setCurrentProductId(-1);

    }

    public int getCurrentCatalogueId() {
        return SettingsManager.getInstance().getInt("CURRENT_CATALOGUE_ID", -1);
    }

    public int getCurrentCategoryId() {
        return SettingsManager.getInstance().getInt("CURRENT_CATEGORY_ID", -1);
    }

    public int getCurrentProductId() {
        return SettingsManager.getInstance().getInt("CURRENT_PRODUCT_ID", -1);
    }

    public void setCurrentCatalogueId(int catalogueId) {
        SettingsManager.getInstance().putInt("CURRENT_CATALOGUE_ID", catalogueId);
    }

    public void setCurrentCategoryId(int categoryId) {
        SettingsManager.getInstance().putInt("CURRENT_CATEGORY_ID", categoryId);
    }

    public void setCurrentProductId(int productId) {
        SettingsManager.getInstance().putInt("CURRENT_PRODUCT_ID", productId);
    }

    public ArrayList<Product> getProducts(int categoryId) {
        return ProductManager.getInstance().getProductsByCategory(categoryId);
    }

    public ArrayList<Product> getFilteredProducts(int catalogueId) {
        return ProductManager.getInstance().getProductsByCatalogue(catalogueId);
    }

    public ArrayList<Trend> getChapterTrends(int chapterId) {
        // The chapter id is widened to long for the TrendManager lookup.
        return TrendManager.getInstance().getTrendsByChapter((long) chapterId);
    }

    public ArrayList<Trend> getTrendList(int productId) {
        return TrendManager.getInstance().getTrendsByProduct(productId);
    }

    public int getTrendCount(int productId) {
        return TrendManager.getInstance().getTrendCountForProduct(productId);
    }

    public Trend getTrend(int trendId) {
        return TrendManager.getInstance().getTrendById(trendId);
    }

    public Category getCategory(int categoryId) {
        return CategoryManager.getInstance().getCategory(categoryId);
    }

    public ArrayList<Category> getCategories(int catalogueId) {
        return CategoryManager.getInstance().getCategories(catalogueId);
    }

    public void refreshUserCatalogues() {
        // The 9149 handler calls this right after saving catalogues and before its loop reads user
        // catalogues with getUserCatalogue.
        UserCatalogueStore.getInstance().reload();
    }

    public Catalogue getCatalogueById(int catalogueId) {
        return CatalogueManager.getInstance().getCatalogue(catalogueId);
    }

    public int getBotProgressCount() {
        return ProgressUploader.getInstance().getProgressCount();
    }

    public int getBotCount(int productId, int chapterId, int chapterStoryCount) {
        return ProgressUploader.getInstance().getBotCount(productId, chapterId, chapterStoryCount);
    }

    public UserProductProgress getProductProgress(int productId, int chapterId, int trendCount) {
        return ProgressUploader.getInstance().getProductProgress(productId, chapterId, trendCount);
    }

    /**
     * @return generates walkthrough page 2 Item List
     */
    public ArrayList<SecondWalkthroughItem> getSecondWalkthroughItems(Context context) {
        // The promo code item always ends the list, so it holds one to three items. With an active
        // subscription it may also hold a first-session item and a payment item; without one, it
        // holds the HSW item and the promo code item.
        ArrayList<SecondWalkthroughItem> list = new ArrayList<>();

        if(SubscriptionController.getInstance().hasActiveSubscription()){

            // The first-session item is shown until BotCompletionStore reports a completed bot for
            // the current user; -1 is passed as given.
            if(!BotCompletionStore.getInstance().hasCompletedBot(UserSession.getInstance().getUserName(), -1)){
                list.add(new SecondWalkthroughItem(context.getString(R.string.lbl_start_your_first_session), context.getString(R.string.lbl_start_your_first_session), "", R.drawable.walkthrough_hsw, "SFS"));
            }

            // A payment item needs an unused trial, at least one stored catalogue and at least one
            // available plan.
            if (!SubscriptionController.getInstance().isTrialUsed()) {
                ArrayList<Catalogue> catalogues = CatalogueController.getInstance().getCatalogues();
                if (catalogues != null && !catalogues.isEmpty()) {

                    ArrayList<Plan> plans = PlanManager.getInstance().getAvailablePlans();
                    if (plans != null && !plans.isEmpty()) {
                        SecondWalkthroughItem item;
                        // With exactly one plan, a non-empty plan description replaces the default
                        // unlock title and a non-blank offer is attached; for example, a plan
                        // described "Annual" with no offer gives the title "Annual" and no offer
                        // text. Two or more plans get the generic upgrade wording.
                        if (plans.size() == 1) {
                            String title = context.getString(R.string.lbl_catalogue_unlock);

                            title = StringUtils.isNullOrEmpty(plans.get(0).getPlanDescription()) ? title : plans.get(0).getPlanDescription();

                            item = new SecondWalkthroughItem(title, context.getString(R.string.lbl_catalogue_unlock), "", R.drawable.walkthrough_upgrade, "PAYMENT");

                            if(StringUtils.isNotBlank(plans.get(0).getOffer())){
                                item.setOfferText(plans.get(0).getOffer());
                            }
                        } else {
                            item = new SecondWalkthroughItem(context.getString(R.string.lbl_upgrade_to_premium_sentence_case), context.getString(R.string.lbl_upgrade_to_premium_sentence_case), "", R.drawable.walkthrough_upgrade, "PAYMENT");
                        }
                        list.add(item);
                    }
                }
            }

        }else{
            list.add(new SecondWalkthroughItem(context.getString(R.string.lbl_how_sling_works_2), context.getString(R.string.lbl_how_sling_works), "", R.drawable.walkthrough_hsw, "HSW"));
        }


        list.add(new SecondWalkthroughItem(context.getString(R.string.second_walkthrough_message_2), context.getString(R.string.lbl_enter_code), "", R.drawable.walkthrough_promocode, "PROMO_CODE"));

        return list;
    }

    public Catalogue getFirstCatalogue() {
        ArrayList<Catalogue> catalogues = CatalogueController.getInstance().getCatalogues();
        // Relies on getCatalogues never returning null; an empty store gives null here.
        return !catalogues.isEmpty() ? catalogues.get(0) : null;
    }

    public PaymentReminderItem getPaymentReminderItem(Context context, ArrayList<CatalogueViewModel> catalogueViewModels) {

        // Returns null unless the subscription is active, the trial is unused, the view models are
        // non-empty and plans are available. The view models are only tested for emptiness and
        // never read.
        if (catalogueViewModels == null) return null;

        if(SubscriptionController.getInstance().hasActiveSubscription() && !SubscriptionController.getInstance().isTrialUsed()){
            if (!catalogueViewModels.isEmpty()) {

                ArrayList<Plan> plans = PlanManager.getInstance().getAvailablePlans();
                if (plans != null && !plans.isEmpty()) {
                    // One plan yields its description and offer, or null when it has no
                    // description. Several plans yield the generic all-topics text with no offer.
                    if (plans.size() == 1) {
                        if(!StringUtils.isNullOrEmpty(plans.get(0).getPlanDescription())){
                            return new PaymentReminderItem(plans.get(0).getPlanDescription(), plans.get(0).getOffer());
                        }


                    } else {
                        return new PaymentReminderItem(context.getString(R.string.lbl_get_access_to_all_topics), null);
                    }
                }
            }
        }

        return null;
    }

    public HelpItem getHelpItem() {
        // Builds a new item from the expert-talk string resource on each call, with null and false
        // passed as given.
        return new HelpItem(R.string.msg_talk_to_an_expert, null, false);
    }

    public boolean canShowExpertPrompt() {

        // Both conditions must hold. Because the threshold is checked second, its store query runs
        // only when live chat is enabled.
        return LiveChatController.getInstance().isLiveChatEnabled() && isUnlockThresholdMet();
    }

    public boolean isUnlockThresholdMet() {

        String userName = UserSession.getInstance().getUserName();
        // Counts the current user's completed bots, with -1 passed as given, and compares the
        // count against the first catalogue's threshold. For example, with a threshold of 3, two
        // completed bots give false and three give true.
        int completedBotCount = BotCompletionStore.getInstance().getCompletedBotCount(userName, -1);




        return completedBotCount >= getUnlockExpertBotCount();
    }

    public boolean isRatingPromptDue() {

        String userName = UserSession.getInstance().getUserName();
        int completedBotCount = BotCompletionStore.getInstance().getCompletedBotCount(userName, -1);

        AppLogger.log(Log.DEBUG, "CatalogueController", "Completed bots count " + completedBotCount);


        // True at each positive multiple of 4: counts of 4, 8 and 12 are due, while 0, 3 and 6 are
        // not.
        return (completedBotCount > 0 && completedBotCount % 4 == 0);
    }


    private void setTranslationEnabled(boolean isTranslationEnabled) {


        // Written from the first catalogue of each non-empty catalogue response.
        SettingsManager.getInstance().putBoolean("IS_TRANSLATION_ENABLED", isTranslationEnabled);
    }

    private void setMeaningTranslationEnabled(boolean isMeaningTranslationEnabled) {

        SettingsManager.getInstance().putBoolean("IS_MEANING_TRANSLATION_ENABLED", isMeaningTranslationEnabled);
    }

    /**
     * request servers to get the group configuration
     */
    public void requestGroupConfig() {
        // Nothing is sent when the user name is null or empty. Otherwise the body holds the user
        // name and the StoreLinks base value as a string, and the response is handled under 9178.
        String userName = UserSession.getInstance().getUserName();
        HashMap<String, String> hBodyParams = new HashMap<>();
        hBodyParams.put("userName", userName);
        hBodyParams.put("appId", "" + StoreLinks.getBaseValue());
        if (StringUtils.isNullOrEmpty(userName)) return;
        HashMap<String, String> hRequestHeader = new HashMap<>();
        hRequestHeader.put("Content-Type", "application/json");
        ServiceRequests.executeRequest(ServerEndpoints.DeviceLambdaUrls.POST_GROUP_CONFIG.getUrl(), JsonUtils.toJson(hBodyParams), hRequestHeader, 9178, false, false);
    }

    public boolean isSpecialGroup() {
        // An absent GROUP_ID reads as -1, which is not in the listed set, so an unset group never
        // counts as special.
        int groupId = SettingsManager.getInstance().getInt("GROUP_ID", -1);
        return (groupId == 2 || groupId == 39 ||
                groupId == 42 || groupId == 43 ||
                groupId == 45 || groupId == 46 || groupId == 49);
    }

    public int getUnlockExpertBotCount() {
        // The first stored catalogue supplies the threshold. With no catalogues stored it falls
        // back to 1, so a single completed bot then satisfies isUnlockThresholdMet.
        Catalogue catalogue = getFirstCatalogue();
        if (catalogue != null) {
            return catalogue.getUnlockExpertBotCount();
        }

        return 1;
    }

    public TopicInfo getTopicInfo(){

        // Takes the first entry at each level (catalogue, category, product, chapter, trend) in
        // the order each store returns them; a null or empty level at any step ends the walk with
        // null.
        ArrayList<Catalogue> catalogueList = CatalogueController.getInstance().getCatalogues();

        if (catalogueList != null && !catalogueList.isEmpty()) {
            Catalogue catalogue = catalogueList.get(0);

            ArrayList<Category> categoryList = CatalogueController.getInstance().getCategories(catalogue.getCatalogueId());


            if (categoryList != null && !categoryList.isEmpty()) {
                Category category = categoryList.get(0);

                ArrayList<Product> productList = CatalogueController.getInstance().getProducts(category.getCategoryId());
                if (productList != null && !productList.isEmpty()) {
                    Product product = productList.get(0);

                    ArrayList<Chapter> chapterList = ChapterController.getInstance().getChapters(product.getProductId());
                    if(chapterList!= null && !chapterList.isEmpty()){
                        Chapter chapter = chapterList.get(0);

                        ArrayList<Trend> trendList = CatalogueController.getInstance().getChapterTrends(chapter.getChapterId());
                        if(trendList != null && !trendList.isEmpty()){
                            Trend trend = trendList.get(0);
                            return new TopicInfo(trend, chapter.getChapterId(), product.getProductId(), category.getCategoryId(), catalogue.getCatalogueId());
                        }

                    }


                }

            }
        }

        return null;


    }


    public String getBranchDeepLink() {
        // An absent key and a cleared one both read as the empty string, so callers cannot tell
        // them apart.
        return SettingsManager.getInstance().getString("BRANCH_UTTER_DEEP_LINK", "");
    }

    public void clearBranchDeepLink() {
        SettingsManager.getInstance().putString("BRANCH_UTTER_DEEP_LINK", "");
    }

    /**
     * @param includeAll passed on to the trend count query
     * @return Number of trends; above 10 it is rounded down to a multiple of 5 and suffixed with "+".
     */
    public String getBotCountLabel(boolean includeAll) {
        // Examples: 7 gives "7", 10 gives "10", 15 gives "15+", and 23 has remainder 3 and so
        // gives "20+".
        int trendCount = TrendManager.getInstance().getTotalTopicCount(includeAll);

        if (trendCount <= 10) {
            return String.valueOf(trendCount);
        } else if (trendCount % 5 == 0) {
            return trendCount + "+";
        } else if (trendCount % 5 >= 1 && trendCount % 5 <= 4) {
            return (trendCount - (trendCount % 5)) + "+";
        } else {
            return String.valueOf(trendCount);
        }
    }
}
