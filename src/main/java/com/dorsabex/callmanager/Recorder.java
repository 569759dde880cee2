/*
 * Models one call recording and moves it between memory, JSON and the `recorder`, `recordingCloud`
 * and `synced` tables, reached mostly through the shared SQLite.link handle. The static
 * getRecordings loaders turn joined query rows into Recorder lists and use the static LAST_DATE to
 * mark the first item of each day. fillInfoCloudRecordings and fillInfoRecordingByInfoCall merge a
 * list of cloud-side recordings with local rows, settling note conflicts by modification time and
 * queuing Sync entries. On the save path, saveRecording gives the object its id, and saveCloud
 * needs that id before it writes the cloud row and the synced marker. delete and
 * deleteMultiRecordingCloud remove cloud rows, synced rows, recorder rows or just the path,
 * depending on where other copies remain.
 */
package com.dorsabex.callmanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Data from database
 */

public class Recorder
{
    /**
     * Tag used for every Log.v call in this class.
     */
    private static final String TAG = "Recoder";
    /**
     * Storage codes stored in the storage column; STORAGE_DEVICE means no cloud join, and the
     * other codes select which cloud rows are joined or written.
     */
    public static int STORAGE_DEVICE=1;
    public static int STORAGE_CLOUD_GG=2;
    public static int STORAGE_CLOUD_OD=3;
    /**
     * Shared by every getRecordings call: holds the date string of the last row processed so the
     * next row with a different date gets first=true; only a full reload (lastDateTime of -1)
     * resets it, so paged loads keep grouping across pages.
     */
    static String LAST_DATE = null;
    public static int INCOMMING = 1;
    public static String basePrivatePath = null;
    private static  String ids = "";
    public static int total = 0;
    /**
     * Primary key in `recorder`; 0 or below means not inserted yet, and saveRecording then inserts
     * and stores the new rowid here.
     */
    private int id=0;
    /**
     * Row id in `recordingCloud` for this storage and account; 0 means no cloud row, which makes
     * saveCloud insert instead of update.
     */
    private int recordingCloudID = 0;
    /**
     * date and time are only filled by setDateTime(long,int) or their setters; an empty path means
     * no local file, which canDownload, canUpload and delete rely on.
     */
    private String phone_number,name,date,time,path;
    public int duration;
    private int type;
    private String dateTimeStr, regionCode;
    private boolean shared=false;
    private String note="";
    private String fileNameCloud="";
    private String modifiedTime="";
    /**
     * Compared with the stored value of the other side to decide which note wins during a merge.
     */
    private long modifiedTimeNote=0;
    private long createdTime,dateTime;
    private int fileSize=0;
    /**
     * Set by getRecordings on the first recording of each new date, in the order the rows arrive.
     */
    public boolean first=false;
    /**
     * Lazily filled by getPhoneTitle, or set directly by the loader with the row's region code.
     */
    private String phoneTitle=null;
    public int contact_id=0;
    public boolean check=false;
    private int state= 0;
    private int storage=STORAGE_DEVICE;
    /**
     * These flags decide which progress counter getProgress reads and setProgress writes.
     */
    private boolean downloading=false, uploading=false;
    private int downloadProgress=0, uploadProgress=0;
    private String extension="";
    private boolean uploaded=false,downloaded=false;
    private String idFile="";
    private String accountName="";
    private String resume="";
    /**
     * parseError is set only by the JSON constructor when a key is missing or has the wrong type.
     */
    private boolean parseError=false, fileError=false;
    private OnStopProgressListener onStopProgressListener = null;


    public Recorder() {}

    /**
     * Rebuilds a recording from the JSON written by toString; each get call throws on a missing or
     * mistyped key, so parsing stops at that key, fields already set keep their values and
     * parseError becomes true. setDateTime(long) is used, so the date and time strings stay unset.
     */
    public Recorder(String jsonObjString) {
        try {
            JSONObject jsonObject = new JSONObject(jsonObjString);
            setId(jsonObject.getInt("id"));
            setRecordingCloudID(jsonObject.getInt("recordingCloudID"));
            setIdFile(jsonObject.getString("idFile"));
            setFileNameCloud(jsonObject.getString("fileNameCloud"));
            setShared(jsonObject.getBoolean("shared"));
            setAccountName(jsonObject.getString("accountName"));
            setPhoneNumber(jsonObject.getString("phone_number"));
            setRegionCode(jsonObject.getString("regionCode"));
            setNote(jsonObject.getString("note"));
            setDateTime(jsonObject.getLong("dateTime"));
            setCreatedTime(jsonObject.getLong("createdTime"));
            setModifiedTime(jsonObject.getString("modifiedTime"));
            setType(jsonObject.getInt("type"));
            setExtension(jsonObject.getString("extension"));
            setDuration(jsonObject.getInt("duration"));
            setStorage(jsonObject.getInt("storage"));
            setUploaded(jsonObject.getBoolean("uploaded"));
            setDownloaded(jsonObject.getBoolean("downloaded"));
            setModifiedTimeNote(jsonObject.getLong("modifiedTimeNote"));
            setDownloadProgress(jsonObject.getInt("downloadProgress"));
            setUploadProgress(jsonObject.getInt("uploadProgress"));
            setResume(jsonObject.getString("resume"));
            setPath(jsonObject.getString("path"));
            setFileSize(jsonObject.getInt("fileSize"));
        } catch (Exception ex) {
            parseError = true;
            Log.v(TAG, "construct error: "+ex.getMessage());
        }
    }

    public String getPhoneTitle() {
        // Computed once via Contact.getPhone without a region code and cached; a null result is
        // not cached and is looked up again on the next call.
        if (phoneTitle!=null) return phoneTitle;
        else {
            phoneTitle = Contact.getPhone(phone_number,true, null);
            return  phoneTitle;
        }
    }

    public void setPhoneTitle(String phoneTitle) {
        this.phoneTitle = phoneTitle;
    }

    public String getRegionCode() {
        return regionCode;
    }

    public void setRegionCode(String regionCode) {
        this.regionCode = regionCode;
    }

    public boolean isShared() {
        return shared;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }

    public String getFileNameCloud() {
        // Returning "" for null lets fillInfoCloudRecordings compare names with equals without a
        // null check.
        return fileNameCloud==null?"":fileNameCloud;
    }

    public void setFileNameCloud(String fileNameCloud) {
        this.fileNameCloud = fileNameCloud;
    }

    public boolean isFileError() {
        return fileError;
    }

    public void setFileError(boolean fileError) {
        this.fileError= fileError;
    }

    public boolean isUploaded() {
        return uploaded;
    }

    public void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public OnStopProgressListener getOnStopProgressListener() {
        return onStopProgressListener;
    }

    public int getRecordingCloudID() {
        return recordingCloudID;
    }

    public void setRecordingCloudID(int recordingCloudID) {
        this.recordingCloudID = recordingCloudID;
    }

    public void setOnStopProgressListener(OnStopProgressListener onStopProgressListener) {
        this.onStopProgressListener = onStopProgressListener;
    }

    public long getModifiedTimeNote() {
        return modifiedTimeNote;
    }

    public void setModifiedTimeNote(long modifiedTimeNote) {
        this.modifiedTimeNote = modifiedTimeNote;
    }

    public int getFileSize() {
        return fileSize;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public String getAccountName() {
        // Returns "" for null so saveCloud's length check works on an unset account.
        return accountName!=null?accountName:"";
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public int getProgress() {
        // Download progress wins when downloading; otherwise upload progress is returned, even if
        // neither flag is set.
        return downloading?getDownloadProgress():getUploadProgress();
    }

    public void setProgress(int progress) {
        // Zero resets both counters whatever the flags say; a nonzero value goes to download when
        // downloading, else to upload when uploading, and is dropped when neither flag is set.
        if (progress==0) {
            downloadProgress=0;
            uploadProgress=0;
        } else {
            if (downloading) downloadProgress=progress;
            else if (uploading) uploadProgress=progress;
        }
    }

    public void setDownloading(boolean downloading) {
        this.downloading = downloading;
    }

    public void setUploading(boolean uploading) {
        this.uploading = uploading;
    }

    public boolean isParseError() {
        return parseError;
    }

    public boolean canDownload() {
        // True only with no local file but a cloud file id; path must not be null here.
        return path.length()==0 && getIdFile().length()>0;
    }

    public boolean canUpload() {
        // The mirror of canDownload: a local file exists but no cloud file id is known yet; path
        // must not be null.
        return getIdFile().length()==0 && path.length()>0 ;
    }

    public String getModifiedTime() {
        return modifiedTime != null?modifiedTime:"";
    }

    public void setModifiedTime(String modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    public String getLinkFile() {
        // Builds a link only for STORAGE_CLOUD_GG, using idFile; every other storage gives null.
        return storage==STORAGE_CLOUD_GG?"https://drive.google.com/file/d/"+idFile:null;
    }

    public String getIdFile() {
        return idFile!=null?idFile:"";
    }

    public void setIdFile(String idFile) {
        this.idFile = idFile;
    }

    public String getResume() {
        return resume != null? resume :"";
    }

    public void setResume(String resume) {
        this.resume = resume;
    }

    public boolean isDownloading() {
        return downloading;
    }

    public void setDownloadProgress(int downloadProgress) {
        this.downloadProgress = downloadProgress;
    }


    public boolean isUploading() {
        return uploading;
    }

    public void setUploadProgress(int uploadProgress) {
        this.uploadProgress = uploadProgress;
    }

    public int getDownloadProgress() {
        return downloadProgress;
    }

    public int getUploadProgress() {
        return uploadProgress;
    }

    public String getDuration() {
        // Formats seconds as mm:ss by integer division, e.g. 125 gives minute 2 and second 5, so
        // "02:05"; past 99 minutes the minute part just grows, e.g. 6000 gives "100:00".
        int minute=duration/60;
        int second=duration-minute*60;
        return (minute<10?"0"+minute:""+minute)+":"+(second<10?"0"+second:""+second);
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        // Null is stored as "" so later note comparisons and the JSON output always have a string.
        if (note==null) this.note="";
        else this.note = note;
    }

    public int getState()
    {
        return state;
    }

    public void setState(int state)
    {
        this.state = state;
    }

    public int getStorage() {
        return storage;
    }

    public void setStorage(int storage) {
        this.storage = storage;
    }

    public String getName() {
        return name;
    }

    public String getPhoneNumber() {
        return phone_number;
    }

    public void setPhoneNumber(String phone_number) {
        this.phone_number = phone_number;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name)
    {
        this.name=name;
    }

    public String getTitle() {
        // Falls back to the phone number formatted with the region code when the contact name is
        // null or empty.
        return name!=null && name.length()>0?name: Contact.getPhoneFormat(phone_number,getRegionCode());
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    public long getDateTime() {
        return dateTime;
    }

    public String getDateTimeStr() {
        return dateTimeStr;
    }




    public void setDateTime(long dateTime) {
        this.dateTime = dateTime;
    }

    /*
    * format 1: MM/dd/yyyy, otherwise dd/MM/yyyy
    * */
    public void setDateTime(long dateTime,int format) {
        // Formats with the default time zone as yyyy-MM-dd HH:mm, splits off the date parts (year,
        // month, day), and rebuilds them as month/day/year when format is 1 or day/month/year for
        // any other value; time keeps the HH:mm part.
        this.dateTime = dateTime;
        dateTimeStr =new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(dateTime));
        String[] temp = dateTimeStr.split(" ");
        String[] temp2 = temp[0].split("-");
        if (format==1) date = temp2[1]+"/"+temp2[2]+"/"+temp2[0];
        else date = temp2[2]+"/"+temp2[1]+"/"+temp2[0];
        time = temp[1];
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setDateTimeStr(String dateTimeStr) {
        this.dateTimeStr = dateTimeStr;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getTime() {
        // Takes the first five characters, which is the whole HH:mm string set by setDateTime;
        // time must be non-null and at least five characters long.
        return time.substring(0,5);
    }

    public String getDate()
    {
        return date;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void openFile() {}

    public String getMIMEType() {
        // Chosen by the path suffix only; an unknown suffix gives "", and path must not be null.
        return path.endsWith("mp3")?"audio/mpeg":path.endsWith("amr")?"audio/amr":path.endsWith("wav")?"audio/wav":path.endsWith("3gp")?"audio/3gpp":"";
    }

    public boolean deleteFile() {
        // Returns true when there is no file to delete; otherwise returns File.delete's result.
        File file = new File(path);
        if(file.exists())
            return file.delete();
        return true;
    }


    /**
     * Links cloud recordings that have no local id (id of 0 or below) to `recorder` rows by phone
     * number, createdTime and type, then fills in the id and path, settles the note and writes the
     * cloud row. The list is changed in place and the same list is returned.
     */
    public static ArrayList<Recorder> fillInfoRecordingByInfoCall(ArrayList<Recorder> cloud_files) {
        int storage;
        String query="",username="";
        // Maps the key "phone;createdTime;type" to the item's list index; when two items share a
        // key, the later index wins.
        Map<String, Integer> cac_file_chua_tim_duoc_id = new HashMap<>();
        if (cloud_files.size()!=0) {
            String phone_number="",dateTime="";
            int type=0;
            String typeStr="";
            int loop = 0;
            for (Recorder recoder: cloud_files) {
                if (recoder.getId()<=0) {
                    String tempstring=recoder.getPhoneNumber()+";"+recoder.getCreatedTime()+";"+recoder.getType();
                    //lưu vị trí của file chưa tìm được id
                    cac_file_chua_tim_duoc_id.put(tempstring,loop);
                    // Builds a comma-separated list of escaped phone numbers and adds each number
                    // only once; createdTime values are collected the same way on the next line.
                    if (!phone_number.contains(DatabaseUtils.sqlEscapeString(String.valueOf(recoder.getPhoneNumber()))+",")) phone_number+=DatabaseUtils.sqlEscapeString(String.valueOf(recoder.getPhoneNumber()))+",";
                    if (!dateTime.contains(""+recoder.getCreatedTime())) dateTime+=recoder.getCreatedTime()+",";
                    // 3 = the files have different types, so no filter by type
                    if (type!=3 && type!= recoder.getType()) {
                        if (type==0) type= recoder.getType();
                        else type=3;
                    }
                }
                ++loop;
            }
            if (cac_file_chua_tim_duoc_id.size()>0) {
                // Trims the trailing comma and wraps the list, e.g. "'a','b'," becomes
                // "('a','b')".
                phone_number = "(" + phone_number.substring(0, phone_number.length() - 1) + ")";
                dateTime = "(" + dateTime.substring(0, dateTime.length() - 1) + ")";
                if(type!=3) {
                    typeStr+=" AND type ="+type;
                }
                // Storage and account come from the first item, so every item in the list is
                // expected to share them.
                storage = cloud_files.get(0).getStorage();
                username = cloud_files.get(0).getAccountName();
                // The LEFT JOIN on this storage and account leaves column 7 (recordingCloudID)
                // null when the recording has no cloud row yet, which the match below requires.
                query = "SELECT r.id,phone_number,createdTime,type,note,modifiedTimeNote,path,recordingCloudID FROM `recorder` r LEFT JOIN recordingCloud cloud ON (cloud.recordingID=r.id AND cloud.storage ="+storage+" AND cloud.accountName=?) WHERE phone_number IN " + phone_number + " AND createdTime IN " + dateTime+typeStr;
                Cursor cursor = SQLite.link.rawQuery(query, new String[]{username});
                if (cursor.getCount()>0) {
                    Log.v(TAG, "fillInfoRecordingByInfoCall: "+cursor.getCount());
                    ContentValues contentValues = new ContentValues();
                    while (cursor.moveToNext()) {
                        int recordingID = cursor.getInt(0);
                        String phone = cursor.getString(1);
                        long dateTime1 = cursor.getLong(2);
                        type = cursor.getInt(3);
                        // Only a row that matches a pending key and has no cloud row is used;
                        // removing the key afterwards means each cloud item is filled at most
                        // once.
                        if (cac_file_chua_tim_duoc_id.containsKey(phone + ";" + dateTime1 + ";" + type) && cursor.isNull(7)) {
                            int phoneIndex = cac_file_chua_tim_duoc_id.get(phone + ";" + dateTime1 + ";" + type);
                            Recorder recodingFromCloud = cloud_files.get(phoneIndex);
                            cac_file_chua_tim_duoc_id.remove(phone + ";" + dateTime1 + ";" + type);
                            String note = cursor.getString(4);
                            long modifiedTimeNote = cursor.getLong(5);
                            String path_temp = cursor.getString(6);
                            recodingFromCloud.setPath(path_temp);
                            recodingFromCloud.setId(recordingID);
                            if (!note.equals(recodingFromCloud.getNote())) {
                                // When the cloud note is newer, it is queued in Sync and written
                                // into the local row; when the local note is newer, the object
                                // takes the local note and time and a Sync entry is queued; equal
                                // times change nothing.
                                if (recodingFromCloud.getModifiedTimeNote()>modifiedTimeNote) {
                                    Log.v(TAG,"note moi cap nhat moi hon nen ko can sync nua");
                                    Sync.insertSync(recodingFromCloud.getId(),"note", recodingFromCloud.getNote(), note, recodingFromCloud.getStorage(),recodingFromCloud.getAccountName(),recodingFromCloud.getModifiedTimeNote());
                                    contentValues.put("note", recodingFromCloud.getNote());
                                    recodingFromCloud.saveRecording(contentValues);
                                    contentValues.clear();
                                } else if (recodingFromCloud.getModifiedTimeNote()<modifiedTimeNote){
                                    recodingFromCloud.setNote(note);
                                    recodingFromCloud.setModifiedTimeNote(modifiedTimeNote);
                                    Log.v(TAG,"note moi cap nhat cu hon note hien tai (nguoi dung sua note luc offline) nen ko sua va ko xoa sync");
                                    Sync.insertSync(recodingFromCloud.getStorage(), recodingFromCloud.getAccountName(),"note", recodingFromCloud.getNote(), note, recodingFromCloud.getIdFile(), recodingFromCloud.getId(),modifiedTimeNote,false);
                                }
                            }
                            // Inserts the cloud row, which also writes the synced marker, or
                            // updates it when a cloud row id is already set.
                            recodingFromCloud.saveCloud();
                        }
                    }
                    cursor.close();

                } else cursor.close();

            }
        }
        return cloud_files;
    }


    /**
     * Matches cloud recordings to local rows by idFile for the first item's storage, copies the
     * local id, path and cloud row id, settles note conflicts and writes changed cloud fields.
     * Items that match and change nothing are removed; items left without an id go on to
     * fillInfoRecordingByInfoCall.
     */
    public static ArrayList<Recorder> fillInfoCloudRecordings(ArrayList<Recorder> cloud_files) {
        if (cloud_files.size()==0) return cloud_files;
        int storage;
        String query="",tempStr="";
        int loop=0;
        Map<String, Integer> cac_file_chua_tim_duoc_id = new HashMap<>();
        String idFile="";
        for (Recorder recoder: cloud_files) {
            idFile = recoder.getIdFile();
            tempStr+=DatabaseUtils.sqlEscapeString(idFile)+",";
            // Maps each idFile to its list index; a repeated idFile keeps the later index.
            cac_file_chua_tim_duoc_id.put(idFile,loop);
            loop++;
        }
        storage = cloud_files.get(0).getStorage();
        tempStr = "(" + tempStr.substring(0, tempStr.length() - 1) + ")";
        // The INNER JOIN returns only recordings that already have a cloud row with one of these
        // idFiles in this storage; the account is not part of the filter.
        query = "SELECT id,recordingCloudID,idFile,note,modifiedTimeNote,fileNameCloud,path,shared FROM `recorder` r INNER JOIN recordingCloud ON(r.id=recordingCloud.recordingID AND storage="+storage+" AND idFile IN " + tempStr+" )";
        Log.v(TAG, "fillInfoCloudRecordings sql query: "+query);
        // Every value comes back as a string keyed by column name, so ids, times and the shared
        // flag are parsed from text below.
        List<Map<String,String>> data = SQLite.SqliteFunction.query(query, null);
        if (data.size()>0) {
            Log.v(TAG, "fillInfoCloudRecordings total: "+data.size());
            ContentValues contentValues = new ContentValues();
            String idFileTemp,note;
            long modifiedTimeNote;
            boolean shared=false, updated;
            for(Map<String,String> file :data) {
                updated=false;
                idFileTemp = file.get("idFile");
                Recorder recodingFromCloud = cloud_files.get(cac_file_chua_tim_duoc_id.get(idFileTemp));
                recodingFromCloud.setId(Integer.parseInt(file.get("id")));
                recodingFromCloud.setPath(file.get("path"));
                note = file.get("note");
                shared = file.get("shared").equals("1");
                modifiedTimeNote = Long.parseLong(file.get("modifiedTimeNote"));
                recodingFromCloud.setRecordingCloudID(Integer.parseInt(file.get("recordingCloudID")));
                if (!note.equals(recodingFromCloud.getNote())) {
                    // Unlike fillInfoRecordingByInfoCall, equal times count here as the cloud note
                    // winning, so a differing note with the same time is written into the local
                    // row.
                    if (recodingFromCloud.getModifiedTimeNote()>= modifiedTimeNote) {
                        Log.v(TAG,"note moi cap nhat moi hon nen ko can sync nua");
                        Sync.insertSync(recodingFromCloud.getId(),"note", recodingFromCloud.getNote(), note, recodingFromCloud.getStorage(),recodingFromCloud.getAccountName(),recodingFromCloud.getModifiedTimeNote());
                        updated=true;
                        contentValues.put("note", recodingFromCloud.getNote());
                        recodingFromCloud.saveRecording(contentValues);
                        contentValues.clear();
                    } else if (recodingFromCloud.getModifiedTimeNote()<modifiedTimeNote){
                        recodingFromCloud.setNote(note);
                        recodingFromCloud.setModifiedTimeNote(modifiedTimeNote);
                        Log.v(TAG,"note moi cap nhat cu hon note hien tai (nguoi dung sua note luc offline) nen ko sua va ko xoa sync");
                        Sync.insertSync(recodingFromCloud.getStorage(), recodingFromCloud.getAccountName(),"note", recodingFromCloud.getNote(), note, recodingFromCloud.getIdFile(), recodingFromCloud.getId(),modifiedTimeNote,false);
                    }
                }
                // Without a cloud row id the whole cloud row is saved; otherwise only the
                // fileNameCloud and shared columns that differ from the stored row are updated.
                if (recodingFromCloud.getRecordingCloudID()==0) {
                    updated=true;
                    recodingFromCloud.saveCloud();
                } else if (!recodingFromCloud.getFileNameCloud().equals(file.get("fileNameCloud"))||recodingFromCloud.isShared()!=shared) {
                    updated=true;
                    if (!recodingFromCloud.getFileNameCloud().equals(file.get("fileNameCloud")))
                        contentValues.put("fileNameCloud",recodingFromCloud.getFileNameCloud());
                    if (recodingFromCloud.isShared()!=shared)
                        contentValues.put("shared",recodingFromCloud.isShared());
                    recodingFromCloud.saveCloud(contentValues);
                    contentValues.clear();
                }
                // nothing changed: drop it from the result
                if (!updated) {
                    // An unchanged item is set to null in place, keeping the indices in the map
                    // valid until the cleanup loop below.
                    cloud_files.set(cac_file_chua_tim_duoc_id.get(idFileTemp),null);
                    Log.v(TAG, "fillInfoCloudRecordings bo qua");
                }

            }
        }
        int count_noID=0;
        // Walks backwards so removing nulls does not shift indices not yet visited, and counts the
        // remaining items that still have no local id.
        for (int i = cloud_files.size()-1; i >= 0; i--) {
            if (cloud_files.get(i)==null) cloud_files.remove(i);
            else
            if (cloud_files.get(i).getId()==0) {
                ++count_noID;
            }
        }
        // Any leftover item with id 0 is matched by phone, time and type instead.
        if (count_noID>0) cloud_files = fillInfoRecordingByInfoCall(cloud_files);

        return cloud_files;
    }

    /**
     * Turns query rows into Recorder objects in row order; id, dateTime, createdTime,
     * modifiedTimeNote, fileSize, duration and type must be numeric strings, or parsing throws.
     */
    private static ArrayList<Recorder> getRecordings(List<Map<String,String>> data, String date_pattern) {
        ArrayList<Recorder> datas = new ArrayList<>();
        // A pattern starting with 'd' selects day-first (2), any other selects month-first (1);
        // e.g. "dd/MM/yyyy" gives 2 and "MM/dd/yyyy" gives 1.
        int format = date_pattern.charAt(0)!='d'?1:2;
        for (Map<String,String> Rs: data) {
            Recorder recorder = new Recorder();
            recorder.id = Integer.parseInt(Rs.get("id"));
            recorder.phone_number = Rs.get("phone_number");
            // Setting phoneTitle here with the row's region code means getPhoneTitle will not look
            // it up again.
            recorder.phoneTitle = Contact.getPhone(recorder.phone_number,true,Rs.get("regionCode"));
            recorder.regionCode = Rs.get("regionCode");
            recorder.setDateTime(Long.parseLong(Rs.get("dateTime")),format);
            recorder.createdTime = Long.parseLong(Rs.get("createdTime"));
            recorder.modifiedTime = Rs.get("modifiedTime");
            recorder.modifiedTimeNote = Long.parseLong(Rs.get("modifiedTimeNote"));
            recorder.path = Rs.get("path");
            recorder.fileSize = Integer.parseInt(Rs.get("fileSize"));
            recorder.extension = Rs.get("extension");
            recorder.duration = Integer.parseInt(Rs.get("duration"));
            recorder.name = Rs.get("contact_name");
            recorder.note = Rs.get("note");
            // The uploaded and downloaded columns only exist in the cloud queries; any non-null
            // value, whatever it is, sets the flag.
            if (Rs.get("uploaded")!=null) {
                recorder.setUploaded(true);
            }
            if (Rs.get("downloaded")!=null) {
                recorder.setDownloaded(true);
            }
            if (Rs.get("uploadProgress")!=null) {
                recorder.setUploadProgress(Integer.parseInt(Rs.get("uploadProgress")));
            }
            if (Rs.get("storage")!=null) {
                recorder.setStorage(Integer.parseInt(Rs.get("storage")));
            }
            // A non-null recordingCloudID means the cloud join matched, so the cloud columns are
            // copied; shared must then be non-null.
            if (Rs.get("recordingCloudID")!=null) {
                recorder.recordingCloudID=Integer.parseInt(Rs.get("recordingCloudID"));
                recorder.idFile = Rs.get("idFile");
                recorder.fileNameCloud = Rs.get("fileNameCloud");
                recorder.shared = Rs.get("shared").equals("1");
                recorder.accountName = Rs.get("accountName");
                recorder.resume = Rs.get("resume");
            }
            String contact_id=Rs.get("contact_id");
            if (contact_id!=null) {
                recorder.contact_id = Integer.parseInt(contact_id);
            }
            recorder.type= Integer.parseInt(Rs.get("type"));
            // Progress always starts at 0 on a freshly loaded item.
            recorder.setUploadProgress(0);
            recorder.setDownloadProgress(0);
            // first recording of each day
            if (LAST_DATE==null || !LAST_DATE.equals(recorder.date)){
                LAST_DATE = recorder.date;
                recorder.first=true;
            }
            datas.add(recorder);
        }

        return datas;
    }

    /**
     * Loads specific recordings by id; ids must not be empty. LAST_DATE is not reset here, so
     * first flags carry on from the previous load.
     */
    public static ArrayList<Recorder> getRecordings(int[] ids, int storage, String username, String date_pattern) {
        String query ="";
        String tempID = "(";
        // Joins the ids into an IN list, e.g. {3,7} gives "(3,7)".
        for (int id : ids) tempID += id + ",";
        tempID= tempID.substring(0,tempID.length()-1)+")";
        // For a cloud storage, the synced and recordingCloud rows are joined for that storage and
        // the escaped account name; for the device, only the contact is joined.
        if (storage!=STORAGE_DEVICE) {
            String quotedUsername = DatabaseUtils.sqlEscapeString(String.valueOf(username));
            query = "SELECT r.*,c.contact_name,c.id as contact_id,downloaded,uploaded,cloud.* FROM `recorder` r LEFT JOIN contact c ON (c.phone_number=r.phone_number) LEFT JOIN `synced` s ON(s.recordingID=r.id AND s.storage ="+storage+" AND s.accountName="+quotedUsername+" ) LEFT JOIN recordingCloud cloud ON (cloud.recordingID=r.id AND cloud.storage ="+storage+" AND cloud.accountName="+quotedUsername+") WHERE r.id IN "+tempID;
            Log.v(TAG, "getRecordings :co tim file ghi am o cloud");
        } else {
            query ="SELECT r.*,c.contact_name,c.id as contact_id FROM `recorder` r  LEFT JOIN contact c ON (c.phone_number=r.phone_number)  WHERE r.id IN "+tempID;
            Log.v(TAG,"getRecordings :ko tim file ghi am o cloud");
        }
        List<Map<String,String>> data = SQLite.SqliteFunction.query(query, null);
        return getRecordings(data, date_pattern);
    }



    /**
     * Loads all recordings newest first, or only those newer than lastDateTime; -1 means a full
     * reload and resets LAST_DATE.
     */
    public static ArrayList<Recorder> getRecordings(long lastDateTime, int storage, String username, String date_pattern) {
        ids="";
        String query ="", conditionPlus = "";
        if (storage!=STORAGE_DEVICE) {
            String quotedUsername = DatabaseUtils.sqlEscapeString(String.valueOf(username));
            // For a cloud storage, a recording is listed if it has a local file or a cloud file id
            // for this account; for the device, only a local file counts.
            query = "SELECT r.*,c.contact_name,c.id as contact_id,downloaded,uploaded,cloud.* FROM `recorder` r LEFT JOIN contact c ON (c.phone_number=r.phone_number) LEFT JOIN `synced` s ON(s.recordingID=r.id AND s.storage ="+storage+" AND s.accountName="+quotedUsername+" ) LEFT JOIN recordingCloud cloud ON (cloud.recordingID=r.id AND cloud.storage ="+storage+" AND cloud.accountName="+quotedUsername+") WHERE (path<>'' OR idFile IS NOT NULL) ";
            Log.v(TAG, "getRecordings :co tim file ghi am o cloud");
        } else {
            query ="SELECT r.*,c.contact_name,c.id as contact_id FROM `recorder` r  LEFT JOIN contact c ON (c.phone_number=r.phone_number) WHERE path <>''  ";
            Log.v(TAG,"getRecordings :ko tim file ghi am o cloud");
        }
        // The lower bound is strict, so a recording whose dateTime equals lastDateTime is not
        // loaded again.
        if (lastDateTime!=-1) conditionPlus += " AND r.dateTime > '" + lastDateTime + "' ";
        else LAST_DATE=null;
        query += conditionPlus + " ORDER BY r.dateTime DESC ";
        Log.v(TAG, "getRecordings sql: "+query);
        List<Map<String,String>> data = SQLite.SqliteFunction.query(query, null);
        return getRecordings(data, date_pattern);
    }



    public void updateDuration() {
        // Writes only the duration column of this recording's row; id must already be set.
        SQLite.link.execSQL("UPDATE `recorder` SET duration="+duration+" WHERE id="+id);
    }





    public boolean saveRecording() {
        // Saves the full row through the shared link, inserting when id is 0 or below.
        return saveRecording(SQLite.link);
    }

    public boolean saveRecording(ContentValues contentValues) {
        // Updates only the given columns of this recording's row by id and reports whether any row
        // changed; id must already be set.
        return (SQLite.link.update("recorder",contentValues, "id=?",
                new String[]{""+id}) > 0);
    }

    /**
     * Writes every recording column; with id of 0 or below it inserts and adopts the new rowid
     * (cast to int), or returns false when insert gives -1; otherwise it updates and returns true
     * whether or not a row matched.
     */
    private boolean saveRecording(SQLiteDatabase db) {
        boolean result = true;
        ContentValues item = new ContentValues();
        item.put("phone_number", getPhoneNumber());
        item.put("regionCode", getRegionCode());
        item.put("dateTime", ""+getDateTime());
        item.put("createdTime", ""+getCreatedTime());
        item.put("path", getPath());
        item.put("fileSize", getFileSize());
        item.put("extension", getExtension());
        item.put("duration", ""+duration);
        item.put("type", ""+getType());
        item.put("note", getNote());
        item.put("modifiedTime", getModifiedTime());
        item.put("modifiedTimeNote", getModifiedTimeNote());
        if (id <= 0) {
            long _id = db.insert("`recorder`", null, item);
            if (_id != -1) id=(int) _id;
            else result = false;
        } else {
            db.update("`recorder`", item, "id=?", new String[]{"" + id});
        }
        return result;
    }




    public boolean saveCloud(ContentValues contentValues) {
        // With no cloud row yet, it falls back to the full saveCloud and ignores the given values;
        // otherwise it updates only those columns and fails when no row changed.
        boolean result = true;
        if (recordingCloudID==0) result = saveCloud();
        else if ((SQLite.link.update("recordingCloud",contentValues, "recordingCloudID=?",
                new String[]{""+recordingCloudID})) <=0 ) result = false;
        return result;
    }

    public boolean saveCloud() {
        boolean result = true;
        // Requires a saved recording id, a cloud file id, a cloud storage and an account name;
        // otherwise nothing is written and false is returned.
        if (getId()>0 && getIdFile().length()!=0 && storage!=STORAGE_DEVICE && getAccountName().length()!=0) {
            ContentValues item = new ContentValues();
            item.put("recordingID", getId());
            item.put("idFile", getIdFile());
            item.put("storage", getStorage());
            item.put("fileNameCloud", getFileNameCloud());
            item.put("shared", isShared());
            item.put("uploadProgress", getUploadProgress());
            item.put("downloadProgress", getDownloadProgress());
            item.put("resume", getResume());
            item.put("accountName", getAccountName());
            // The update path returns true whatever the update affected; only a new insert adopts
            // the rowid and then writes the synced marker.
            if (recordingCloudID>0)
                SQLite.link.update("`recordingCloud`", item, "recordingCloudID=?", new String[]{"" + recordingCloudID});
            else {
                long _id = SQLite.link.insert("`recordingCloud`", null, item);
                if (_id > 0) {
                    recordingCloudID=(int)_id;
                    result = saveUploaded();
                } else result = false;
            }
        } else result=false;
        return result;
    }
    public boolean saveUploaded() {
        boolean result = true;
        // Skips the insert when the object is already marked uploaded; otherwise adds a synced row
        // for this recording, storage and account.
        if (!isUploaded()) {
            ContentValues values = new ContentValues();
            values.put("recordingID", getId());
            values.put("uploaded", 1);
            values.put("storage",getStorage());
            values.put("accountName",getAccountName());
            long _id = SQLite.link.insert("`synced`", null, values);
            Log.v(TAG, "setUploaded "+getId()+"(" + (_id > 0) + ")");
            if (_id <= 0) result = false;
        }
        return result;
    }

    public boolean removeUploaded() {
        return removeUploaded(SQLite.link);
    }

    public boolean removeUploaded(SQLiteDatabase db) {
        // Deletes this recording's synced rows for its storage across all accounts and reports
        // whether any were removed.
        return db.delete("`synced`", "recordingID=? AND storage=?", new String[]{"" + getId(), "" + getStorage()}) > 0;
    }


    void changePath(String path) {
        // Saves the full row, so a recording not yet inserted gets an id here.
        setPath(path);
        saveRecording();
    }

    /**
     * Deletes the local copy, the cloud copy or both; returns the Sync id when a cloud deletion is
     * queued, 0 when nothing cloud-related happens (also when both flags are false) and -1 on
     * failure. Example: phone only, with a local file and one cloud row: the row is kept and only
     * its path cleared. Example: cloud only, with a local file: just the cloud row goes.
     */
    public int delete(boolean phone, boolean cloud) {   /*xoa file ghi am*/
        int syncCloudID = 0;
        if (phone||cloud) {
            boolean phoneA = false, cloudA = false;
            boolean existInPhone = path.length() > 0;
            boolean existInCloud = recordingCloudID > 0;
            boolean otherCloud = haveCloud(recordingCloudID);
            boolean delete = false;
            ArrayList<String> sql = new ArrayList<>();
            String query = "";
            // The cloud row is removed when the cloud side is requested, or when there is no local
            // file left to keep the recording alive.
            if ((cloud || !existInPhone) && existInCloud) {
                query = "DELETE FROM recordingCloud WHERE recordingCloudID=" + recordingCloudID;
                sql.add(query);
                cloudA=true;
            }
            // The recorder row is removed only when no other cloud row refers to it and either
            // both sides were requested or one side is already missing; its synced rows go too
            // when this cloud row is removed.
            if ((cloud && phone || !existInCloud || !existInPhone) && !otherCloud) {
                if (cloudA) {
                    query = "DELETE FROM synced WHERE recordingID=" + id;
                    sql.add(query);
                }
                query = "DELETE  FROM recorder WHERE id=" + id;
                sql.add(query);
                phoneA=true;
            } else if ((phone || !existInCloud) && existInPhone) {
                query = "UPDATE recorder SET path='' WHERE id=" + id;
                sql.add(query);
                phoneA=true;
            }
            // A transaction is used when several statements run or Sync is called, so they succeed
            // or fail together.
            if (sql.size()>1 || cloudA) delete=true;
            if (delete) SQLite.link.beginTransaction();
            try {
                if (cloudA) {
                    String idFileBackup=idFile;
                    int storage=this.storage;
                    Sync.delete(idFile, this.storage);
                    // The Sync id returned here is what the method returns on success.
                    syncCloudID = Sync.insertSync(storage, accountName,"delete","","",idFileBackup,id,System.currentTimeMillis(),false);
                }
                for (String temp : sql) SQLite.link.execSQL(temp);
                if (delete) {
                    SQLite.link.setTransactionSuccessful();
                    SQLite.link.endTransaction();
                }
            } catch (Exception ex) {
                // Ending without setTransactionSuccessful rolls the transaction back, so nothing
                // above is kept and the object fields stay unchanged.
                if (delete) {
                    SQLite.link.endTransaction();
                }
                syncCloudID=-1;
                Log.v(TAG, "delete error: " + ex.getMessage());
                return syncCloudID;
            }
            // After a committed cloud removal, the object is reset to device-only storage with no
            // cloud ids.
            if (cloudA) {
                setShared(false);
                setRecordingCloudID(0);
                setIdFile("");
                setStorage(Recorder.STORAGE_DEVICE);
            }
            if (phoneA) {
                // The audio file goes whenever the row was deleted or its path cleared; the result
                // of File.delete is not checked.
                File file = new File(path);
                if (file.exists()) file.delete();
                setPath("");
            }
        }
        return syncCloudID;
    }

    /**
     * kiem tra file co ton tai o cloud khac*/
    public boolean haveCloud(int recordingCloudID) {
        // Counts this recording's cloud rows, leaving out the given row when its id is positive;
        // e.g. cloud rows 5 and 8 with haveCloud(5) count 1 and return true, while haveCloud(0)
        // counts every cloud row.
        boolean result = false;
        String query ="", tempStr="";
        if (recordingCloudID>0) tempStr="recordingCloudID <> "+recordingCloudID+" AND ";
        query = "SELECT COUNT(*) as total FROM recordingCloud WHERE "+tempStr+" recordingID="+id;
        Cursor cursor = SQLite.link.rawQuery(query,null);
        if (cursor.getCount()>0) {
            if (cursor.moveToFirst() && cursor.getInt(0)>0) result = true;
        }
        cursor.close();
        return result;
    }

    public static void deleteByQuery() {}

    /**
     * Removes the cloud rows for the given idFiles and also deletes recordings that have no local
     * file and no other cloud row; their ids are appended to idRecordings. Returns false for
     * device storage or on a failed transaction, and true when idFiles is empty.
     */
    public static boolean deleteMultiRecordingCloud(ArrayList<String> idFiles, int storage, ArrayList<Integer> idRecordings) {
        String query = "", idFilesStr = "";
        boolean result = true;
        if (idFiles.size() != 0) {
            // Entries are placed verbatim into the IN list, so each must already be a valid SQL
            // literal.
            for (String temp : idFiles) idFilesStr += temp + ",";
            idFilesStr = "(" + idFilesStr.substring(0, idFilesStr.length() - 1) + ")";
            if (storage==STORAGE_DEVICE) result=false;
            else {
                // recordings no longer on the phone, with their number of cloud records
                query = "SELECT r.id,COUNT(r.id) FROM recordingCloud INNER JOIN recorder r ON (r.id=recordingCloud.recordingID AND recordingCloud.idFile IN " + idFilesStr + " AND recordingCloud.storage=" + storage + ") LEFT JOIN recordingCloud cloud1 ON(r.id=cloud1.recordingID) WHERE path = ''  GROUP BY r.id";
                ArrayList<Integer> recordingIDs = new ArrayList<Integer>();

                Log.v(TAG, "deleteMultiRecordingCloud sql query: " + query);
                Cursor cursor = SQLite.link.rawQuery(query, null);
                if (cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        // A count of 1 or less means this cloud row is the only copy of the
                        // recording, so it can be deleted with its synced rows.
                        if (cursor.getInt(1) <= 1) recordingIDs.add(cursor.getInt(0));
                    }
                }
                Log.v(TAG, "co " + recordingIDs.size() + " file chi o 1 cloud va ko co' o? bo. nho' may' ");
                cursor.close();
                try {
                    SQLite.SqliteFunction.beginTransaction();
                    // This delete matches idFile only, not storage.
                    query = "DELETE FROM recordingCloud WHERE  idFile IN " + idFilesStr;
                    Log.v(TAG, "deleteMultiRecordingCloud sql deletecloud: " + query);
                    SQLite.link.execSQL(query);
                    if (recordingIDs.size() > 0) {
                        query = "DELETE FROM `synced` WHERE recordingID IN (" + TextUtils.join(",", recordingIDs) + ")";
                        Log.v(TAG, "deleteMultiRecordingCloud sql synced: " + query);
                        SQLite.link.execSQL(query);
                        query = "DELETE FROM `recorder` WHERE id IN (" + TextUtils.join(",", recordingIDs) + ")";
                        Log.v(TAG, "deleteMultiRecordingCloud sql deletephone: " + query);
                        SQLite.link.execSQL(query);
                    }
                    // The ids are added before the commit; on an exception the transaction is
                    // ended without success and false is returned.
                    idRecordings.addAll(recordingIDs);
                    SQLite.SqliteFunction.setTransactionSuccessful();
                    SQLite.SqliteFunction.endTransaction();
                } catch (Exception ex) {
                    Log.v(TAG, "deleteMulti error: " + ex.getMessage());
                    SQLite.SqliteFunction.endTransaction();
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * Callback stored and returned by its getter and setter; nothing in this class calls it.
     */
    public interface OnStopProgressListener {
        void onStop(boolean stopped);
    }


    /**
     * Opens its own handle on the named database file instead of SQLite.link and closes it after
     * deleting.
     */
    public static void clearRecordings(Context cntxt, String previousMaxDay, String maxDay) {
        SQLiteDatabase database = cntxt.openOrCreateDatabase("blacklist.db", Context.MODE_PRIVATE, null);
        String where = "";
        // The bounds are inclusive and placed verbatim into SQL, so they must be numeric strings;
        // an empty bound is skipped.
        if (previousMaxDay.length()>0) where += " dateTime >= " + previousMaxDay ;
        if (maxDay.length()>0) {
            if (where.length()>0) where+=" AND ";
            where += " dateTime <= " + maxDay;
        }
        // With both bounds empty the where clause is null, which deletes every recorder row.
        if (where.length()==0) where=null;
        database.delete("`recorder`",where,null);
        database.close();
    }

    @Override
    public String toString() {
        // Writes the same keys the String constructor reads; JSONObject.put drops a key whose
        // value is null, so reading such output back stops at that key with parseError set.
        // Returns null if serializing fails.
        String result = "";
        try {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("phone_number", getPhoneNumber());
            jsonObject.put("regionCode", getRegionCode());
            jsonObject.put("id", getId());
            jsonObject.put("idFile", getIdFile());
            jsonObject.put("fileNameCloud", getFileNameCloud());
            jsonObject.put("shared", isShared());
            jsonObject.put("accountName", getAccountName());
            jsonObject.put("note", getNote());
            jsonObject.put("dateTime", getDateTime());
            jsonObject.put("createdTime", getCreatedTime());
            jsonObject.put("modifiedTimeNote", getModifiedTimeNote());
            jsonObject.put("modifiedTime", getModifiedTime());
            jsonObject.put("type", getType());
            jsonObject.put("duration", duration);
            jsonObject.put("storage", getStorage());
            jsonObject.put("recordingCloudID", getRecordingCloudID());
            jsonObject.put("downloadProgress", getDownloadProgress());
            jsonObject.put("uploadProgress", getUploadProgress());
            jsonObject.put("uploaded", isUploaded());
            jsonObject.put("downloaded", isDownloaded());
            jsonObject.put("resume", getResume());
            jsonObject.put("path", getPath());
            jsonObject.put("fileSize", getFileSize());
            jsonObject.put("extension", getExtension());

            result = jsonObject.toString();
        } catch (Exception ex) {
            Log.v(TAG, "toString(): error: "+ex.getMessage());
            result = null;
        }
        return result;
    }

    public static void updateModifiedTime(int recordingID, String modifiedTime) {
        Log.v(TAG, "updateModifiedTime");
        // The value is bound as a parameter; String.valueOf turns a null argument into the text
        // "null".
        SQLite.link.execSQL("UPDATE `recorder` SET modifiedTime=? WHERE id="+recordingID, new Object[]{String.valueOf(modifiedTime)});
    }

    public void savePhoneNumber() {
        ContentValues contentValue = new ContentValues();
        // Updates only the phone_number column of this recording's row.
        contentValue.put("phone_number", phone_number);
        SQLite.link.update("`recorder`", contentValue, "id = " + id, null);
    }

    /**
     * Normalizes stored phone numbers that do not start with '+', newest id first, writing back
     * only values that changed. Returns the highest id seen, or -1 when no row matched; e.g. rows
     * 12, 9 and 4 return 12, and a later call with 12 only looks at ids above 12.
     */
    public static int reWritePhoneNumber(int lastPosition) {
        String query = "SELECT id,phone_number,regionCode FROM `recorder` WHERE phone_number NOT LIKE '+%' ";
        if (lastPosition!=-1) query+=" AND id > "+lastPosition;
        query+=" ORDER BY id DESC";
        Cursor cursor = SQLite.link.rawQuery(query,null);
        String phone = "";
        ContentValues contentValues = new ContentValues();
        int position = -1;
        if (cursor.getCount()>0) {
            while (cursor.moveToNext()) {
                // Rows arrive by id descending, so the first row's id is the largest.
                if (position==-1) position = cursor.getInt(0);
                // Each number is rewritten with the row's own region code and stored only when the
                // result differs.
                phone = Contact.getPhone(cursor.getString(1),false, cursor.getString(2));
                if (!phone.equals(cursor.getString(1))) {
                    contentValues.put("phone_number", phone);
                    SQLite.link.update("`recorder`", contentValues, "id = " + cursor.getInt(0), null);
                    contentValues.clear();
                }
            }
        }
        cursor.close();
        return position;
    }
}
