/*
 * Keeps device-event records in the "openapplog" table through the SqliteTable base and tracks
 * each row's upload progress in its sendstate column. insertLog stamps a local create date and
 * stores one record. loadUnsentLogs reads up to 30 rows, oldest first, whose state is null, or
 * also 'N'. markSending sets 'I' and updateSendState sets 'Y' or 'N' on those rows by _id.
 * trimLogs bounds table growth by dropping sent rows or the oldest rows.
 */
package app.openlog;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.model.DeviceEventRecord;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class OpenAppLogDatabase extends SqliteTable {

	public OpenAppLogDatabase(Context context)
	{
		super(context, "openapplog");
	}

	/**
	 * Returns whatever insert2 returns; sendstate is not set, so a new row starts with a null
	 * state, which both load queries select.
	 */
	public int insertLog(DeviceEventRecord pDeviceEventData)
	{
		ContentValues Values = new ContentValues();

		// aka local create date
		String mFormat = "yyyy-MM-dd HH:mm:ss.SSSZ";
		// Keeps milliseconds and the zone offset.
		SimpleDateFormat sdf = new SimpleDateFormat(mFormat, Locale.US);
		Date now = new Date();
		String localCreateDate = sdf.format(now);
		Values.put("createdate", localCreateDate);

		Values.put("uuid", pDeviceEventData.uuid);
		Values.put("campuserid", pDeviceEventData.campUserId);
		Values.put("appname", pDeviceEventData.appName);
		Values.put("appplatform", pDeviceEventData.appPlatform);

		// Version info
		Values.put("appversion", pDeviceEventData.appVersion);
		Values.put("appbuildversion", pDeviceEventData.appBuildVersion);
		Values.put("apposversion", pDeviceEventData.appOsVersion);

		// Phone info
		Values.put("phonebrand", pDeviceEventData.phoneBrand);
		Values.put("phonemodel", pDeviceEventData.phoneModel);

		// Notification support info
		Values.put("devicetoken", pDeviceEventData.deviceToken);

		// Regional info
		Values.put("longitude", pDeviceEventData.longitude);
		Values.put("latitude", pDeviceEventData.latitude);

		return insert2(Values);
	}

	public int updateSendState(DeviceEventRecord[] pDeviceEventData, boolean pSendState)
	{
		// A null or empty array updates nothing and returns 0.
		if (pDeviceEventData != null && pDeviceEventData.length > 0)
		{
			StringBuilder mUUIDs = new StringBuilder();
			// Builds an OR list of _id matches; ids 3 and 7 give "(_id = 3) OR (_id = 7)".
			for (int i = 0; i < pDeviceEventData.length; i++)
			{
				if (i > 0)
					mUUIDs.append(" OR ");

				mUUIDs.append("(_id = ");
				mUUIDs.append(pDeviceEventData[i].id);
				mUUIDs.append(")");
			}

			ContentValues Values = new ContentValues();
			// 'N' rows are picked up again by loadUnsentLogs(false) but not by
			// loadUnsentLogs(true), which reads only null states.
			Values.put("sendstate", pSendState ? "Y" : "N");

			return super.update2(Values, mUUIDs.toString(), null);
		}
		return 0;
	}

	public int markSending(DeviceEventRecord[] pDeviceEventData)
	{
		if (pDeviceEventData != null && pDeviceEventData.length > 0)
		{
			StringBuilder mUUIDs = new StringBuilder();
			for (int i = 0; i < pDeviceEventData.length; i++)
			{
				if (i > 0)
					mUUIDs.append(" OR ");

				mUUIDs.append("(_id = ");
				mUUIDs.append(pDeviceEventData[i].id);
				mUUIDs.append(")");
			}

			ContentValues Values = new ContentValues();
			// Neither load query matches 'I', so rows marked here are not loaded again until
			// updateSendState moves them to 'Y' or 'N'.
			Values.put("sendstate", "I");

			return super.update2(Values, mUUIDs.toString(), null);
		}
		return 0;
	}

	public DeviceEventRecord[] loadUnsentLogs(boolean pUnsentOnly)
	{
		DeviceEventRecord[] rs = null;
		// Ordering by _id with limit 30 returns at most the 30 oldest matching rows per call.
		String sql = "select * from openapplog where sendstate is null or sendstate = 'N' order by _id limit 30";
		if (pUnsentOnly)
		{
			sql = "select * from openapplog where sendstate is null order by _id limit 30";
		}

		// The result stays null, not an empty array, when the cursor is null or has no rows.
		Cursor aCursor = queryReadable(sql, null);
		if (aCursor != null)
		{
			if (aCursor.moveToFirst())
			{
				List<DeviceEventRecord> list = new ArrayList<>();
				do
				{
					DeviceEventRecord item = new DeviceEventRecord();
					// Columns are read by position, and index 2 is skipped, so these indices must
					// follow the table's column order.
					item.id = aCursor.getInt(0);
					item.createDate = aCursor.getString(1);
					item.uuid = aCursor.getString(3);
					item.campUserId = aCursor.getString(4);
					item.appName = aCursor.getString(5);
					item.appPlatform = aCursor.getString(6);
					item.appVersion = aCursor.getString(7);
					item.appBuildVersion = aCursor.getString(8);
					item.appOsVersion = aCursor.getString(9);
					item.phoneBrand = aCursor.getString(10);
					item.phoneModel = aCursor.getString(11);
					item.deviceToken = aCursor.getString(12);
					item.longitude = aCursor.getString(13);
					item.latitude = aCursor.getString(14);

					list.add(item);
				}
				while (aCursor.moveToNext());

				rs = new DeviceEventRecord[list.size()];
				list.toArray(rs);
			}
			aCursor.close();
		}
		return rs;
	}

	public void trimLogs(int maxSentRows)
	{
		// When sent rows exceed maxSentRows, every sent row is deleted, not just the excess.
		long rowCount = countWhere("sendstate = 'Y'", null);
		if (rowCount > maxSentRows)
		{
			execSql("Delete from openapplog where " + " sendstate = 'Y'");
		}
		else
		{
			rowCount = this.count();
			// The whole-table cap of 60000 is checked only when the sent-row limit was not
			// exceeded.
			if (rowCount > 60000)
			{
				long filterId = -1;
				// For example, 60500 rows gives 10500. The _id of the last of the 10500
				// oldest rows is the cutoff. Every row at or before it is deleted, whatever its
				// send state, which leaves about 50000.
				rowCount -= 50000;
				Cursor aCursor = this.queryWritable("select _id from openapplog order by _id limit " + rowCount, null);
				if (aCursor != null)
				{
					// The last row of the ascending, limited result holds the largest _id among
					// the oldest rowCount rows.
					if (aCursor.moveToLast())
					{
						filterId = aCursor.getLong(0);
					}
					aCursor.close();
				}

				if (filterId >= 0)
				{
					String sql = "Delete from openapplog where _id <= " + filterId;
					execSql(sql);
				}
			}
		}
	}
}
