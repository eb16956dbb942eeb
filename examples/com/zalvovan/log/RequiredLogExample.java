/*
 * Steps the platform session through create, initialize, sign-in, world and channel updates,
 * log-extension cache edits, a language change and a time-zone change, printing the required-log
 * JSON after each step. The activity's onCreate registers RequiredLog as a session plug-in, so
 * each SessionImpl call and lifecycle event reaches it. The listener counter shows how many
 * updates it has raised so far. RequiredLog's work runs on LogManager's single log thread, so
 * print queues a latch behind that work and waits for it before reading the copy.
 */
package com.zalvovan.log;

import android.content.Context;
import android.content.res.Configuration;
import android.provider.Settings;

import com.zalvovan.cache.LogExtensionCache;
import com.zalvovan.core.ChannelManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.kofarena.KOFUnityPlayerActivity;
import com.zalvovan.storage.ChannelDataManager;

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

/**
 * Drives the platform's session steps in the started app and prints the required-log copy after
 * each. Run with: mvn test -Dtest=RequiredLogExample
 */
@RunWith(RobolectricTestRunner.class)
public class RequiredLogExample {
	/**
	 * Incremented by RequiredLog's event listener and read in print to show the running total.
	 */
	private final AtomicInteger updates = new AtomicInteger();

	@Test
	public void run() throws Exception {
		ActivityController<KOFUnityPlayerActivity> controller = Robolectric.buildActivity(KOFUnityPlayerActivity.class).setup();
		Context context = controller.get().getApplicationContext();
		// A fixed Android ID, so the device ID is the same on every run.
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
		// The keys registered here are the same keys that ChannelDataManager stores connected IDs
		// under below.
		ChannelManager.getInstance().registerChannel("facebook", 2);
		ChannelManager.getInstance().registerChannel("google", 5);
		RequiredLog.getInstance().setRequiredLogEventListener(updates::incrementAndGet);
		SessionImpl session = SessionImpl.getInstance();

		session.createSession(context);
		print("createSession");
		session.initializeSession();
		print("initializeSession (nothing changed)");
		// The connected ID is saved before signIn, so the sign-in step already sees google
		// connected.
		ChannelDataManager.setConnectedChannelID(context, "google", "G-100");
		session.signIn(context, "P1000", "KR", "KR", "127.0.0.1", "SEOUL");
		print("signIn P1000 / KR / google");
		// Same values as the call above, to show how a sign-in with nothing changed affects the
		// JSON and the listener count.
		session.signIn(context, "P1000", "KR", "KR", "127.0.0.1", "SEOUL");
		print("signIn again (nothing changed)");
		session.updateWorld(SessionImpl.UPDATED_WORLD_SELECTED, "world-1");
		print("update 1: world-1 selected");
		session.updateWorld(SessionImpl.UPDATED_WORLD_CHANGED, "world-2");
		print("update 2: world-2");
		ChannelDataManager.setConnectedChannelID(context, "facebook", "F-200");
		session.updatePlayer(SessionImpl.UPDATED_CHANNEL_CONNECTED, "P1000", "JP", "JP");
		print("update 3: facebook connected, region JP");
		session.updatePlayer(SessionImpl.UPDATED_CHANNEL_SWITCHED, "P2000", "JP", "JP");
		print("update 4: switched to player P2000");
		// An empty ID reads the same as no stored ID, which marks facebook as no longer connected
		// before the disconnect update is sent.
		ChannelDataManager.setConnectedChannelID(context, "facebook", "");
		session.update(SessionImpl.UPDATED_CHANNEL_DISCONNECTED);
		print("update 5: facebook disconnected");
		LogExtensionCache.getInstance().put("I_Guild", "dragons");
		print("cache put I_Guild");
		LogExtensionCache.getInstance().put("I_Guild", "tigers");
		print("cache update I_Guild");
		LogExtensionCache.getInstance().remove("I_Guild");
		print("cache remove I_Guild");
		// The default locale is set before the configuration change is delivered, so code that
		// reacts to the change reads ja_JP.
		Locale.setDefault(Locale.JAPAN);
		controller.configurationChange(new Configuration(context.getResources().getConfiguration()));
		print("language changed to ja_JP");
		// The time zone is set before pause and resume, so anything read during onResume through
		// TimeZone.getDefault sees Asia/Tokyo.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		controller.pause().resume();
		print("resume in Asia/Tokyo");
	}

	/**
	 * countDown is queued on the same single-thread executor after any log work already queued, so
	 * once it runs that work is done. The wait gives up after five seconds and prints anyway.
	 */
	private void print(String step) throws Exception {
		final CountDownLatch done = new CountDownLatch(1);
		LogManager.LogThread.getInstance().put(done::countDown);
		done.await(5, TimeUnit.SECONDS);
		System.out.println("== " + step + " (listener calls so far: " + updates.get() + ")");
		System.out.println(RequiredLog.getInstance().getRequiredLogJSONCopy().toString(2));
	}
}
