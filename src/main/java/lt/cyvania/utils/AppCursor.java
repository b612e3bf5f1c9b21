/*
 * Reads typed values from a Cursor row by column name and falls back to a default whenever the
 * value cannot be read. Every getter calls isValid before it asks the cursor, and the shorter
 * overloads pass null for strings and zero for numbers. No method moves the cursor or checks its
 * position, so the caller must place it on a row first.
 */
package lt.cyvania.utils;

import android.database.Cursor;

public class AppCursor {
	
	/**
	 * True only when the cursor is non-null, has columns, knows the name (getColumnIndex gives -1
	 * otherwise) and holds a non-NULL value there.
	 */
	private static boolean isValid(Cursor c, String key)
	{
		boolean isValid = false;
		
		if (c != null) {
			if (c.getColumnCount() != 0) {
				if (c.getColumnIndex(key) >= 0) {
					if(c.isNull(c.getColumnIndex(key))) {
						isValid = false;
					}
					else {
						isValid = true;
					}
				}
			}
		}
		
		return isValid; 
	}
	
	
	public static String getString(Cursor c, String key) {
		return getString(c, key, null);
	}
	
	/**
	 * The column value replaces defaultValue only when isValid passes, so a NULL column returns
	 * defaultValue as given.
	 */
	public static String getString(Cursor c, String key, String defaultValue) {
		if (isValid(c, key)) {
			defaultValue = c.getString(c.getColumnIndex(key));
		}
		
		return defaultValue;
	}

	public static int getInt(Cursor c, String key) {
		return getInt(c, key, 0);
	}
	
	public static int getInt(Cursor c, String key, int defaultValue) {
		if (isValid(c, key)) {
			defaultValue = c.getInt(c.getColumnIndex(key));
		}
		
		return defaultValue;
	}
	
	public static long getLong(Cursor c, String key) {
		return getLong(c, key, 0);
	}
	
	public static long getLong(Cursor c, String key, long defaultValue) {
		if (isValid(c, key)) {
			defaultValue = c.getLong(c.getColumnIndex(key));
		}
		
		return defaultValue;
	}
	
	public static float getFloat(Cursor c, String key) {
		return getFloat(c, key, 0);
	}
	
	public static float getFloat(Cursor c, String key, float defaultValue) {
		if (isValid(c, key)) {
			defaultValue = c.getFloat(c.getColumnIndex(key));
		}
		
		return defaultValue;
	}
	
	public static double getDouble(Cursor c, String key) {
		return getDouble(c, key, 0.0);
	}
	
	public static double getDouble(Cursor c, String key, double defaultValue) {
		if (isValid(c, key)) {
			defaultValue = c.getDouble(c.getColumnIndex(key));
		}
		
		return defaultValue;
	}
}
