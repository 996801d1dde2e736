/*
 * Tracks whether one screen may be used, both as a whole and per input value. Each failing input
 * is stored with a timestamp and blocked for DISABLED_PERIOD. Once maxUnavailableData distinct
 * inputs are blocked at the same time, the whole screen is blocked. The screen is released when
 * the period has passed, and its per-input record is then cleared.
 */
package com.draralor.crm.scrapy;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

public class ScreenStatus {
	
	/**
	 * Threshold: with 5 distinct inputs blocked at once, the whole screen is disabled.
	 */
	private int maxUnavailableData = 5;
	
	private  String screen;
	
	private HashMap<String, Long> disabledData;
	
	private boolean isAvailable = true;
	
	private Date disabledTime;
	
	/**
	 * Milliseconds, matching Date.getTime: 150000 ms is 150 seconds.
	 */
	private static final long DISABLED_PERIOD = 150000;	
	
	private void init() {
		disabledData = new HashMap();
	}
	
	public String getScreen() {
		return screen;
	}
	
	public ScreenStatus(String screen) {
		init();
		this.screen = screen;
	}
	
	private void disable() {
		isAvailable = false;
		disabledTime = new Date();
		System.out.println("Screen " + screen + " has been completely disabled." );		
	}
	
	public void disableForData(String screenData) {
		// Blocking an input that is already blocked only refreshes its timestamp, so the count
		// does not grow.
		disabledData.put(screenData, new Date().getTime());
		//refresh
		refreshUnavailableData();
		// The count is taken after expired entries are purged, so only inputs blocked within the
		// last 150 s count. Each call made while the screen is already disabled resets
		// disabledTime.
		if (disabledData.size() >= maxUnavailableData) {
			disable();
		}
	}
	
	public boolean isAvailableForData(String screenData) {
		if (disabledData.get(screenData) != null) {
			// Inclusive bound: an input blocked at t stays blocked through t+150000 and is
			// released one millisecond later; the stale entry is removed right here.
			if (new Date().getTime() - disabledData.get(screenData)<= DISABLED_PERIOD) {
				return false;
			}
			disabledData.remove(screenData);
		}
		return true;
	}
	
	public boolean isAvailable() {
		if (!isAvailable) {
			// Strictly more than 150 s must pass; the re-enable also clears every per-input block
			// through init.
			if (new Date().getTime() - disabledTime.getTime()> DISABLED_PERIOD) {
				isAvailable = true;
				init();
			}
		}
		return isAvailable;
	}
	
	// quita los datos cuyo periodo de bloqueo ya vencio
	private void refreshUnavailableData() {
		for (Iterator<String> itScreenData = disabledData.keySet().iterator(); itScreenData.hasNext();) {
			String data = itScreenData.next();
			if (new Date().getTime() - disabledData.get(data) > DISABLED_PERIOD) {
				// Removal goes through the iterator, since removing from the map while iterating
				// its key set would throw ConcurrentModificationException.
				itScreenData.remove();
			}
		}
	}
}
