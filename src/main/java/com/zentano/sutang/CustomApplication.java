/*
 * Sets up the app's shared services when the main process starts and tracks whether the app is in
 * the foreground. onCreate sets up the API layer and then, only in the main process, copies the
 * build flags, installs a do-nothing RxJava error handler and calls initInThread. initInThread
 * registers activity lifecycle callbacks and queues two tasks on the thread service. The first
 * task sets up logging, the database, the user, UI, crash, login and preference services; its
 * onFinish sets up music and OSS loading and tells the one registered InitStateListener. The
 * lifecycle callbacks count started activities, relaunch the process while forceKill is set, and
 * clear the view pool when an activity is destroyed.
 */
package com.zentano.sutang;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Process;
import android.support.annotation.Nullable;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.faceunity.FURenderer;
import com.faceunity.utils.SharedPreferenceHelper;
import com.fm.openinstall.OpenInstall;
import com.zentano.pccommon.CommonServiceManager;
import com.zentano.pccommon.notify.PcNotification;
import com.zentano.pccommon.notify.PcNotificationManager;
import com.zentano.pccommon.service.IThreadService;
import com.zentano.pccommon.thread.ThreadResult;
import com.zentano.pccommon.thread.ThreadTask;
import com.zentano.pccommon.utils.ApiUtil;
import com.zentano.pccommon.utils.AppUtils;
import com.zentano.pccommon.utils.ConfigurationCenter;
import com.zentano.pccommon.utils.DeviceUtils;
import com.zentano.pccommon.utils.RomUtil;
import com.zentano.pccommon.utils.SharedPreferenceUtil;
import com.zentano.pccommon.utils.receivercrash.LoadedApkHuaWei;
import com.zentano.pclogger.Logger;
import com.zentano.pclogger.LoggerError;
import com.zentano.pclogger.PcLogger;
import com.zentano.pclogger.adapter.AndroidLogAdapter;
import com.zentano.pclogger.adapter.DiskLogAdapter;
import com.zentano.pclogger.formatstrategy.CsvFormatStrategy;
import com.zentano.pclogger.formatstrategy.TxtPrettyFormatStrategy;
import com.zentano.pclogger.logstrategy.ErrorDiskLogStrategy;
import com.zentano.pclogger.logstrategy.TxtDiskLogStrategy;
import com.zentano.pclogger.util.CrashHandler;
import com.zentano.pclogger.util.LogFile;
import com.zentano.pclogin.PcLogin;
import com.zentano.pcmusicplayer.client.MusicManager;
import com.zentano.pcossloader.PcOssLoaderManager;
import com.zentano.pcuikit.PcUIKit;
import com.zentano.pcuikit.imageloader.ImageLoader;
import com.zentano.pcuser.PcUserManager;
import com.zentano.sutang.logger.LoggerOptionsConfig;
import com.zentano.sutang.util.Constants;
import com.zentano.sutang.util.PcLoginOptionsConfig;
import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;
import com.tencent.bugly.Bugly;
import com.tencent.bugly.beta.Beta;
import com.tencent.bugly.crashreport.CrashReport;

import io.reactivex.functions.Consumer;
import io.reactivex.plugins.RxJavaPlugins;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;

public class CustomApplication extends Application {

  private static final String TAG = "CustomApplication";
  private static CustomApplication context;

  public static boolean TIP_CAMERA_PERMISSION = true;
  public static boolean TIP_RECORD_PERMISSION = true;

  /**
   * Set true in onActivityStopped when the started count drops to zero or below, and set false on
   * the next onActivityStarted.
   */
  public static boolean isRunInBackground;
  /**
   * Zero means no foreground start has been recorded; it is set on the first start after that and
   * reset to 0 when the app goes to the background.
   */
  private static long startTime;

  /**
   * Starts true, and while it stays true every onActivityResumed goes through safeReLauncher.
   */
  public static boolean forceKill = true;

  /**
   * Started activities minus stopped ones; it is only changed on the main thread by the lifecycle
   * callbacks.
   */
  private int activityCount = 0;
  private RefWatcher refWatcher;
  /**
   * Keeps safeReLauncher from running twice at once while a relaunch is being scheduled.
   */
  private AtomicBoolean killAtomic = new AtomicBoolean(false);

  /**
   * Written by the first background task's onFinish and read by registerInitStateListener to
   * decide whether to call back at once.
   */
  private boolean initFinish = false;

  @Override public void onCreate() {
    // Runs in every process before the main-process check, so ApiUtil is ready even in processes
    // that skip everything else.
    ApiUtil.init(this, System.getProperty("sutang.api.host", "https://app.example"));
    Logger.i(TAG + " ApiUtil init finish");
    if (AppUtils.isMainProcess()) {
      super.onCreate();
      context = this;

      initFinish = false;
      ConfigurationCenter.HIDE_MONEY = BuildConfig.HIDE_MONEY;
      ConfigurationCenter.HIDE_VIDEO = BuildConfig.HIDE_VIDEO;

      // With a handler set, RxJava passes errors it cannot deliver to this consumer instead of
      // rethrowing them, and since the body is empty such errors are dropped.
      RxJavaPlugins.setErrorHandler(new Consumer<Throwable>() {
        @Override public void accept(Throwable throwable) throws Exception {
        }
      });

      initInThread();
    }
  }

  private void initInThread() {
    OpenInstall.init(context);
    registerLifecycle();
    IThreadService thread = CommonServiceManager.getService(CommonServiceManager.ServiceType.THREAD);
    // If the thread service is null, neither task runs, initFinish stays false and a registered
    // listener is never called.
    if (thread != null) {
      thread.execute(new ThreadTask() {
        @Override public void beforeExecute() {

        }

        @Override public ThreadResult onExecute() {
          // Logging comes first so its disk adapters are in place before the later steps write
          // their progress messages.
          initLog();
          Logger.i(TAG + " initLog finish");
          initDataBase();
          Logger.i(TAG + " initDataBase finish");

          // Passes the build's version code, the device id, the OS type constant and the flavor,
          // which is st_huawei in this build.
          PcUserManager.getInstance().initManager(BuildConfig.VERSION_CODE, DeviceUtils.getDeviceId(), Constants.OS_TYPE, BuildConfig.FLAVOR);
          // The custom notification channel is only created on ROMs that RomUtil reports as Oppo.
          if (RomUtil.isOppo()) {
            createNotificationChannel();
            Logger.i(TAG + " notificationChannel init finish");
          }
          PcUIKit.init(CustomApplication.this);
          Logger.i(TAG + " ui kit init finish");
          initBugly();
          Logger.i(TAG + " initBugly finish");
          initLeakCanary();
          Logger.i(TAG + " init leakcanary finish");
          LoadedApkHuaWei.hookHuaWeiVerifier(CustomApplication.this);
          Logger.i(TAG + " hookHuaWeiVerifier finish");

          PcLogin.init(PcLoginOptionsConfig.getLoginContainer(), context, getString(R.string.app_name));
          Logger.i(TAG + " initPcLogin finish");

          SharedPreferenceUtil.init(context);
          Logger.i(TAG + " init open install finish");
          // A zero result code is what lets onFinish go on to set up music and OSS loading.
          return new ThreadResult(0, null, null);
        }

        // initFinish becomes true only here, after the background task, so listeners learn of
        // completion from this callback. An init that threw finishes with an error result: the
        // listener hears false and initFinish stays false.
        @Override public void onFinish(ThreadResult ret) {
          // A missing or non-zero result skips the music and OSS setup.
          if (ret == null || ret.getRetCode() != 0) {
            if (listener != null) {
              listener.onInitStateCallback(false);
            }
            return;
          }
          MusicManager.getInstance().init(CustomApplication.this);
          PcOssLoaderManager.getInstance().init(CustomApplication.this);
          Logger.i(TAG + " initMusicManager finish");
          initFinish = true;
          if (listener != null) {
            listener.onInitStateCallback(true);
          }
        }
      });

      // Face renderer setup runs as a separate task and returns null, and its onFinish ignores the
      // result, so it has no part in initFinish.
      thread.execute(new ThreadTask() {
        @Override public void beforeExecute() {

        }

        @Override public ThreadResult onExecute() {
          Logger.i(TAG + " face unitity init");
          SharedPreferenceHelper.init(context);
          FURenderer.initFURenderer(context);
          Logger.i(TAG + " face unitity init finish");
          return null;
        }

        @Override public void onFinish(ThreadResult ret) {
        }
      });
    }
  }

  //创建notificationChannel对象
  private void createNotificationChannel() {
    //创建Notification
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // NotificationChannel needs API 26, so on older releases this method does nothing.
      String channelName = getString(R.string.oppo_channel_name);
      String channelDescription = getString(R.string.oppo_channel_description);
      NotificationChannel channel = new NotificationChannel("11", channelName, NotificationManager.IMPORTANCE_HIGH);
      channel.setDescription(channelDescription);
      String oppoGroup = getString(R.string.oppo_group_name);
      NotificationManager notificationManager = getSystemService(NotificationManager.class);
      // The group must exist before the channel refers to it by the same id "1" through setGroup.
      notificationManager.createNotificationChannelGroup(new NotificationChannelGroup("1", oppoGroup));
      channel.setGroup("1");
      notificationManager.createNotificationChannel(channel);
    }
  }

  private void initLog() {
    PcLogger.init(getApplicationContext(), LoggerOptionsConfig.getLoggerOptions());

    // 初始化所有的Logger对象
    HandlerThread fileWriteThread = new HandlerThread("AndroidFileLogger." + LogFile.LogFiles);
    fileWriteThread.start();
    // The write handler gets 5 * 1024 * 1024 = 5,242,880 and 200 * 1024 * 1024 = 209,715,200 as
    // its size arguments and writes on its own HandlerThread's looper, off the calling thread.
    TxtDiskLogStrategy.WriteHandler fileWriteHandler =
        new TxtDiskLogStrategy.WriteHandler(fileWriteThread.getLooper(), LogFile.LogFiles, 5 * 1024 * 1024, 200 * 1024 * 1024);
    CsvFormatStrategy formatStrategy = CsvFormatStrategy.newBuilder().logStrategy(new TxtDiskLogStrategy(fileWriteHandler)).build();
    Logger.addLogAdapter(new DiskLogAdapter(formatStrategy) {
      @Override public boolean isLoggable(int priority, @Nullable String tag) {
        // Only INFO and above reach the text disk log, so DEBUG and VERBOSE messages are not
        // written to the file.
        return priority >= Log.INFO;
      }
    });
    TxtPrettyFormatStrategy prettyFormatStrategy = TxtPrettyFormatStrategy.newBuilder().methodCount(1).build();
    AndroidLogAdapter pcAdapter = new AndroidLogAdapter(prettyFormatStrategy) {
      @Override public boolean isLoggable(int priority, @Nullable String tag) {
        // Returning false for every priority means the pretty adapter never writes anything to
        // logcat.
        return false;
      }
    };
    Logger.addLogAdapter(pcAdapter);

    HandlerThread errorWriteThread = new HandlerThread("AndroidFileLogger." + LogFile.LogErrorFiles);
    errorWriteThread.start();
    ErrorDiskLogStrategy.WriteHandler errorWriteHandler =
        new ErrorDiskLogStrategy.WriteHandler(errorWriteThread.getLooper(), LogFile.LogErrorFiles);
    CsvFormatStrategy errorFormatStrategy =
        CsvFormatStrategy.newBuilder().logStrategy(new ErrorDiskLogStrategy(errorWriteHandler)).build();
    // The error logger keeps a separate file set and accepts every priority.
    LoggerError.addLogAdapter(new DiskLogAdapter(errorFormatStrategy) {
      @Override public boolean isLoggable(int priority, @Nullable String tag) {
        return true;
      }
    });

    CrashHandler.getInstance().init(getApplicationContext());
    // Writes the device info collected by the crash handler as an error-level entry under its own
    // tag, so it lands in the disk log.
    Logger.t("系统信息").e(CrashHandler.getInstance().collectDeviceInfo(getApplicationContext()));
  }

  private void initDataBase() {
    PcUserManager.getInstance().initDataBase(this);
  }

  private void registerLifecycle() {
    registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
      @Override public void onActivityCreated(Activity activity, Bundle bundle) {
        Logger.i(TAG + " onActivityCreated " + activity);
      }

      @Override public void onActivityStarted(Activity activity) {
        // Example: A starts (1), B starts (2), A stops (1), and the app stays in the foreground;
        // when B stops the count reaches 0 and onActivityStopped marks the app as in the
        // background.
        activityCount++;
        Logger.i(TAG + "::onActivityStarted activityCount = " + activityCount);
        if (isRunInBackground) {
          isRunInBackground = false;
          // The notification with false tells subscribers the app has come back to the foreground,
          // and it is sent only on the change from background.
          PcNotificationManager.getInstance().notifyData(new PcNotification(PcNotification.PcNotifyType.runInBackground, false));
        }
        if (startTime == 0) {
          startTime = System.currentTimeMillis();
        }
      }

      @Override public void onActivityResumed(Activity activity) {
        if (forceKill) {
          Logger.w(TAG + " onActivityResumed return because forceKill is true " + " in " + activity);
          safeReLauncher();
        }
      }

      @Override public void onActivityPaused(Activity activity) {

      }

      @Override public void onActivityStopped(Activity activity) {
        activityCount--;
        Logger.i(TAG + "::onActivityStopped activityCount = " + activityCount);
        if (activityCount <= 0) {
          isRunInBackground = true;
          PcNotificationManager.getInstance().notifyData(new PcNotification(PcNotification.PcNotifyType.runInBackground, true));
          // Going to the background also frees the image loader's memory cache.
          ImageLoader.getInstance().clearMemoryCache();
          startTime = 0;
        }

      }

      @Override public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

      }

      @Override public void onActivityDestroyed(Activity activity) {
        // Every destroyed activity triggers the view pool clearing, and the RefWatcher is asked to
        // watch it once LeakCanary has been installed by the background task.
        releaseViewPool();
        if (refWatcher != null) {
          refWatcher.watch(activity);
        }
      }
    });
  }

  // Clears the view roots still held by ViewGroup's ViewLocationHolder pool so destroyed activities can be collected
  private void releaseViewPool() {
    Logger.i(TAG + " releaseViewPool sdk version = " + Build.VERSION.SDK_INT);
    // Below API 26 the method returns without touching the pool.
    if (Build.VERSION.SDK_INT < 26) {
      return;
    }
    try {
      Class<?> viewLocationHolderClazz = Class.forName("android.view.ViewGroup$ViewLocationHolder");
      Field sPoolField = viewLocationHolderClazz.getDeclaredField("sPool");
      sPoolField.setAccessible(true);
      Object holder = sPoolField.get(null);

      // The pool object's superclass declares mPool and mPoolSize, so the fields are looked up
      // there rather than on its own class.
      Class<?> holderClass = holder.getClass();
      Class<?> holderParentClass = holderClass.getSuperclass();
      Field poolField = holderParentClass.getDeclaredField("mPool");
      poolField.setAccessible(true);
      Object[] poolArray = (Object[]) poolField.get(holder);

      Field numberField = holderParentClass.getDeclaredField("mPoolSize");
      numberField.setAccessible(true);
      int poolSize = (int) numberField.get(holder);
      int poolArrayLength = Array.getLength(poolArray);
      Logger.i(TAG + "   poolArrayLength = " + poolArrayLength);
      // The first pass only logs, for each slot, whether it is empty or still holds a root.
      for (int i = 0; i < poolArrayLength; i++) {
        Object o = poolArray[i];
        if (o == null) {
          Logger.i(TAG + "   poolArray[" + i + "] == null");
        } else {
          Field mRootField = o.getClass().getDeclaredField("mRoot");
          mRootField.setAccessible(true);
          Object rootField = mRootField.get(o);
          if (rootField == null) {
            Logger.i(TAG + "   poolArray[" + i + "].mRoot == null");
          } else {
            Logger.i(TAG + "   Found leak!  poolArray[" + i + "].mRoot != null");
          }
        }
      }
      Logger.i(TAG + "   poolSize = " + poolSize);
      // The second pass nulls mRoot in the first poolSize slots only. Any reflection failure goes
      // to the catch below and is logged rather than thrown.
      for (int i = 0; i < poolSize; i++) {
        Object o = poolArray[i];
        Field mRootField = o.getClass().getDeclaredField("mRoot");
        mRootField.setAccessible(true);
        mRootField.set(o, null);
      }
    } catch (Exception e) {
      Logger.e(TAG + " releaseViewPool exception = " + e.toString());
    }
  }

  private void safeReLauncher() {
    Logger.e(TAG + " safeReLauncher killAtomic is " + killAtomic.get() + "     " + this);
    // A call that arrives while killAtomic is already set returns without scheduling a second
    // restart.
    if (killAtomic.get()) {
      return;
    }
    killAtomic.compareAndSet(false, true);
    Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());

    // FLAG_ACTIVITY_CLEAR_TOP is added to the launcher intent, and it is wrapped with request code
    // 0 and no flags for the alarm.
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    PendingIntent restartIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);
    AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
    // With RTC the trigger time is wall-clock milliseconds since the epoch, so the alarm is set
    // 100 ms past the current time and relaunches the app after the kill below.
    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, restartIntent);

    killAtomic.compareAndSet(true, false);
    // Killing the process ends the current instance right away, and the alarm set above starts the
    // launcher activity afresh.
    Process.killProcess(Process.myPid());
  }

  private void initBugly() {
    CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(this);
    strategy.setUploadProcess(true);
    // The flavor serves as the crash-report channel, and it also decides which app id is passed to
    // Bugly.init.
    String appChannel = BuildConfig.FLAVOR;
    strategy.setAppChannel(appChannel);
    // Automatic upgrade checks are turned off and the upgrade module starts with no delay.
    Beta.autoCheckUpgrade = false;
    Beta.initDelay = 0;
    // Only the "beta" flavor takes the first branch; this build's flavor st_huawei takes the
    // default one.
    switch (appChannel) {
    case "beta":
      Bugly.init(context, "BUGLY_BETA_APP_ID", false, strategy);
      break;
    default:
      Bugly.init(context, "BUGLY_APP_ID", false, strategy);
      break;
    }
  }

  private void initLeakCanary() {
    // Runs inside the first background task, so refWatcher stays null until that task reaches this
    // step.
    refWatcher = LeakCanary.install(this);
  }

  @Override protected void attachBaseContext(Context base) {
    super.attachBaseContext(base);
    // MultiDex is installed right after the base context is attached, before onCreate, so classes
    // in secondary dex files can be loaded during init.
    MultiDex.install(this);
  }

  /**
   * Returns null for a null context, and also before initLeakCanary has run, because refWatcher is
   * still null then.
   */
  public static RefWatcher getRefWatcher(Context context) {
    if (context != null) {
      CustomApplication application = (CustomApplication) context.getApplicationContext();
      return application.refWatcher;
    }
    return null;
  }

  /**
   * Null in non-main processes, because only the main-process branch of onCreate sets the static
   * field.
   */
  public static CustomApplication getAppContext() {
    Logger.i(TAG + " getAppContext " + context);
    return context;
  }

  /**
   * Holds at most one listener, so a second registration replaces the first.
   */
  private CustomApplication.InitStateListener listener;

  public interface InitStateListener {
    void onInitStateCallback(boolean initFinish);
  }

  public void registerInitStateListener(CustomApplication.InitStateListener listener) {
    Logger.i(TAG + " registerInitStateListener state " + initFinish + "  listener = " + listener);
    // If init has already finished, the listener is called at once with true and is not stored;
    // otherwise it is stored until onFinish calls it.
    if (initFinish) {
      listener.onInitStateCallback(true);
    } else {
      this.listener = listener;
    }
  }

  public void unRegisterInitStateListener() {
    this.listener = null;
  }

  @Override public void onLowMemory() {
    super.onLowMemory();
    CustomApplication c = CustomApplication.getAppContext();
    Logger.w(TAG + " onLowMemory context = " + c);
    // The null check skips cache clearing in processes where onCreate did not set the static
    // context.
    if (c != null) {
      ImageLoader.getInstance().clearMemoryCache();
    }
  }

  @Override public void onTrimMemory(int level) {
    super.onTrimMemory(level);
    CustomApplication c = CustomApplication.getAppContext();
    Logger.w(TAG + " onTrimMemory level = " + level + " context = " + c);
    if (c != null) {
      // When the UI is hidden the memory cache is cleared fully; every level is then passed on to
      // the image loader's own trim handling.
      if (level == TRIM_MEMORY_UI_HIDDEN) {
        ImageLoader.getInstance().clearMemoryCache();
      }
      ImageLoader.getInstance().onTrimMemory(level);
    }
  }
}
