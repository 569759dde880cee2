/*
 * Keeps a queue of pending cloud changes in the syncCloud table, one row per action, file and
 * storage, and moves each row through claiming, retrying and removal. The insertSync overloads add
 * or replace rows. Some copy a row for each recordingCloud entry of a recording, and one writes a
 * single row for one cloud file. getActions reads rows for one account and action into maps keyed
 * by file id. check claims rows by setting processing to 1 with a timestamp, and unCheck and
 * plusError release them again. The delete methods, and plusError once its error limit is reached,
 * drop rows. All access goes through the shared SQLite.link handle.
 */
package com.dorsabex.callmanager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Sync {
    //insert action []noted]. xoa action cu
    public static final String ACTION_EDIT_NOTE = "note", TABLE_SYNC_NAME = "syncCloud";
    static SQLiteDatabase database = null;

    /**
     * Clears any row already queued for this action and recording, then inserts one row per
     * recordingCloud entry of the recording, taking its accountName, idFile and storage. Entries
     * held in excluded_storage or under excluded_accountName are skipped. value and valueCurrent
     * become value and prevValue, and String.valueOf turns a null into the text "null". processing
     * and lastCheck are not set here. It always returns true, so a failing statement throws
     * instead of returning false.
     */
    public static boolean insertSync(int recordingID, String action, String value, String valueCurrent, int excluded_storage, String excluded_accountName,long createdTime) {


        // Clearing first means a repeated edit replaces the queued rows for this recording instead
        // of adding more beside them.
        SQLite.link.delete(TABLE_SYNC_NAME, "action=? AND recordingID=?", new String[]{action, recordingID + ""});

        String qr = "INSERT INTO " + Sync.TABLE_SYNC_NAME + " (recordingID, `action`,value,prevValue,accountName,idFile,storage,createdTime) " +
                " SELECT " + recordingID + ",?,?,?,accountName,idFile,storage," + createdTime
                + " FROM recordingCloud WHERE storage<> " + excluded_storage + " AND accountName<>? "
                + " AND recordingID=" + recordingID;

        SQLite.link.execSQL(qr, new Object[]{action, String.valueOf(value), String.valueOf(valueCurrent), String.valueOf(excluded_accountName)});

        return true;

    }



    /**
     * Releases every row for this storage, file and action, so a later getActions call with
     * includeProcessing false returns them again. lastCheck keeps its old value. Returns false
     * only when the update throws; matching no row still gives true.
     */
    public static boolean unCheck( int storage, String idFile, String action) {

        boolean result = false;

        try {
            SQLite.link.execSQL("UPDATE" + " " + Sync.TABLE_SYNC_NAME + " SET " + " processing=0 WHERE storage=" + storage + " AND idFile=? AND action=?", new Object[]{idFile, action});
            result = true;
        } catch (Exception e) {
            Log.v("Sync", "check error: " + e.getMessage());
        }
        return result;
    }

    /**
     * Same release as the overload above, but it targets one row by its table id.
     */
    public static boolean unCheck(int idCloudSync) {

        boolean result = false;

        try {
            SQLite.link.execSQL("UPDATE" + " " + Sync.TABLE_SYNC_NAME + " SET " + " processing=0 WHERE id=" + idCloudSync);
            result = true;
        } catch (Exception e) {
            Log.v("Sync", "check error: " + e.getMessage());
        }
        return result;
    }


    public interface OnSyncListener {
        void init(int progressRequest);
        void onRequestComplete(Exception e);
    }

    /**
     * Claims the row with this id by setting processing to 1 and lastCheck to the current time in
     * epoch milliseconds. getActions calls with includeProcessing false then skip the row until
     * unCheck or plusError resets it. Returns true unless the update throws, even when no row has
     * that id.
     */
    public static boolean check(int id) {
        long currentTime = System.currentTimeMillis();
        boolean result = false;

        try {
            SQLite.link.execSQL("UPDATE" + " " + Sync.TABLE_SYNC_NAME + " SET " + " processing=1,lastCheck=" + currentTime + " WHERE id=" + id);
            result = true;
        } catch (Exception e) {
            Log.v("Sync", "check error: " + e.getMessage());
        }
        return result;
    }

    /**
     * Claims every row matching storage, file and action in the same way as the id-based check.
     */
    public static boolean check( int storage, String idFile, String action) {
        long currentTime = System.currentTimeMillis();
        boolean result = false;

        try {
            SQLite.link.execSQL("UPDATE" + " " + Sync.TABLE_SYNC_NAME + " SET " + " processing=1,lastCheck=" + currentTime + "  WHERE storage=" + storage + " AND idFile=? AND action=?", new Object[]{idFile, action});
            result = true;
        } catch (Exception e) {
            Log.v("Sync", "check error: " + e.getMessage());
        }
        return result;
    }

    /**
     * Like the first overload, but the row is copied to every cloud entry of the recording with no
     * exclusion. With isUploading the new rows start claimed, with processing 1 and lastCheck set
     * to now, so scans that skip claimed rows leave them alone during the upload. Otherwise both
     * values start at 0. Always returns true.
     */
    public static boolean insertSync(int recordingID, String action, String value, String valueCurrent, long created_time, boolean isUploading) {

        //-----------xoa------------
        SQLite.link.delete(TABLE_SYNC_NAME, "action=? AND recordingID=?", new String[]{action, recordingID + ""});

        String qr;
        if (isUploading) {
            qr = "INSERT INTO " + TABLE_SYNC_NAME + " (recordingID, `action`,value,prevValue,accountName,idFile,storage,createdTime,processing,lastCheck)" +
                    "SELECT " + recordingID + ",?,?,?,accountName,idFile,storage," + created_time
                    + ",1," + System.currentTimeMillis() + " FROM recordingCloud WHERE recordingID=" + recordingID;
        } else {
            qr = "INSERT INTO " + TABLE_SYNC_NAME + " (recordingID, `action`,value,prevValue,accountName,idFile,storage,createdTime,processing,lastCheck)" +
                    "SELECT " + recordingID + ",?,?,?,accountName,idFile,storage," + created_time
                    + ",0,0 FROM recordingCloud WHERE recordingID=" + recordingID;
        }
        SQLite.link.execSQL(qr, new Object[]{action, String.valueOf(value), String.valueOf(valueCurrent)});

        return true;

    }

    // ------------sync
    public static final String KEY_PROCESSING = "processing", KEY_RECORDINGID = "recordingID", KEY_PREV_VALUE = "prevValue", KEY_LAST_CHECK = "lastCheck";
    private static final String TAG = "Sync";
    public static final String KEY_ID = "syncCloudID", KEY_VALUE = "value", KEY_ACTION = "action", KEY_CREATED_TIME = "createdTime";

    public static final String ACTION_DELETE = "delete", ACTION_CHECK = "checkModified";

    /*
    tra ve id syncCloudID
    * */
    public static int insertSync(int storage, String accountName, String action, String newValue, String value, String idFile, int recordingID, long createdTime, boolean isUploading) {
        //kiem tra xem folder co chua file va hanh dong snay chua. check xem gia tri cua action do co thay doi ko
        int syncCloudID = 0;//id trong bang syncCloud


        //check xem da ton tai id file trong bang syncCloud chua
        String qr = "SELECT id," + KEY_VALUE + " FROM" + " " + TABLE_SYNC_NAME + " WHERE " + KEY_ACTION + " = ? AND idFile=? AND storage=" + storage;

        Log.v(TAG, "insertSync sql: " + qr);
        // Only the first matching row counts. A queued delete returns its id untouched, and so
        // does a row whose value already equals newValue. Otherwise that row is overwritten, or a
        // new one is inserted when none exists, and its id is returned. Example: row 7 holds "a";
        // newValue "a" returns 7 with no write, while newValue "b" rewrites row 7 and returns 7.
        Cursor cursor = SQLite.link.rawQuery(qr, new String[]{action, idFile});

        if (cursor.getCount() > 0) {// ton tai
            cursor.moveToFirst();
            syncCloudID = cursor.getInt(0);
            // Delete rows are never rewritten: their values, createdTime and claim state stay as
            // they were.
            if (action.equals(ACTION_DELETE)) {
                cursor.close();
                return syncCloudID;
            }

            Log.v(TAG, "insertSync " + action + " sua hanh dong truoc do");
            //kiem tra hanh dong hien tai co trich dan toi id do ko. vd: viec sua, co thay doi so sdt thi moi luu, ko thi ko can ghi vao bang sync
            if (cursor.getString(1).equals(newValue)) {
                Log.v(TAG, "insertSync " + action + "  value giong truoc do hoac cu hon. ko luu");
                cursor.close();
                return syncCloudID;
            }
        }
        cursor.close();

        // The full row is written on update too, so an update also resets recordingID, prevValue,
        // createdTime and the claim state.
        ContentValues values = new ContentValues();
        values.put(KEY_ACTION, action);
        values.put(KEY_RECORDINGID, recordingID);
        values.put(KEY_VALUE, newValue);
        values.put(KEY_PREV_VALUE, value);
        values.put("accountName", accountName);
        values.put("idFile", idFile);
        values.put("storage", storage + "");
        values.put(KEY_CREATED_TIME, createdTime);
        // isUploading starts the row claimed with lastCheck at the current time, the same as the
        // recording-based overload.
        values.put(KEY_PROCESSING, (isUploading ? 1 : 0) + "");
        values.put(KEY_LAST_CHECK, (isUploading ? System.currentTimeMillis() : 0) + "");

        // syncCloudID is still 0 only when the lookup found no row, and that case chooses insert;
        // the new row id is cast to int.
        if (syncCloudID == 0) {
            /*
             * them moi
             * */
            syncCloudID = (int) SQLite.link.insert(TABLE_SYNC_NAME, null, values);
        } else {
            /*
             * cap nhat
             * */
            SQLite.link.update(TABLE_SYNC_NAME, values, "id=?", new String[]{syncCloudID + ""});
        }

        return syncCloudID;

    }

    //return <id trong bang sync,<processing,1>,<action,note ...>,<value, note>,createdTime,lastCheck>
    public static Map<String, Map<String, String>> getActions(int storage, String accountName, String action, boolean includeProcessing) {
        // Each inner map holds KEY_PROCESSING, KEY_ID, KEY_RECORDINGID, KEY_ACTION, KEY_VALUE,
        // KEY_PREV_VALUE, KEY_CREATED_TIME and KEY_LAST_CHECK, all stored as text. When no rows
        // match, an empty map is returned rather than null.
        Map<String, Map<String, String>> actions = new HashMap<>();//idfile,<processing,<action,<value,createdTime>>>>
        String syncProcess;

        // With includeProcessing false, rows claimed by check are left out of the query.
        if (includeProcessing) {
            syncProcess = "";
        } else {
            syncProcess = " AND " + KEY_PROCESSING + "<>1 ";
        }

        // Rows arrive with the highest id first, and each later row for the same idFile overwrites
        // the keys again. The map therefore ends holding the lowest-id row of each file. Example:
        // rows 9 and 4 for file F leave KEY_ID as "4".
        String qr = "SELECT id,idFile," + KEY_VALUE + "," + Sync.KEY_PREV_VALUE + "," + KEY_CREATED_TIME + "," + KEY_LAST_CHECK + "," + KEY_PROCESSING + "," + KEY_RECORDINGID + " FROM " + TABLE_SYNC_NAME + " WHERE "
                + "storage=" + storage + " AND accountName=? AND " + KEY_ACTION + " =? " + syncProcess + " ORDER BY id DESC";
        Cursor cursor = SQLite.link.rawQuery(qr, new String[]{accountName, action});

        if (cursor.getCount() <= 0 || !cursor.moveToFirst()) {
            cursor.close();
            return actions;
        }
        do {
            int id = cursor.getInt(0);//id trong bang sync
            String idFile = cursor.getString(1);//id file
            String value = cursor.getString(2);//gia tri hien tai
            String prevValue = cursor.getString(3);//gia tri cu
            long createdTime = cursor.getLong(4);//thoi gian tao
            long lastCheck = cursor.getLong(5);//lan kiem tra cuoi

            int processing = cursor.getInt(6);//1: dang sync

            int recordingID = cursor.getInt(7);//recordingID cua file tren may

            // ---dua vao mang
            if (!actions.containsKey(idFile)) {//chua ton tai file
                actions.put(idFile, new HashMap<String, String>());//idFile,map
            }

            //--------them cac key
            actions.get(idFile).put(KEY_PROCESSING, processing + "");
            actions.get(idFile).put(KEY_ID, id + "");//id trong bang sync
            actions.get(idFile).put(KEY_RECORDINGID, recordingID + "");//id bang recoring
            actions.get(idFile).put(KEY_ACTION, action);
            actions.get(idFile).put(KEY_VALUE, value);
            actions.get(idFile).put(KEY_PREV_VALUE, prevValue);
            actions.get(idFile).put(KEY_CREATED_TIME, createdTime + "");
            actions.get(idFile).put(KEY_LAST_CHECK, lastCheck + "");

            Log.v(TAG, "getActions " + idFile + ": " + action + ": " + value + "(" + prevValue + ")");
            cursor.moveToNext();
        } while (!cursor.isAfterLast());

        cursor.close();
        return actions;
    }


    /**
     * A createdTime above 0 narrows the delete to the row queued at exactly that time. A row
     * rewritten since then with a newer createdTime therefore survives. A value of 0 or less
     * removes every row of this action for the file on that storage. Returns the number of rows
     * removed.
     */
    public static int delete(int storage, String idFile, String action, long createdTime) {
        //xoa
        String cond = "";
        if (createdTime > 0) {
            cond = " " + KEY_CREATED_TIME + "=" + createdTime + " AND ";
        }
        int result = SQLite.link.delete(Sync.TABLE_SYNC_NAME, cond + KEY_ACTION + " =? AND idFile=? AND storage=" + storage, new String[]{action, idFile});
        Log.v(TAG, "sync delete " + idFile + ": " + result);
        return result;
    }

    /**
     * Removes every action queued for the file on one storage, whatever its action, and returns
     * the count.
     */
    public static int delete(String idFile, int storage) {
        int result = SQLite.link.delete(TABLE_SYNC_NAME, "idFile=? AND storage=" + storage, new String[]{idFile});
        Log.v(TAG, "delete " + idFile + ": " + result);
        return result;
    }


    /*
     * xoa cac thong tin tren bang sync trong CSDL khi xo sua tren may tinh trong bang sync trong csdl
     * */
    public static boolean delete(int storage, ArrayList<String> idFiles) {
        // Removes every action for the listed files on one storage in a single IN statement. Three
        // ids build "(?,?,?)". Returns false for an empty list or if the statement throws. Callers
        // pass ids in their quoted SQL form 'id', so the quotes are dropped before binding.
        boolean result = false;
        String idFileByText = "";
        ArrayList<String> ids = new ArrayList<>();
        if (idFiles.isEmpty()) return result;
        for (String id : idFiles) {
            idFileByText += "?,";
            ids.add(id.replace("'", ""));
        }
        // The trailing comma is cut before the list is wrapped in brackets. The early return on an
        // empty list keeps substring from running on an empty string.
        idFileByText = "(" + idFileByText.substring(0, idFileByText.length() - 1) + ")";

        try {
            SQLite.link.execSQL("DELETE FROM " + TABLE_SYNC_NAME + " WHERE idFile IN " + idFileByText + " AND storage=" + storage, ids.toArray());
            Log.v(TAG, "xoa thanh cong action cua cac file da bi xoa tren cloud");
            result = true;
        } catch (Exception e) {
            Log.v(TAG, "xoa action that bai: " + e.getMessage());
        }
        return result;
    }

    /**
     * Records one failed attempt, reading countError from the first row matching action, file and
     * storage. Below 30, the count rises by one and processing goes back to 0 so the row is
     * offered again. At 30 or more, the matching rows are deleted. Example: a row starting at 0
     * reaches 30 on its 30th failure and is removed on the 31st. When no row matches, nothing
     * changes.
     */
    public static void plusError(String action, int storage, String idFile) {
        String where = KEY_ACTION + " = ? AND idFile=? AND storage=" + storage;
        String[] whereArgs = new String[]{action, idFile};
        String qr = "SELECT id," + "countError" + "," + KEY_PREV_VALUE + " FROM" + " " + TABLE_SYNC_NAME + " WHERE " + where;

        Log.v(TAG, "plusError sql: " + qr);
        Cursor cursor = SQLite.link.rawQuery(qr, whereArgs);

        if (cursor.getCount() > 0) {// ton tai
            cursor.moveToFirst();//lay id dong do

            int countError = cursor.getInt(1);

            if (countError >= 30) {
                int result = SQLite.link.delete(TABLE_SYNC_NAME, where, whereArgs);
                Log.v(TAG, "plusError xoa " + result);
                if (action.equals(Sync.ACTION_EDIT_NOTE)) {
                }
            } else {
                ContentValues values = new ContentValues();
                values.put("countError", countError + 1);
                values.put(KEY_PROCESSING, 0);//cho cho phep retest bang sync syncCloud de kiem tra lan nua
                int result = SQLite.link.update(TABLE_SYNC_NAME, values, where, whereArgs);
                Log.v(TAG, "plusError update " + result);
                values.clear();
            }
        }
        cursor.close();

    }



    /**
     * Returns the idFile of the first row for this recording, storage, account and action, or null
     * when no row matches.
     */
    public static String getSyncCloudIDFile(int recordingID, int storage, String accountName, String action) {

        Cursor cursor = SQLite.link.rawQuery("SELECT idFile FROM " + Sync.TABLE_SYNC_NAME + " WHERE " + Sync.KEY_RECORDINGID + " =" + recordingID + " AND storage = " + storage + " AND accountName= ?" + " AND " + Sync.KEY_ACTION + " = ?", new String[]{accountName, action});
        String id = null;
        if (cursor.moveToFirst()) {

            id = cursor.getString(0);
        }
        cursor.close();

        return id;
    }

}
