/*
 * Singleton over one TrendDao. The save methods drop null input and chapter ids below 1 before
 * reaching the DAO, and the reads and counts pass straight through.
 */
package com.dordavia.sling.database;

import com.dordavia.sling.model.Trend;

import java.util.ArrayList;
import java.util.List;

public class TrendManager {
    private static final TrendManager INSTANCE = new TrendManager();

    private TrendDao trendDao;

    private TrendManager() {
        trendDao = new TrendDao();
    }

    public static TrendManager getInstance() {
        return INSTANCE;
    }

    /**
     * A null list or a chapter id of 0 or less is ignored silently, so nothing is written and no
     * error is raised.
     */
    public void saveTrends(long chapterId, List<Trend> trends) {
        if (trends != null && chapterId >= 1) {
            trendDao.insertTrends(chapterId, trends);
        }
    }

    /**
     * Same guard as saveTrends; the row id that insertTrend returns is discarded.
     */
    public void saveTrend(long chapterId, Trend trend) {
        if (trend != null && chapterId >= 1) {
            trendDao.insertTrend(chapterId, trend);
        }
    }

    public ArrayList<Trend> getTrendsByChapter(long chapterId) {
        return trendDao.getTrendsByChapter(chapterId);
    }

    public Trend getTrendById(int trendId) {
        return trendDao.getTrendById(trendId);
    }

    /**
     * The int product id widens to the long that the DAO's join query takes.
     */
    public ArrayList<Trend> getTrendsByProduct(int productId) {
        return trendDao.getTrendsByProduct(productId);
    }

    public int getTrendCountForProduct(int productId) {
        return trendDao.countTrendsByProduct(productId);
    }

    public boolean deleteAllTrends() {
        return trendDao.deleteAllTrends();
    }

    /**
     * The catalogue id is passed on as given, while getTotalTopicCount always uses the current
     * catalogue from CatalogueController.
     */
    public int getUnlockedTrendCount(int catalogueId) {
        return trendDao.countUnlockedTrends(catalogueId);
    }

    /**
     * Provides the total number of topics available in the catalogue
     *
     * @param includeComingSoon also count topics of products which are coming soon
     * @return number
     */
    public int getTotalTopicCount(boolean includeComingSoon) {
        return trendDao.countTopics(includeComingSoon);
    }
}
