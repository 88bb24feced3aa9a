/*
 * Caches announcement posts in the local SQLite table Announcements, keyed by articleId, on the
 * connection shared through MyDBHelper.getDatabase. Rows are written from AnnouncementModel
 * objects by insert and update and read back by getRecord, which maps columns by position, so the
 * column order in CREATE_TABLE and in getRecord must stay aligned. bulkAction is the sync entry
 * point: inside one transaction it sends each incoming post to insert, update or delete. The
 * choice depends on the post's modifyOrDeletePost flag, its content and whether the article is
 * already stored.
 */
package com.taltario.camp.qpay.myDB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.taltario.camp.qpay.data.AnnouncementModel;
import com.taltario.camp.qpay.data.ImageFilesModel;

import java.util.ArrayList;

public class Announcements {
    public final static String TABLE_NAME = "Announcements";
    private SQLiteDatabase db;

    /**
     * IF NOT EXISTS lets this statement run against a database that already holds the table; the
     * column positions here are the indexes getRecord reads.
     */
    public final static String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
            "articleId INTEGER PRIMARY KEY, " +
            "sharingType INTEGER, " +
            "imageFiles TEXT, " +
            "imageFilesString TEXT, " +
            "communityName TEXT, " +
            "content TEXT, " +
            "createUserName TEXT, " +
            "createUserPhoto TEXT, " +
            "createDate TEXT, " +
            "createUserId TEXT, " +
            "replyDateTime TEXT, " +
            "modifyOrDeletePost TEXT, " +
            "communityId TEXT " +
            ")";

    public Announcements(Context context) {
        db = MyDBHelper.getDatabase(context);
    }

    /**
     * Closes the connection shared by every table class; the next MyDBHelper.getDatabase call
     * opens a new one because it checks isOpen.
     */
    public void close() {
        db.close();
    }

    /**
     * Always returns the item passed in, whether or not the row was stored; SQLiteDatabase.insert
     * reports a failure such as a duplicate articleId by returning -1, and that result is not
     * checked here.
     */
    public AnnouncementModel insert(AnnouncementModel item) {
        Gson gson = new Gson();
        ContentValues cv = new ContentValues();
        cv.put("articleId", item.getArticleId());
        cv.put("sharingType", item.getSharingType());
        // The image list is serialized to JSON and the same JSON goes into both image columns;
        // getRecord parses only the imageFiles column back into objects.
        cv.put("imageFiles", gson.toJson(item.getImageFiles()));
        cv.put("imageFilesString", gson.toJson(item.getImageFiles()));
        cv.put("communityName", item.getCommunityName());
        cv.put("content", item.getContent());
        cv.put("createUserName", item.getCreateUserName());
        cv.put("createUserPhoto", item.getCreateUserPhoto());
        cv.put("createDate", item.getCreateDate());
        cv.put("createUserId", item.getCreateUserId());
        cv.put("replyDateTime", item.getReplyDateTime());
        cv.put("modifyOrDeletePost", item.getModifyOrDeletePost());
        cv.put("communityId", item.getCommunityId());

        db.insert(TABLE_NAME, null, cv);
        return item;
    }

    /**
     * Only sharingType, communityName, imageFilesString, content and modifyOrDeletePost change,
     * and imageFiles keeps its inserted JSON. After an update getRecord can therefore return an
     * image list that differs from imageFilesString. Returns true when at least one row matched
     * the articleId.
     */
    public boolean update(AnnouncementModel item) {
        ContentValues cv = new ContentValues();
        cv.put("sharingType", item.getSharingType());
        cv.put("communityName", item.getCommunityName());
        cv.put("imageFilesString", item.getImageFilesString());
        cv.put("content", item.getContent());
        cv.put("modifyOrDeletePost", item.getModifyOrDeletePost());

        String where = "articleId" + "=" + item.getArticleId();

        return db.update(TABLE_NAME, cv, where, null) > 0;
    }

    /**
     * The parameter carries an articleId as a string; returns true only if a row was removed.
     */
    public boolean delete(String orderNO) {
        String where = "articleId" + "=?";
        String[] whereArgs = { orderNO };

        return db.delete(TABLE_NAME, where, whereArgs) > 0;
    }

    public ArrayList<AnnouncementModel> getAll() {
        ArrayList<AnnouncementModel> result = new ArrayList<>();
        // replyDateTime is a TEXT column, so newest-first order comes from string comparison and
        // holds only when the stored timestamps sort lexically.
        Cursor cursor = db.rawQuery("SELECT * FROM  " + TABLE_NAME + " ORDER BY replyDateTime DESC", null);

        while (cursor.moveToNext()) {
            result.add(getRecord(cursor));
        }

        cursor.close();
        return result;
    }

    public ArrayList<AnnouncementModel> getWithCondition(String value) {
        ArrayList<AnnouncementModel> result = new ArrayList<>();
        // The value becomes the LIMIT clause, so passing "20" returns at most the 20 rows with the
        // greatest replyDateTime.
        Cursor cursor = db.rawQuery("SELECT * FROM  " + TABLE_NAME + " ORDER BY replyDateTime DESC limit " + value, null);

        while (cursor.moveToNext()) {
            result.add(getRecord(cursor));
        }

        cursor.close();
        return result;
    }

    /**
     * Returns null when no row has this articleId or when the query throws.
     */
    public AnnouncementModel get(String orderNO) {
        AnnouncementModel result = null;
        try {
            String where = "articleId=?";
            String[] whereArgs = { orderNO };
            // all columns, since getRecord reads every one of them
            Cursor cursor = db.query(TABLE_NAME, null, where, whereArgs, null, null, null, null);

            if (cursor.moveToFirst()) {
                result = getRecord(cursor);
            }
            cursor.close();
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * The cursor must already be positioned on a row that holds all columns in table order.
     */
    public AnnouncementModel getRecord(Cursor cursor) {
        AnnouncementModel result = new AnnouncementModel();

        result.setArticleId(cursor.getInt(0));
        result.setSharingType(cursor.getInt(1));
        Gson gson = new Gson();
        // TypeToken keeps the generic element type so Gson builds ImageFilesModel objects instead
        // of untyped maps.
        ArrayList<ImageFilesModel> array = gson.fromJson(cursor.getString(2), new TypeToken<ArrayList<ImageFilesModel>>() {}.getType());
        result.setImageFiles(array);
        result.setImageFilesString(cursor.getString(3));
        result.setCommunityName(cursor.getString(4));
        result.setContent(cursor.getString(5));
        result.setCreateUserName(cursor.getString(6));
        result.setCreateUserPhoto(cursor.getString(7));
        result.setCreateDate(cursor.getString(8));
        result.setCreateUserId(cursor.getString(9));
        result.setReplyDateTime(cursor.getString(10));
        result.setModifyOrDeletePost(cursor.getString(11));
        result.setCommunityId(cursor.getString(12));

        return result;
    }

    public int getCount() {
        int result = 0;
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + TABLE_NAME, null);

        if (cursor.moveToNext()) {
            result = cursor.getInt(0);
        }

        cursor.close();
        return result;
    }

    /**
     * All writes share one transaction: they commit only if the loop finishes, and an exception
     * from any item rolls back every change made by this call. modifyOrDeletePost and content must
     * be non-null for each item, since string methods are called on them.
     */
    public void bulkAction(ArrayList<AnnouncementModel> array) {
        db.beginTransaction();
        try {
            for (AnnouncementModel item : array) {
                // A new row is added only for a post that is not yet stored, is not flagged D or
                // M, and whose content lacks the marker string.
                if (get(String.valueOf(item.getArticleId())) == null &&
                        !item.getModifyOrDeletePost().equalsIgnoreCase("D") &&
                        !item.getModifyOrDeletePost().equalsIgnoreCase("M") &&
                        !item.getContent().contains("<\u6055\u522a>")) {
                    insert(item);
                } else {
                    // Flag D or the marker string removes the stored post; a post that is not
                    // stored is skipped.
                    if (item.getModifyOrDeletePost().equalsIgnoreCase("D") ||
                            item.getContent().contains("<\u6055\u522a>")) {
                        if (get(String.valueOf(item.getArticleId())) != null) {
                            delete(String.valueOf(item.getArticleId()));
                        }
                    } else {
                        // With flag M the stored row is updated, while an M post that is not
                        // stored matches no row, so nothing is written. A stored post with any
                        // other flag is left unchanged.
                        if (item.getModifyOrDeletePost().equalsIgnoreCase("M")) {
                            update(item);
                        }
                    }
                }
            }

            db.setTransactionSuccessful();
        } finally {
            try {
                db.endTransaction();
            } catch (Exception e) {
            }
        }
    }
}
