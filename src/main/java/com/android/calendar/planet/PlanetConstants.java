/*
 * Shared string constants for the sync adapter: account type and name, the to-do and calendar
 * authorities formed by appending a suffix to the package base, and bundle and preference keys.
 */
package com.android.calendar.planet;

public class PlanetConstants
{
	/* Account constants -- use package structure except for special account names */
	public static final String PACKAGE_BASE = "com.Pripla.PlanetSyncAdapter";
	public static final String ACCOUNT_TYPE = PACKAGE_BASE;
	public static final String ACCOUNT_NAME = "My Account";
	public static final String TODOLIST_CONTENT_AUTHORITY = PACKAGE_BASE+".todolist";
	/**
	 * PlanetCalendarContract builds its base content URI from this authority.
	 */
	public static final String CALENDAR_CONTENT_AUTHORITY = PACKAGE_BASE+".calendar";
	
	public static final String AUTH_TOKEN_TYPE = "AUTH_TOKEN_TYPE";
	public static final String IS_NEW_ACCOUNT ="IS_NEW_ACCOUNT";
	// preference keys
	public static final String SYNC_CALENDAR_PREF = "pref_key_calendar";
}
