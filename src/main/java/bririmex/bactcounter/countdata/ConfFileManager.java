/*
 * Reads and writes a "configured" marker, the colony count range and the last sample name in the
 * app's default SharedPreferences. Each method fetches the preferences from the stored context,
 * touches one key, and writes with commit(), so the value is saved before the method returns.
 * Reads fall back to defaults when a key was never written: 0 for the marker, 30 and 300 for the
 * range, and an empty sample name.
 */
package bririmex.bactcounter.countdata;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class ConfFileManager {

	// 設定管理キー
	public static int DEF_NUM = 0;
	/**
	 * readConf returns this value only after writeConf has run at least once; before that it
	 * returns DEF_NUM.
	 */
	public static int CONF_NUM = 1;
	
	private static String PRE_KEY_CONF = "PRE_KEY_CONF";
	
	private static String PRE_KEY_COLONY_RANGE_MIN = "PRE_KEY_COLONY_RANGE_MIN";
	private static String PRE_KEY_COLONY_RANGE_MAX = "PRE_KEY_COLONY_RANGE_MAX";
	/**
	 * These defaults are public and non-final, so reassigning them changes what the read methods
	 * return for keys that were never stored.
	 */
	public static int COLONY_RANGE_MIN = 30;
	public static int COLONY_RANGE_MAX = 300;
	
	private static String PRE_KEY_SAMPLENAME = "PRE_KEY_SAMPLENAME";
	public static String SAMPLENAME_DEFAULT = "";
	
	/**
	 * All preference access goes through this context, so the constructor must receive a non-null
	 * one.
	 */
	private Context context = null;
	
	public ConfFileManager(Context c) {
		context = c;
	}
	
	// 全設定の有無
	public void writeConf() {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		
		editor.putInt(PRE_KEY_CONF, CONF_NUM);
		// The range min and max are stored under separate keys, and nothing checks that min stays
		// below max.
		editor.commit();
	}
	
	public void writeColonyRangeMin(int min) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		
		editor.putInt(PRE_KEY_COLONY_RANGE_MIN, min);
		editor.commit();
	}
	
	public void writeColonyRangeMax(int max) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		
		editor.putInt(PRE_KEY_COLONY_RANGE_MAX, max);
		editor.commit();
	}
	
	public void writeSampleName(String name) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		
		editor.putString(PRE_KEY_SAMPLENAME, name);
		editor.commit();
	}
	
	public int readConf() {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		// A stored value other than 0 or 1 is returned as is.
		int conf = prefs.getInt(PRE_KEY_CONF, DEF_NUM);
		
		return conf;
	}
	
	public int readColonyRangeMin() {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		int min = prefs.getInt(PRE_KEY_COLONY_RANGE_MIN, COLONY_RANGE_MIN);
		
		return min;
	}

	public int readColonyRangeMax() {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		int max = prefs.getInt(PRE_KEY_COLONY_RANGE_MAX, COLONY_RANGE_MAX);
		
		return max;
	}
	
	public String readSampleName() {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		String name = prefs.getString(PRE_KEY_SAMPLENAME, SAMPLENAME_DEFAULT);
		
		return name;
	}
}
