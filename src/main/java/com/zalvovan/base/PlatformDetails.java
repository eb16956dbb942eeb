package com.zalvovan.base;

import android.content.Context;

import com.zalvovan.core.SessionImpl;

/**
 * A single shared instance; the constructor is private.
 */
public final class PlatformDetails {
	public static final PlatformDetails INSTANCE = new PlatformDetails();

	private PlatformDetails() {
	}

	/**
	 * The city code the platform session keeps for this install, "" when none.
	 */
	public String getCity(Context context) {
		// Reads the stored preference rather than the live session, so it works before
		// createSession and across restarts.
		return SessionImpl.loadCity(context);
	}
}
