/*
 * Holds static option arrays, built once from string resources and shared by every caller.
 * loadOptions fills map types, two refresh-interval lists, tracking durations, POI categories and
 * page types, each pairing a localised label with a value. loadVoiceNames separately fills the
 * thirteen voice names. Both must be called with any Context before the arrays are read, since the
 * arrays stay null until then. Nothing is synchronized, so concurrent first calls may each build
 * the arrays.
 */
package com.teldaria;

import android.content.Context;
import android.content.res.Resources;

import com.teldaria.model.StringCus;

import java.util.ArrayList;
import java.util.List;

public class OptionLists {
	/**
	 * Set true after the first loadOptions call, so later calls return without reading resources,
	 * even if the locale has changed since.
	 */
	private static boolean initialized = false;
	
    /**
     * Value 0 labels the Baidu map and value 1 the Google map.
     */
    public static StringCus[] mapTypes = null;
	
    /**
     * Seven entries whose values are seconds and whose labels combine a number with a unit string;
     * for example, entry 3 shows 1 plus the minute unit and holds 60. Value 0 is the entry
     * labelled as turning auto-refresh off.
     */
    public static StringCus[] refreshIntervals = null;
    
    /**
     * Same labels and values as refreshIntervals, but a separate array, so changing one does not
     * change the other.
     */
    public static StringCus[] secondaryRefreshIntervals = null;
   
    /**
     * Eleven durations in seconds, from 180 up to 86400 for the one-day entry.
     */
    public static StringCus[] trackingDurations = null;
    
    /**
     * Values here are strings, a comma followed by the position (",0" through ",7"), not ints.
     */
    public static StringCus[] poiCategories = null;
    
    public static StringCus[] pageTypes = null;
    
    /**
     * Filled only by loadVoiceNames with thirteen names, the same count as the sounds
     * TeldariaApplicaiton loads.
     */
    public static String[] voiceNames = null;
    
    /**
     * Shared mutable list, created empty; nothing here adds to it.
     */
    public static List<Integer> selectedIndexes = new ArrayList<Integer>();
    
    private static String prefix = "";
    
    public static int mapTypeIndex = 1;
    
    public static int refreshIndex = 0;
    
    public static int trackingIndex = 1;
    
    public static void loadVoiceNames(Context ctx){
        // Guarded by its own null check rather than by initialized, so it works whether or not
        // loadOptions has run.
        if (voiceNames==null){
            Resources res = ctx.getApplicationContext().getResources();

            voiceNames = new String[13];
            voiceNames[0] = new String(res.getString(R.string.default_voice));
            voiceNames[1] = new String(res.getString(R.string.remind));
            voiceNames[2] = new String(res.getString(R.string.swish));
            voiceNames[3] = new String(res.getString(R.string.aeolian_bells));
            voiceNames[4] = new String(res.getString(R.string.glass_voice));
            voiceNames[5] = new String(res.getString(R.string.horn));
            voiceNames[6] = new String(res.getString(R.string.remarks));
            voiceNames[7] = new String(res.getString(R.string.electronic_music));
            voiceNames[8] = new String(res.getString(R.string.careful_look_forWard_to));
            voiceNames[9] = new String(res.getString(R.string.bigboos));
            voiceNames[10] = new String(res.getString(R.string.hardman));
            voiceNames[11] = new String(res.getString(R.string.monkey));
            voiceNames[12] = new String(res.getString(R.string.stranger));

        }
    }

	
	public static void loadOptions(Context ctx) {
		if (! initialized) {
			// Each array has its own null check, so an array assigned elsewhere before the first
			// call is kept as it is.
			Resources res = ctx.getApplicationContext().getResources();
			if (mapTypes == null) {
				mapTypes = new StringCus[2];
				mapTypes[0] = new StringCus(res.getString(R.string.text_baidu_map), 0);
				mapTypes[1] = new StringCus(res.getString(R.string.text_google_map), 1);
			}
												
			if (refreshIntervals == null) {
				refreshIntervals = new StringCus[7];
			    refreshIntervals[0] = new StringCus(res.getString(R.string.text_close_auto_refresh), 0);
			    // Each label is the number's digits followed by the unit text, for example 10 then
			    // the seconds unit, while the value stays in seconds.
			    refreshIntervals[1] = new StringCus(
			    		"" + 10 + res.getString(R.string.text_time_unit_second), 10);
			    refreshIntervals[2] = new StringCus(
			    		"" + 30 + res.getString(R.string.text_time_unit_second), 30);
			    refreshIntervals[3] = new StringCus(
			    		"" + 1 + res.getString(R.string.text_time_unit_min), 60);
			    refreshIntervals[4] = new StringCus(
			    		"" + 3 + res.getString(R.string.text_time_unit_min), 180);
			    refreshIntervals[5] = new StringCus(
			    		"" + 5 + res.getString(R.string.text_time_unit_min), 300);
			    refreshIntervals[6] = new StringCus(
			    		"" + 10 + res.getString(R.string.text_time_unit_min), 600);
			}
			if (secondaryRefreshIntervals == null) {
				secondaryRefreshIntervals = new StringCus[7];
				secondaryRefreshIntervals[0] = new StringCus(res.getString(R.string.text_close_auto_refresh), 0);
				secondaryRefreshIntervals[1] = new StringCus(
						"" + 10 + res.getString(R.string.text_time_unit_second), 10);
				secondaryRefreshIntervals[2] = new StringCus(
						"" + 30 + res.getString(R.string.text_time_unit_second), 30);
				secondaryRefreshIntervals[3] = new StringCus(
						"" + 1 + res.getString(R.string.text_time_unit_min), 60);
				secondaryRefreshIntervals[4] = new StringCus(
						"" + 3 + res.getString(R.string.text_time_unit_min), 180);
				secondaryRefreshIntervals[5] = new StringCus(
						"" + 5 + res.getString(R.string.text_time_unit_min), 300);
				secondaryRefreshIntervals[6] = new StringCus(
						"" + 10 + res.getString(R.string.text_time_unit_min), 600);
			}
			if (trackingDurations == null) {
				// Values follow the labels: minutes times 60 (45 min gives 2700) and hours times
				// 3600 (12 h gives 43200).
				trackingDurations = new StringCus[11];
				trackingDurations[0] = new StringCus(
			    		"" + 3 + res.getString(R.string.text_time_unit_min), 180);
			    trackingDurations[1] = new StringCus(
			    		"" + 5 + res.getString(R.string.text_time_unit_min), 300);
			    trackingDurations[2] = new StringCus(
			    		"" + 10 + res.getString(R.string.text_time_unit_min), 600);
			    trackingDurations[3] = new StringCus(
			    		"" + 15 + res.getString(R.string.text_time_unit_min), 900);
			    trackingDurations[4] = new StringCus(
			    		"" + 20 + res.getString(R.string.text_time_unit_min), 1200);
			    trackingDurations[5] = new StringCus(
			    		"" + 30 + res.getString(R.string.text_time_unit_min), 1800);
			    trackingDurations[6] = new StringCus(
			    		"" + 45 + res.getString(R.string.text_time_unit_min), 2700);
			    trackingDurations[7] = new StringCus(
			    		"" + 1 + res.getString(R.string.text_time_unit_hour), 3600);
			    trackingDurations[8] = new StringCus(
			    		"" + 6 + res.getString(R.string.text_time_unit_hour), 21600);
			    trackingDurations[9] = new StringCus(
			    		"" + 12 + res.getString(R.string.text_time_unit_hour), 43200);
			    trackingDurations[10] = new StringCus(
			    		"" + 1 + res.getString(R.string.text_time_unit_day), 86400);
			}
			
			if (poiCategories == null) {
				poiCategories = new StringCus[8];
			    poiCategories[0] = new StringCus(res.getString(R.string.text_carpark), ",0");
			    poiCategories[1] = new StringCus(res.getString(R.string.text_gasstation), ",1");
			    poiCategories[2] = new StringCus(res.getString(R.string.text_repairstattion), ",2");
			    poiCategories[3] = new StringCus(res.getString(R.string.text_bank), ",3");
			    poiCategories[4] = new StringCus(res.getString(R.string.text_spots), ",4");
			    poiCategories[5] = new StringCus(res.getString(R.string.text_restaurant), ",5");
			    poiCategories[6] = new StringCus(res.getString(R.string.text_hotel), ",6");
			    poiCategories[7] = new StringCus(res.getString(R.string.text_servicestation), ",7");				
			}
			if (pageTypes ==null){
				pageTypes = new StringCus[2];
				pageTypes[0] = new StringCus(res.getString(R.string.text_monitoring_page), 0);
				pageTypes[1] = new StringCus(res.getString(R.string.text_car_list), 1);
			}
			
		}
		// Set outside the if, so it is true after any call.
		initialized = true;
	}
}
