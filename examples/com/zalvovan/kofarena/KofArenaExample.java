/*
 * Runs the Unity player activity under Robolectric with fixed storage stats, one extra installed
 * package and a chosen build fingerprint. It then calls the activity's game-facing methods and
 * prints what they return, along with selected log lines. The steps up to the Firebase calls use
 * the default device build. The last step sets an emulator-style fingerprint and builds a second
 * activity, so its start-up NMSS lines can be compared with the first run's.
 */
package com.zalvovan.kofarena;

import android.content.pm.PackageInfo;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;

import com.zalvovan.core.SessionImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a device would and does what the Unity game's scripts do, printing each
 * result. Run with: mvn test -Dtest=KofArenaExample
 */
@RunWith(org.robolectric.RobolectricTestRunner.class)
public class KofArenaExample {

	@Test
	public void run() {
		// registerStats takes a path's total, free and available block counts, so
		// getAvailableSpace reads these sizes instead of the host's disks.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 400, 300);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 4000, 2000, 1500);
		PackageInfo other = new PackageInfo();
		other.packageName = "com.example.installed";
		// Installed so appInstalledOrNot has one other package that exists, while
		// com.example.missing stays absent.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(other);

		System.out.println("== device build: " + android.os.Build.FINGERPRINT);
		// setup() drives create, start and resume, so the logs printed next come from those
		// callbacks.
		ActivityController<KOFUnityPlayerActivity> controller = Robolectric.buildActivity(KOFUnityPlayerActivity.class).setup();
		KOFUnityPlayerActivity activity = controller.get();
		printLogs("NmssSa", "NMSS", "FA", "Unity");
		// Each bit is tested by masking, so the line shows which of the three flags start-up left
		// set on the decor view.
		int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
		System.out.println("decor flags: 0x" + Integer.toHexString(flags) + " HIDE_NAVIGATION=" + ((flags & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0)
				+ " FULLSCREEN=" + ((flags & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0)
				+ " IMMERSIVE_STICKY=" + ((flags & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0));

		// A down event and then a move event ten milliseconds later, followed by pause and resume,
		// run the activity's touch and lifecycle paths before the NmssSa lines are printed.
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 120f, 340f, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 130f, 350f, 0));
		controller.pause().resume();
		printLogs("NmssSa");

		// signIn writes the city to the session preferences, so these two prints show the value
		// before and after that write.
		System.out.println("getCityCode() before sign-in: \"" + activity.getCityCode() + "\"");
		SessionImpl.getInstance().signIn(activity, "P1000", "KR", "KR", "127.0.0.1", "SEOUL");
		System.out.println("getCityCode() after sign-in: \"" + activity.getCityCode() + "\"");
		System.out.println("getAvailableSpace(false) = " + activity.getAvailableSpace(false));
		System.out.println("getAvailableSpace(true) = " + activity.getAvailableSpace(true));
		for (String name : new String[]{"com.zalvovan.kofarena", "com.example.installed", "com.example.missing"}) {
			System.out.println("appInstalledOrNot(" + name + ") = " + activity.appInstalledOrNot(name));
		}

		activity.setFirebaseUserId("P1000");
		activity.firebaseEvent("level_up", "stage_3");
		printLogs("Unity");
		System.out.println("Firebase calls returned (analytics stays disabled without google-services configuration)");

		// ShadowBuild changes Build.FINGERPRINT for this test only, and setting up a new activity
		// reruns start-up, so the NMSS lines printed next come from the new build.
		ShadowBuild.setFingerprint("generic/sdk_gphone_x86/generic_x86:11/RSR1/7:userdebug/dev-keys");
		System.out.println("== emulator build: " + android.os.Build.FINGERPRINT);
		Robolectric.buildActivity(KOFUnityPlayerActivity.class).setup();
		printLogs("NMSS");
	}

	/**
	 * Prints only the items whose tag is one of those given, then clears the buffer so that the
	 * next call sees only lines logged after this one.
	 */
	private static void printLogs(String... tags) {
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			for (String tag : tags) {
				if (tag.equals(item.tag)) {
					System.out.println("  log " + item.tag + ": " + item.msg);
				}
			}
		}
		ShadowLog.clear();
	}
}
