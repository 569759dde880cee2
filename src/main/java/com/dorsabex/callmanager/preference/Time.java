/*
 * Models a daily time window whose start and end are HHMM integers (930 means 09:30), with a
 * string of weekday digits and an active flag. It moves that window between JSON text, a compact
 * semicolon-separated list format and display strings. The JSON constructor reads the keys s, e, a
 * and d that toString writes, and convertStrToArrayTime splits the format that
 * convertArrayTimeToStr joins. checkSubTime tests two windows for overlap, and getWeekDaysName
 * turns digits 1 to 7 into Monday to Sunday labels, with "0" standing for every day.
 */
package com.dorsabex.callmanager.preference;

import android.content.Context;
import android.content.res.Resources;

import com.dorsabex.callmanager.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Time {
    private int start;
    private int end;
    private String weekdays;
    private boolean active = true;

    public boolean editing = false;
    private boolean parseError = false;

    public Time() {
    }

    public Time(String sTime) {
        try {
            JSONObject objTime = new JSONObject(sTime);
            this.start = objTime.getInt("s");
            this.end = objTime.getInt("e");
            this.active = objTime.getBoolean("a");
            this.weekdays = objTime.getString("d");
        } catch(JSONException e) {
            // A missing key or malformed text sets this flag; fields read before the failure keep
            // their parsed values and the rest stay at their defaults.
            parseError = true;
        }
    }

    public boolean isParseError() {
        return parseError;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public int getStart() {
        return start;
    }


    /**
     * Relies on the fixed "HH:MM" shape of getStartStr: start 930 gives "09:30", so characters 3
     * to 5 are "30".
     */
    public int getMinutesStart() {
        return Integer.parseInt(getStartStr().substring(3, 5));
    }

    public int getHourStart() {
        return Integer.parseInt(getStartStr().substring(0, 2));
    }


    /**
     * Left-pads the number to four digits before slicing, so 930 becomes "0930" and then "09:30",
     * and 5 becomes "0005" and then "00:05".
     */
    public String getStartStr() {
        String s = ""+start;
        int b = 4-s.length();
        for (int i = 0; i < b; i++) {
            s = "0" + s;
        }
        return s.substring(0, 2) + ":" + s.substring(2, 4);
    }

    public void setStart(int start) {
        this.start = start;
    }

    public void setStart(String time) {
        // Removing the colon turns "09:30" into 930, the same HHMM integer form that getStartStr
        // and checkSubTime use.
        this.start = Integer.parseInt(time.replace(":", ""));
    }

    public int getEnd() {
        return end;
    }

    public String getEndStr() {
        String s = ""+end;
        int b = 4-s.length();
        for (int i = 0; i < b; i++) {
            s = "0" + s;
        }
        return s.substring(0, 2) + ":" + s.substring(2, 4);
    }

    public void setEnd(int end) {
        this.end = end;
    }

    public void setEnd(String time) {
        this.end = Integer.parseInt(time.replace(":", ""));
    }

    public void setWeekdays(String weekdays) {
        this.weekdays = weekdays;
    }

    public static boolean checkSubTime(Time t1, Time t2) {
        boolean check=false;
        // The comparison is strict, so windows that only touch, such as 900-1000 and 1000-1100, do
        // not overlap. A "0" on either side matches any day; otherwise one shared digit is enough,
        // so "135" and "52" match on 5.
        if (t1.start < t2.end && t1.end > t2.start) {
            if((t1.weekdays.equals("0") || t2.weekdays.equals("0"))) {
                check=true;
            } else {
                for(int j=0; j<t1.weekdays.length(); j++) {
                    if(t2.weekdays.indexOf(t1.weekdays.charAt(j))!=-1) {
                        check=true;
                        break;
                    }
                }
            }
        }
        return check;
    }

    public String getTime() {
        return getStartStr() + " - " + getEndStr();
    }

    public String getWeekDaysName(Context context) {
        return getWeekDaysName(context.getResources());
    }

    public String getWeekDaysName(Resources r) {
        String str = "";
        Map<String, String> weekdays = new HashMap<String, String>();

        weekdays.put("0", r.getString(R.string.str_all_day));
        weekdays.put("1", r.getString(R.string.weekday_mon));
        weekdays.put("2", r.getString(R.string.weekday_tue));
        weekdays.put("3", r.getString(R.string.weekday_wed));
        weekdays.put("4", r.getString(R.string.weekday_thu));
        weekdays.put("5", r.getString(R.string.weekday_fri));
        weekdays.put("6", r.getString(R.string.weekday_sat));
        weekdays.put("7", r.getString(R.string.weekday_sun));

        // An empty string gives no names, and a "0" anywhere lists all seven days. Otherwise names
        // follow the digit order, and the trailing ", " is cut off.
        if(this.weekdays.length()==0) {
            str="";
        } else if(this.weekdays.contains("0")) {
            for(int i=1; i<8; i++) {
                str += weekdays.get(""+i) + ", ";
            }
            str = str.substring(0, str.length()-2);
        } else {
            for(int i=0; i<this.weekdays.length(); i++) {
                str += weekdays.get(this.weekdays.charAt(i) + "") + ", ";
            }
            str = str.substring(0, str.length()-2);
        }
        return str;
    }

    public String getWeekDays() {
        return weekdays;
    }

    public static String convertArrayTimeToStr(ArrayList<Time> times) {
        String stimes="";
        // Each entry is written as start-end-weekdays-flag, for example 900-1730-135-1, and
        // entries are joined with ";" with the last separator removed. A null or empty list gives
        // "".
        if(times==null) stimes="";
        else if(times.size()>0) {
            for (Time t : times) {
                stimes += t.getStart() + "-" + t.getEnd() + "-" + t.getWeekDays() + "-" + (t.isActive()?"1":"0") + ";";
            }
            stimes = stimes.substring(0, stimes.length()-1);
        }
        return stimes;
    }

    public static ArrayList<Time> convertStrToArrayTime(String stimes) {
        ArrayList<Time> times;
        if(stimes==null) times = null;
        else {
            times=new ArrayList<Time>();
            // Strings shorter than two characters give an empty list. Each entry is split on "-"
            // in the field order that convertArrayTimeToStr writes, and the entry is active when
            // its fourth field contains "1".
            if(stimes.length()>1) {
                String[] sTimes = stimes.split(";");
                for(String sTime : sTimes) {
                    Time t =new Time();
                    String[] lstr = sTime.split("-");
                    t.setStart(lstr[0]);
                    t.setEnd(lstr[1]);
                    t.setWeekdays(lstr[2]);
                    t.setActive(lstr[3].contains("1"));
                    times.add(t);
                }
            }
        }
        return times;
    }

    @Override
    public String toString() {
        // Writes the same keys the JSON constructor reads, so the constructor can rebuild the same
        // window from this text. If put throws, the method returns null.
        JSONObject objTime = new JSONObject();
        String res = null;
        try {
            objTime.put("d", this.getWeekDays());
            objTime.put("s", this.getStart());
            objTime.put("e", this.getEnd());
            objTime.put("a", this.isActive());
            res = objTime.toString();
       } catch(JSONException e) {

        }
        return res;
    }
}
