/*
 * Unity player activity that starts the NmssSa detection SDK and Firebase Analytics before the
 * base activity is created, then switches the window to immersive fullscreen. Pause, resume and
 * touch-down positions are forwarded to the same NmssSa instance. The detection callback sets
 * mIsAndroidVM, and the public methods expose city lookup, free disk space, a package check and
 * Firebase user ID and event logging.
 */
package com.zalvovan.kofarena;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.zalvovan.base.PlatformDetails;
import com.zalvovan.unity.NMGUnityPlayerActivity;
import com.zalvovan.util.DiskUtils;

import nmss.app.NmssSa;

public class KOFUnityPlayerActivity extends NMGUnityPlayerActivity
{
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	
	private View mGpgsView;
	private boolean mCheckedDisconnect =false;
	private boolean mInitPopup =false;
	private boolean mIsAndroidVM = false;
	private boolean mOnStartFlag = false;
	private FirebaseAnalytics mFirebaseAnalytics;
	
	NmssSa.DetectCallBack NmssDetectCallBack = new NmssSa.DetectCallBack()
	{

		@Override
		public void onDetectNotify(int Result, String Msg) {
			Log.d("NMSS", "NmssDetectCallBack : " + Result);
			// result code 4 marks a virtual machine
			if (Result == 4)
				mIsAndroidVM = true;
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Both SDKs are set up before super.onCreate runs. The Firebase methods below dereference
		// mFirebaseAnalytics, so they must not be called before onCreate.
		NmssSa.getInstObj().init(KOFUnityPlayerActivity.this, NmssDetectCallBack);
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		
		super.onCreate(savedInstanceState);
		
		View decorView = getWindow().getDecorView();
		
		// Starts from the current flags so existing bits are kept. Each flag is added only on the
		// API level that defines it, so API 19 gets all three bits ORed together.
		int uiOption = decorView.getSystemUiVisibility();
		
		if (Build.VERSION.SDK_INT >= 14)
		{
			uiOption |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		}
		
		if (Build.VERSION.SDK_INT >= 16)
		{
			uiOption |= View.SYSTEM_UI_FLAG_FULLSCREEN;
		}
		
		if (Build.VERSION.SDK_INT >= 19)
		{
			uiOption |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		}
		
		decorView.setSystemUiVisibility(uiOption);
	}
	
	@Override
	protected void onStart()
	{
		// Set before the base onStart. It stays true until setOnStartFlag clears it.
		mOnStartFlag = true;
		super.onStart();
		Log.d("Unity", "onStart");
	}
	
	public void setOnStartFlag(boolean flag)
	{
		mOnStartFlag = flag;
	}

	public String getCityCode()
	{
		return PlatformDetails.INSTANCE.getCity(getApplicationContext());
	}

	@Override
	protected void onPause()
	{
		NmssSa.getInstObj().onPause();
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		NmssSa.getInstObj().onResume();
		super.onResume();
		Log.d("Unity", "onResume");
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Only the first touch of a gesture is reported, and the event is always passed on, so
		// normal touch handling is unchanged.
		if( ev.getAction() == MotionEvent.ACTION_DOWN)
		{
			float x = ev.getX();
			float y = ev.getY();
			NmssSa.getInstObj().GetPoint( x, y );
		}
		return super.dispatchTouchEvent(ev);
	}
	
	public long getAvailableSpace(boolean isExternal)
	{
		return DiskUtils.availableSpace(isExternal);
	}

	public boolean appInstalledOrNot(String packageName){
		PackageManager pm = getPackageManager();
		// A successful lookup means the package is installed. NameNotFoundException is swallowed
		// so the method falls through to false.
		try {
			pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			return true;
		}
		catch(PackageManager.NameNotFoundException ex) {
		}
		return false;
	}
	
	public void setFirebaseUserId(String userId)
	{
		Log.d("Unity", "setFirebaseUserId");
		mFirebaseAnalytics.setUserId(userId);
	}
	
	public void firebaseEvent(String event, String eventName)
	{	
		Log.d("Unity", "FirebaseEvent");
        Bundle params = new Bundle();
        // The caller's event name goes into an "event_name" parameter, while event itself is the
        // Firebase event name.
        params.putString("event_name", eventName);
        mFirebaseAnalytics.logEvent(event, params);
	}
}
