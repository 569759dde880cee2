/*
 * Keeps one process-wide SQLite connection to the blacklist database and builds its whole schema
 * the first time the database file is created. Each constructor call raises a shared counter under
 * a lock and opens the connection if none is open. Each close() call lowers the counter, and the
 * connection is closed when the counter reaches zero, so every construction must be paired with
 * one close(). The nested SqliteFunction helpers run raw queries, inserts, updates, deletes and
 * transactions on that static connection, so a SQLite instance must be alive while they are used.
 */
package com.dorsabex.callmanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SQLite {
    public static final String TAG = "SQLite";
    public static final String DATABASE_NAME = "blacklist.db";
    public static final Object processModifiedNewCloud = new Object();

    /**
     * Lock that guards count and the opening and closing of link across threads.
     */
    private static final Object countObject = new Object();
    /**
     * Shared by every instance and by SqliteFunction; it is null before the first construction and
     * again after the last close().
     */
    public static SQLiteDatabase link = null;

    public SQLite(Context c) {
        Context context = c.getApplicationContext();
        synchronized (countObject) {
            count++;
            Log.v(TAG, "open link. total: " + count);
            // Only the first holder opens the connection; later holders reuse the one already in
            // link.
            if (link == null) {
                File databaseFile = context.getDatabasePath(DATABASE_NAME);
                // Existence is checked before opening, because openOrCreateDatabase creates the
                // file and afterwards it would always exist; only a brand-new file gets the
                // schema, and an existing file is opened as it is.
                boolean existing = databaseFile.exists();

                link = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
                if (!existing) {
                    createTable();
                }
            }
        }
    }

    private void createTable() {
        // Contact rows keyed by an auto-increment id; the recording, blacklist and whitelist flags
        // and group_id default to 0, deleteTime defaults to -1, and the two setting columns are
        // free text.
        String sql = "CREATE TABLE contact ( " +
                " id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "  phone_number VARCHAR(20) NOT NULL," +
                "  contact_name VARCHAR(80)," +
                "  description VARCHAR(160)," +
                "  group_id INTEGER(3) " +
                " DEFAULT(0)," +
                "  `recording` INTEGER(1) DEFAULT(0)," +
                "   `blacklist` INTEGER(1) DEFAULT(0)," +
                "   `whitelist` INTEGER(1) DEFAULT(0)," +
                "   `deleteTime` INTEGER(4) DEFAULT(-1)," +
                "   contact_setting_call_blacklist TEXT," +
                "  contact_setting_call_whitelist TEXT)";
        link.execSQL(sql);

        // Serves lookups of contacts by group_id.
        sql = "CREATE INDEX index_group ON contact (group_id)";
        link.execSQL(sql);

        sql = "CREATE TABLE history (" +
                "  `id` INTEGER PRIMARY KEY AUTOINCREMENT," +
                "  phone_number VARCHAR(20) NOT NULL," +
                "  regionCode VARCHAR(2) NOT NULL," +
                "  dateTime DATETIME " +
                " NOT NULL" +
                " )";
        link.execSQL(sql);

        // Leading with phone_number, this index serves per-number lookups ordered by id; the next
        // index leads with dateTime for date-range scans.
        sql = "CREATE INDEX index_phone_number ON history (phone_number,id)";
        link.execSQL(sql);

        sql = "CREATE INDEX index_phone_date ON history (dateTime,phone_number)";
        link.execSQL(sql);

        sql = "CREATE TABLE `setting` (" +
                "  `id` INTEGER PRIMARY KEY AUTOINCREMENT," +
                "   `setting_value` TEXT NOT NULL" +
                " );";
        link.execSQL(sql);

        //group

        sql = "CREATE TABLE `group` (" +
                "  `id` INTEGER PRIMARY KEY AUTOINCREMENT," +
                "   `group_name` VARCHAR(80) NOT NULL," +
                "   `whitelist` INTEGER(1) DEFAULT(0)," +
                "   `blacklist` INTEGER(1) DEFAULT(0)," +
                "   `description` VARCHAR(160)," +
                "   `recording` INTEGER(1) DEFAULT(0)," +
                "    group_setting_call_blacklist TEXT," +
                "    group_setting_call_whitelist TEXT" +
                " );";
        // group is an SQL keyword, hence the backticks around the table name here and in any query
        // against it.
        link.execSQL(sql);

        //recorder
        sql = "CREATE TABLE `recorder` (" +
                "  `id` INTEGER PRIMARY KEY AUTOINCREMENT," +
                "  phone_number VARCHAR(20) NOT NULL," +
                "  regionCode VARCHAR(2) NOT NULL," +
                "  note VARCHAR(121) DEFAULT '' ," +
                "  dateTime INTEGER(6) " +
                " NOT NULL," +
                "   createdTime INTEGER(6) " +
                " NOT NULL," +
                "   type INTEGER(1)" +
                " NOT NULL ," +
                "   modifiedTime VARCHAR(24) DEFAULT '' ," +
                "   extension VARCHAR(5) NOT NULL ," +
                "   fileSize INTEGER(5) DEFAULT (0) ," +
                "   duration INTEGER(3) NOT NULL ," +
                "   modifiedTimeNote INTEGER(6) " +
                " DEFAULT (0) " +
                " ,"+
                "   path VARCHAR(300) DEFAULT '' " +
                " );";

        // dateTime, createdTime and modifiedTimeNote are integers while modifiedTime is text;
        // note, modifiedTime and path default to an empty string.
        link.execSQL(sql);

        // Leading with phone_number, this index serves per-number lookups narrowed by createdTime
        // and then type.
        sql = "CREATE INDEX index_info_call ON `recorder` (phone_number,createdTime,type)";
        link.execSQL(sql);

        sql = "CREATE INDEX index_getRecording ON `recorder` (path,id,phone_number)";
        link.execSQL(sql);
        //cloud
        sql = "CREATE TABLE recordingCloud (" +
                "  `recordingCloudID` INTEGER PRIMARY KEY AUTOINCREMENT," +
                "  recordingID INTEGER NOT NULL," +
                "   fileNameCloud VARCHAR(200) NOT NULL," +
                "   idFile VARCHAR(40) NOT NULL," +
                "   storage INTEGER(1) " +
                " NOT NULL," +
                "   shared INTEGER(1) " +
                " DEFAULT(0)," +
                "   uploadProgress INTEGER(1) " +
                " DEFAULT(0)," +
                "   downloadProgress INTEGER(1) " +
                " DEFAULT(0)," +
                "   resume VARCHAR(200) DEFAULT ''," +
                "   accountName VARCHAR(60) NOT NULL" +
                " );";
        link.execSQL(sql);

        sql = "CREATE INDEX index_recordingID ON `recordingCloud` (recordingID,storage,idFile,accountName)";
        link.execSQL(sql);

        sql = "CREATE  INDEX index_file ON `recordingCloud`  " +
                " (idFile, storage)";
        link.execSQL(sql);
        // Unique over (accountName, storage, recordingID): a recording has at most one cloud row
        // per account and storage, so a second insert of the same triple fails and
        // SqliteFunction.insert returns -1.
        sql = "CREATE  UNIQUE INDEX unique_index_cloud ON `recordingCloud`  " +
                " (accountName,storage,recordingID)";
        link.execSQL(sql);
        sql = "CREATE TABLE syncCloud (" +
                "  id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "  recordingID INTEGER DEFAULT(0)," +
                "   action VARCHAR(15)" +
                " NOT NULL," +
                "  value VARCHAR(230) " +
                " DEFAULT ''," +
                "  prevValue VARCHAR(230) " +
                "DEFAULT ''," +

                "  accountName VARCHAR(60) NOT NULL," +
                "  idFile VARCHAR(40) " +
                " NOT NULL ," +
                "   countError INTEGER(1) " +
                " DEFAULT(0) ," +
                "   storage INTEGER(1) " +
                " NOT NULL," +
                "   processing INTEGER(1) " +
                " DEFAULT(0)," +
                "   createdTime INTEGER(6) " +
                " NOT NULL," +
                "   lastCheck INTEGER(6) " +
                " DEFAULT(0)" +
                " )";
        // Queue of cloud actions; countError, processing and lastCheck start at 0 for each new
        // row.
        link.execSQL(sql);

        sql = "CREATE INDEX index_full ON syncCloud" +
                " (idFile,storage,action)";
        link.execSQL(sql);
        sql = "CREATE INDEX index_action ON syncCloud" +
                " (accountName,action,storage,processing)";
        link.execSQL(sql);

        // Unique over (recordingID, action, idFile, storage), so the same action for the same file
        // and storage cannot be queued twice.
        sql = "CREATE UNIQUE INDEX index_syncCloud_action ON syncCloud" +
                " (recordingID,action,idFile,storage)";
        link.execSQL(sql);


        sql = "CREATE TABLE `synced` (" +
                "  `id` INTEGER PRIMARY KEY AUTOINCREMENT," +
                "  recordingID INTEGER NOT NULL," +
                "   storage INTEGER(1) NOT NULL," +
                "   accountName VARCHAR(60) NOT NULL," +
                "   uploaded INTEGER(1)" +
                " DEFAULT(0)," +
                "   downloaded INTEGER(1)" +
                " DEFAULT(0)" +
                " );";
        link.execSQL(sql);

        sql = "CREATE INDEX index_upload ON `synced`  " +
                " (storage, accountName,uploaded)";
        link.execSQL(sql);


        sql = "CREATE INDEX index_download ON `synced`  " +
                " (storage, accountName,downloaded)";
        link.execSQL(sql);

        // Unique over (recordingID, storage, accountName): one upload and download state row per
        // recording, storage and account.
        sql = "CREATE UNIQUE INDEX index_synced_recordingID ON `synced`  " +
                " (recordingID,storage,accountName)";
        link.execSQL(sql);

        //cloudStorage

        sql = "CREATE TABLE `cloud_info` (" +
                "  `id` INTEGER PRIMARY KEY AUTOINCREMENT," +
                "  key VARCHAR(75) " +
                " NOT NULL," +
                "   value VARCHAR(60) DEFAULT ''" +
                " );";
        link.execSQL(sql);

        // Unique key, so each cloud_info key has exactly one value row.
        sql = "CREATE UNIQUE INDEX index_key ON `cloud_info`  " +
                " (key)";
        link.execSQL(sql);

        //oneRing

        sql = "CREATE TABLE `oneRing` (" +
                "  phone_number VARCHAR(20) PRIMARY KEY," +
                "  dateTime VARCHAR(10) " +
                " NOT NULL" +
                ","+
                "   countCall INTEGER(2) NOT NULL" +
                " );";
        // phone_number is the primary key, so each number has a single row carrying its dateTime
        // and countCall.
        link.execSQL(sql);
    }

    /**
     * Number of constructor calls not yet matched by close(); read and written only while holding
     * countObject.
     */
    private static int count = 0;

    public static void close() {
        synchronized (countObject) {
            count--;
            Log.v(TAG, "close. link remain : " + count);
            // When the last holder releases, the connection is closed if still open and link is
            // cleared, so the next constructor reopens it and rechecks the file.
            if (count == 0) {
                if (link != null) {
                    if (link.isOpen()) {
                        link.close();
                        link = null;
                    }
                }
            }
        }
    }

    /**
     * Each helper calls link directly, so link must be non-null and open, meaning at least one
     * SQLite instance exists, whenever any helper runs.
     */
    public static class SqliteFunction {
        /**
         * Turns every result row into a map from column name to value, keeping the rows in cursor
         * order.
         */
        public static List<Map<String, String>> query(String sql, String[] arg) {
            List<Map<String, String>> datas = new ArrayList<Map<String, String>>();

            Cursor c = link.rawQuery(sql, arg);
            // moveToFirst is false for an empty result, which leaves the list empty.
            if (c.moveToFirst()) {
                String[] columns = c.getColumnNames();
                while (c.isAfterLast() == false) {
                    Map<String, String> item = new HashMap<>();
                    for (String column_name : columns) {
                        // Every column is read as a string, so numbers come back as text and SQL
                        // NULL comes back as null.
                        item.put(column_name, c.getString(c.getColumnIndex(column_name)));
                    }
                    datas.add(item);
                    c.moveToNext();
                }
            }
            c.close();
            return datas;
        }

        /**
         * tableName is placed into the SQL text as is, so it must be a literal table name from
         * this schema; the result is 0 if no row comes back.
         */
        static int getTotal(String tableName) {
            String sql = "SELECT COUNT(*) as total FROM " + tableName;
            int total = 0;
            Cursor c = link.rawQuery(sql, null);
            if (c.moveToFirst()) {
                total = c.getInt(0);
            }
            c.close();
            return total;
        }


        /**
         * Every value is stored as a string, leaving the column type affinity to convert it;
         * returns the new row id, or -1 when the insert fails, for example on a unique-index
         * clash.
         */
        public static long insert(String table_name, Map<String, String> item) {
            ContentValues v = new ContentValues();
            for (String key : item.keySet()) {
                v.put(key, item.get(key));
            }
            return link.insert(table_name, null, v);
        }

        /**
         * Updates the single row whose id matches and returns the number of rows changed, 0 if no
         * row has that id.
         */
        public static int update(String table_name, Map<String, String> item, int id) {
            ContentValues v = new ContentValues();
            for (String key : item.keySet()) {
                v.put(key, item.get(key));
            }
            return link.update(table_name, v, "id=?", new String[]{"" + id});
        }

        /**
         * where uses ? placeholders filled in order from args; a null where updates every row.
         */
        static int update(String table_name, Map<String, String> item, String where, String[] args) {
            ContentValues v = new ContentValues();
            for (String key : item.keySet()) {
                v.put(key, item.get(key));
            }
            return link.update(table_name, v, where, args);
        }

        /**
         * Returns the number of rows removed, 0 when no row has that id.
         */
        static int delete(String table_name, int id) {
            return link.delete(table_name, "id=?", new String[]{id + ""});
        }

        static int delete(String table_name, String where, String[] ids) {
            return link.delete(table_name, where, ids);
        }

        /**
         * Callers call beginTransaction, then setTransactionSuccessful once all steps succeed,
         * then endTransaction in every case; ending without the success mark rolls the work back.
         */
        static void beginTransaction() {
            link.beginTransaction();
        }

        static void setTransactionSuccessful() {
            link.setTransactionSuccessful();
        }

        static void endTransaction() {
            link.endTransaction();
        }
    }
}
