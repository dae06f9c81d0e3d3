/*
 * An abstract AppCompatActivity base that routes wake-up data to wakeup. onCreate creates the
 * adapter and keeps the launch intent, onNewIntent replaces that intent, and every onStart passes
 * the latest intent and the adapter to OpenInstall.getWakeUpYYB.
 */
package com.fm.openinstall.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.fm.openinstall.OpenInstall;
import com.fm.openinstall.listener.AppWakeUpAdapter;
import com.fm.openinstall.model.AppData;

public abstract class OpenInstallAppCompatActivity extends AppCompatActivity {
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
		// Releases the adapter, whose anonymous class holds this activity, together with the
		// stored intent.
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
		getIntent().removeExtra("openinstall_intent");
	}

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
		// Marks every intent started through this method with openinstall_intent set to true.
		// onStop later removes the same extra from this activity's own intent.
		intent.putExtra("openinstall_intent", true);
		super.startActivityForResult(intent, requestCode, options);
	}

	protected abstract void wakeup(AppData data);
}
