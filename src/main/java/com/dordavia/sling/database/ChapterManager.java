/*
 * A singleton that forwards chapter calls to one shared ChapterDao. saveChapter returns 0 for a
 * null chapter without touching the database, which differs from the -1 a failed insert returns.
 */
package com.dordavia.sling.database;

import com.dordavia.sling.model.catalogue.Chapter;

import java.util.ArrayList;

public class ChapterManager {
    private static final ChapterManager INSTANCE = new ChapterManager();

    private ChapterDao chapterDao;

    private ChapterManager() {
        chapterDao = new ChapterDao();
    }

    public static ChapterManager getInstance() {
        return INSTANCE;
    }

    public long saveChapter(Chapter chapter) {
        if (chapter == null) {
            return 0;
        }
        return chapterDao.insertChapter(chapter);
    }

    public ArrayList<Chapter> getChapters(int productId){
        return chapterDao.getChapters(productId);
    }

    public boolean hasChapters() {
        return chapterDao.hasChapters();
    }
}
