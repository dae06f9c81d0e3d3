package com.zentano.sutang;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.MessageQueue;
import android.service.media.MediaBrowserService;

import com.zentano.pccommon.CommonServiceManager;
import com.zentano.pcmusicplayer.service.MusicService;
import com.zentano.pcossloader.service.OssLoaderService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

import static org.robolectric.Shadows.shadowOf;

import standin.backend.StandIn;

/**
 * Robolectric creates this in place of CustomApplication (its "Test" + name rule) and plays the parts
 * of the device: the backend stand-in is up and the app pointed at it before CustomApplication starts,
 * a service that the app binds answers with its own binder, as Android's service manager would, and
 * the upload service that the app starts runs.
 * At a test's end the process would die with its threads; here they live on in the JVM, so the end
 * waits for the app's worker tasks (its init among them): one still running when Robolectric clears
 * the package manager fails there, and a failed Glide init leaves Glide unusable for later tests.
 */
public class TestCustomApplication extends CustomApplication {
  @Override public void onCreate() {
    // Robolectric's native graphics look up their JNI classes on the first call that needs them, through
    // one JNIEnv kept for all threads: two threads making that first call together (image decodes) abort
    // the JVM. The main thread makes it here, before any image loads; in legacy graphics it is a shadow.
    Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
    try {
      StandIn.launch();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
    com.zentano.pcmusicplayer.DeviceMedia.install(this); // the device's media session service and decoder
    musicService = Robolectric.buildService(MusicService.class).create().get();
    shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, MusicService.class),
        musicService.onBind(new Intent(MediaBrowserService.SERVICE_INTERFACE)));
    super.onCreate();
    Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
      @Override public boolean queueIdle() {
        runStartedServices();
        return true;
      }
    });
  }

  /** Android runs a started service; Robolectric only records the start. Here the upload service runs. */
  private void runStartedServices() {
    for (Intent intent : new ArrayList<>(shadowOf(this).getAllStartedServices())) {
      if (!startedSeen.add(intent) || intent.getComponent() == null
          || !OssLoaderService.class.getName().equals(intent.getComponent().getClassName())) {
        continue;
      }
      if (ossLoaderService == null) {
        ossLoaderService = Robolectric.buildService(OssLoaderService.class, intent).create();
      }
      ossLoaderService.withIntent(intent).startCommand(0, startedSeen.size());
    }
  }

  /** Android holds a created service; its browser binder holds it only weakly, so without this it is collected. */
  private MusicService musicService;
  private final Set<Intent> startedSeen = Collections.newSetFromMap(new IdentityHashMap<Intent, Boolean>());
  private ServiceController<OssLoaderService> ossLoaderService;

  @Override public void onTerminate() {
    try {
      Object service = CommonServiceManager.getService(CommonServiceManager.ServiceType.THREAD);
      Field field = service.getClass().getDeclaredField("mThreadPool");
      field.setAccessible(true);
      ThreadPoolExecutor pool = (ThreadPoolExecutor) field.get(service);
      long end = System.currentTimeMillis() + 10000;
      while ((pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) && System.currentTimeMillis() < end) {
        Thread.sleep(20);
      }
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
    super.onTerminate();
  }
}
