package com.zalvovan.plugin;

import android.content.Intent;
import android.content.res.Configuration;

/**
 * A platform plug-in: told of each session step and of the host activity's lifecycle.
 */
public interface IRequest {
	void onCreatedSession();

	void onInitializedSession();

	void onSignedSession();

	/**
	 * what is one of SessionImpl's UPDATED_ values, 1 to 5.
	 */
	void onUpdatedSession(int what);

	void onResume();

	void onPause();

	void onStop();

	void onDestroy();

	void onActivityResult(int requestCode, int resultCode, Intent intent);

	void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

	void onConfigurationChanged(Configuration newConfig);
}
