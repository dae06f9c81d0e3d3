/*
 * An abstract Activity base that passes wake-up data to subclasses. onCreate builds an
 * AppWakeUpAdapter forwarding onWakeUp to wakeup and keeps the launch intent, and onNewIntent
 * swaps in the newer intent. Each onStart then hands the current intent and the adapter to
 * OpenInstall.getWakeUpYYB.
 */
package com.fm.openinstall.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.fm.openinstall.OpenInstall;
import com.fm.openinstall.listener.AppWakeUpAdapter;
import com.fm.openinstall.model.AppData;

public abstract class OpenInstallActivity extends Activity {
	AppWakeUpAdapter b;
	Intent a;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		b = new AppWakeUpAdapter() {
			@Override
			public void onWakeUp(AppData appData) {
				wakeup(appData);
			}
		};
		a = getIntent();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The anonymous adapter holds a reference to this activity, so both fields are released
		// once it is destroyed.
		a = null;
		b = null;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		this.a = intent;
	}

	@Override
	protected void onStart() {
		super.onStart();
		OpenInstall.getWakeUpYYB(a, b);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// This strips the extra from the activity's own launch intent. That is not the newer
		// intent stored by onNewIntent, because onNewIntent never calls setIntent.
		getIntent().removeExtra("openinstall_intent");
	}

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
		intent.putExtra("openinstall_intent", true);
		super.startActivityForResult(intent, requestCode, options);
	}

	protected abstract void wakeup(AppData data);
}
