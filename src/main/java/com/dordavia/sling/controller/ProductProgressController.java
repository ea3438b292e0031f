/*
 * Fetches the signed-in user's product progress from the server, stores it through
 * ProgressUploader and builds course list entries from the stored records. requestProductProgress
 * posts the user name under request id 9183, and the singleton, registered on event channel 3 when
 * it is built, handles the result for that same id in eventNotify. There each record is saved and
 * a UI service call reports either success with the record count or failure. getCourseViewModels
 * reads back the stored records of the first catalogue, and saveProgressTimestamp stamps the
 * product, category and catalogue currently selected in CatalogueController.
 */
package com.dordavia.sling.controller;

import android.content.Context;
import android.util.Log;

import com.framework.core.events.EventManager;
import com.framework.core.events.EventListener;
import com.framework.core.logging.AppLogger;
import com.dordavia.sling.communication.ServerEndpoints.DeviceApiUrls;
import com.dordavia.sling.communication.ServiceRequests;
import com.dordavia.sling.communication.WebServiceRequest;
import com.dordavia.sling.communication.WebServiceResult;
import com.dordavia.sling.database.ProgressUploader;
import com.dordavia.sling.database.UserSession;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.model.UserProductProgress;
import com.dordavia.sling.model.catalogue.Catalogue;
import com.dordavia.sling.model.catalogue.Product;
import com.dordavia.sling.model.catalogue.UserProductProgressResponse;
import com.dordavia.sling.model.viewmodel.CourseViewModel;
import com.dordavia.sling.ui.ServiceInvoker;
import com.dordavia.sling.util.JsonUtils;
import com.dordavia.sling.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Class to manage user progress through a product.
 */
public class ProductProgressController implements EventListener {

    /**
     * Built eagerly when the class loads, so the channel registration in the constructor runs
     * exactly once, before any caller can ask for progress.
     */
    private static ProductProgressController instance = new ProductProgressController();

    public static int priority = 2;

    public static ProductProgressController getInstance() {
        return instance;
    }

    private ProductProgressController() {
        registerProgressListener();
    }

    private void registerProgressListener() {
        // Registration with priority 1000 on channel 3 is what lets eventNotify receive that
        // channel's events; it runs only from the private constructor.
        EventManager.getInstance().getChannel(3).register(this, 1000);
    }




    public void requestProductProgress() {
        // Without a user name the request body would be empty, so nothing is sent and no 9183
        // result will follow.
        if (StringUtils.isNullOrEmpty(UserSession.getInstance().getUserName())) {
            AppLogger.log(Log.DEBUG, "UserProuctProgressController",
                    "Cancelling getUserProductProgress since user not set");
            return;
        }
            HashMap<String, String> headerMap = new HashMap<String, String>();
            headerMap.put("Content-Type", "application/json");
            // The body is a JSON object with a single userName field.
            String body = JsonUtils.toJson(JsonUtils.toJsonObject("userName",
                    UserSession.getInstance().getUserName()));
            // The id 9183 given here is the case that eventNotify matches when the result comes
            // back.
            ServiceRequests.executeRequest(DeviceApiUrls.POST_GET_PRODUCT_PROGRESS.getUrl(),
                    body, headerMap, 9183, false);
    }



    /**
     * Returns one entry per stored progress record whose product is still found in the catalogue.
     * Entries below 100 come first, in stored order, and entries at 100 follow, so finished
     * courses go to the end. With no catalogue loaded the result is an empty list.
     */
    public ArrayList<CourseViewModel> getCourseViewModels(Context context) {
        ArrayList<CourseViewModel> completedList = new ArrayList<CourseViewModel>();
        ArrayList<CourseViewModel> courseViewModelIncompleteList = new ArrayList<CourseViewModel>();
        ArrayList<Catalogue> catalogues = CatalogueController.getInstance().getCatalogues();
        if (catalogues.isEmpty()) {
            return courseViewModelIncompleteList;
        }
        // Only the first catalogue's records are read; progress under other catalogues is not
        // listed.
        int catalogueId = catalogues.get(0).getCatalogueId();
        ArrayList<UserProductProgress> userProgressList = ProgressUploader.getInstance().
                getProgressByCatalogue(catalogueId);

        for (UserProductProgress userProductProgress : userProgressList) {
            Product product = CatalogueController.getInstance().
                    getProduct(userProductProgress.getProductId());
            if (product == null) continue;
            CourseViewModel courseViewModel = new CourseViewModel(
                    product.getProductName(),
                    product.getImageURL(),
                    userProductProgress.getProductId(), userProductProgress.
                    getCategoryId(), userProductProgress.getCatalogueId());
            // The getBotCount value is used as the progress figure, and exactly 100 or exactly 0
            // select their own labels.
            int progress = CatalogueController.getInstance().getBotCount(
                    courseViewModel.getProductId(), courseViewModel.getCategoryId(),
                    courseViewModel.getCatalogueId());
            courseViewModel.setProgress(progress);
            if (progress == 100) {
                courseViewModel.setStatus(context.getString(R.string.lbl_course_completed));
                completedList.add(courseViewModel);
            } else if (progress == 0) {
                courseViewModel.setStatus(context.getString(R.string.lbl_started_a_topic));
                courseViewModelIncompleteList.add(courseViewModel);
            } else {
                // Example: a progress of 40 gives "40" followed by the percent-complete label, and
                // the entry joins the incomplete list.
                courseViewModel.setStatus(progress + context.getString(R.string.lbl_percent_complete));
                courseViewModelIncompleteList.add(courseViewModel);
            }

        }
        // Completed entries are appended last, after all started and partly done ones.
        courseViewModelIncompleteList.addAll(completedList);
        return courseViewModelIncompleteList;
    }

    /**
     * Updates the timestamp of the record for the current product, category and catalogue, or
     * creates a new record for the session user when none exists; both paths save through
     * ProgressUploader.
     */
    public void saveProgressTimestamp(long time) {
        UserProductProgress userProductProgress = CatalogueController.getInstance()
                .getProductProgress(
                        CatalogueController.getInstance().getCurrentProductId(),
                        CatalogueController.getInstance().getCurrentCategoryId(),
                        CatalogueController.getInstance().getCurrentCatalogueId());
        if (userProductProgress == null) {
            ProgressUploader.getInstance().saveProgress(
                    new UserProductProgress(UserSession.getInstance().getUserName(),
                            CatalogueController.getInstance().getCurrentProductId(),
                            CatalogueController.getInstance().getCurrentCategoryId(),
                            CatalogueController.getInstance().getCurrentCatalogueId(),
                            time));
        } else {
            userProductProgress.setTimeStamp(time);
            ProgressUploader.getInstance().saveProgress(userProductProgress);
        }
        CatalogueController.getInstance().setSelectedCatalogueId(CatalogueController.getInstance().
                getCurrentProductId());
    }

    /**
     * Handles only event 9183 and returns 1 for it; any other id is left alone and returns 3. A
     * result of type 0 with status 200 is parsed into progress records. Each record is stamped
     * with the session user name and saved, and then service 235 is called with the record count.
     * Every other status, and types 1 and above, call service 236 with null.
     */
    @Override
    public int eventNotify(int eventId, Object obj) {
        int ret = 1;
        switch (eventId) {
            // Product progress request
            case 9183: {
                WebServiceResult response = (WebServiceResult) obj;
                switch (response.getType()) {
                    // Response received
                    case 0: {
                        switch (response.getStatusCode()) {
                            case 200:
                                UserProductProgressResponse userProductProgressResponse = (UserProductProgressResponse)
                                        WebServiceRequest.fromJson(UserProductProgressResponse.class,
                                                (String) response.getBody());
                                ArrayList<UserProductProgress> userProductProgresses = new ArrayList<UserProductProgress>();
                                // If parsing yields null the list stays empty, so service 235 is
                                // still called, with a count of 0.
                                if (userProductProgressResponse != null) {
                                    userProductProgresses = userProductProgressResponse.getUserProductProgressResponse();
                                    for (int i = 0; i < userProductProgresses.size(); i++) {
                                        // The user name is set on each record before it is saved,
                                        // so the stored rows belong to the session user.
                                        userProductProgresses.get(i).setUserName(UserSession.getInstance().getUserName());
                                        ProgressUploader.getInstance().saveProgress(userProductProgresses.get(i));
                                    }
                                }

                                ServiceInvoker.invokeService(8, 235, userProductProgresses.size());
                                break;
                            // Statuses 400, 401, 500 and any other status all send the same
                            // failure call, 236.
                            case 400:
                                ServiceInvoker.invokeService(8, 236, null);
                                break;
                            case 401:
                                ServiceInvoker.invokeService(8, 236, null);
                                break;
                            case 500:
                                ServiceInvoker.invokeService(8, 236, null);
                                break;
                            default:
                                ServiceInvoker.invokeService(8, 236, null);
                        }
                    }
                    break;
                    // Request failed with an exception
                    case 1: {
                        ServiceInvoker.invokeService(8, 236, null);
                    }
                    break;
                    default: {
                        ServiceInvoker.invokeService(8, 236, null);
                    }
                }
            }
            break;
            default: {
                ret = 3;
            }
        }
        return ret;
    }
}
