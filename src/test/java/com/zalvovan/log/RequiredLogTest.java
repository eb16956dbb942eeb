/*
 * Tests that RequiredLog keeps a JSON of required log fields up to date as a session is created,
 * signed in and updated, as the extension cache changes, and as the locale or time zone changes on
 * configuration change or resume. Its work runs on LogManager's log thread, so copy() waits for
 * that thread before reading a snapshot. The update listener must fire once for each real change
 * and never for a repeat with the same values. startApp registers the listener only after the
 * first copy(), so session creation is not counted.
 */
package com.zalvovan.log;

import android.content.Context;
import android.content.res.Configuration;

import com.zalvovan.cache.LogExtensionCache;
import com.zalvovan.core.ChannelManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.kofarena.KOFUnityPlayerActivity;
import com.zalvovan.storage.ChannelDataManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RequiredLogTest {
	/**
	 * Counts listener calls over the whole test; tests assert the running total after chosen
	 * steps.
	 */
	private final AtomicInteger updates = new AtomicInteger();
	private ActivityController<KOFUnityPlayerActivity> controller;
	private Context context;
	private SessionImpl session;

	@Before
	public void startApp() throws Exception {
		controller = Robolectric.buildActivity(KOFUnityPlayerActivity.class).setup();
		context = controller.get().getApplicationContext();
		// These ids are what I_ChannelType lists for connected channels, e.g. "2,5" when both are
		// connected; with none connected the field reads "100".
		ChannelManager.getInstance().registerChannel("facebook", 2);
		ChannelManager.getInstance().registerChannel("google", 5);
		session = SessionImpl.getInstance();
		session.createSession(context);
		// Lets the queued creation work finish before the listener is set, so it adds nothing to
		// updates.
		copy();
		RequiredLog.getInstance().setRequiredLogEventListener(updates::incrementAndGet);
	}

	private JSONObject copy() throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		// Puts a countdown behind the work already queued. Reading only after it runs relies on
		// the log thread running tasks in the order they were put, so earlier updates are applied
		// before the copy is taken.
		LogManager.LogThread.getInstance().put(done::countDown);
		// Fails the test rather than reading a stale copy if the thread does not reach the
		// countdown within 5 seconds.
		assertTrue(done.await(5, TimeUnit.SECONDS));
		return RequiredLog.getInstance().getRequiredLogJSONCopy();
	}

	@Test
	public void createdSessionFillsTheRequiredFields() throws Exception {
		JSONObject log = copy();

		assertEquals(session.getPlayerID(), log.getString("I_PID"));
		// Both I_TID and I_LogKey are expected to be 32 characters long.
		assertEquals(32, log.getString("I_TID").length());
		assertEquals(Locale.getDefault().getCountry(), log.getString("I_CountryCD"));
		assertEquals("kofarena", log.getString("I_GameCode"));
		assertEquals("1.1.6", log.getString("I_GameVersion"));
		assertEquals("4.6.0", log.getString("I_SDKVersion"));
		assertEquals("robolectric", log.getString("I_DeviceModel"));
		assertEquals("100", log.getString("I_ChannelType"));
		assertEquals(32, log.getString("I_LogKey").length());
		// A second createSession must keep the same I_TID.
		session.createSession(context);
		assertEquals(log.getString("I_TID"), copy().getString("I_TID"));
	}

	@Test
	public void signInChangesRegionCountryAndChannelsOnce() throws Exception {
		ChannelDataManager.setConnectedChannelID(context, "google", "G-1");
		ChannelDataManager.setConnectedChannelID(context, "facebook", "F-1");
		session.initializeSession();
		copy();
		session.signIn(context, "P1", "KR", "JP", "127.0.0.1", "SEOUL");
		JSONObject log = copy();
		// Signing in again with identical values changes nothing, so the count asserted below
		// stays at 1.
		session.signIn(context, "P1", "KR", "JP", "127.0.0.1", "SEOUL");
		copy();

		assertEquals("KR", log.getString("I_Region"));
		assertEquals("JP", log.getString("I_JoinedCountryCode"));
		// Facebook's 2 is listed before google's 5 even though google was connected first.
		assertEquals("2,5", log.getString("I_ChannelType"));
		assertEquals(1, updates.get());
		// Connected channel ids persist in storage, so they are cleared here for the tests that
		// follow.
		ChannelDataManager.setConnectedChannelID(context, "google", "");
		ChannelDataManager.setConnectedChannelID(context, "facebook", "");
	}

	@Test
	public void eachUpdateChangesItsFields() throws Exception {
		// Five changes follow: world 1, world 2, player P3, player P4, and update(5), which turns
		// I_ChannelType from "5" back to "100" once google has been disconnected.
		session.updateWorld(1, "world-1");
		assertEquals("world-1", copy().getString("I_World"));
		session.updateWorld(2, "world-2");
		assertEquals("world-2", copy().getString("I_World"));
		ChannelDataManager.setConnectedChannelID(context, "google", "G-1");
		session.updatePlayer(3, "P3", "US", "US");
		JSONObject log = copy();
		assertEquals("P3", log.getString("I_PID"));
		assertEquals("US", log.getString("I_Region"));
		assertEquals("5", log.getString("I_ChannelType"));
		session.updatePlayer(4, "P4", "US", "CA");
		assertEquals("CA", copy().getString("I_JoinedCountryCode"));
		ChannelDataManager.setConnectedChannelID(context, "google", "");
		session.update(5);
		assertEquals("100", copy().getString("I_ChannelType"));
		assertEquals(5, updates.get());
		// Neither call changes a field, so the total must stay at 5.
		session.update(5);
		session.update(9);
		copy();
		assertEquals(5, updates.get());
	}

	@Test
	public void extensionCacheChangesShowInTheCopy() throws Exception {
		LogExtensionCache.getInstance().put("I_Guild", "dragons");
		assertEquals("dragons", copy().getString("I_Guild"));
		// Putting the same value again fires no event; the tigers put and the removal do, for a
		// total of 3.
		LogExtensionCache.getInstance().put("I_Guild", "dragons");
		LogExtensionCache.getInstance().put("I_Guild", "tigers");
		assertEquals("tigers", copy().getString("I_Guild"));
		LogExtensionCache.getInstance().remove("I_Guild");
		assertFalse(copy().has("I_Guild"));
		assertEquals(3, updates.get());
	}

	@Test
	public void languageChangeAndResumeUpdateLocaleAndTimeZone() throws Exception {
		Locale locale = Locale.getDefault();
		TimeZone zone = TimeZone.getDefault();
		try {
			// A resume with the locale and time zone unchanged must not fire the listener.
			controller.pause().resume();
			copy();
			assertEquals(0, updates.get());
			Locale.setDefault(Locale.JAPAN);
			// The new default locale is picked up on configuration change and written in
			// Locale.toString form, so "ja_JP".
			controller.configurationChange(new Configuration(context.getResources().getConfiguration()));
			assertEquals("ja_JP", copy().getString("I_LanguageCD"));
			TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
			// The time zone is picked up on resume, which brings the total to 2 events.
			controller.pause().resume();
			assertEquals("Asia/Tokyo", copy().getString("I_TimeZone"));
			assertEquals(2, updates.get());
		} finally {
			// Locale and TimeZone defaults are JVM-wide, so they are restored even when an
			// assertion fails.
			Locale.setDefault(locale);
			TimeZone.setDefault(zone);
		}
	}
}
