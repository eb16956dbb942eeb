/*
 * Robolectric tests that build KOFUnityPlayerActivity and check what it does: its messages under
 * the NmssSa, NMSS and Unity log tags, its system UI flags, the lifecycle calls passed to a
 * recording IRequest plugin registered with SessionImpl, and the answers of its helper methods.
 * Log assertions compare whole message lists, so every test depends on ShadowLog being cleared
 * first and on logs(tag) keeping the order in which messages were logged.
 */
package com.zalvovan.kofarena;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;

import com.zalvovan.core.SessionImpl;
import com.zalvovan.plugin.IRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class KOFUnityPlayerActivityTest {

	@Before
	public void clearLogs() {
		// Without this, messages from earlier activity builds could shift indices such as get(0)
		// and break the whole-list comparisons below.
		ShadowLog.clear();
	}

	/**
	 * Keeps only each item's message text, in logged order, so a test can compare a tag's output
	 * with List.of(...) in one assertion.
	 */
	private static List<String> logs(String tag) {
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			messages.add(item.msg);
		}
		return messages;
	}

	@Test
	public void creationStartsNmssFirstAndHidesSystemBars() {
		KOFUnityPlayerActivity activity = Robolectric.buildActivity(KOFUnityPlayerActivity.class).setup().get();

		assertEquals("init KOFUnityPlayerActivity", logs("NmssSa").get(0));
		// Under Robolectric's default build properties nothing may be logged under NMSS; compare
		// the next test, where a changed fingerprint produces exactly one line.
		assertTrue(logs("NMSS").isEmpty());
		int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
		// Masking with wanted checks only these three bits, so extra flags do not fail the test.
		// For example, if layout flags 0x700 were also set, flags would be 0x1706, and 0x1706 &
		// 0x1006 is still 0x1006.
		int wanted = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		assertEquals(wanted, flags & wanted);
	}

	@Test
	public void emulatorIsReportedAsVirtualMachine() {
		// The fingerprint is set before setup so that the check made during creation already sees
		// it.
		ShadowBuild.setFingerprint("generic/sdk_gphone_x86/generic_x86:11/RSR1/7:userdebug/dev-keys");
		Robolectric.buildActivity(KOFUnityPlayerActivity.class).setup();

		assertEquals(List.of("NmssDetectCallBack : 4"), logs("NMSS"));
	}

	@Test
	public void touchDownAndLifecycleReachNmssAndPlugins() {
		final List<String> calls = new ArrayList<>();
		ActivityController<KOFUnityPlayerActivity> controller = Robolectric.buildActivity(KOFUnityPlayerActivity.class).setup();
		// The plugin is registered after setup, so it sees no creation callbacks and the expected
		// list starts at onPause.
		SessionImpl.getInstance().registerPlugin(new RecordingPlugin(calls));
		KOFUnityPlayerActivity activity = controller.get();
		// Drops the creation logs, so the NmssSa list below starts with the touch.
		ShadowLog.clear();

		// Only the ACTION_DOWN event is expected to appear, as "GetPoint 12.0, 34.0"; the move to
		// 56,78 must not add a line.
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 12f, 34f, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_MOVE, 56f, 78f, 0));
		// All five transitions reach the plugin in this order, but only pause and resume add
		// NmssSa lines.
		controller.pause().resume().configurationChange(new Configuration()).stop().destroy();

		assertEquals(List.of("GetPoint 12.0, 34.0", "onPause", "onResume"), logs("NmssSa"));
		assertEquals(List.of("onPause", "onResume", "onConfigurationChanged", "onStop", "onDestroy"), calls);
	}

	@Test
	public void gameHelpersAnswerFromThePlatformAndDevice() {
		// The arguments are block count, free blocks and available blocks. The expected sizes use
		// the available count times 4096 bytes: 40 blocks give 163840 bytes on the data directory
		// and 80 blocks give 327680 on external storage.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 50, 40);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 200, 100, 80);
		PackageInfo other = new PackageInfo();
		other.packageName = "com.example.installed";
		// Registers a second package, so appInstalledOrNot is tested on a name other than the
		// app's own package as well as on a missing one.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(other);
		KOFUnityPlayerActivity activity = Robolectric.buildActivity(KOFUnityPlayerActivity.class).setup().get();

		// Before sign-in the city code is empty; the sixth signIn argument then becomes the
		// answer.
		assertEquals("", activity.getCityCode());
		SessionImpl.getInstance().signIn(activity, "P1", "KR", "KR", "127.0.0.1", "SEOUL");
		assertEquals("SEOUL", activity.getCityCode());
		assertEquals(40L * 4096, activity.getAvailableSpace(false));
		assertEquals(80L * 4096, activity.getAvailableSpace(true));
		assertTrue(activity.appInstalledOrNot("com.zalvovan.kofarena"));
		assertTrue(activity.appInstalledOrNot("com.example.installed"));
		assertFalse(activity.appInstalledOrNot("com.example.missing"));
	}

	@Test
	public void firebaseCallsReachAnalytics() {
		KOFUnityPlayerActivity activity = Robolectric.buildActivity(KOFUnityPlayerActivity.class).setup().get();

		activity.setFirebaseUserId("P1");
		activity.firebaseEvent("level_up", "stage_3");

		// setup already logs onStart and onResume under this tag, so the two Firebase calls are
		// expected to follow them in call order.
		assertEquals(List.of("onStart", "onResume", "setFirebaseUserId", "FirebaseEvent"), logs("Unity"));
	}

	/**
	 * Appends each IRequest callback's name to the shared list, so a test can assert the exact
	 * sequence of callbacks.
	 */
	private static class RecordingPlugin implements IRequest {
		private final List<String> calls;

		RecordingPlugin(List<String> calls) {
			this.calls = calls;
		}

		public void onCreatedSession() { calls.add("onCreatedSession"); }
		public void onInitializedSession() { calls.add("onInitializedSession"); }
		public void onSignedSession() { calls.add("onSignedSession"); }
		public void onUpdatedSession(int what) { calls.add("onUpdatedSession"); }
		public void onResume() { calls.add("onResume"); }
		public void onPause() { calls.add("onPause"); }
		public void onStop() { calls.add("onStop"); }
		public void onDestroy() { calls.add("onDestroy"); }
		public void onActivityResult(int requestCode, int resultCode, Intent intent) { calls.add("onActivityResult"); }
		public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) { calls.add("onRequestPermissionsResult"); }
		public void onConfigurationChanged(Configuration newConfig) { calls.add("onConfigurationChanged"); }
	}
}
