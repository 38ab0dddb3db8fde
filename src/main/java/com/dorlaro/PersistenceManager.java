/*
 * Static helpers that keep session values in the app's default shared preferences: the JWT token,
 * facility id, doc id and a set of pad ids. Setters write with apply, which updates the in-memory
 * values at once and saves to disk in the background. String getters return "" for a key that was
 * never written and null only if reading throws. The sync service reads the token, doc id and
 * facility from here for each row it stores.
 */
package com.dorlaro;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class PersistenceManager {
	public static final int NOT_REGISTERED = 1;
	public static final int REGISTERED = 2;
	
	public String PrefferedstoreAreaName;
	public long PrefferedstoreId;
	public int PrefferedstoreDeliveryAreaId;
	
	/**
	 * A second call overwrites the previous value under "jwttoken".
	 */
	public static void setJwtToken(Context context, String token) {
		try {
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString("jwttoken", token);
			editor.apply();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Returns "" when no token was ever stored, so callers see an empty string rather than null in
	 * that case.
	 */
	public static String getJwtToken(Context context) {
		try {
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
			return sharedPreferences.getString("jwttoken", "");
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return null;
	}

	/**
	 * Stored as a String, so getFacility returns exactly the text given.
	 */
	public static void setFacility(Context context, String facilityId) {
		try {
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString("facility", facilityId);
			editor.apply();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static String getFacility(Context context) {
		try {
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
			return sharedPreferences.getString("facility", "");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * The list is copied into a HashSet, so duplicates collapse and order is lost: for example,
	 * ["a","b","a"] is stored as {a,b}. A null list throws in the loop, before the try.
	 */
	public static void setPadId(Context context, ArrayList<String> padIds){
		Set<String> set = new HashSet<String>();
		for (String padId:padIds) {
			set.add(padId);
		}

		try {
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putStringSet("padId", set);
			editor.apply();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void setDocID(Context context, String selectedId) {
		try {
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString("docId", selectedId);
			editor.apply();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns null when no set was ever stored.
	 */
	public static Set<String> getpadId(Context context) {
		try {
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
			return sharedPreferences.getStringSet("padId", null);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return null;
	}

	/**
	 * Returns "" when no doc id was stored. The service copies this value into every row it
	 * inserts.
	 */
	public static String getDocID(Context context) {
		try {
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
			return sharedPreferences.getString("docId", "");
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return null;
	}

}
