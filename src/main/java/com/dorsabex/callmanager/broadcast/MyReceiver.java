/*
 * Handles incoming SMS and phone-state broadcasts for call blocking, keeping per-number records in
 * default SharedPreferences under keys number-c (JSON) and number-e (a ';' string), with any
 * leading 0 stripped from the number. For SMS and outgoing calls it writes the current time in
 * seconds into a number's record, which a later incoming call passes to CallService.isException.
 * For a ringing call it merges the global block settings with the active schedule slot, decides
 * whether to block through CallService, and hands follow-up work to background threads. Static
 * fields carry the number and the call phase between broadcasts, and the IDLE phase resets them
 * and restores the ringer volume.
 */
package com.dorsabex.callmanager.broadcast;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dorsabex.callmanager.CallService;
import com.dorsabex.callmanager.ExceptionCall;
import com.dorsabex.callmanager.PreferenceSchedule;
import com.dorsabex.callmanager.R;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class MyReceiver extends BroadcastReceiver {
    /**
     * Last handled call phase: 1 ringing, 2 off-hook or outgoing, 3 idle. A repeated broadcast for
     * the same phase is ignored. It is static so it survives across onReceive calls, which may
     * reach different receiver instances.
     */
    private static int prevStare = 0;
    /**
     * Set once CallService has been started, or when a phase arrives within 400 ms of
     * CallService's own timestamps. While it is true, later phases skip their work until IDLE
     * clears it.
     */
    private static boolean called = false;
    /**
     * Number of the current call, taken from the outgoing or ringing broadcast and read again at
     * OFFHOOK and IDLE. It is null when the number is unknown or was rejected.
     */
    private static String phone = null;
    private static final String TAG="MyReceiver";
    /**
     * Assigned only in the ringing path.
     */
    Context context;

    /**
     * Picks one branch per broadcast: SMS_RECEIVED first, then an intent with no state extra as an
     * outgoing call, then RINGING, OFFHOOK and IDLE from the state extra. Each branch returns or
     * is last, so one broadcast runs at most one branch.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals("android.provider.Telephony.SMS_RECEIVED")) {
            if (checkPermissionSMS(context)) {
                Map<String, String> sms = new HashMap<>();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                Bundle bundle = intent.getExtras();
                Object[] objPdus = (Object[]) bundle.get("pdus");
                ExceptionCall exFull = new ExceptionCall(prefs.getString("allow_exception", ""));
                boolean allowException = exFull.isEnabled();
                if (prefs.getBoolean("schedule", false)) {
                    Calendar calendar = Calendar.getInstance();
                    int Hr24 = calendar.get(Calendar.HOUR_OF_DAY);//24 hour
                    int Min = calendar.get(Calendar.MINUTE);
                    int d = calendar.get(Calendar.DAY_OF_WEEK);
                    // Calendar numbers Sunday as 1, so this maps Monday to Sunday onto 1 to 7. For
                    // example, Sunday d=1 gives 7 and Monday d=2 gives 1.
                    String day = Integer.toString(d == 1 ? 7 : d - 1);
                    // Builds the time as an HHMM integer with no leading hour zero. For example,
                    // 9:05 gives "9"+"05" = 905 and 14:30 gives 1430, so it compares numerically
                    // with a slot's start and end.
                    int cTime = Integer.parseInt(Integer.toString(Hr24) + ((Min < 10) ? ("0" + Min) : ("" + Min)));
                    // chỉ cần check schedule để biết có chế độ bỏ qua ko
                    String key = "ps" + day;
                    if (prefs.contains(key)) {
                        // The day's slots are stored as one string split on ';'. The first slot
                        // whose start..end range holds cTime wins, with both ends inclusive. Slots
                        // that parse to null are skipped.
                        String[] datas = prefs.getString(key, "").split(";");
                        for (String sche : datas) {
                            PreferenceSchedule preS = PreferenceSchedule.convertToObjectFROMSharedPreferences(sche);
                            if (preS != null) {
                                if (cTime >= preS.getStart() && cTime <= preS.getEnd()) {
                                    allowException = preS.isAllowException();
                                    break;
                                }
                            }
                        }
                    }
                }
                // SMS update records only when exceptions are allowed right now and SMS-based
                // exceptions are turned on.
                if (objPdus != null && allowException && exFull.isSms()) {// neu luu sh bao thi xét
                    SmsMessage[] messages = new SmsMessage[objPdus.length];
                    String strMessageFormat = null;//dinh dang
                    //Kiem tra coi dt su dung tren quoc gia hay khu vuc phu hop su dung luat giong nhau
                    String code = getCountryCode(context);//xac nhan dt theo cac so 0,+
                    // The country code itself is not used here. A SIM country missing from the
                    // CountryCodes table skips SMS handling entirely.
                    if (code != null) {
                        // From M on, the broadcast's format extra selects the PDU decoder.
                        // Otherwise the one-argument createFromPdu is used.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            strMessageFormat = bundle.getString("format");
                        }
                        int i = 0;
                        for (Object obj : objPdus) {
                            if (strMessageFormat == null) {
                                //Tạo ra SmsMessage từ mỗi object trong dữ liệu PDU
                                messages[i] = SmsMessage.createFromPdu((byte[]) obj);
                            } else {
                                messages[i] = SmsMessage.createFromPdu((byte[]) obj, strMessageFormat);
                            }
                            i++;
                        }
                        Locale locale = Locale.getDefault();
                        // Long messages arrive as several PDUs from one sender, so the bodies are
                        // joined per sender in the map before filtering.
                        for (SmsMessage msg : messages) {//SMSMESSAGE
                            String senderPhone = msg.getDisplayOriginatingAddress();
                            if (senderPhone != null) {
                                // matches() needs the whole string to fit: digits only, or '+'
                                // followed by digits. For example, "0912345678" and "+84912345678"
                                // pass, while a name such as "BANK" fails.
                                if (senderPhone.matches("^\\+\\d+|\\d+")) {
                                    // chấp nhận 0xxx hoặc +84 vì án nhiên hệ thống sẽ cắt số 0 nếu người dùng có nhập
                                } else // ko nhận anphabet
                                    return;
                                // These returns leave onReceive entirely, so one rejected sender
                                // stops every message in this broadcast from updating any record.
                                if (senderPhone.length() < 3) return;
                                String m = msg.getMessageBody();

                                if (!sms.containsKey(senderPhone))
                                    sms.put(senderPhone, "");
                                if (m != null) {
                                    //lowcase, xoa khoang trang giua
                                    String tempOld = sms.get(senderPhone);
                                    // Runs of whitespace collapse to one space and the text is
                                    // lowercased with the default locale before the content check.
                                    String xin = m.replaceAll("\\s+", " ").toLowerCase(locale);
                                    sms.put(senderPhone, tempOld + xin);
                                }
                            }
                        }
                        String[] filter = null;
                        boolean isFiltering = exFull.isFilteringSMS();
                        if (isFiltering) {
                            // contentFiltering is a comma-separated list. An empty string leaves
                            // filter null, which turns off the content check even when filtering
                            // is on.
                            String f = prefs.getString("contentFiltering", "");
                            if (f.length() != 0)
                                filter = f.split(",");
                        }
                        SharedPreferences.Editor editor;

                        for (String key : sms.keySet()) {
                            String exceptions = null;
                            JSONObject json = null;
                            //- so sánh trong bảng từ đen/trắng
                            String phoneNumber = key;
                            // Records are keyed without a leading 0, so "0912" and "912" share
                            // keys. The original key is still used for the contacts lookup.
                            if (phoneNumber.charAt(0) == '0')
                                phoneNumber = phoneNumber.substring(1);
                            // checkUnknownNumber returns true for numbers not in contacts, so
                            // those senders are skipped when only contacts are allowed.
                            if (exFull.isOnlyContacts() && checkUnknownNumber(key, context)) // khong phai danh ba
                                continue;
                            // In only-saved-app mode, a sender needs an existing number-c record
                            // to be updated.
                            if (exFull.isOnlySavedApp() && !prefs.contains(phoneNumber + "-c")) // dang bat ngoai tru cac so chua luu va co luu exception
                                continue;

                            String strJson = "";
                            // A number-c JSON record takes priority, and its exceptions field is
                            // updated in place. Otherwise the number-e string is used, and a
                            // missing record starts from the default "0;0;0,0".
                            if (prefs.contains(phoneNumber + "-c")) {
                                // lay trong list, can xet them
                                strJson = prefs.getString(phoneNumber + "-c", "");
                                if (strJson.length() > 0) {
                                    try {
                                        json = new JSONObject(strJson);
                                        if (json.has("exceptions"))
                                            exceptions = json.getString("exceptions");
                                    } catch (Exception e) {
                                        // A corrupt JSON leaves exceptions null, so nothing is
                                        // written for this sender.
                                        exceptions = null;
                                        e.printStackTrace();
                                        Log.v(TAG, "loi o phan nhan tin nhan lay ex_" + e.getMessage());
                                    }
                                }
                            } else if (prefs.contains(phoneNumber + "-e")) {
                                // lay trong exception, khong can quan tam them
                                exceptions = prefs.getString(phoneNumber + "-e", "0;0;0,0");
                            } else exceptions = "0;0;0,0";
                            // exceptions is null only when the -c record is empty, lacks an
                            // exceptions field or failed to parse.
                            if (exceptions != null) {
                                //loc noi dung
                                if (filter != null) {
                                    boolean isTrueContent = false;
                                    String content = sms.get(key);
                                    // Any single term found in the joined text lets the sender
                                    // through. If no term matches, nothing is written.
                                    for (String f : filter)// chi can chua 1 noi dung la ko cho qua
                                        if (content.contains(f)) {
                                            isTrueContent = true;
                                            break;
                                        }
                                    if (!isTrueContent) continue; // noi dung ko dung
                                }
                                editor = prefs.edit();
                                // The record has three ';' fields. Field 0 is replaced by the
                                // current epoch seconds and fields 1 and 2 are kept, so "0;0;0,0"
                                // becomes "now;0;0,0".
                                String[] ex = exceptions.split(";");

                                ex[0] = "" + System.currentTimeMillis() / 1000;// chuyen sang s
                                exceptions = ex[0] + ";" + ex[1] + ";" + ex[2];
                                // A number that came from a -c record gets its JSON rewritten. Any
                                // other number gets the string stored under -e, which creates the
                                // record for a new sender.
                                if (json != null) {
                                    try {
                                        json.put("exceptions", exceptions);
                                        editor.putString(phoneNumber + "-c", json.toString());
                                    } catch (Exception e) {
                                        Log.v(TAG, "loi o phan nhan tin nhan sua ex_" + e.getMessage());
                                    }
                                } else {
                                    editor.putString(phoneNumber + "-e", exceptions);
                                }
                                editor.apply();
                            }
                        }
                    }
                }
            }
            return;
        }
        // A missing state extra marks the outgoing-call broadcast, whose number is in
        // android.intent.extra.PHONE_NUMBER.
        String stateStr = intent.getStringExtra("state");
        if (stateStr == null) { // goi di
            // Set before the checks so that the OFFHOOK broadcast that follows is treated as a
            // repeat of this phase.
            prevStare = 2;
            if (called == false) {
                // A broadcast within 400 ms of CallService.startOffHook counts as one CallService
                // already handled. In that case called is set, so the later phases of this call
                // are skipped.
                if (System.currentTimeMillis() - CallService.startOffHook > 400) {
                    phone = intent.getStringExtra("android.intent.extra.PHONE_NUMBER");
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    // With "re" on, CallService is started with isRing false, which also sets
                    // called.
                    if (prefs.getBoolean("re", false)) {//goi di
                        callService(context, phone, false);
                    }
                    //goi vao
                    ExceptionCall exFull = new ExceptionCall(prefs.getString("allow_exception", ""));
                    boolean allowException = exFull.isEnabled();
                    // Same schedule lookup as in the SMS path: the slot covering the current HHMM
                    // on today's weekday overrides allowException.
                    if (prefs.getBoolean("schedule", false)) {
                        Calendar calendar = Calendar.getInstance();
                        int Hr24 = calendar.get(Calendar.HOUR_OF_DAY);//24 hour
                        int Min = calendar.get(Calendar.MINUTE);
                        int d = calendar.get(Calendar.DAY_OF_WEEK);
                        String day = Integer.toString(d == 1 ? 7 : d - 1);
                        int cTime = Integer.parseInt(Integer.toString(Hr24) + ((Min < 10) ? ("0" + Min) : ("" + Min)));
                        // chỉ cần check schedule để biết có chế độ bỏ qua ko
                        String key = "ps" + day;
                        if (prefs.contains(key)) {
                            String[] datas = prefs.getString(key, "").split(";");
                            for (String sche : datas) {
                                PreferenceSchedule preS = PreferenceSchedule.convertToObjectFROMSharedPreferences(sche);
                                if (preS != null) {
                                    if (cTime >= preS.getStart() && cTime <= preS.getEnd()) {
                                        allowException = preS.isAllowException();
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    // Outgoing calls update a record only when exceptions are allowed and
                    // call-based exceptions are turned on.
                    if (allowException && exFull.isReceivedCall() && phone != null) {
                        if (phone.matches("^\\+\\d+|\\d+")) {
                            // chấp nhận 0xxx hoặc +84 vì án nhiên hệ thống sẽ cắt số 0 nếu người dùng có nhập
                        } else // ko nhận anphabet
                            return;
                        if (phone.length() < 3) return;
                        if (exFull.isOnlyContacts() && checkUnknownNumber(phone, context)){// khong pai
                            return;
                        }
                        // The leading 0 is stripped from the static phone itself, so the later
                        // phases see the number without it.
                        if (phone.charAt(0) == '0')
                            phone = phone.substring(1);
                        // luu lai so cua nguoi nhan
                        try {
                            // Failures such as unparsable JSON are swallowed by the empty catch,
                            // so no record changes.
                            SharedPreferences.Editor editor = prefs.edit();
                            String timeNow = "" + System.currentTimeMillis() / 1000;// chuyen sang s
                            // Field 1 is set to the current epoch seconds and fields 0 and 2 are
                            // kept. A -c record without an exceptions field is left alone. A
                            // missing -e record is created as "0;now;0,0" unless only saved
                            // numbers are allowed.
                            if (prefs.contains(phone + "-c")) {
                                String key = phone + "-c";
                                JSONObject json = new JSONObject(prefs.getString(key, ""));
                                if (json.has("exceptions")) {
                                    String[] exc = json.getString("exceptions").split(";");
                                    json.put("exceptions", exc[0] + ";" + timeNow + ";" + exc[2]);
                                    editor.putString(key, json.toString());
                                }
                            } else if (!exFull.isOnlySavedApp()) {
                                String key = phone + "-e";
                                String exceptions = prefs.getString(key, null);
                                if (exceptions == null) {
                                    editor.putString(key, "0;" + timeNow + ";0,0");
                                } else {
                                    String[] ex = exceptions.split(";");
                                    editor.putString(key, ex[0] + ";" + timeNow + ";" + ex[2]);
                                }
                            }
                            editor.apply();
                        } catch (Exception e) {
                        }
                    }
                } else
                    called = true;
            }
            return;
        }
        // prevStare != 1 drops duplicate RINGING broadcasts for the same call.
        if (prevStare != 1 && stateStr.equals(TelephonyManager.EXTRA_STATE_RINGING)) { // goi den
            prevStare = 1;
            if (called == false) {
                // CallService.startRing is also set just below, so a second RINGING within 400 ms
                // is treated as already handled.
                if (System.currentTimeMillis() - CallService.startRing > 400) {
                    this.context = context;
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    CallService.startRing = System.currentTimeMillis();
                    phone = intent.getStringExtra("incoming_number");
                    // Hidden or alphabetic numbers, and numbers shorter than three characters, are
                    // dropped. phone is cleared so that OFFHOOK and IDLE do no number-specific
                    // work.
                    if (phone == null || !phone.matches("^\\+\\d+|\\d+") || phone.length() < 3) {//khong nhan alphabet
//                        Lưu ý: đối với tất cả các trường hợp đều không lấy được số (số ẩn, Số từ cuộc gọi đi quốc tế) đều bỏ qua hêt
                        phone = null;
                        return;
                    }
                    // "cb", which defaults to true, gates every blocking decision for incoming
                    // calls.
                    boolean cb = prefs.getBoolean("cb", true);
                    if (cb) {
                        boolean isOnlyContacts = false;
                        boolean havePlus = false;
                        // regionCode is cached statically from the SIM's ISO country on the first
                        // ring and passed to every block call.
                        if (regionCode == null) {
                            TelephonyManager tm = (TelephonyManager) context
                                    .getSystemService(Context.TELEPHONY_SERVICE);
                            if (tm == null) return;
                            regionCode = tm.getSimCountryIso().toUpperCase();
                        }
                        // The global settings act as defaults. block_method and block_mode are
                        // stored as strings and parsed, so a non-numeric value throws here.
                        int blockMethodDefault = Integer.parseInt(prefs.getString("block_method", "0"));
                        int blockModeDefault = Integer.parseInt(prefs.getString("block_mode", "1"));
                        boolean blockUnknownDefault = prefs.getBoolean("block_unknown_number", false);
                        int blockUnknownMethodDefault = prefs.getInt("block_unknown_method", 1);
                        ExceptionCall exFullDefault = new ExceptionCall(prefs.getString("allow_exception", ""));
                        // Working copies that a matching schedule slot may overwrite. The Default
                        // values stay unchanged.
                        int blockMethod = blockMethodDefault;
                        int blockMode = blockModeDefault;
                        boolean blockUnknown = blockUnknownDefault;
                        int blockUnknownMethod = blockUnknownMethodDefault;
                        ExceptionCall exFull = exFullDefault;
                        boolean schedule = prefs.getBoolean("schedule", false);
                        boolean allowException = exFull.isEnabled();
                        int Hr24, Min, day, date;
                        Calendar calendar = Calendar.getInstance();
                        Hr24 = calendar.get(Calendar.HOUR_OF_DAY);//24 hour
                        Min = calendar.get(Calendar.MINUTE);
                        day = calendar.get(Calendar.DAY_OF_WEEK);
                        // day, Min, Hr24 and date are assigned once, so the anonymous Runnable
                        // below can capture them.
                        date = calendar.get(Calendar.DAY_OF_MONTH);
                        PreferenceSchedule preS = null;
                        if (schedule) {
                            // Weekday key as in the SMS path: Monday is 1 and Sunday is 7, looked
                            // up as ps1 to ps7.
                            String key = Integer.toString(day == 1 ? 7 : day - 1);
                            int cTime = Integer.parseInt(Integer.toString(Hr24) + ((Min < 10) ? ("0" + Min) : ("" + Min)));
                            // chỉ cần check schedule để biết có chế độ bỏ qua ko
                            key = "ps" + key;
                            if (prefs.contains(key)) {
                                String[] datas = prefs.getString(key, "").split(";");
                                for (String sche : datas) {
                                    PreferenceSchedule temp = PreferenceSchedule.convertToObjectFROMSharedPreferences(sche);
                                    if (temp != null) {
                                        // The first slot covering the current time replaces
                                        // allowException, the block mode and method, and the
                                        // unknown-number settings. preS keeps the slot for its ID.
                                        if (cTime >= temp.getStart() && cTime <= temp.getEnd()) {
                                            // ngược lại ko nới lỏng chế độ trừ ☀
                                            allowException = temp.isAllowException();
                                            blockMode = temp.getBlockMode();
                                            blockMethod = temp.getBlockMethod();
                                            blockUnknown = temp.isBlockUnknownNumber();
                                            blockUnknownMethod = temp.getBlockUnknownMethod();
                                            preS = temp;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        // && binds before ||, so the contact lookup runs when blockUnknown is on,
                        // or when exceptions are allowed and limited to contacts. isOnlyContacts
                        // then means the number is not in contacts.
                        if (allowException && exFull.isOnlyContacts() || blockUnknown) {
                            isOnlyContacts = checkUnknownNumber(phone, context);//true la so la
                        }

                        // havePlus records that a leading 0 was stripped, so the original form can
                        // be rebuilt for the block calls and the later phases.
                        if (phone.charAt(0) == '0') {
                            phone = phone.substring(1);
                            havePlus = true;
                        }
                        // so sánh trong bảng từ đen/trắng
                        boolean checkException = false;
                        boolean hasBeenBlocked = false;
                        String exceptions = null;
                        JSONObject json = null;
                        // A -c record is treated as absent when its "d" value, in minutes since
                        // the epoch, has been reached, or when it fails to parse. Both cases are
                        // removed from preferences further down.
                        if (prefs.contains(phone + "-c")) {
                            try {
                                json = new JSONObject(prefs.getString(phone + "-c", ""));
                                if (json.has("exceptions"))
                                    exceptions = json.getString("exceptions");
                                if (json.has("d")) {
                                    if ((int) (System.currentTimeMillis() / 60000) >= json.getInt("d")) {
                                        // het thoi gian luu tru nen xoa
                                        json = null;
                                        exceptions = null;
                                    }
                                }
                            } catch (Exception e) {
                                exceptions = null;
                                Log.v("MyReceiver", "error lay json khi do? chuong:"+e.getMessage());
                                json = null;
                            }
                        }
                        if (allowException) {
                            // Without a usable -c record, the -e string is used unless exceptions
                            // are restricted to saved numbers.
                            if (json == null && !exFull.isOnlySavedApp()) {// check tiếp trong exception trong trường hợp exception ko đang chế độ chỉ số đã lưu
                                String keyExceptions = phone + "-e";
                                if (prefs.contains(keyExceptions))
                                    exceptions = prefs.getString(keyExceptions, null);
                            }
                            // xét chế độ ngoại lệ từ đen, trắng
                            if (exceptions != null) {// kiem tra loi bo qua
                                // An unknown number under contacts-only exceptions can never be
                                // excepted. Otherwise CallService.isException decides from the
                                // settings and the record string.
                                if (exFull.isOnlyContacts() && isOnlyContacts)// nếu loai tru danh ba thi xuyen suot cac
                                    // buoc kiem tra sau deu ko thực hiện
                                    checkException = false;
                                else if (CallService.isException(exFull, exceptions))
                                    checkException = true;
                            }
                        }
                        // kiểm tra chế độ trong bảng từ đen/trắng
                        if (!checkException) {
                            // Blocking is tried in this order: unknown numbers first, then mode
                            // all, exclude-whitelist or blacklist. A non-zero blockMethod always
                            // wins. Otherwise the unknown-number method, 1, or the list position
                            // is used as the method.
                            if (blockUnknown && isOnlyContacts) {
                                hasBeenBlocked = CallService.block(blockMethod != 0 ? blockMethod : blockUnknownMethod, context
                                        , (havePlus ? ("0" + phone) : phone), regionCode);
                            } else if (blockMode == PreferenceSchedule.BLOCK_MODE_ALL) {
                                hasBeenBlocked = CallService.block(blockMethod != 0 ? blockMethod : 1, context, (havePlus ? ("0" + phone) : phone), regionCode);
                            } else if (blockMode == PreferenceSchedule.BLOCK_MODE_EXCLUDE_WHITELIST) { // whitelist
                                // isWhiteList and isBlackList return a position, and only a value
                                // above 0 blocks. That value also serves as the method when
                                // blockMethod is 0: for example, blockMethod 0 and position 2 give
                                // method 2.
                                int position = CallService.isWhiteList(json, day, Min, Hr24);
                                if (position > 0) {
                                    hasBeenBlocked = CallService.block(blockMethod != 0 ? blockMethod : position, context, (havePlus ? ("0" + phone) : phone), regionCode);
                                }// anguoclai la inlist nên khỏe
                            } else if (blockMode == PreferenceSchedule.BLOCK_MODE_BLACKLIST) { // blacklist
                                int position = CallService.isBlackList(json, day, Min, Hr24);
                                if (position > 0) {
                                    hasBeenBlocked = CallService.block(blockMethod != 0 ? blockMethod : position, context, (havePlus ? ("0" + phone) : phone), regionCode);
                                }
                            }
                        } else { // checkexception
                            // An excepted call is let through, and CallService.clearException
                            // receives the stripped number with its JSON record.
                            CallService.clearException(phone, json, prefs);
                        }
                        // json is null here when the -c record expired or was corrupt, so the
                        // stale key is deleted.
                        if (json == null && prefs.contains(phone + "-c")) {// loại bỏ, xong lj
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.remove(phone + "-c");
                            editor.apply();
                        }
                        // xu ly xong chay vao day
                        phone = (havePlus ? ("0" + phone) : phone);
                        // Captured so that the anonymous Runnable can call checkUnknownNumber.
                        final MyReceiver temp = this;
                        int scheduleID = 0;
                        // Stays 0 when no schedule slot matched.
                        if (preS != null) scheduleID = preS.getID();
                        final int finalScheduleID = scheduleID;
                        if (hasBeenBlocked) {
                            // When the contact lookup already ran above, its result is passed
                            // directly. Otherwise an extra thread does the contacts query first,
                            // off the receiver's thread, and then starts HandleBlockedRunnable.
                            if (exFull.isOnlyContacts() && allowException || blockUnknown) {
                                new Thread(new CallService.HandleBlockedRunnable(context, phone, json, day, Min, Hr24, date, isOnlyContacts, allowException, exFull, exceptions, blockMethod == PreferenceSchedule.BLOCK_METHOD_HANG_UP_WITH_TEXT, finalScheduleID)).start();
                            } else {
                                // tra cuu danh ba trong luong rieng
                                final Context contextTemp = context;
                                final JSONObject jsonTemp = json;
                                final boolean allowExceptionTemp = allowException;
                                final ExceptionCall exFullTemp = exFull;
                                final String exceptionsTemp = exceptions;
                                // Passed as a flag that is true only for the hang-up-with-text
                                // method.
                                final boolean blockMethodTemp = blockMethod == PreferenceSchedule.BLOCK_METHOD_HANG_UP_WITH_TEXT;
                                final String phoneTemp = phone;
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        new Thread(new CallService.HandleBlockedRunnable(
                                                contextTemp,
                                                phoneTemp,
                                                jsonTemp,
                                                day, Min, Hr24,
                                                date, temp.checkUnknownNumber(phoneTemp, contextTemp),
                                                allowExceptionTemp,
                                                exFullTemp,
                                                exceptionsTemp,
                                                blockMethodTemp,
                                                finalScheduleID
                                        )).start();
                                    }
                                }).start();
                            }
                        }
                    }
                } else
                    called = true;
            }
            return;
        }
        // OFFHOOK starts CallService with isRing true when a number was kept from RINGING and "re"
        // is on. For an outgoing call prevStare is already 2, so this branch is skipped.
        if (prevStare != 2 && stateStr.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
            prevStare = 2;
            if (called == false) {
                if (System.currentTimeMillis() - CallService.startOffHook > 400) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    if (phone != null && prefs.getBoolean("re", false)) {
                        callService(context, phone, true);
                    }
                } else
                    called = true;
            }
            return;
        }
        if (prevStare != 3 && stateStr.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
            prevStare = 3;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // startIDE is multiplied by 1000 before the comparison with milliseconds, so it is
            // held in seconds.
            if (called == false && System.currentTimeMillis() - CallService.startIDE * 1000 > 400) {
                if (phone != null) {
                    // The volume preference is only acted on while a number is known. A positive
                    // value is restored, 0 switches the ringer to vibrate, and an absent value
                    // (-1) changes nothing.
                    int vol = prefs.getInt("volume", -1);
                    AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                    // The key is removed first. The ring stream is then set to 1 and the ringer
                    // mode to normal, and RestoreRingVolume brings back vol on its own thread.
                    if (vol > 0) {
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.remove("volume");
                        edit.apply();
                        // có thay đổi âm lượng (block bằng mute), trả về như cũ
                        // đảm bảo ko bị chuông điện thoại chuông
                        am.setStreamVolume(AudioManager.STREAM_RING, 1, 0);
                        // dam bao ko bi chong
                        am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                        // khoi phuc am thanh
                        new Thread(new CallService.RestoreRingVolume(vol, context.getApplicationContext())).start();
                    } else if (vol == 0) { // chuyen sang che do rung
                        am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                        prefs.edit().remove("volume").apply();
                    }
                }
                // With "rfg" and "cb" on, CallService is started with an empty action after each
                // call.
                if (prefs.getBoolean("rfg", true) && prefs.getBoolean("cb", true)) {
                    called = true;
                    Intent serviceIntent = new Intent(context, CallService.class);
                    serviceIntent.setAction("");
                    context.startService(serviceIntent);
                }
                // clear exception qua han
                CallService.removeOldExceptions(prefs);
            }
            // phone and called are reset at the end of every first IDLE, whether or not the work
            // above ran, so the next call starts clean.
            phone = null;
            called = false;
        }
    }

    /**
     * Marks the call as handled and starts CallService with the number, callRecorder true, and
     * ring telling whether it came from OFFHOOK (true) or the outgoing broadcast (false).
     */
    void callService(Context context, String phone, boolean isRing) {
        called = true;
        Log.v("MyReceiver","callService");
        Intent serviceIntent = new Intent(context, CallService.class);
        serviceIntent.putExtra("phone", phone);
        serviceIntent.putExtra("callRecorder",true);
        serviceIntent.putExtra("ring", isRing);
        serviceIntent.setAction("");
        context.startService(serviceIntent);
    }


    /**
     * Runtime permissions exist from M on. Earlier versions pass because permissions there are
     * granted at install.
     */
    boolean checkPermissionSMS(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(context, Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns true when the contacts lookup finds no row for the number. A null cursor or any
     * exception returns false, so a failed lookup counts as a known contact.
     */
    private boolean checkUnknownNumber(String phone, Context context) {
        try {
            Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone));
            Cursor cur = context.getContentResolver().query(lookupUri, new String[]{ContactsContract.PhoneLookup._ID},
                    null, null, null);
            if (cur != null) {
                boolean result=(cur.getCount() > 0);
                cur.close();
                return !result;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * The SIM's country ISO, uppercased, set lazily by the ringing path and shared by all
     * instances.
     */
    public static String regionCode = null;

    /**
     * Each CountryCodes entry is split on ',': field 1 is compared with the SIM ISO and field 0 is
     * returned. Returns null when there is no TelephonyManager or no match.
     */
    private String getCountryCode(Context context) {
        String zone = null;
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            String CountryID = tm.getSimCountryIso().toUpperCase();
            String[] rl = context.getResources().getStringArray(R.array.CountryCodes);
            for (int i = 0; i < rl.length; i++) {
                String[] g = rl[i].split(",");
                if (g[1].trim().equals(CountryID)) {
                    zone = g[0];
                    break;
                }
            }
        }
        return zone;
    }
}
