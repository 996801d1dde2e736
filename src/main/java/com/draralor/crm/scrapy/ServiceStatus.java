/*
 * Holds the availability of one user in one region: disable marks it unavailable, and isAvailable
 * reports it back as available once more than 150 s have passed.
 */
package com.draralor.crm.scrapy;

import java.util.Date;

public class ServiceStatus {
	
	
	private String user;
	
	private String region;
	
	private boolean isAvailable;
	
	private Date disabledTime;
	
	private static final long DISABLED_PERIOD = 150000;	
	
	public String getUser() {
		return user;
	}

	public String getRegion() {
		return region;
	}	
	
	public ServiceStatus(String user, String region) {
		this.user = user;
		this.region = region;
	}
	
	public void disable() {
		isAvailable = false;
		disabledTime = new Date();
	}
	
	public boolean isAvailable() {
		// The flag starts false and disabledTime is set only by disable, so disable must run
		// before the first isAvailable call, as ServiceStatusManager.disable does right after
		// creating an entry.
		if (!isAvailable && new Date().getTime() - disabledTime.getTime()> DISABLED_PERIOD) {
			isAvailable = true;
		}
		return isAvailable;
	}
}
