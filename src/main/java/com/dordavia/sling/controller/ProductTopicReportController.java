/*
 * Fetches a user's topic progress reports from the server, stores them in the device progress
 * repository, and uploads session reports and topic statuses produced on the device. Each request
 * goes out through ServiceRequests tagged with an event id (9181, 9187, 9159 or 9154), and the
 * single instance, registered on event channel 3 when it is created, receives each result in
 * eventNotify under that same id. Successful report downloads are parsed there and handed to an
 * AsyncTask, which walks the response on a background thread and writes topic progress and session
 * reports to the repository. Both upload paths write locally first and then enqueue the POST, so
 * the local copy exists whatever the server answers.
 */
package com.dordavia.sling.controller;

import android.os.AsyncTask;
import android.util.Log;

import com.framework.core.events.EventManager;
import com.framework.core.events.EventListener;
import com.framework.core.logging.AppLogger;
import com.dordavia.sling.communication.ServerEndpoints;
import com.dordavia.sling.communication.ServiceRequests;
import com.dordavia.sling.communication.WebServiceResult;
import com.dordavia.sling.database.DeviceProgressRepository;
import com.dordavia.sling.database.UserSession;
import com.dordavia.sling.model.SaveSessionReportRequest;
import com.dordavia.sling.model.UserReports;
import com.dordavia.sling.model.catalogue.DeviceProgressTrackerResponse;
import com.dordavia.sling.model.catalogue.TopicStatusRequest;
import com.dordavia.sling.model.report.CatalogueTopicReportResponse;
import com.dordavia.sling.model.report.CategoryTopicReportListItem;
import com.dordavia.sling.model.report.ProductTopicReportResponse;
import com.dordavia.sling.model.report.TopicReportsItem;
import com.dordavia.sling.model.report.TopicsItem;
import com.dordavia.sling.ui.ServiceInvoker;
import com.dordavia.sling.util.JsonUtils;
import com.dordavia.sling.util.MathUtils;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.StringUtils;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Controller responsible for communications with server concerned with progress tracking
 */
public class ProductTopicReportController implements EventListener {

    /**
     * Created eagerly when the class loads, so the listener registration in the private
     * constructor runs once and results can be received from then on.
     */
    private final static ProductTopicReportController instance = new ProductTopicReportController();

    public static ProductTopicReportController getInstance() {
        return instance;
    }

    private ProductTopicReportController() {
        registerListener();
    }

    /**
     * Transmit server request to retrieve product report. Results will be handled in eventNotify
     */
    public void requestProductTopicReport() {
        // The user name and the current product id are both required; when either is missing the
        // call only writes a debug log, and eventNotify never receives a 9181 result for it.
        String userId = UserSession.getInstance().getUserName();
        int productId = CatalogueController.getInstance().getCurrentProductId();
        if (StringUtils
                .isNullOrEmpty(userId)) {
            AppLogger.log(Log.DEBUG,
                    "ProductTopicReportController", "Cancelling getProductTopicReport since user not set");
            return;
        }
        if (productId == -1) {
            AppLogger.log(Log.DEBUG,
                    "ProductTopicReportController", "Cancelling getProductTopicReport since productId not set");
            return;
        }
        // The endpoint template is filled with the user name first and the product id second.
        String url = String
                .format(ServerEndpoints.DeviceApiUrls.GET_PRODUCT_TOPIC_REPORT.getUrl(), userId, productId);
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        // A GET with no body; the 9181 tag routes the reply to the product report branch of
        // eventNotify, which parses and stores it.
        ServiceRequests.executeRequest(url, (HashMap<String, Object>) null, headers, 9181, false);
    }

    /**
     * Only the user name is checked; catalogueId is put into the URL as given, and the reply
     * arrives in eventNotify as event 9187.
     */
    public void requestCatalogueTopicReport(int catalogueId) {
        String userId = UserSession.getInstance().getUserName();
        if (StringUtils
                .isNullOrEmpty(userId)) {
            AppLogger.log(Log.DEBUG,
                    "ProductTopicReportController", "Cancelling getCatalogueTopicReport since user not set");
            return;
        }
        String url = String
                .format(ServerEndpoints.DeviceApiUrls.GET_CATALOGUE_TOPIC_REPORT.getUrl(), userId, catalogueId);
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        ServiceRequests.executeRequest(url, (HashMap<String, Object>) null, headers, 9187, false);
    }

    private void registerListener() {
        // Called only from the constructor; without this registration the requests below would
        // still be sent, but their results would never reach eventNotify.
        EventManager.getInstance().getChannel(3).register(this,
                1000);
    }

    /**
     * The report is stored before it is uploaded, so a failed upload still leaves it in the
     * repository; the upload is sent whatever storeReport returns.
     */
    public void saveUserReports(UserReports sessionReport) {
        storeReport(sessionReport);
        uploadSessionReport(sessionReport);
    }

    public boolean storeReport(UserReports sessionReport) {
        return DeviceProgressRepository.getInstance().saveUserReport(sessionReport);
    }

    public HashMap<Integer, UserReports> getStoredReports() {
        return DeviceProgressRepository.getInstance().getUserReports();
    }

    /**
     * Returns rightCount scaled to a base of 10, or 0 when totalCount is 0. Example: 3 of 6 gives
     * 30 / 6 = 5.0, which is whole and returned as is; 7 of 9 gives 70 / 9 = 7.777…, which is not
     * whole and is passed to MathUtils.round with 2 decimals.
     */
    public float calculatePercentage(int rightCount, int totalCount) {
        if (totalCount == 0)
            return 0;
        float topCountPerTopic = (float) (rightCount * 10) / totalCount;
        // The int cast truncates, so equality with the unrounded value identifies whole results,
        // and only those skip rounding.
        float percentage = (int) topCountPerTopic;
        return topCountPerTopic == percentage ? percentage : MathUtils
                .round(topCountPerTopic, 2);
    }

    private void uploadSessionReport(UserReports sessionReport) {
        // The three counts are packed into a JSON object that travels as its string form inside
        // the request; a JSONException is only printed, and the fields put before it are kept.
        JSONObject resultsFields = new JSONObject();
        try {
            resultsFields.put("rightAnswersCount", sessionReport.getRightCount());
            resultsFields.put("wrongAnswersCount", sessionReport.getWrongCount());
            resultsFields.put("rightAnswersCountNormalised", sessionReport.getRightCountNormalized());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Catalogue, category and product ids come from SettingsManager rather than from the
        // report, and each is -1 when its key has never been set.
        SaveSessionReportRequest request = new SaveSessionReportRequest(sessionReport.getSessionId(), SettingsManager.getInstance().getInt("CURRENT_CATALOGUE_ID", -1),
                SettingsManager.getInstance().getInt("CURRENT_CATEGORY_ID", -1), SettingsManager.getInstance().getInt("CURRENT_PRODUCT_ID", -1),
                sessionReport.getTopicId(), sessionReport.getReportTS(), sessionReport.getSessionType(),
                resultsFields.toString(), sessionReport.getUserName(), sessionReport.getTopicName());
        String postData = JsonUtils.toJson(request);
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        // Queued with enqueueRequest, whereas the report fetches use executeRequest; the outcome
        // returns as event 9159, which eventNotify only logs.
        ServiceRequests.enqueueRequest(ServerEndpoints.DeviceApiUrls.POST_SAVE_SESSION_REPORT.getUrl(), postData, headers, 9159, false);
    }


    /**
     * Stores one product's report and returns how many topics the response held, including topics
     * with no session reports. A catalogueId or categoryId of 0 means the value is taken from the
     * response: the product task passes 0, 0, while the catalogue path passes the ids of the
     * enclosing catalogue and category, so an entry under catalogue 4 and category 9 is stored
     * with 4 and 9 whatever the product entry carries.
     */
    private int saveProductTopicReport(ProductTopicReportResponse result, int catalogueId, int categoryId) {
        List<TopicsItem> responseTopics = result.getTopics();

        String userId = UserSession.getInstance().getUserName();
        for (TopicsItem responseTopic : responseTopics) {
            DeviceProgressTrackerResponse progressTrackerResponse = new DeviceProgressTrackerResponse(userId, responseTopic.getTopicId(), responseTopic.getStatus(),
                    responseTopic.getTopicCount(),
                    catalogueId == 0 ? result.getCatalogueId() : catalogueId,
                    categoryId == 0 ? result.getCategoryId() : categoryId,
                    result.getProductId(), responseTopic.getSessionId());

            // Progress is saved for every topic before its reports are examined, so a topic
            // without reports still gets a progress entry.
            DeviceProgressRepository.getInstance().saveTopicProgress(progressTrackerResponse);
            List<TopicReportsItem> reportsList = responseTopic.getTopicReports();
            // A null list and an empty list are handled the same way: report storage is skipped
            // for that topic.
            if (reportsList == null || reportsList.isEmpty())
                continue;
            for (TopicReportsItem topicReportsItem : reportsList) {
                // Each report takes the parent topic's id and the current user name, not values
                // from the report item.
                UserReports sessionReport = new UserReports(userId, responseTopic.getTopicId(), topicReportsItem.getSessionId(),
                        topicReportsItem.getSessionType(), topicReportsItem.getRightCount(), topicReportsItem.getWrongCount(), topicReportsItem.getRightCountNormalized(), topicReportsItem.getTimeStamp());
                storeReport(sessionReport);

            }

        }
        return responseTopics.size();
    }

    /**
     * Walks catalogue, then category, then product, storing each product report through
     * saveProductTopicReport. A catalogue id below 1 drops the whole response; categories that are
     * null, have a null or empty product list, or have an id below 1 are skipped, and the topic
     * counts returned per product are not used.
     */
    private void saveCatalogueTopicReport(CatalogueTopicReportResponse result) {
        if (result.getCatalogueId() < 1)
            return;
        int catalogueId = result.getCatalogueId();

        for (CategoryTopicReportListItem categoryTopicReportListItem : result.getCategoryTopicReportList()) {
            if (categoryTopicReportListItem == null || categoryTopicReportListItem.getProductTopicReportList() == null ||
                    categoryTopicReportListItem.getProductTopicReportList().isEmpty() || categoryTopicReportListItem.getCategoryId() < 1)
                continue;
            int categoryId = categoryTopicReportListItem.getCategoryId();
            for (ProductTopicReportResponse productTopicReportResponse : categoryTopicReportListItem.getProductTopicReportList()) {
                saveProductTopicReport(productTopicReportResponse, catalogueId, categoryId);
            }
        }

    }


    /**
     * Saves the topic status locally and then enqueues its upload; with no user name neither step
     * happens. The local entry is built from the request object itself, and the upload result
     * returns as event 9154.
     */
    public void sendTopicStatus(TopicStatusRequest topicStatus) {
        String userId = UserSession.getInstance().getUserName();
        if (StringUtils
                .isNullOrEmpty(userId)) {
            AppLogger.log(Log.DEBUG,
                    "ProductTopicReportController", "Cancelling sendTopicStatus since user not set");
            return;
        }
        DeviceProgressTrackerResponse responseTopic = new DeviceProgressTrackerResponse(topicStatus);
        DeviceProgressRepository.getInstance().saveTopicProgress(responseTopic);
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        String body = JsonUtils.toJson(topicStatus);
        ServiceRequests.enqueueRequest(ServerEndpoints.DeviceApiUrls.POST_TOPIC_STATUS.getUrl(), body, headers, 9154, false);
    }

    public int getStoredReportCount() {
        return DeviceProgressRepository.getInstance().getUserReportCount();
    }

    /**
     * Processes the result of every request sent from this class, chosen by the event id that
     * request was tagged with. Failures of the topic status upload (9154) and of the product
     * report fetch (9181) are passed on through ServiceInvoker; the catalogue fetch (9187) is
     * acted on only when it succeeds, and the session report upload (9159) is only logged. Every
     * event returns 2.
     */
    @Override
    public int eventNotify(int evtCenterId, final Object evtObj) {
        // Result types: 0 = request succeeded, 1 = request failed
        switch (evtCenterId) {
            // Result type 1 and any unknown type are handled the same way as a non-200 status,
            // through invokeService(8, 167, null).
            case 9154: // topic status upload completed
                WebServiceResult serviceResult = (WebServiceResult) evtObj;
                switch (serviceResult.getType()) {
                    case 0:
                        int result = serviceResult.getStatusCode();
                        if (result != 200) {
                            ServiceInvoker
                                    .invokeService(
                                            8,
                                            167,
                                            null);
                        } else {
                            AppLogger.log(Log.DEBUG,
                                    "ProductTopicReportController", "Successfully uploaded topic status on Server !!");
                        }
                        break;
                    case 1:
                        ServiceInvoker
                                .invokeService(
                                        8,
                                        167,
                                        null);
                        break;
                    default:
                        ServiceInvoker
                                .invokeService(
                                        8,
                                        167,
                                        null);
                        break;
                }

                break;
            // A 200 reply is parsed and, if it has at least one topic, stored off the main thread;
            // a failure type, a non-200 status, a null parse result or an empty topic list each
            // call invokeService(8, 233, 0) at once.
            case 9181: // product topic report received
                WebServiceResult serviceResult1 = (WebServiceResult) evtObj;
                switch (serviceResult1.getType()) {
                    case 0:
                        int result = serviceResult1.getStatusCode();
                        if (result != 200) {
                            ServiceInvoker
                                    .invokeService(8, 233, 0);
                        } else {
                            ProductTopicReportResponse response = JsonUtils.fromJson(serviceResult1.getBody().toString(), ProductTopicReportResponse.class);
                            if (response != null && !response.getTopics().isEmpty()) {
                                // The repository writes run inside an AsyncTask so they stay off
                                // the main thread, and the stored topic count is reported later
                                // from onPostExecute.
                                new ProductTopicReportTask().execute(response);


                            } else {
                                ServiceInvoker
                                        .invokeService(8, 233, 0);

                            }
                        }
                        break;
                    case 1:
                        ServiceInvoker
                                .invokeService(8, 233, 0);

                        break;
                    default:
                        ServiceInvoker
                                .invokeService(8, 233, 0);

                        break;
                }

                break;
            case 9187: // catalogue topic report received
                WebServiceResult serviceResult2 = (WebServiceResult) evtObj;
                // Only a 200 reply with a non-empty category list is processed; any other outcome
                // is dropped without a log or notification.
                if (serviceResult2.getType() == 0 && serviceResult2.getStatusCode() == 200) {
                    CatalogueTopicReportResponse response = JsonUtils.fromJson(serviceResult2.getBody().toString(), CatalogueTopicReportResponse.class);
                    if (response != null && response.getCategoryTopicReportList() != null && !response.getCategoryTopicReportList().isEmpty())
                        new CatalogueTopicReportTask().execute(response);
                }

                break;
            // The upload outcome is only logged; saveUserReports has already stored the report, so
            // nothing here retries the upload or changes the stored copy.
            case 9159: // session report upload completed
                WebServiceResult serviceResult3 = (WebServiceResult) evtObj;
                switch (serviceResult3.getType()) {
                    case 0:
                        int result = serviceResult3.getStatusCode();
                        if (result != 200) {
                            AppLogger.log(Log.DEBUG,
                                    "ProductTopicReportController", "Failed to uploaded session report. Server returned " + result);

                        } else {
                            AppLogger.log(Log.DEBUG,
                                    "ProductTopicReportController", "Successfully uploaded session report on Server !!");
                        }
                        break;
                    case 1:
                        AppLogger.log(Log.DEBUG,
                                "ProductTopicReportController", "Failed to uploaded session report. Server returned ");
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        return 2;
    }


    /**
     * Saves a product report on a background thread, then on the main thread passes the topic
     * count to invokeService(8, 232, count).
     */
    private class ProductTopicReportTask extends AsyncTask<ProductTopicReportResponse, Void, Integer> {
        @Override
        protected Integer doInBackground(ProductTopicReportResponse... responses) {
            return saveProductReport(responses);
        }

        protected Integer saveProductReport(ProductTopicReportResponse... responses) {
            // Only the first response is used, and 0, 0 makes saveProductTopicReport take the
            // catalogue and category ids from the response.
            return saveProductTopicReport(responses[0], 0, 0);
        }

        @Override
        protected void onPostExecute(Integer count) {
            showResultCount(count);
        }

        protected void showResultCount(Integer result) {
            ServiceInvoker
                    .invokeService(8, 232, result);
        }
    }

    /**
     * Background counterpart for catalogue reports; unlike the product task it sends no
     * notification when it finishes.
     */
    private class CatalogueTopicReportTask extends AsyncTask<CatalogueTopicReportResponse, Void, Void> {
        @Override
        protected Void doInBackground(CatalogueTopicReportResponse... responses) {
            return saveCatalogueReport(responses);
        }

        protected Void saveCatalogueReport(CatalogueTopicReportResponse... responses) {
            saveCatalogueTopicReport(responses[0]);
            return null;
        }
    }

}
