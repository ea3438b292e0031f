/*
 * Keeps a product's chapters and trends in local storage and fills that store from the server when
 * it is empty. getChapters reads ChapterManager. When nothing is stored it starts updateChapter,
 * whose POST reply arrives later and asynchronously in eventNotify under tag 9150. eventNotify
 * turns each returned TrendCategory into a Chapter and saves it with its trends. It then reports
 * through ServiceInvoker: code 155 with the trend total on success, or 156 with null on every
 * failure path. The single eager instance registers on event channel 3 when it is built, so
 * replies reach it without further setup.
 */
package com.dordavia.sling.controller;

import android.util.Log;

import com.framework.core.events.EventManager;
import com.framework.core.events.EventListener;
import com.framework.core.logging.AppLogger;
import com.dordavia.sling.communication.ServerEndpoints;
import com.dordavia.sling.communication.ServiceRequests;
import com.dordavia.sling.communication.WebServiceRequest;
import com.dordavia.sling.communication.WebServiceResult;
import com.dordavia.sling.database.ChapterManager;
import com.dordavia.sling.database.TrendManager;
import com.dordavia.sling.model.Trend;
import com.dordavia.sling.model.TrendCategory;
import com.dordavia.sling.model.catalogue.Chapter;
import com.dordavia.sling.model.catalogue.ProductChapter;
import com.dordavia.sling.ui.ServiceInvoker;
import com.dordavia.sling.util.JsonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

public class ChapterController implements EventListener
{
    /**
     * Created during class initialisation, so the constructor's registration runs once, before
     * getInstance can hand out the object that sends requests.
     */
    private static ChapterController instance = new ChapterController();

    public static ChapterController getInstance()
    {
        return instance;
    }

    private ChapterController()
    {
        registerForEvents();
    }

    private void registerForEvents()
    {
        // Registering on channel 3 is what lets eventNotify receive events at all; it happens only
        // from the private constructor.
        EventManager.getInstance().getChannel(3)
                .register(this, 1000);
    }

    /**
     * Returns whatever is stored right now and never null: a null from the store becomes a new
     * empty list. A null or empty store also fires a server request, but that reply is saved only
     * later in eventNotify. So this call still returns empty, and every call made while the store
     * stays empty sends another request.
     */
    public ArrayList<Chapter> getChapters(int productId)
    {
        ArrayList<Chapter> chapters = ChapterManager.getInstance().getChapters(productId);
        if (chapters == null || chapters.isEmpty())
        {
            AppLogger.log(Log.ERROR, "ChapterController", "getChapters UPDATE CHAPTERS  " + productId);
            updateChapter(productId);
        }
        return chapters == null ? new ArrayList<>() : chapters;
    }

    public void updateChapter(final int productId)
    {
        AppLogger.log(Log.ERROR, "ChapterController", "updateChapter " + productId);
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        // The id is concatenated with an empty string, so it is sent as text: productId 42 goes
        // out as the value "42" under the key productId.
        String reqBody = JsonUtils.toJson(JsonUtils.toJsonObject("productId",
                productId + ""));

        // 9150 identifies the chapters response in eventNotify
        ServiceRequests.executeRequest(ServerEndpoints.DeviceApiUrls.POST_GET_CHAPTERS.getUrl(),reqBody,
                headers, 9150, false);
    }

    @Override
    public int eventNotify(int eventNo, Object eventInfo)
    {
        switch (eventNo)
        {
            case 9150:
                // The event info for this tag is cast to WebServiceResult, and only type 0 is
                // examined for an HTTP status.
                WebServiceResult serviceResult = (WebServiceResult)eventInfo;
                switch (serviceResult.getType())
                {
                    case 0:
                        // Only HTTP 200 counts as success; any other status with type 0 is
                        // reported as failure 156.
                        if (serviceResult.getStatusCode() == HttpsURLConnection.HTTP_OK)
                        {
                            AppLogger.log(Log.ERROR, "ChapterController", "eventNotify Chapters Received");
                            // The body is parsed as a ProductChapter, whose chapters are
                            // TrendCategory items that carry both the chapter fields and their
                            // trends.
                            ProductChapter productChapter = (ProductChapter) WebServiceRequest.fromJson(ProductChapter.class,(String)serviceResult.getBody());
                            if (productChapter != null && productChapter.getChapters() != null)
                            {
                                List<TrendCategory> trendCategories = productChapter.getChapters();
                                if (trendCategories != null)
                                {
                                    AppLogger.log(Log.ERROR, "ChapterController", "eventNotify Chapters size " + trendCategories.size());
                                    int trendsCount = 0;
                                    for (int count = 0; count < trendCategories.size(); count++)
                                    {
                                        TrendCategory trendCategory = trendCategories.get(count);
                                        // The product id comes from the response, not from the
                                        // request argument, so chapters are stored under whatever
                                        // product the server names.
                                        Chapter chapter = new Chapter(trendCategory.getChapterId(),
                                                productChapter.getProductId(), trendCategory.getChapterName(),
                                                trendCategory.getSortKey());
                                        ChapterManager.getInstance().saveChapter(chapter);
                                        ArrayList<Trend> trends = trendCategory.getTrends();
                                        // Categories with null or empty trend lists still have
                                        // their chapter saved but add nothing to the total; for
                                        // example, categories with 4, 0 and 3 trends give
                                        // trendsCount 7.
                                        if (trends != null && !trends.isEmpty())
                                        {
                                            trendsCount = trendsCount + trends.size();
                                            TrendManager.getInstance().saveTrends(chapter.getChapterId(), trends);
                                        }
                                    }
                                    // Sent once after all categories are saved, carrying the
                                    // summed trend count, which is 0 when no category had trends.
                                    ServiceInvoker.invokeService(8,
                                            155, trendsCount);
                                }
                                else {
                                    ServiceInvoker.invokeService(8,
                                            156, null);
                                    AppLogger.log(Log.ERROR, "ChapterController", "eventNotify Chapters null ");
                                }
                            }
                            else {
                                // A null parse result or a missing chapter list is reported the
                                // same way as a failed request.
                                ServiceInvoker.invokeService(8,
                                        156, null);
                                AppLogger.log(Log.ERROR, "ChapterController", "eventNotify productChapter null ");
                            }


                        }
                        else
                        {
                            AppLogger.log(Log.ERROR, "ChapterController", "eventNotify Failed to get Chapters ");
                            ServiceInvoker.invokeService(8,
                                    156, null);
                        }
                        break;
                    // Every result type other than 0 ends in the same failure report, code 156
                    // with null.
                    case 1:
                        AppLogger.log(Log.ERROR, "ChapterController", "eventNotify Failed to get Chapters ");
                        ServiceInvoker.invokeService(8,
                                156, null);
                        break;
                    default:
                        AppLogger.log(Log.ERROR, "ChapterController", "eventNotify Failed to get Chapters ");
                        ServiceInvoker.invokeService(8,
                                156, null);
                        break;
                }
                // Returns 1 after handling its own tag and 3 for every other event number.
                return 1;
            default:
                return 3;
        }
    }
}
