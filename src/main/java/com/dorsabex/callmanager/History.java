/*
 * Reads, groups, writes and deletes call and message history rows in the `history` SQLite table,
 * each History object standing for one phone number on one calendar day. getHistories builds the
 * list for display, using the static LAST_DATE so that paged or incremental loads still flag only
 * the first row of each new day. Instance methods such as delete and getAllHistories act on that
 * whole phone-and-day group, while save and savePhoneNumber write single rows. setDateTime must
 * run before getDate or getTime, since it fills both from the stored "yyyy-MM-dd HH:mm" text.
 */
package com.dorsabex.callmanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class History
{
	private static final String TAG = "History";

	public static final int TYPE_MESSAGE = 1;
	public static final int TYPE_CALL = 2;

	public static final int TYPE_DATE_MMDDYYYY = 1;// 01/31/2015
	public static final int TYPE_DATE_DDMMYYYY = 2;// 31/01/2015

	private int id;

	private String regionCode;
	private String phoneNumber;
	private String dateTime;
	private String date;
	private String time;
	/**
	 * Stays 0 when the LEFT JOIN finds no matching contact row.
	 */
	int contact_id = 0;
	/**
	 * Date of the last row handed out by getHistories; shared across calls so a later incremental
	 * load keeps comparing against the previous load's final day.
	 */
	static String LAST_DATE = null;

	/**
	 * Cached lazily by getPhoneTitle, so the contact lookup runs at most once per object while it
	 * stays non-null.
	 */
	private String phoneTitle = null;
	private String name = "";

	/**
	 * Number of rows grouped into this entry; getTitle and deleteMulti branch on whether it
	 * exceeds 1.
	 */
	public int count = 0;

	/**
	 * True for the first entry of each calendar day in a list.
	 */
	public boolean first = false;

	public boolean check = false;

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public String getRegionCode()
	{
		return regionCode;
	}

	public void setRegionCode(String regionCode)
	{
		this.regionCode = regionCode;
	}

	public String getPhoneNumber()
	{
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber)
	{
		this.phoneNumber = phoneNumber;
	}

	public String getDateTime()
	{
		return dateTime;
	}

	public void setDateTime(String dateTime)
	{
		this.dateTime = dateTime;
	}

	// set dateTime and format with type date
	public void setDateTime(String dateTime, int format)
	{
		this.dateTime = dateTime;
		// Expects a date token and a time token separated by one space, the date split on "-" into
		// year, month and day; the chosen format only reorders these into slash-separated text.
		String[] dateAndTime = dateTime.split(" ");

		String[] tempDate = dateAndTime[0].split("-");

		if (format == TYPE_DATE_MMDDYYYY)
		{
			date = tempDate[1] + "/" + tempDate[2] + "/" + tempDate[0];
		}
		else
		{
			date = tempDate[2] + "/" + tempDate[1] + "/" + tempDate[0];
		}

		this.time = dateAndTime[1];
	}

	public String getPhoneTitle()
	{
		if (phoneTitle != null)
			return phoneTitle;
		else
		{
			phoneTitle = Contact.getPhone(phoneNumber, true, null);
			return phoneTitle;
		}
	}

	public void setPhoneTitle(String phoneTitle)
	{
		this.phoneTitle = phoneTitle;
	}

	public String getTime()
	{
		// Keeps hours and minutes, so "14:05:30" becomes "14:05"; needs at least five characters
		// in time.
		return time.substring(0, 5);
	}

	public String getDate()
	{
		return date;
	}

	void setName(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public String getTitle()
	{

		// Prefers the contact name, falling back to the region-formatted number, and appends the
		// group size only when above 1, so a count of 3 gives "Name (3)".
		return count > 1 ? ((name != null && name.length() > 0) ? name : Contact.getPhoneFormat(phoneNumber, regionCode)) + " (" + count + ")" : (name != null && name.length() > 0) ? name
				: Contact.getPhoneFormat(phoneNumber, regionCode);
	}

	public static ArrayList<History> getHistories(int lastID)
	{
		// The first character of the user's date pattern picks the order: a leading 'd' means day
		// first, anything else month first.
		int format = (MainActivity.pattern.charAt(0) == 'd' ? TYPE_DATE_DDMMYYYY : TYPE_DATE_MMDDYYYY);

		String sql;
		if (lastID == -1)
		{
			// Groups by number and day; SQLite takes the bare columns such as dateTime from the
			// row holding Max(h.id), so each group shows its newest entry, and a full reload
			// restarts the day tracking.
			sql = "SELECT Max(h.id) as id,h.phone_number,COUNT(h.phone_number) as total,dateTime as date_max,h.regionCode,contact_name,c.id as contact_id  " + "FROM `history` h LEFT JOIN contact c ON c.phone_number=h.phone_number  " + "GROUP BY h.phone_number,DATE(dateTime) ORDER BY id DESC";

			LAST_DATE = null;
		}
		else
		{
			// Only rows newer than lastID are grouped here, and LAST_DATE is left as is so day
			// flags continue from the previous load.
			sql = "SELECT Max(h.id) as id,h.phone_number,COUNT(h.phone_number) as total,dateTime as date_max,h.regionCode,contact_name,c.id as contact_id  " + "FROM `history` h LEFT JOIN contact c ON c.phone_number=h.phone_number " + "WHERE h.id > " + lastID + " GROUP BY h.phone_number,DATE(dateTime)" + "  ORDER BY id DESC";
		}

		List<Map<String, String>> datas = SQLite.SqliteFunction.query(sql, null);
		ArrayList<History> histories = new ArrayList<History>();

		for (Map<String, String> item : datas)
		{
			History history = new History();
			history.id = Integer.parseInt(item.get("id"));
			history.phoneNumber = item.get("phone_number");
			history.phoneTitle = Contact.getPhone(history.phoneNumber, true, null);
			history.regionCode = item.get("regionCode");
			history.name = item.get("contact_name");
			history.setDateTime(item.get("date_max"), format);
			// New entries take the fragment's select-all state so they match rows already shown.
			history.check = FragmentHistory.checkAll;

			String contact_id_str = item.get("contact_id");
			if (contact_id_str != null)
			{
				history.contact_id = Integer.parseInt(contact_id_str);
			}

			history.count = Integer.parseInt(item.get("total"));

			// Rows come newest first, so a change of date marks the start of an earlier day.
			if (LAST_DATE == null || !LAST_DATE.equals(history.getDate()))
			{
				LAST_DATE = history.getDate();
				history.first = true;
			}
			histories.add(history);
		}

		return histories;
	}

	/**
	 * Only the three columns save writes; id is left out so the database supplies it.
	 */
	private Map<String, String> fillMap()
	{
		Map<String, String> item = new HashMap<String, String>();
		item.put("phone_number", getPhoneNumber());
		item.put("dateTime", getDateTime());
		item.put("regionCode", getRegionCode());

		return item;
	}

	/**
	 * Update only the phone number of this row
	 */
	public void savePhoneNumber()
	{
		ContentValues contentValues = new ContentValues();
		contentValues.put("phone_number", phoneNumber);
		SQLite.link.update("`history`", contentValues, "id = " + id, null);
	}

	public void save()
	{
		save(SQLite.link);
	}

	public void save(SQLiteDatabase link)
	{
		Map<String, String> item = fillMap();

		ContentValues v = new ContentValues();

		for (String key : item.keySet())
		{
			v.put(key, item.get(key));
		}

		link.insert("`history`", null, v);

	}

	public void delete()
	{
		// Removes every row of this number on this entry's day, i.e. the whole grouped entry, not
		// just the row with this id.
		String date = dateTime.split(" ")[0];

		SQLite.link.delete("`history`", "phone_number =? AND DATE(dateTime)=?", new String[] { phoneNumber, date });
	}

	public static void delete(String phone)
	{
		SQLite.SqliteFunction.delete("`history`", "phone_number = ?", new String[] { phone });
	}

	public static boolean deleteMulti(ArrayList<History> histories)
	{
		String idsStr = "";
		String where = "";
		List<Object> args = new ArrayList<Object>();
		for (History history : histories)
		{
			// Single-row entries can be deleted by id; grouped entries need the number-and-day
			// condition to reach all their rows.
			if (history.count == 1)
				idsStr += history.getId() + ",";
			else
			{
				String date = history.getDateTime().split(" ")[0];
				
				String con = "(phone_number=? AND DATE(dateTime)=?)";
				args.add(history.getPhoneNumber());
				args.add(date);
				if (where.length() == 0)
				{
					where = con;
				}
				else
				{
					where += " OR " + con;
				}
			}
		}

		if (idsStr.length() > 0)
		{
			// With ids 5 and 7 plus one grouped entry this yields " id IN (5,7) OR (phone_number=?
			// AND DATE(dateTime)=?)".
			idsStr = " id IN (" + idsStr.substring(0, idsStr.length() - 1) + ")";

			if (where.length() > 0)
				where = " OR " + where;
		}
		try
		{
			Log.v(TAG, "deleteMulti sql: " + "DELETE FROM `history` WHERE " + idsStr + where);
			// An empty list leaves nothing after WHERE, so the statement fails and the catch
			// returns false.
			SQLite.link.execSQL("DELETE FROM `history` WHERE " + " " + idsStr + where, args.toArray());
		}
		catch (Exception e)
		{
			Log.v(TAG, "deletemulti error: " + e.getMessage());
			return false;
		}
		return true;
	}

	public static void clearHistories(Context con, String from, String to)
	{

		// Opens its own connection and closes it at the end, rather than using the shared
		// SQLite.link.
		SQLiteDatabase link = con.openOrCreateDatabase(SQLite.DATABASE_NAME, SQLiteDatabase.OPEN_READWRITE, null);
		String where = "";
		List<String> args = new ArrayList<String>();
		// An empty bound means no limit on that side; the string comparison orders correctly
		// because dateTime text runs from year down to minute.
		if (from.length() > 0)
		{
			where += " dateTime >= ?";
			args.add(from);
		}

		if (to.length() > 0)
		{
			if (where.length() > 0)
				where += " AND ";
			where += " dateTime <= ?";
			args.add(to);
		}

		// With both bounds empty the null where clause deletes every row.
		if (where.length() == 0)
			where = null;

		link.delete("`history`", where, args.isEmpty() ? null : args.toArray(new String[args.size()]));
		link.close();
	}

	public static void deleteOldHistories()
	{
		// keep the last 20 days
		long timeStamp = System.currentTimeMillis() - (20 * 24 * 60 * 60 * 1000);

		String currentDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(timeStamp));

		SQLite.link.delete("`history`", "dateTime < ?", new String[] { currentDateTime });
	}

	public static int reWritePhoneNumber(int lastID)
	{
		// Targets numbers not yet stored with a leading "+", and only those newer than lastID when
		// one is given.
		String sql = "SELECT id,phone_number,regionCode FROM `history` " + "WHERE phone_number NOT LIKE '+%' ";

		if (lastID != -1)
		{
			sql += " AND id > " + lastID;
		}

		sql += " ORDER BY id DESC";

		Cursor cursor = SQLite.link.rawQuery(sql, null);
		ContentValues contentValues = new ContentValues();
		
		int maxID = -1;
		
		if (cursor.getCount() > 0)
		{
			while (cursor.moveToNext())
			{
				// Rows arrive in descending id order, so the first row holds the largest id; -1 is
				// returned when none match.
				if (maxID == -1)
				{
					maxID = cursor.getInt(0);
				}
				
				String phone = Contact.getPhone(cursor.getString(1), false, cursor.getString(2));

				// Only writes when normalisation changed the number; the shared ContentValues is
				// cleared after each update.
				if (!phone.equals(cursor.getString(1)))
				{
					contentValues.put("phone_number", phone);
					SQLite.link.update("`history`", contentValues, "id = " + cursor.getInt(0), null);
					contentValues.clear();
				}
			}
		}

		cursor.close();
		
		return maxID;

	}

	/**
	 * Get histories of this phone number in this date
	 */
	public ArrayList<History> getAllHistories()
	{
		int format = (MainActivity.pattern.charAt(0) == 'd' ? TYPE_DATE_DDMMYYYY : TYPE_DATE_MMDDYYYY);

		String date = getDateTime().split(" ")[0];

		List<Map<String, String>> datas = SQLite.SqliteFunction.query("SELECT h.id,dateTime as date_max " + "FROM `history` h  " + "WHERE (h.phone_number='" + getPhoneNumber().replace("'", "''") + "' AND DATE(dateTime)='" + date + "') " + "ORDER BY h.id DESC ", null);

		ArrayList<History> histories = new ArrayList<History>();

		String temp = "";
		for (Map<String, String> item : datas)
		{
			History history = new History();
			history.setId(Integer.parseInt(item.get("id")));
			history.setPhoneNumber(getPhoneNumber());
			history.setName(getName());
			history.setDateTime(item.get("date_max"), format);
			// The query keeps only rows of one number on one day, so only the first row gets first
			// set to true.
			history.first = !temp.equals(history.getDate());

			if (history.first)
			{
				temp = history.getDate();
			}

			histories.add(history);
		}

		return histories;
	}
}
