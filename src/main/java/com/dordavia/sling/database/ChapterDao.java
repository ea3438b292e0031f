/*
 * Stores chapters in the chapter table and lists a product's chapters ordered by sortKey.
 * cursorToChapter rebuilds each row into a Chapter.
 */
package com.dordavia.sling.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.dordavia.sling.model.catalogue.Chapter;

import java.util.ArrayList;

public class ChapterDao extends BaseDao {
    public ChapterDao() {
        super();
    }

    /**
     * Always writes chapterId, even when it is zero, unlike the catalogue and category inserts.
     * Returns the new row id, or -1 when the insert fails.
     */
    public long insertChapter(Chapter chapter) {
        ContentValues values = new ContentValues();
        values.put("chapterId", chapter.getChapterId());
        values.put("productId", chapter.getProductId());
        values.put("chapterName", chapter.getChapterName());
        values.put("sortKey", chapter.getSortKey());
        long id = database.insert(
                "chapter",
                null,
                values);
        return id;
    }

    /**
     * Returns an empty list, not null, when the product has no chapters.
     */
    public ArrayList<Chapter> getChapters(int productId) {
        ArrayList<Chapter> chapters = new ArrayList<>();
        String selection = "? = productId";
        String[] selectionArgs = {"" + productId};
        Cursor cursor = database.query(
                true,
                "chapter",
                null,
                selection,
                selectionArgs,
                null,
                null,
                "sortKey",
                null
        );

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                Chapter chapter;
                do {
                    chapter = cursorToChapter(cursor);
                    chapters.add(chapter);
                } while (cursor.moveToNext());

                cursor.close();
                return chapters;
            }
            cursor.close();
        }
        return chapters;
    }

    // Deletes every chapter row; true unless the delete reports -1
    public boolean hasChapters() {
        return database.delete("chapter", (String) null, (String[]) null) != -1;
    }

    /**
     * Looks up columns by name in the Chapter constructor's order: id, product, name, sort key.
     */
    private Chapter cursorToChapter(Cursor cursor) {
        Chapter chapter = new Chapter(
                cursor.getInt(cursor.getColumnIndex("chapterId")),
                cursor.getInt(cursor.getColumnIndex("productId")),
                cursor.getString(cursor.getColumnIndex("chapterName")),
                cursor.getInt(cursor.getColumnIndex("sortKey"))
        );
        return chapter;
    }
}
