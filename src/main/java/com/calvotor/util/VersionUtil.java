/*
 * Reads the app's own version code and name from the package manager. A daily update-check date is
 * kept in a separate preferences file, "user_files". checkUpdateDate and setCheckUpdateDate share
 * the plain keys lcYear and lcDay in that file, apart from SPUtil's own file.
 */
package com.calvotor.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Calendar;

/**
 * 版本信息工具类
 * 
 */
public class VersionUtil
{
	private static final String TAG = VersionUtil.class.getSimpleName();

	public static int getVerCode(Context context)
	{
		// 1 is returned if the package lookup throws.
		int verCode = 1;
		try
		{
			verCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		}
		catch (Exception e)
		{
			Log.e(TAG, e.getMessage());
		}
		return verCode;
	}

	public static String getVerName(Context context)
	{
		// An empty name is returned if the lookup throws.
		String verName = "";
		try
		{
			verName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		}
		catch (Exception e)
		{
			Log.e(TAG, e.getMessage());
		}
		return verName;
	}

    public static String getVersion(Context context) {
        int verCode = getVerCode(context);
        // String.valueOf of an int does not throw, so this returns the version code as text.
        String version = "1";
        try {
            version = String.valueOf(verCode);
        } catch (Exception e) {
        }
        return version;
    }

	public static boolean checkUpdateDate(Context context)
	{
		SharedPreferences settings = context.getSharedPreferences("user_files", Context.MODE_PRIVATE);
		int lcyear = settings.getInt("lcYear", 0);
		int lcday = settings.getInt("lcDay", 0);
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		int day = cal.get(Calendar.DAY_OF_YEAR);
		// With an offset of 0, the check is already true on the day setCheckUpdateDate stored. It
		// is false only when today falls earlier in the same year than the stored day.
		if(year > lcyear || (year == lcyear && day >= lcday + 0))// 跨年，或一年内已到上次检查的日期
		{
			return true;
		}
		return false;
	}

	public static void setCheckUpdateDate(Context context)
	{
		SharedPreferences settings = context.getSharedPreferences("user_files", Context.MODE_PRIVATE);
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		int day = cal.get(Calendar.DAY_OF_YEAR);
		// Year and day are written in two separate committed edits.
		settings.edit().putInt("lcYear", year).commit();
		settings.edit().putInt("lcDay", day).commit();
	}
}
