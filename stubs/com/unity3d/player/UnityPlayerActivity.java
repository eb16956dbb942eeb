package com.unity3d.player;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

/**
 * Stand-in for the Unity engine's player activity (the engine is not part of this project): it
 * shows one plain full-screen view where the game surface would be.
 */
public class UnityPlayerActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View gameSurface = new View(this);
		gameSurface.setBackgroundColor(Color.BLACK);
		setContentView(gameSurface);
	}
}
