/*
 * Keeps one SQLite database for the app behind a single shared object, built when the class is
 * first used. On first run it copies a prebuilt database file from the assets if no readable one
 * exists, then opens it through an SQLiteOpenHelper whose schema version is the app's version
 * code. When the file's stored version is 0 the helper creates every table; when it is lower, the
 * helper re-runs creation and then applies per-version migration steps. Several of those steps
 * only post delayed work that runs after the upgrade returns. The wrapper methods hand Daos the
 * open handle: the "2"-suffixed ones and updateWhere catch errors and return -1 or null, while
 * most plain-named ones let exceptions propagate.
 */
package com.dordavia.sling.database2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.framework.core.logging.AppLogger;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.controller.GcmController;
import com.dordavia.sling.controller.LoginController;
import com.dordavia.sling.database.UserSession;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.util.BackgroundHandler;
import com.dordavia.sling.util.FileUtils;
import com.dordavia.sling.util.PermissionManager;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.StoragePaths;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.UiUtils;
import com.dordavia.sling.model.ServerBaseUrls;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * Only one instance exists, and it opens the database in its constructor. Every caller shares the
 * same SQLiteDatabase handle, transaction state included.
 */
public class MasterDatabase {
    /**
     * The schema version fed to SQLiteOpenHelper. Each rise in the app version code makes the next
     * open run onUpgrade for every step between the stored and the new value. A lower code than
     * the one stored in the file makes the helper take its downgrade path instead.
     */
    private static final int version = UtterApp.getVersionCode();
    /**
     * Folder used by the existence check and the asset copy. The helper itself opens
     * "conversity.db" by bare name through the Context.
     */
    private static final String databasePath = UtterApp.dataDirectory + File.separator + "databases" + File.separator;
    /**
     * Static fields initialise in textual order, so version and databasePath are set before this
     * constructor runs. The copy step needs databasePath; declared above them it would still be
     * null. UtterApp.appContext and UtterApp.dataDirectory must already be set when this class is
     * first touched.
     */
    private static final MasterDatabase instance = new MasterDatabase();
    /**
     * Stays null if opening failed in initialize. Every wrapper that dereferences it would then
     * throw.
     */
    private SQLiteDatabase database;
    private DatabaseHelper helper;
    private Context context;

    /**
     * Private, so getInstance is the only way in.
     */
    private MasterDatabase() {
        initialize(UtterApp.appContext);
    }

    public static MasterDatabase getInstance() {
        return instance;
    }

    /**
     * Sequence: make sure a database file is on disk, then build the helper and open it. Opening
     * is what triggers onCreate or onUpgrade.
     */
    private void initialize(Context context) {
        this.context = context;
        try {
            try {
                // On a failed copy, copyDatabaseIfMissing raises an Error, which is not an
                // Exception. Neither catch below handles it, so it leaves the constructor and the
                // static initialisation of this class fails.
                copyDatabaseIfMissing();
            } catch (IOException e) {
                e.printStackTrace();
                AppLogger.log(Log.ERROR,"MasterDatabase","IOException in initializing DB : "+e.getMessage());
            }
            // The helper is created only after the copy step, so when it opens the file it finds
            // the copied asset rather than an empty one.
            helper = new DatabaseHelper(this.context, "conversity.db");
            openDatabase();
        } catch (SQLException e) {
            e.printStackTrace();
            AppLogger.log(Log.ERROR,"MasterDatabase","SQLException in initializing DB : "+e.getMessage());
        } catch (Exception e) {
            AppLogger.log(Log.ERROR,"MasterDatabase","Exception in initializing DB : "+e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Copies only when no openable file is present. An existing database, with its user data, is
     * never overwritten.
     */
    public void copyDatabaseIfMissing() throws IOException {
        boolean dbExist = databaseExists();
        if (!dbExist) {
            try {
                copyDatabaseFromAssets();
            } catch (IOException e) {
                AppLogger.log(Log.ERROR,"MasterDatabase","Exception in checkdb : "+e.getMessage());
                // The IOException is turned into an Error. The caller's catch clauses for
                // IOException and Exception therefore do not stop it.
                throw new Error("Error copying database");
            }
        }
    }

    /**
     * Counts a file as present only if SQLite can actually open it read-only. A missing path, a
     * directory, or a file SQLite rejects all return false, and the last of these leads to the
     * asset being copied over it.
     */
    private boolean databaseExists() {
        SQLiteDatabase checkDB = null;

        try {
            String myPath = databasePath + "conversity.db";
            File file = new File(myPath);

            if (file.exists() && !file.isDirectory()) {
                // A failing open throws SQLiteException, which is caught below and leaves checkDB
                // null.
                checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
            }

        } catch (SQLiteException e) {
            // database doesn't exist yet.
            AppLogger.log(Log.ERROR,"MasterDatabase","database does\'t exist yet. : ");
        }

        // The probe handle is closed at once; it only served to prove the file opens.
        if (checkDB != null) {
            checkDB.close();
        }

        return checkDB != null;
    }

    /**
     * Streams the asset, under the name returned by UiUtils.resolveLocalizedPath, byte for byte
     * into databasePath/conversity.db. Any existing file at that path is truncated. An IOException
     * from opening the asset happens before the try, so there is then nothing to close.
     */
    private void copyDatabaseFromAssets() throws IOException {
        //Open your local db as the input stream
        InputStream myInput = context.getAssets().open(UiUtils.resolveLocalizedPath
                ("conversity.db"));
        OutputStream myOutput = null;
        try {
            // Path of the database file
            String outFileName = databasePath + "conversity.db";

            File file = new File(outFileName);
            // Creates the databases folder on a fresh install, so the FileOutputStream can create
            // the file.
            if (!file.exists()) {
                file.getParentFile().mkdirs();
            }

            //Open the database file as the output stream
            myOutput = new FileOutputStream(outFileName);

            //transfer bytes from the inputfile to the outputfile
            byte[] buffer = new byte[1024];
            // Holds the byte count of each read. Example: a 2500-byte asset is written as 1024,
            // 1024 and 452 bytes; the fourth read returns -1 and the loop ends.
            int length;
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }

            myOutput.flush();
        } finally {
            //Close the streams
            try {
                // The nested finally blocks close the input even when closing the output throws.
                if (myOutput != null) {
                    myOutput.close();
                }
            } finally {
                myInput.close();
            }
        }
    }

    /**
     * getWritableDatabase runs onCreate when the stored version is 0 and onUpgrade when it is
     * below the version field. It does both inside the helper's own transaction before returning.
     * It also creates the file if it does not exist.
     */
    public void openDatabase() {
        database = helper.getWritableDatabase();
        AppLogger.log(Log.INFO,"MasterDatabase","Version" +database.getVersion());
    }

    /**
     * Pairs with commitTransaction. Because the handle is shared, a transaction opened here covers
     * every write made through this object until it ends.
     */
    public void beginTransaction() {
        database.beginTransaction();
    }

    /**
     * Marks the open transaction successful and then always ends it, so a begin/commit pair always
     * closes the transaction. setTransactionSuccessful throws, for example, when no transaction is
     * open or it was already marked. That exception is only printed, and endTransaction still runs
     * in finally.
     */
    public void commitTransaction() {
        try {
            database.setTransactionSuccessful();
        }  catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * The Daos get the live handle; it is null when opening failed.
     */
    public SQLiteDatabase getDatabase(){
        return database;
    }

    /**
     * Returns the new row ID, or -1 when the platform insert reports failure or anything throws.
     * The nullColumnHack argument is not passed on: null goes in its place, so an empty
     * ContentValues cannot be inserted and yields -1.
     */
    public long insert2(String tableName, String nullColumnHack, ContentValues values) {
        long insertResult = -1;
        try {
            insertResult = getDatabase().insert(tableName, null, values);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // afterOperation runs on both success and failure; it currently does nothing.
            afterOperation();
        }
        return insertResult;
    }

    /**
     * Same contract as insert2 but with REPLACE. A row clashing on a primary key or UNIQUE
     * constraint is deleted and the new one inserted; for example, a second user_reports row with
     * the same userName and sessionId overwrites the first.
     */
    public long replace2(String tableName, String nullColumnHack, ContentValues values) {
        long replaceResult = -1;
        try {
            replaceResult = getDatabase().replace(tableName, null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }   finally {
            afterOperation();
        }
        return replaceResult;
    }

    /**
     * No whereArgs are bound, so whereClause must carry its values inline. A null whereClause
     * updates every row. Returns the number of rows changed, or -1 on any exception;
     * nullColumnHack is unused.
     */
    public long update2(String tableName, String nullColumnHack, ContentValues values, String whereClause) {
        long updateResult = -1;
        try {
            updateResult = getDatabase().update(tableName, values, whereClause, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            afterOperation();
        }
        return updateResult;
    }

    /**
     * Returns the number of rows deleted, or -1 if an exception was caught. A null whereClause
     * removes every row of the table.
     */
    public long deleteRows(String table, String whereClause, String[] whereArgs) {
        long deleteRowsResult = -1;
        try {
            deleteRowsResult = getDatabase().delete(table, whereClause, whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            afterOperation();
        }
        return deleteRowsResult;

    }

    /**
     * Returns null instead of throwing when the query fails, so callers must null-check. A
     * returned Cursor belongs to the caller, who must close it.
     */
    public Cursor query2(final boolean distinct, final String table,
                         final String[] columns, final String selection,
                         final String[] selectionArgs, final String groupBy, final String having,
                         final String orderBy, final String limit) {
        Cursor cursor = null;
        try {
            cursor = getDatabase().query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            afterOperation();
        }
        return cursor;
    }

    /**
     * Empty hook, run in the finally block of each catching wrapper: insert2, replace2, update2,
     * deleteRows, query2 and updateWhere.
     */
    public void afterOperation(){

    }

    /**
     * The value is returned from inside the try, yet finally still runs afterOperation before the
     * method exits. The -1 below is reached only when an exception was caught.
     */
    public long updateWhere(String table,ContentValues values,String whereClause,String[] whereArgs)  {
        try {
            return getDatabase().update(table, values, whereClause,whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            afterOperation();
        }
        return -1;
    }

    /**
     * No catch and no afterOperation: SQL errors reach the caller. A null database also surfaces
     * here as a NullPointerException.
     */
    public Cursor rawQuery(String sql, String[] selectionArgs){
        return database.rawQuery(sql,selectionArgs);}

    /*
     * The SQLiteDatabase-named calls of the Daos over BaseDao. Like rawQuery they reach the open
     * database directly, except the 4-argument update and replace, which are update2 and replace2.
     */
    /**
     * A row that clashes with a stored one replaces it: the Daos save a changed catalogue, product
     * or chapter again through insert (CatalogueDao.setBotsFetchListRequired).
     */
    public long insert(String table, String nullColumnHack, ContentValues values) {
        return getDatabase().insertWithOnConflict(table, nullColumnHack, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Unlike insert, a constraint clash is not resolved by replacing: the SQLException goes to the
     * caller. One example is a second payment_history row with an orderId already stored.
     */
    public long insertOrThrow(String table, String nullColumnHack, ContentValues values) {
        return getDatabase().insertOrThrow(table, nullColumnHack, values);
    }

    /**
     * Routes to replace2, so errors come back as -1 rather than exceptions.
     */
    public long replace(String table, String nullColumnHack, ContentValues values) {
        return replace2(table, nullColumnHack, values);
    }

    /**
     * Throws on SQL errors and returns the platform's changed-row count.
     */
    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return getDatabase().update(table, values, whereClause, whereArgs);
    }

    /**
     * The four-argument overload with a nullColumnHack parameter resolves to update2, which
     * swallows errors and binds no whereArgs.
     */
    public long update(String table, String nullColumnHack, ContentValues values, String whereClause) {
        return update2(table, nullColumnHack, values, whereClause);
    }

    /**
     * Propagates errors, unlike deleteRows, which returns -1.
     */
    public int delete(String table, String whereClause, String[] whereArgs) {
        return getDatabase().delete(table, whereClause, whereArgs);
    }

    /**
     * Same query as query2 but without the catch, so a failure throws instead of returning null.
     */
    public Cursor query(boolean distinct, String table, String[] columns, String selection,
                        String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        return getDatabase().query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    /**
     * Runs a single statement with no result; errors propagate.
     */
    public void execSQL(String sql) {
        getDatabase().execSQL(sql);
    }

    /**
     * bindArgs fill the "?" placeholders in order.
     */
    public void execSQL(String sql, Object[] bindArgs) {
        getDatabase().execSQL(sql, bindArgs);
    }

    /**
     * Boolean variant of execSQL for callers that only need success or failure; the error message
     * goes to the log.
     */
    public boolean execQuery(String query){
        try {
            getDatabase().execSQL(query);
        } catch (Exception e) {
            AppLogger.log(Log.ERROR,"MasterDatabase","MasterDatabase.execQuery :" +e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Executes a raw resource as SQL, one line per statement, and returns how many lines ran. A
     * statement that fails throws out of the method after the earlier lines have already been
     * applied. The reader is closed in finally, and closing it also closes the resource stream.
     */
    private static int runScriptFromRawResource(SQLiteDatabase db, int resourceId) throws IOException
    {
        int count = 0;
        InputStream is = UtterApp.appContext.getResources().openRawResource(resourceId);
        BufferedReader readerIn = new BufferedReader(new InputStreamReader(is));
        try {
            String sql;
            // Loops while the reader reports buffered or readily available input. Each pass reads
            // one line and hands it to execSQL unchanged.
            while(readerIn.ready())  //for each line (assuming that 1 whole line = 1 complete sql statement)
            {
                sql = readerIn.readLine();
                db.execSQL(sql);
                // Counts executed lines, not affected rows. Example: a script of 250 one-row
                // INSERT lines returns 250.
                count++;
            }
        } finally {
            readerIn.close();
        }
        return count;
    }

    /**
     * Static nested class, so it holds no reference to the MasterDatabase instance and reads only
     * the static version field.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context, String databaseName) {
            super(context, databaseName, null, version);
        }

        /**
         * Every statement uses CREATE TABLE IF NOT EXISTS. That makes the method safe to run
         * against a copied asset that already has some tables, and to re-run from onUpgrade: only
         * missing tables are added, and existing tables are never altered. A column added to one
         * of these statements therefore reaches only databases where that table does not yet
         * exist.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            AppLogger.log(Log.DEBUG,"MasterDatabase","DatabaseHelper.onCreate");

            // Key/value store. settings_key is the primary key, so each key appears at most once.
            String qrySettings = "CREATE TABLE IF NOT EXISTS setting ( settings_key TEXT  " +
                    "PRIMARY KEY  , " + "settings_value TEXT );";


            // Declared types other than INTEGER, TEXT and REAL in these statements follow SQLite's
            // affinity rules. "long" contains none of the affinity keywords and so gets NUMERIC
            // affinity; whole numbers stored there still come back as integers.
            String qryConnectivityLog = "CREATE TABLE IF NOT EXISTS connectivity_log ( _id integer " +
                    "primary key autoincrement  , " + "ts INTEGER  , " + "conn_medium INTEGER  , " +
                    "conn_type INTEGER  , " + "conn_status INTEGER );";

            // name is NOT NULL and UNIQUE: at most one status row per name, and replace overwrites
            // it.
            String qryUserSubscriptionStatus = "CREATE TABLE IF NOT EXISTS " +
                    "user_subscription_status ( name TEXT  NOT NULL  UNIQUE  , " +
                    "isTriedForFirstSession INTEGER  , " +
                    "isPlanExpired INTEGER  , " + "planResponseString TEXT  , " +
                    "isFreeSessionsInfoSeen INTEGER );";

            // UNIQUE (userName, sessionId) allows one report per user and session. SQLite treats
            // NULLs in a unique key as distinct, so rows with a null userName never clash.
            String qryUserReport = "CREATE TABLE IF NOT EXISTS user_reports ( userName TEXT  , " +
                    "sessionId long  , " +
                    "sessionType INTEGER  , " +
                    "reportTS long  , " +
                    "topicId INTEGER  , " +
                    "rightCount INTEGER " +
                    " DEFAULT 0" +
                    " , " + "wrongCount INTEGER " + " DEFAULT 0" +
                    " , " + "rightCountNormalized REAL " +
                    " DEFAULT 0" + " , " +
                    " UNIQUE " +
                    " (userName , sessionId));";


            // _uniqueRowId is the autoincrement row key. The id column is a plain INTEGER with no
            // uniqueness, so the same id can appear in many rows.
            String qryConversation = "CREATE TABLE IF NOT EXISTS bot_chat_conversation ( " +
                    "_uniqueRowId integer primary key autoincrement  , " +
                    "id INTEGER  , " +
                    "text INTEGER  , " +
                    "bubbleFrom TEXT  , " +
                    "fileId TEXT  , " +
                    "sessionId INTEGER  , " +
                    "timeStamp TEXT  , " +
                    "responseType INTEGER  , " +
                    "score INTEGER  , " +
                    "mediaUrl TEXT  , " +
                    "nextBubbleId INTEGER  , " +
                    "nextFileName TEXT  , " +
                    "answerType INTEGER  , " +
                    "isEntryPointForNewBot INTEGER  , " +
                    "isEntryPointForNewTest INTEGER  , " +
                    "audioDownloadState INTEGER  , " +
                    "tag TEXT  , " +
                    "thumbnail TEXT  , " +
                    "youtubeID TEXT " +
                    ");";

            // One row per downloaded or started script. Nothing here stops two rows with the same
            // scriptName for one user.
            String qryUserBotScript = "CREATE TABLE IF NOT EXISTS user_bot_script ( " +
                    "_id integer primary key autoincrement  , " +
                    "sessionId INTEGER  , " +
                    "userName TEXT  , " +
                    "scriptName TEXT  , " +
                    "topicId INTEGER  , " +
                    "progressStatus INTEGER  , " +
                    "botStartedTimeStamp INTEGER  , " +
                    "botCompletionTimeStamp INTEGER  , " +
                    "resetsCount INTEGER  , " +
                    "resumableBubbles TEXT  , " +
                    "filesDownloaded TEXT );";

            // Score state per sessionId. sessionId carries no constraint, so duplicates are not
            // rejected.
            String qryBotScriptScores = "CREATE TABLE IF NOT EXISTS bot_script_scores ( " +
                    "_id integer primary key autoincrement  , " +
                    "sessionId INTEGER  , " +
                    "score INTEGER  , " +
                    "correctAnswersCount INTEGER  , " +
                    "wrongAnswersCount INTEGER  , " +
                    "testSpecificScore INTEGER  , " +
                    "isTestOngoing INTEGER  , " +
                    "isTestSpecificScoringOn INTEGER  , " +
                    "maxTestCount INTEGER  , " +
                    "testCount INTEGER  , " +
                    "scoreBasedNextBubblesId TEXT );";

            // downloadID and fileName are plain columns; _id is the only key.
            String qryDownloadedMedia = "CREATE TABLE IF NOT EXISTS downloaded_media ( " +
                    "_id integer " +
                    "primary key autoincrement  , " +
                    "downloadID INTEGER  , " +
                    "fileName TEXT  , " +
                    "mediaPath TEXT  , " +
                    "mediaType INTEGER  , " +
                    "mediaDownloadState INTEGER );";

            // catalogueId is an INTEGER PRIMARY KEY, so it becomes the rowid itself.
            // unlockExpertBotCount defaults to 1 and the flag columns to 0 when an insert leaves
            // them out.
            String qryCatalogue = "CREATE TABLE IF NOT EXISTS catalogue ( " +
                    "catalogueId INTEGER  " +
                    "PRIMARY KEY  , " +
                    "catalogueName TEXT  , " +
                    "catalogueDescription TEXT  , " +
                    "isPremiumCatalogue INTEGER  , " +
                    "isCoupon INTEGER  , " +
                    "imageURL TEXT  , " +
                    "thumbnailURL TEXT  , " +
                    "logoURL TEXT  , " +
                    "categoryViewId INTEGER  , " +
                    "isAllPaid INTEGER  , " +
                    "isCatalogueSubscription INTEGER  , " +
                    "sortKey INTEGER " +
                    " DEFAULT 0" + " , " +
                    "isAutoBotDownload INTEGER " +
                    " DEFAULT 0" + " , " +
                    "isBotsFetchListRequired INTEGER " +
                    " DEFAULT 0" + " , " +
                    "unlockExpertBotCount INTEGER " +
                    " DEFAULT 1" + ");";

            // ON DELETE CASCADE here and on product, chapter and topic takes effect only while
            // SQLite foreign-key enforcement is on for the connection; it is off by default.
            String qryCategory = "CREATE TABLE IF NOT EXISTS category ( " +
                    "categoryId INTEGER " + " " +
                    "PRIMARY KEY  , " +
                    "categoryName TEXT  , " +
                    "categoryDescription TEXT  , " +
                    "catalogueId INTEGER  , " +
                    "sortKey INTEGER " +
                    " DEFAULT 0" + " , " +
                    " FOREIGN KEY (catalogueId) REFERENCES catalogue(catalogueId) ON DELETE CASCADE " +
                    ");";

            String qryProduct = "CREATE TABLE IF NOT EXISTS product ( " +
                    "productId INTEGER " +
                    "" + " " +
                    "PRIMARY KEY  , " +
                    "productName TEXT  , " +
                    "productOverview TEXT  , " +
                    "imageURL TEXT  , " +
                    "thumbnailURL TEXT  , " +
                    "logoURL TEXT  , " +
                    "isCertified INTEGER  , " +
                    "isNew INTEGER  , " +
                    "isOneTapItem INTEGER  , " +
                    "categoryId INTEGER  , " +
                    "productTopicCount INTEGER  , " +
                    "sortKey INTEGER " +
                    " DEFAULT 0" + " , " +
                    "productStatus INTEGER  , " +
                    " FOREIGN KEY (categoryId) REFERENCES category(categoryId) ON DELETE CASCADE " +
                    ");";

            // The key is the pair (chapterId, productId). The same chapterId may therefore exist
            // under several products.
            String qryChapter = "CREATE TABLE IF NOT EXISTS chapter ( chapterId INTEGER " + " " +
                    ", " + "productId INTEGER  , " + "chapterName TEXT  , " + "sortKey INTEGER " +
                    " DEFAULT 0" + " , " +
                    " PRIMARY KEY (chapterId , productId)" + " , " +
                    " FOREIGN KEY (productId) REFERENCES product(productId) ON DELETE CASCADE " +
                    ");";

            // isExpertEnabled defaults to 1, so topics inserted without it count as enabled.
            String qryTopic = "CREATE TABLE IF NOT EXISTS topic ( " +
                    "trendId INTEGER " +
                    " PRIMARY KEY  , " +
                    "botFileName TEXT " + " , " +
                    "isLockedTrend INTEGER " + " , " +
                    "isLearnBot INTEGER " + " , " +
                    "isTestBot INTEGER " + " , " +
                    "isSeparator INTEGER " + " , " +
                    "topic TEXT " + " , " +
                    "chapterId INTEGER  , " +
                    "sortKey INTEGER " +
                    " DEFAULT 0" + " , " +
                    "isExpertEnabled INTEGER " +
                    " DEFAULT 1" + " , " +
                    " FOREIGN KEY (chapterId) REFERENCES chapter(chapterId) ON DELETE CASCADE " +
                    ");";

            // One lock row per user and catalogue. isCatalogueLocked defaults to 1, so a newly
            // inserted pair starts locked.
            String qryUserCatalogue = "CREATE TABLE IF NOT EXISTS user_catalogue ( " +
                    "userName TEXT  , " +
                    "catalogueId INTEGER  , " +
                    "isCatalogueLocked INTEGER " +
                    " DEFAULT 1" + " " + ", " +
                    " UNIQUE  (userName , catalogueId) " + ");";

            // planAmount and promotionalPlanAmount are REAL and hold fractional amounts. planId is
            // the rowid.
            String qryPlan = "CREATE TABLE IF NOT EXISTS plan ( planId INTEGER " + " " +
                    "PRIMARY KEY  , " +
                    "planName TEXT  , " +
                    "planDescription TEXT  , " +
                    "planValidity INTEGER  , " +
                    "planAmount REAL  , " +
                    "noOfLiveSessions INTEGER  , " +
                    "planTypeId INTEGER  , " +
                    "skuId TEXT  , " +
                    "promotionalPlanAmount REAL  , " +
                    "noOfBotSessions INTEGER  , " +
                    "fortumoConfigId INTEGER  , " +
                    "offer TEXT  , " +
                    "summary TEXT  , " +
                    "sortKey INTEGER" + " " +
                    " DEFAULT 0" + ");";

            // UNIQUE (userName, productId, planId). Rows with a null productId do not clash with
            // one another, because SQLite treats NULLs in unique keys as distinct.
            String qryUserPlanSubscription = "CREATE TABLE IF NOT EXISTS " +
                    "user_plan_subscription  ( userName TEXT  NOT NULL  , " +
                    "planId INTEGER  NOT NULL  , " +
                    "subscriptionStartTs long  , " +
                    "subscriptionExipryTs long  " + ", " +
                    "completedLiveSessionCount INTEGER  , " +
                    "userPlanSubscriptionStatus INTEGER  , " +
                    "catalogueId INTEGER  , " +
                    "categoryId INTEGER  , " +
                    "productId INTEGER  , " +
                    "completedBotSessionCount INTEGER  , " +
                    "isSubscription INTEGER " +
                    " DEFAULT 0" + " " + ", " +
                    "planTypeId INTEGER  , " +
                    " UNIQUE  (userName , productId , planId)" + ");";

            // One mapping per product and plan; isAvailable defaults to 0.
            String qryProductPlanMapping = "CREATE TABLE IF NOT EXISTS product_plan_mapping ( " +
                    "planId INTEGER  , " +
                    "productId INTEGER  , " +
                    "isAvailable INTEGER " +
                    " DEFAULT 0" + " " + ", " +
                    " UNIQUE  (productId , planId)" + ");";

            // One row per name. translationLanguagePos defaults to -1, and the remaining defaulted
            // flags and counters start at 0.
            String qryUserPrefs = "CREATE TABLE IF NOT EXISTS user_prefs" +
                    " (" +
                    " name TEXT  NOT NULL  UNIQUE " + " " +
                    ", " +
                    "isFreeSessionsInfoSeen INTEGER " + " " +
                    ", " +
                    "catalogueDataTS long " +
                    " DEFAULT 0" + " , " +
                    "translationLanguagePos INTEGER " +
                    " DEFAULT -1" + " , " +
                    "translationLanguageCode TEXT " + " , " +
                    "isDefaultTranslationLanguageSet INTEGER " + " , " +
                    "isUserCatalogueSubscription INTEGER " + " , " +
                    "isExpertChatEnabled INTEGER " + " " + ", " +
                    "isUtterLiveChatEnabled INTEGER" + " " +
                    " DEFAULT 0" + " , " +
                    "isPaidUser INTEGER " +
                    " DEFAULT 0" + " , " +
                    "isPaidUserEver INTEGER " +
                    " DEFAULT 0" + " , " +
                    "isUtterNotificationsEnabled INTEGER " +
                    " DEFAULT 0" + " , " +
                    "showShareDialog INTEGER " +
                    " DEFAULT 0" + " , " +
                    "postPaymentBotCount INTEGER " +
                    " DEFAULT 0" + " , " +
                    "isShareDialogEnabled INTEGER " +
                    " DEFAULT 0" +
                    " );";

            // The five-column UNIQUE key lets a replace keep only the latest progress per user,
            // topic and catalogue path.
            String qryDeviceProgressTrackerResponse = "CREATE TABLE IF NOT EXISTS device_progress_tracker_response ( " +
                    "userName TEXT  , " +
                    "topicId INTEGER  ," +
                    " progressStatus INTEGER  , " +
                    "topicCount INTEGER  , " +
                    "catalogueId INTEGER  , " +
                    "categoryId INTEGER  , " +
                    "productId INTEGER  , " +
                    "sessionId long  , " +
                    " UNIQUE (userName , " +
                    "topicId , " +
                    "catalogueId , " +
                    "categoryId , " +
                    "productId)" + ");";

            // orderId is NOT NULL and UNIQUE: each order is stored once. The insert wrapper
            // replaces an existing row with the same orderId, while insertOrThrow rejects it.
            String qryPaymentHistory = "CREATE TABLE IF NOT EXISTS payment_history " +
                    " " + "( userName TEXT  , " +
                    "planId INTEGER  , " +
                    "paymentMethodId INTEGER  , " +
                    "transactionId TEXT  , " +
                    "amount REAL  , " +
                    "currencyCode TEXT  , " +
                    "orderId TEXT  " + "NOT NULL  UNIQUE " + " , " +
                    "paymentMode TEXT  , " +
                    "paymentTS long  , " +
                    "paymentStatus TEXT  , " +
                    "paymentStatusCode INTEGER  , " +
                    "slingTxnId TEXT  , " +
                    "catalogueId INTEGER  , " +
                    "categoryId INTEGER  , " +
                    "productId INTEGER " + ");";

            // char(2) gets TEXT affinity; SQLite does not enforce the length. Every column except
            // mobileNumberFormat is NOT NULL, so the country script must supply those values.
            String qryCountry = "CREATE TABLE IF NOT EXISTS country ( " +
                    "isoCode char(2)  " +
                    "PRIMARY KEY  " + "NOT NULL " + " , " +
                    "name TEXT  " + "NOT NULL " + " , " +
                    "callingCode TEXT  " + "NOT NULL " + " , " +
                    "mobileNumberFormat TEXT  , " +
                    "currencySymbol TEXT " +
                    " NOT NULL" + " " + ");";

            // downloadState is TEXT here, while downloaded_media keeps its state as INTEGER.
            String qryDownloadedBotScripts = "CREATE TABLE IF NOT EXISTS downloaded_bot_scripts ( " +
                    "_id integer " +
                    "primary key autoincrement  , " +
                    "downloadID INTEGER  , " +
                    "scriptName TEXT  , " +
                    "downloadState TEXT  , " +
                    "reDownloadRequired INTEGER );";

            String qryLanguageCode = "CREATE TABLE IF NOT EXISTS language_code ( " +
                    "_id integer " +
                    "primary key autoincrement  , " +
                    "languageCode TEXT  , " +
                    "language TEXT  , " +
                    "isoCode TEXT );";

            // fortumoConfigId is the rowid; plan rows hold the matching id in their own
            // fortumoConfigId column.
            String qryFortumoConfig = "CREATE TABLE IF NOT EXISTS fortumo_config ( " +
                    "fortumoConfigId INTEGER  " +
                    "PRIMARY KEY "
                    + " , " +
                    "serviceId TEXT  , " +
                    "appSecret TEXT  , " +
                    "productName TEXT " + ");";

            // One progress row per user and product path; timeStamp defaults to 0.
            String qryUserProductProgress = "CREATE TABLE IF NOT EXISTS user_product_progress ( " +
                    "userName TEXT  , " +
                    "productId INTEGER  , " +
                    "categoryId INTEGER  , " +
                    "catalogueId INTEGER  , " +
                    "progress INTEGER  , " +
                    "timeStamp long" + " " +
                    " DEFAULT 0" + " , " +
                    " UNIQUE  (userName , productId , categoryId , catalogueId)" + ");";

            // downloadID defaults to -1 when an insert omits it.
            String qryDownloadedBotPackageDetails = "CREATE TABLE IF NOT EXISTS " +
                    "downloaded_bot_package ( _id integer " +
                    "primary key autoincrement  , " + "downloadID INTEGER " +
                    " DEFAULT -1" + " , " +
                    "packageName TEXT  , " +
                    "downloadState TEXT  , " +
                    "reDownloadRequired INTEGER  , " +
                    "fileType INTEGER " +
                    ");";

            // Live sessions with a tutor and their messages (SessionDao, ChatConversationDao). A
            // session is stored once per session_id; isActive holds the text "true" or "false".
            String qrySession = "CREATE TABLE IF NOT EXISTS session ( _id integer " +
                    "primary key autoincrement  , " + "session_id INTEGER  UNIQUE  , " +
                    "name TEXT  , " + "ratingForSession REAL  , " + "ratingByTutor INTEGER  , " +
                    "ratingByStudent INTEGER  , " + "sessionStartTime INTEGER  , " +
                    "sessionEndTime INTEGER  , " + "tutor_id TEXT  , " + "student_id TEXT  , " +
                    "tutorName TEXT  , " + "studentName TEXT  , " + "trendName TEXT  , " +
                    "isActive TEXT  , " + "entryFrom INTEGER  , " + "trendId INTEGER );";

            // Each message row carries the session_id of its session. updateActionString defaults
            // to an empty string instead of NULL.
            String qryChatConversation = "CREATE TABLE IF NOT EXISTS chat_conversation ( _id integer " +
                    "primary key autoincrement  , " + "session_id INTEGER  , " + "timestamp INTEGER  , " +
                    "chatFrom INTEGER  , " + "fromId TEXT  , " + "toId TEXT  , " + "type INTEGER  , " +
                    "updateActionString TEXT  DEFAULT ''  , " + "msg_id INTEGER  , " + "chat_text TEXT  , " +
                    "mediaPath TEXT  , " + "correctIncorrectStatus INTEGER  , " + "entryFrom INTEGER  , " +
                    "mediaResourceId INTEGER  , " + "mediaResourcePath TEXT  , " +
                    "mediaStatus INTEGER  , " + "status INTEGER );";

            // Creation order does not matter to SQLite here, because a FOREIGN KEY may name a
            // table that does not exist yet.
            db.execSQL(qrySession);
            db.execSQL(qryChatConversation);
            db.execSQL(qrySettings);
            db.execSQL(qryConnectivityLog);
            db.execSQL(qryUserSubscriptionStatus);
            db.execSQL(qryUserReport);
            db.execSQL(qryConversation);
            db.execSQL(qryUserBotScript);
            db.execSQL(qryBotScriptScores);
            db.execSQL(qryDownloadedMedia);
            db.execSQL(qryCatalogue);
            db.execSQL(qryCategory);
            db.execSQL(qryProduct);
            db.execSQL(qryChapter);
            db.execSQL(qryTopic);
            db.execSQL(qryUserCatalogue);
            db.execSQL(qryPlan);
            db.execSQL(qryUserPlanSubscription);
            db.execSQL(qryProductPlanMapping);
            db.execSQL(qryUserPrefs);
            db.execSQL(qryDeviceProgressTrackerResponse);
            db.execSQL(qryPaymentHistory);
            db.execSQL(qryCountry);
            db.execSQL(qryDownloadedBotScripts);
            db.execSQL(qryLanguageCode);
            db.execSQL(qryFortumoConfig);
            db.execSQL(qryUserProductProgress);
            db.execSQL(qryDownloadedBotPackageDetails);
            // The country script runs every time onCreate runs, on first creation and again at
            // each upgrade. Any error is only logged, so table creation still succeeds.
            try {
                // onCreate runs inside the helper's transaction. Country rows inserted before a
                // failing line are kept, because the exception is caught here and never reaches
                // the helper.
                int value = MasterDatabase.runScriptFromRawResource(db, R.raw.table_country_insert_queries);
                AppLogger.log(Log.DEBUG,"MasterDatabase","Number of countries inserted : " +value);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e){
                AppLogger.log(Log.ERROR,"MasterDatabase","DatabaseHelper:onCreate : Error:" +e.getMessage());
            }
        }

        /**
         * First re-runs onCreate to add any missing tables, then walks each version step after
         * oldVersion up to newVersion. Only steps 12, 14, 19, 20 and 21 do work; every other value
         * falls through the switch unchanged. Example: oldVersion 11, newVersion 14 runs step 12,
         * skips 13 and runs 14.
         */
        @Override
        public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
            AppLogger.log(Log.DEBUG,"MasterDatabase","DatabaseHelper.onUpgrade");
            // Must come before the version steps, because step 14 writes into the setting table,
            // which this call creates if it is missing.
            onCreate(db);
            for (int i = oldVersion + 1; i <= newVersion; ++i) {
                switch (i) {
                    case 12: {
                        AppLogger.log(Log.DEBUG,"MasterDatabase","upgrading to U_E_A_R_0_0_0_12");
                        // The migration is posted with a delay of 1500 ms, so it runs after
                        // onUpgrade has returned and outside the upgrade transaction. A failure in
                        // it does not undo the version bump, and the step is not retried.
                        new BackgroundHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                SettingsManager.getInstance().removeSetting("IS_STORAGE_PERMISSION_AT_APP_INIT_DONE");
                                // The contact migration runs before the storage check, so it
                                // happens even without storage permission.
                                migrateUserContact();
                                // Log files are moved only when storage permission is already
                                // granted. Without it the step is skipped for good, since the
                                // version has moved on.
                                if (PermissionManager.getInstance().hasStoragePermission(UtterApp.appContext)) {
                                    migrateLogDirectories();
                                }
                            }
                        }, 1500);

                        break;
                    }
                    case 14: {
                        AppLogger.log(Log.DEBUG,"MasterDatabase","upgrading to U_E_A_R_0_0_0_14");
                        // setting has settings_key as its primary key. If that key is already
                        // present, this plain INSERT throws, and the exception leaves onUpgrade.
                        String query = "Insert into setting values('DISABLE_APP_USAGE_EVENT_FOR_OLD_USER', 'true');";
                        db.execSQL(query);
                    }
                    // This break is outside the braces of case 14, yet it still ends that case.
                    break;
                    case 19:
                        AppLogger.log(Log.DEBUG,"MasterDatabase","upgrading to U_E_A_R_0_0_0_19");
                        BackgroundHandler backgroundHandler = new
                                BackgroundHandler();
                        backgroundHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Asks Firebase for the current instance ID token and stores it
                                // through GcmController. An unsuccessful task, or one with a null
                                // result, stores nothing and is not retried.
                                FirebaseInstanceId.getInstance().getInstanceId()
                                        .addOnCompleteListener(new OnCompleteListener
                                                <InstanceIdResult>() {
                                            @Override
                                            public void onComplete(Task<InstanceIdResult> task) {
                                                InstanceIdResult result = task.isSuccessful() ? task.getResult() : null;
                                                if (task.isSuccessful() && result != null) {
                                                    String newToken = result.getToken();
                                                    AppLogger.log(Log.DEBUG,"MasterDatabase","onUpgrade " +
                                                            "U_E_A_R_0_0_0_19 " + newToken);
                                                    GcmController.getInstance().setDeviceToken(newToken);
                                                }
                                            }
                                        });
                            }
                        }, 1000);
                        break;

                    case 20:
                        AppLogger.log(Log.DEBUG,"MasterDatabase","upgrading to U_E_A_R_0_0_0_20");
                        // Reuses the local declared in case 19. Each step gets a new handler, and
                        // every posted task waits 1000 ms on its own.
                        backgroundHandler = new BackgroundHandler();
                        backgroundHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Drops the stored secure setting, so the value is no longer
                                // available from SettingsManager after this step.
                                SettingsManager.getInstance().removeSecureSetting("EXPERT_CHAT_SERVER_CONFIG", false);
                            }
                        }, 1000);
                        break;
                    case 21:
                    AppLogger.log(Log.DEBUG,"MasterDatabase","upgrading to U_E_A_R_0_0_0_21");
                    backgroundHandler = new BackgroundHandler();
                    backgroundHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Builds the newer ServerBaseUrls object. su is carried over from the
                            // old BASE_URL setting (null if it was never set), and the other
                            // fields get fixed values.
                            ServerBaseUrls serverBaseUrls = new ServerBaseUrls();
                            serverBaseUrls.setSu(SettingsManager.getInstance().getString("BASE_URL",null));
                            serverBaseUrls.setLu("https://api.example/");
                            serverBaseUrls.setGu("https://functions.example/");
                            serverBaseUrls.setPsu("http://billing.example:8082/billing/");
                            serverBaseUrls.setDu("https://dashboard.example:8070/");
                            // The object is stored before BASE_URL is removed. Reversing the two
                            // calls would read null into su.
                            SettingsManager.getInstance().putObject("BASE_URLS",serverBaseUrls);
                            SettingsManager.getInstance().removeSecureSetting("BASE_URL",false);

                            // The .nomedia step runs only for a logged-in user whose
                            // received-files folder already exists. An existing .nomedia is left
                            // untouched.
                            if(SettingsManager.getInstance().getBoolean("USER_LOGGED_IN", false)){
                                String receivedPath = StoragePaths.getCurrentUserDir() + File
                                        .separator + StoragePaths.Category2.RECEIVED.toString();
                                File directory = new File(receivedPath);
                                if (directory.exists()) {
                                    File file = new File(receivedPath + File.separator + ".nomedia");
                                    if (!file.exists()) {
                                        try {
                                            // An empty file named .nomedia tells Android's media
                                            // scanner to skip this folder, so received files stay
                                            // out of the device gallery.
                                            file.createNewFile();
                                            AppLogger.log(Log.ERROR,"MasterDatabase","upgrading to U_E_A_R_0_0_0_21 :  .nomedia added ");
                                        } catch (IOException e) {
                                            AppLogger.log(Log.ERROR,"MasterDatabase","upgrading to U_E_A_R_0_0_0_21 :error in creating .nomedia creation "+e.getMessage());
                                        }
                                    }
                                }
                            }
                        }
                    }, 1000);
            }
        }
        }

        /**
         * Moves a stored phone number into the login settings. It runs only when the user is
         * logged in, UserSession has a current user, and USER_CONTACT_NO is not blank; otherwise
         * nothing changes and the old key stays.
         */
        private void migrateUserContact() {
            SettingsManager settingsManager = SettingsManager.getInstance();
            boolean isLoggedIn = settingsManager.getBoolean("USER_LOGGED_IN", false);
            boolean isMigrationDone = false;
            AppLogger.log(Log.DEBUG,"MasterDatabase","isLoggedIn :" +isLoggedIn);
            if (isLoggedIn) {
                if (UserSession.getInstance().getCurrentUser() != null) {
                    AppLogger.log(Log.DEBUG,"MasterDatabase","user is set");
                    String contactNumber = SettingsManager.getInstance().getString("USER_CONTACT_NO", "");
                    if (StringUtils.isNotBlank(contactNumber)) {
                        AppLogger.log(Log.DEBUG,"MasterDatabase","USER_CONTACT_NO present");
                        // Login method and login ID are saved before the old key is removed below.
                        // If a save throws, USER_CONTACT_NO is still there.
                        LoginController.getInstance().setLoginMethod("otp_phone_number");
                        LoginController.getInstance().saveLoginId(contactNumber);
                        isMigrationDone = true;
                    }
                    AppLogger.log(Log.DEBUG,"MasterDatabase","isMigrationDone :" +isMigrationDone);
                    if (isMigrationDone) {
                        // Removed only after both saves; isMigrationDone is true only when the
                        // number was non-blank.
                        SettingsManager.getInstance().removeSetting("USER_CONTACT_NO");
                        AppLogger.log(Log.DEBUG,"MasterDatabase","LM :" +LoginController.getInstance().getLoginMethod());
                        AppLogger.log(Log.DEBUG,"MasterDatabase","LID :" +LoginController.getInstance().getLoginId());
                    }
                }
            }
        }

        /**
         * Moves log files from the app directory into the internal logs directory. Top-level files
         * whose names contain "Logs.txt" go straight into that directory. Folders named
         * Crash_Logs, Logs or Network_Logs are copied into a same-named subfolder there, then
         * deleted. Any other entry is left in place.
         */
        private void migrateLogDirectories() {
            try {
                File appDirectory = new File(StoragePaths.getAppDir());
                if (appDirectory.isDirectory()) {
                    // list() and listFiles() return null when the folder cannot be read. The
                    // resulting exception is caught by the outer catch and ends the whole
                    // migration.
                    if (appDirectory.list().length > 0) { // Check whether the app directory has any files
                        for (File file : appDirectory.listFiles()) {
                            String fileName = file.getName();
                            // Matches any name that contains the text "Logs.txt", not only an
                            // exact match. The file is deleted after copyFiles returns, and the
                            // delete result is only logged.
                            if (fileName.contains("Logs.txt") && !file.isDirectory()) {
                                StoragePaths.copyFiles(StoragePaths.getInternalLogsDir(), new File[]{file});
                                AppLogger.log(Log.DEBUG,"MasterDatabase","Moved and Deleted Logs.txt file " + file.delete());
                            } else if (fileName.equals("Crash_Logs") && file.isDirectory()) {
                                // Example: appDir/Crash_Logs/a.txt is copied to
                                // internalLogsDir/Crash_Logs/a.txt, then appDir/Crash_Logs is
                                // deleted with all its contents.
                                File crashLogs = new File(StoragePaths.getInternalLogsDir() + File.separator + fileName);
                                if (!crashLogs.exists()) {
                                    crashLogs.mkdirs();
                                }
                                // Only the folder's direct entries are passed to copyFiles; the
                                // source folder is deleted right afterwards.
                                StoragePaths.copyFiles(crashLogs.getAbsolutePath(), file.listFiles());
                                AppLogger.log(Log.DEBUG,"MasterDatabase","Moved and Deleted Crash Logs directory " + FileUtils.deleteDirectory(file.getAbsolutePath()));
                            } else if (fileName.equals("Logs") && file.isDirectory()) {
                                File logs = new File(StoragePaths.getInternalLogsDir() + File.separator + fileName);
                                if (!logs.exists()) {
                                    logs.mkdirs();
                                }
                                StoragePaths.copyFiles(logs.getAbsolutePath(), file.listFiles());
                                AppLogger.log(Log.DEBUG,"MasterDatabase","Moved and Deleted Logs directory "
                                        + FileUtils.deleteDirectory(file.getAbsolutePath()));
                            } else if (fileName.equals("Network_Logs") && file.isDirectory()) {
                                File networkLogs = new File(StoragePaths.getInternalLogsDir() + File.separator + fileName);
                                if (!networkLogs.exists()) {
                                    networkLogs.mkdirs();
                                }
                                StoragePaths.copyFiles(networkLogs.getAbsolutePath(), file.listFiles());
                                AppLogger.log(Log.DEBUG,"MasterDatabase","Moved and Deleted Network Logs directory "
                                        + FileUtils.deleteDirectory(file.getAbsolutePath()));
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                AppLogger.log(Log.ERROR,"MasterDatabase","upgrading to U_E_A_R_0_0_0_12 : Log directories " +
                        "migration failed " +ex.getMessage());
            }
        }
    }
}
