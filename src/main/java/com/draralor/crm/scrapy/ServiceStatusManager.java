/*
 * Static registry that blocks calls for a while after failures, keyed by region and user or by
 * screen and input data. Callers run verify before calling the host system; if the matching entry
 * is blocked, verify throws ResourceException. The disable methods record failures and create
 * entries on demand. All methods synchronize on the class, which guards the plain HashMaps and the
 * status objects they hold. While the manager is switched off, verify always passes and disable
 * records nothing.
 */
package com.draralor.crm.scrapy;

import java.util.Arrays;
import java.util.HashMap;

import javax.resource.ResourceException;

public class ServiceStatusManager {
	
	/**
	 * Region maps to user, which maps to that user's status; a pair with no entry counts as
	 * available.
	 */
	private static HashMap<String, HashMap<String, ServiceStatus>> serviceStatus;
	
	private static HashMap<String, ScreenStatus> screenStatus;
	
	/**
	 * Switched by shutDown and startUp; shutDown keeps the recorded state until startUp clears it.
	 */
	private static boolean enable = true;
	
	static {
		init();
	}
	
	private static void init() {
		serviceStatus = new HashMap<String, HashMap<String, ServiceStatus>>();
		screenStatus = new HashMap<String, ScreenStatus>();
	}
	
	/**
	 * Calling this twice in a row throws, so callers can see that the manager is already off.
	 */
	public static synchronized void shutDown() throws ResourceException {
		if (!enable) {
			throw new ResourceException("(37). ServiceStatusManager ya esta deshabilitado.");
		}
		enable = false;
		System.out.println("ServiceStatusManager has been disabled");
	}
	
	/**
	 * Clears every recorded block before switching back on, so nothing from before the shutdown
	 * survives.
	 */
	public static synchronized void startUp() throws ResourceException {
		if (enable) {
			throw new ResourceException("(38). ServiceStatusManager ya esta habilitado.");
		}
		init();
		enable = true;
		System.out.println("ServiceStatusManager has been enabled");
	}
	
	/**
	 * Allowed only while enabled; it drops every block but leaves the enable flag as it is.
	 */
	public static synchronized void restart() throws ResourceException {
		if (!enable) {
			throw new ResourceException("(39). ServiceStatusManager no esta habilitado.No es posible restaurarlo");
		}
		init();
		System.out.println("ServiceStatusManager configuration has been restarted. All services available");
	}
	
	static synchronized void verify(String region, String user) throws ResourceException {
		if (enable) {
			// Checks the region first so that get(user) is never called on a missing inner map.
			if (serviceStatus.get(region) == null || serviceStatus.get(region).get(user) == null) {
				return;
			}
			if (!serviceStatus.get(region).get(user).isAvailable()) {
				System.out.println("Service not Available : " + region + "[" + user + "]");
				throw new ResourceException("(40). CICS no diponible  o saturado para " + region + "[" + user + "]. Intentar mas tarde");
			}
		}
	}
	
	/**
	 * Screen-wide blocking is checked before per-input blocking, so a fully blocked screen always
	 * reports error 41, never 42.
	 */
	static synchronized void verify(String screen, String[] data) throws ResourceException {
		if (enable) {
			if (screenStatus.get(screen) == null) {
				return;
			}
			if (!screenStatus.get(screen).isAvailable()) {
				System.out.println("Screen " + screen + " not Available");
				throw new ResourceException("(41). Pantalla " + screen + " no disponible o saturada. Intentar mas tarde");
			}
			// The key is Arrays.toString(data): {"123","A"} becomes "[123, A]", so the same values
			// in a different order count as a different input.
			if (!screenStatus.get(screen).isAvailableForData(Arrays.toString(data))) {
				System.out.println("Screen " + screen + " not Available for Input : " + Arrays.toString(data));
				throw new ResourceException("(42). Pantalla " + screen + " no disponible para los datos de entrada " + Arrays.toString(data) + ". Intentar mas tarde");
			}
		}
	}
	
	/**
	 * Uses the same Arrays.toString key as verify, so a block recorded here matches a later verify
	 * with equal data.
	 */
	static synchronized void disable(String screen, String[] data) {
		if (enable) {
			if (screenStatus.get(screen) == null) {
				screenStatus.put(screen, new ScreenStatus(screen));
			}
			screenStatus.get(screen).disableForData(Arrays.toString(data));
			System.out.println("Screen has been disabled for Input: " + Arrays.toString(data));
		}
	}
	
	/**
	 * Disabling a pair that is already blocked restarts its 150 s period.
	 */
	static synchronized void disable(String region, String user) {
		if (enable) {
			if (serviceStatus.get(region) == null) {
				serviceStatus.put(region, new HashMap<String, ServiceStatus>());
			}
			if (serviceStatus.get(region).get(user) == null) {
				serviceStatus.get(region).put(user, new ServiceStatus(user, region));
			}
			serviceStatus.get(region).get(user).disable();
			System.out.println("Service has been disabled: " + region + "[" + user + "]" );
		}
	}
}
