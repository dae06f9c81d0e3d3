package com.zentano.sutang;

import android.content.ComponentName;
import android.content.Intent;
import android.service.media.MediaBrowserService;

import com.zentano.pcmusicplayer.service.MusicService;

import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

import standin.backend.StandIn;

/**
 * Robolectric creates this in place of CustomApplication (its "Test" + name rule) and plays the parts
 * of the device: the backend stand-in is up and the app pointed at it before CustomApplication starts,
 * and a service that the app binds answers with its own binder, as Android's service manager would.
 */
public class TestCustomApplication extends CustomApplication {
  @Override public void onCreate() {
    try {
      StandIn.launch();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
    shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, MusicService.class),
        Robolectric.buildService(MusicService.class).create().get().onBind(new Intent(MediaBrowserService.SERVICE_INTERFACE)));
    super.onCreate();
  }
}
