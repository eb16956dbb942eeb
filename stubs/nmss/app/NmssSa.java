package nmss.app;

import android.app.Activity;
import android.os.Build;
import android.util.Log;

import java.util.Locale;

/**
 * Stand-in for the third-party cheat and virtual machine detection SDK. On init it looks at the
 * device's Build values and calls back 4 on an emulator; it keeps the touch points it is given.
 */
public class NmssSa {
	private static final String TAG = "NmssSa";
	private static final NmssSa instance = new NmssSa();

	private boolean paused;
	private float lastX;
	private float lastY;

	public static NmssSa getInstObj() {
		return instance;
	}

	public void init(Activity activity, DetectCallBack callBack) {
		Log.d(TAG, "init " + activity.getClass().getSimpleName());
		if (isVirtualMachine()) {
			callBack.onDetectNotify(4, "virtual machine");
		}
	}

	private static boolean isVirtualMachine() {
		String build = (Build.FINGERPRINT + " " + Build.HARDWARE + " " + Build.PRODUCT + " " + Build.MODEL).toLowerCase(Locale.US);
		return build.startsWith("generic") || build.contains("goldfish") || build.contains("ranchu")
				|| build.contains("sdk_gphone") || build.contains("google_sdk") || build.contains("emulator");
	}

	public void onPause() {
		paused = true;
		Log.d(TAG, "onPause");
	}

	public void onResume() {
		paused = false;
		Log.d(TAG, "onResume");
	}

	public void GetPoint(float x, float y) {
		lastX = x;
		lastY = y;
		Log.d(TAG, "GetPoint " + lastX + ", " + lastY + (paused ? " (paused)" : ""));
	}

	public interface DetectCallBack {
		void onDetectNotify(int Result, String Msg);
	}
}
