/*
 * Extends the Unity player activity so that the platform learns of it. onCreate stores the
 * activity in ActivityManager, which gives later code an application context, and registers
 * RequiredLog as a session plug-in. Each lifecycle callback and result first runs the Unity
 * player's own handling, then passes the same arguments to every plug-in registered with
 * SessionImpl, in registration order.
 */
package com.zalvovan.unity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.log.RequiredLog;
import com.zalvovan.plugin.IRequest;

/**
 * Joins the Unity player to the platform: hands the activity over, starts the platform's plug-ins
 * and forwards the activity's lifecycle to them.
 */
public class NMGUnityPlayerActivity extends UnityPlayerActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Until this runs, ActivityManager has no activity, so Configuration.getGameCode finds no
		// context and returns "".
		ActivityManager.getInstance().setActivity(this);
		// registerPlugin uses addIfAbsent, so a recreated activity does not add RequiredLog a
		// second time.
		SessionImpl.getInstance().registerPlugin(RequiredLog.getInstance());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The copy-on-write list iterates over a snapshot, so a plug-in registered during the loop
		// is not called until the next event.
		for (IRequest plugin : SessionImpl.getInstance().getPlugins()) {
			plugin.onResume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		for (IRequest plugin : SessionImpl.getInstance().getPlugins()) {
			plugin.onPause();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		for (IRequest plugin : SessionImpl.getInstance().getPlugins()) {
			plugin.onStop();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		for (IRequest plugin : SessionImpl.getInstance().getPlugins()) {
			plugin.onDestroy();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		for (IRequest plugin : SessionImpl.getInstance().getPlugins()) {
			plugin.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		for (IRequest plugin : SessionImpl.getInstance().getPlugins()) {
			plugin.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		for (IRequest plugin : SessionImpl.getInstance().getPlugins()) {
			plugin.onConfigurationChanged(newConfig);
		}
	}
}
