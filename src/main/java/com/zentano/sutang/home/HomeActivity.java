/*
 * Runs the app's main three-tab screen (recommend, messages, me). It adds three fragments to one
 * container once, then switches tabs by hiding all of them and showing the chosen one. It is also
 * the hub for app-wide events: initViewListener registers a user-update listener, the in-app
 * notification listener, a kick listener, local broadcasts and screen broadcasts, and onDestroy
 * removes them. An incoming dial notification becomes a caller lookup through the presenter, and
 * the presenter's success callback opens the call screen. A kick or a reopen-dial request that
 * arrives while the app is in the background is stored as a flag and replayed when a
 * runInBackground notification with false arrives. Two main-thread timers reschedule themselves:
 * one reports usage time and one polls for a forced upgrade.
 */
package com.zentano.sutang.home;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.fm.openinstall.OpenInstall;
import com.fm.openinstall.listener.AppInstallAdapter;
import com.fm.openinstall.model.AppData;
import com.zentano.pccommon.bean.CallItem;
import com.zentano.pccommon.bean.VideoCallItem;
import com.zentano.pccommon.notify.PcNotification;
import com.zentano.pccommon.notify.PcNotificationManager;
import com.zentano.pccommon.utils.DeviceUtils;
import com.zentano.pccommon.utils.MacUtils;
import com.zentano.pccommon.utils.NotificationsUtils;
import com.zentano.pccommon.utils.PermissionsUtil;
import com.zentano.pccommon.utils.SharedPreferenceKey;
import com.zentano.pccommon.utils.SharedPreferenceUtil;
import com.zentano.pclogger.Logger;
import com.zentano.pcproto.PcMsg;
import com.zentano.pcproto.PcTypes;
import com.zentano.pcproto.PcUserrec;
import com.zentano.pcrtc.PcRtcManager;
import com.zentano.pctcp.PcTcpManager;
import com.zentano.pctcp.connection.OnKickedListener;
import com.zentano.pcuikit.activity.BasePresenterActivity;
import com.zentano.pcuikit.util.Const;
import com.zentano.pcuikit.util.MainThreadRunner;
import com.zentano.pcuikit.util.StatusBarUtils;
import com.zentano.pcuikit.widget.CustomClickListener;
import com.zentano.pcuikit.widget.dialog.CommonDialog;
import com.zentano.pcuikit.widget.dialog.PermissionDialog;
import com.zentano.pcuikit.widget.dialog.PermissionEntity;
import com.zentano.pcuser.IUserUpdateListener;
import com.zentano.pcuser.PcUserManager;
import com.zentano.pcyinboentity.entity.MsgEntity;
import com.zentano.pcyinboentity.entity.UserEntity;
import com.zentano.pcyinboentity.entity.UserServiceEntity;
import com.zentano.pcyinboentity.util.IEntityUtils;
import com.zentano.sutang.CustomApplication;
import com.zentano.sutang.R;
import com.zentano.sutang.chat.ChatFragment;
import com.zentano.sutang.home.fragment.CommonHomeFragment;
import com.zentano.sutang.me.MeFragment;
import com.zentano.sutang.onepiexl.BootReceiver;
import com.zentano.sutang.upgrade.UpgradeManager;
import com.zentano.sutang.util.Constants;
import com.zentano.sutang.virtualcall.VirtualCallHelper;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own presenter view: createView returns this, so presenter results such as
 * getDialUserSuccess, onKickedLogout and updateMsgUnreadCount are delivered back into this
 * activity.
 */
public class HomeActivity extends BasePresenterActivity<HomeActivityPresenter, HomeActivitiyContract.IView> implements
    PcNotification.PcNotificationListener, PcRtcManager.IRtcListener, HomeActivitiyContract.IView {

    /**
     * onNewIntent reads this extra; a value of -1 moves the screen to a tab, and a missing extra
     * counts as 0, which skips the tab switch.
     */
    public final static String ARG_START_TYPE = "start_type";
    /**
     * Read only when the start type is -1. Only 0 (recommend) and 1 (messages) are honoured, so a
     * value of 2 for the Me tab is ignored.
     */
    public final static String ARG_SELECT_TAB = "select_tab";

    /**
     * 5 * 60 * 1000 = 300000 ms. The same value is the delay between reports and the amount passed
     * to reportUserUseTime, so each report claims one full five-minute interval.
     */
    private static final long REPORT_USER_TIMER_INTERVAL = 5 * 60 * 1000;

    private static final String TAG = "HomeActivity";

    /**
     * initPermission requests all three together. The two storage entries decide whether the home
     * list is refreshed; the phone-state entry does not affect that.
     */
    public static String[] basePermissions = new String[]{
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_PHONE_STATE};

    private ViewGroup vBottomLayout;
    private ViewGroup vContent;
    private HomeNavItemView vNavRecommend;
    private HomeNavItemView vNavMessage;
    private HomeNavItemView vNavMe;
    private CommonHomeFragment mCommonHomeFragment;
    private ChatFragment mMessageFragment;
    private MeFragment mMeFragment;
    private FragmentManager mFragmentManager;
    /**
     * -1 means no tab has been chosen yet, so the first setTabSelection(NAV_RECOMMEND_INDEX) is
     * not skipped by the same-index check.
     */
    private int mCurrentIndex = -1;
    /**
     * The nav item that is currently highlighted. setTabSelection cancels it before activating the
     * new item.
     */
    private HomeNavItemView currentView;
    /**
     * Holds the disposable the presenter passes in through dispose(), and onDestroy disposes it. A
     * later hand-over replaces the earlier reference.
     */
    private Disposable mDisposable;
    /**
     * Set by initReceiver during registration; unregistered in onDestroy when it is not null.
     */
    private BootReceiver receiver;
    /**
     * Result of the latest new-version check, refreshed in onResume and by the force-upgrade poll.
     */
    private boolean mNewVersion = false;
    /**
     * While true, onResume may badge the Me tab for a new version. Every user update sets it back
     * to true.
     */
    private boolean clickVersion = true;

    /**
     * On each user change, asks the presenter to report device identifiers. It also sends a client
     * id that arrived earlier by broadcast, if there is one.
     */
    private IUserUpdateListener mUserUpdateListener = new IUserUpdateListener() {
        @Override
        public void onUserUpdate(UserEntity lastUserEntity, UserEntity newUserEntity) {
            Logger.i(TAG + " onUserUpdate " + newUserEntity);
            clickVersion = true;
            checkLoginUI(newUserEntity);
            if (presenter != null) {
                presenter.checkAndReportImei();
            }
            // The id waits here until a user update comes in while the presenter exists. Clearing
            // it after sending means one broadcast yields one report.
            if (!TextUtils.isEmpty(clientId) && presenter != null) {
                presenter.reportCId(clientId);
                clientId = null;
            }
        }
    };

    /**
     * Reschedules itself after each report, so it fires every five minutes from onCreate until
     * onDestroy cancels it. If the presenter is null when it fires, it does not reschedule and the
     * chain stops.
     */
    private Runnable mReportUserTimeRunnable = new Runnable() {
        @Override
        public void run() {
            if (presenter != null) {
                presenter.reportUserUseTime(REPORT_USER_TIMER_INTERVAL);
                MainThreadRunner.run(mReportUserTimeRunnable, REPORT_USER_TIMER_INTERVAL);
            }
        }
    };

    /**
     * These indices match the cases in setTabSelection and the values used by ARG_SELECT_TAB and
     * openView.
     */
    private static final int NAV_RECOMMEND_INDEX = 0;
    private static final int NAV_MESSAGE_INDEX = 1;
    private static final int NAV_ME_INDEX = 2;

    /**
     * Set by onKickedLogout when a kick arrives while the app is in the background;
     * checkNeedKicked consumes it once the app is back in the foreground.
     */
    private boolean needDelayKicked = false;
    /**
     * Set from ReOpenRtcReceiver; checkNeedOpenDialInForeground clears it when it retries the
     * dial.
     */
    private boolean needOpenDialInForeground = false;
    /**
     * Static so the 5-second kick debounce still applies after onKickedLogout replaces this
     * activity with a new instance.
     */
    private static long LAST_KICKED_TIME = 0L;
    private static final String INTENT_KICK = "intent_kick";
    private static boolean STARTED = false;
    /**
     * A value of 1 makes onStoragePermissionPassed and a start-type -1 intent choose the messages
     * tab; onNewIntent resets it to 0 after using it.
     */
    public static int openView = 0;
    public static String schemeUri = null;

    /**
     * Ignores the kick when nobody is logged in; otherwise the presenter performs the kicked
     * logout.
     */
    private OnKickedListener mOnKickedListener = new OnKickedListener() {
        @Override
        public void onKicked() {
            if (!PcUserManager.getInstance().isLogin()) {
                return;
            }
            if (presenter != null) {
                presenter.logoutKicked();
            }
        }
    };

    /**
     * Bare intent. onKickedLogout adds the task-clearing flags and the kick extra to it.
     */
    public static Intent newIntent(Context context) {
        return new Intent(context, HomeActivity.class);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_home;
    }

    @Override
    protected HomeActivitiyContract.IView createView() {
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the value is already false while the base class
        // creates itself.
        needChangeStatusBar = false;
        super.onCreate(savedInstanceState);
        StatusBarUtils.setTranslucentForCoordinatorLayout(this, 0);
        setSwipeBackEnable(false);
        Logger.i(TAG + "::onCreate");
        // Install data is expected to be JSON holding a "code" key. For example, {"code":"abc"}
        // saves "abc" under "open_install_value". If the key is missing, getString throws
        // JSONException, which is logged, and nothing is saved.
        OpenInstall.getInstall(new AppInstallAdapter() {
            @Override
            public void onInstall(AppData appData) {
                //获取渠道数据
                String channelCode = null;
                Logger.i(TAG + "::appData = " + appData.toString());
                String data = appData.getData();
                // Empty data is logged and returns before parsing, so no JSONException is raised
                // for it.
                if (TextUtils.isEmpty(data)) {
                    Logger.w(TAG + "::appData.data is empty,please check!");
                    return;
                }
                try {
                    JSONObject paramsJson = new JSONObject(appData.getData());
                    channelCode = paramsJson.getString("code");
                    if (!TextUtils.isEmpty(channelCode)) {
                        SharedPreferenceUtil.saveString("open_install_value", channelCode);
                    }
                    Logger.i(TAG + "::onInstall value = " + channelCode);
                } catch (JSONException e) {
                    Logger.w(TAG + "::onInstall e = " + e.toString());
                    e.printStackTrace();
                }
            }
        });
        // Schedules the first usage report five minutes after creation; the runnable keeps
        // rescheduling itself after that.
        MainThreadRunner.run(mReportUserTimeRunnable, REPORT_USER_TIMER_INTERVAL);
        // showNotification posts to the "chat" channel id created here.
        NotificationsUtils.createNotificationChannel(this, "chat", "聊天消息");
        NotificationsUtils.createNotificationChannel(this, "voice_call", "酥糖视频通话");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent must come first because parseIntent and getIntent read the activity's current
        // intent, not the argument.
        setIntent(intent);
        parseIntent();

        // isTask and pushType are only written to the log below.
        boolean isTask = isTaskRoot();
        int pushType = -1;
        Intent intentInner = getIntent();
        if (intentInner != null) {
            pushType = intentInner.getIntExtra("push_type", -1);
        }

        String pIntent = intent.getStringExtra("intent");
        Logger.i(TAG + " onNewIntent  isTaskRoot = " + isTask + "  STARTED = "
            + STARTED + "  pushType = " + pushType + " pIntent = " + pIntent);

        Bundle params = intent.getExtras();
        int startType = 0;
        // If the start type is absent it stays 0 and none of the tab branches below run.
        if (params != null && params.containsKey(ARG_START_TYPE)) {
            startType = params.getInt(ARG_START_TYPE);
        }
        // Example: start_type -1 with openView 0 and no select_tab gives the default
        // NAV_MESSAGE_INDEX (1), so the messages tab opens. With openView 1, the messages tab
        // opens and openView drops to 0.
        if (startType == -1) {
            if (openView == 1) {
                openView = 0;
                setTabSelection(NAV_MESSAGE_INDEX);
            } else {
                int selectTab = intent.getIntExtra(ARG_SELECT_TAB, NAV_MESSAGE_INDEX);
                if (selectTab == NAV_RECOMMEND_INDEX || selectTab == NAV_MESSAGE_INDEX) {
                    setTabSelection(selectTab);
                }
            }
        } else if (!TextUtils.isEmpty(pIntent)) {
        }
        // showNotification puts type 0 on its tap intent. Tapping a chat notification therefore
        // opens the messages tab and clears every notification from this app.
        int type = intent.getIntExtra("type", -1);
        if (type == 0) {
            setTabSelection(NAV_MESSAGE_INDEX);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.cancelAll();
            }
        }
    }

    @Override
    protected void parseIntent() {
        // Besides the base handling, checks for the kick extra that onKickedLogout puts on its
        // restart intent and shows the kick dialog when it is set.
        super.parseIntent();
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        boolean kicked = intent.getBooleanExtra(INTENT_KICK, false);
        Logger.i(TAG + " parseIntent kick = " + kicked);
        if (kicked) {
            showKickDialog();
        }
    }

    private void showKickDialog() {
        // Shown under the tag "kick_logout" with a single acknowledge button.
        new CommonDialog()
            .setOk(getString(R.string.got_it))
            .setContent(getString(R.string.kick_dialog_tip))
            .setPositiveButtonClickListener(null)
            .show(getSupportFragmentManager(), "kick_logout");
    }

    @Override
    protected void initContentView() {
        // mFragmentManager and the three fragments must exist before setTabSelection, because it
        // starts a transaction on the manager and calls methods on the fragments.
        super.initContentView();
        headerLayout.setVisibility(View.GONE);
        vContent = (ViewGroup) findViewById(R.id.vContent);
        vBottomLayout = (ViewGroup) findViewById(R.id.vBottomLayout);
        vNavRecommend = (HomeNavItemView) findViewById(R.id.vNavRecommend);
        vNavMessage = (HomeNavItemView) findViewById(R.id.vNavMessage);
        vNavMe = (HomeNavItemView) findViewById(R.id.vNavMe);

        // Runs before initFragment. If the permission result comes back before the fragments are
        // created, onStoragePermissionPassed finds mCommonHomeFragment null and returns without
        // doing anything.
        initPermission();

        mFragmentManager = getSupportFragmentManager();
        initFragment();

        setTabSelection(NAV_RECOMMEND_INDEX);

        PcUserManager userManager = PcUserManager.getInstance();
        UserEntity newUserEntity = userManager.getCurrentUser();
        checkLoginUI(newUserEntity);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        updateTabState();
        // The invite flag is stored in preferences, so a pending union invitation keeps its Me-tab
        // badge after a restart.
        if (SharedPreferenceUtil.getBoolean(SharedPreferenceKey.UNION_INVITE)) {
            vNavMe.updateNavUnreadState(HomeNavItemView.NUM_DEFAULT_COUNT, HomeNavItemView.NUM_DEFAULT_COUNT, 1);
        }
    }

    private void checkNotifyTips() {
        // The flag is static, so within one process the tip is attempted once, even when the
        // activity is recreated. It is set before NotificationsUtils decides whether the tip may
        // be shown.
        if (mHasShowOpenNotifyDialog) {
            return;
        }
        mHasShowOpenNotifyDialog = true;
        boolean canShowNotify = NotificationsUtils.showNotificationTip(this);
        if (canShowNotify) {
            showNotifyPermissionDialog();
        }
    }

    private void showNotifyPermissionDialog() {
        UserEntity user = PcUserManager.getInstance().getCurrentUser();
        PermissionEntity entity = new PermissionEntity();
        // A null user falls through to the buyer wording.
        entity.text = getString(user != null && user.isSeller() ? R.string.tips_open_notify_seller
            : R.string.tips_open_notify_buyer);
        List<PermissionEntity> permissionEntities = new ArrayList<>();
        permissionEntities.add(entity);
        new PermissionDialog()
            .setContent(getString(R.string.tips_no_notify_permission))
            .setGuideBg(R.drawable.image_notify_guide)
            .setPermissionList(permissionEntities)
            .setPositiveButtonClickListener(new PermissionDialog.OnPositiveButtonClickListener() {
                @Override
                public void onClick(View view) {
                    NotificationsUtils.toNotificationSetting(HomeActivity.this);
                }
            }).show(getSupportFragmentManager(), "permission_dialog");
    }

    /**
     * Static and shared by all instances; see checkNotifyTips.
     */
    private static boolean mHasShowOpenNotifyDialog = false;

    private void showNotifyTipDialog() {
        // Both cancel paths are disabled, so the dialog is closed through its buttons.
        CommonDialog dialog = new CommonDialog();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCanCancelable(false);
        dialog.setCancel(getString(R.string.cancel))
            .setOk(getString(R.string.action_do_setting))
            .setContent(getString(R.string.tips_notify_dialog))
            .setState(CommonDialog.DialogState.WARMING)
            .setPositiveButtonClickListener(new CommonDialog.OnPositiveButtonClickListener() {
                @Override
                public void onClick(View view) {
                    NotificationsUtils.toNotificationSetting(HomeActivity.this);
                }
            }).show(getSupportFragmentManager(), "notify_tip");
    }

    private void initPermission() {
        // Both outcomes report device identifiers and check the notification tip. They differ only
        // in whether storage was granted.
        PermissionsUtil.getInstance().checkPermissions(this, basePermissions, new PermissionsUtil.IPermissionsResult() {
            @Override
            public void passPermissions() {
                onStoragePermissionPassed();
                if (presenter != null) {
                    presenter.checkAndReportImei();
                }
                checkNotifyTips();
            }

            @Override
            public void forbidPermissions(List<String> forbidPermissions) {
                // Denying either storage permission skips the list refresh; denying only phone
                // state still refreshes the list.
                if (forbidPermissions.contains(Manifest.permission.READ_EXTERNAL_STORAGE)
                    || forbidPermissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    //没有存储权限

                } else {
                    onStoragePermissionPassed();
                }
                if (presenter != null) {
                    presenter.checkAndReportImei();
                }
                checkNotifyTips();
            }
        });
    }

    /**
     * Builds two rows, storage and phone, each with state 0 when denied and 1 when granted. The
     * storage row counts as denied if either the read or the write permission is denied.
     */
    private void showPermissionDialog(List<String> forbidPermissions) {
        List<PermissionEntity> permissionEntities = new ArrayList<>();
        PermissionEntity permissionEntity = new PermissionEntity();
        permissionEntity.text = "存储权限";
        if (forbidPermissions.contains(Manifest.permission.READ_EXTERNAL_STORAGE)
            || forbidPermissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            permissionEntity.state = 0;
        } else {
            permissionEntity.state = 1;
        }
        permissionEntities.add(permissionEntity);
        PermissionEntity permissionEntity3 = new PermissionEntity();
        permissionEntity3.text = "电话权限";
        if (forbidPermissions.contains(Manifest.permission.READ_PHONE_STATE)) {
            permissionEntity3.state = 0;
        } else {
            permissionEntity3.state = 1;
        }
        permissionEntities.add(permissionEntity3);

        UserEntity userEntity = PcUserManager.getInstance().getCurrentUser();

        new PermissionDialog()
            .setContent(getString(userEntity.isSeller() ? R.string.tips_no_permission_seller
                : R.string.tips_no_permission_buyer))
            .setPermissionList(permissionEntities)
            .setPositiveButtonClickListener(new PermissionDialog.OnPositiveButtonClickListener() {
                @Override
                public void onClick(View view) {
                    PermissionsUtil.getInstance().viewPermissionSetting(HomeActivity.this);
                }
            }).show(getSupportFragmentManager(), "permission_dialog");
    }

    private void onStoragePermissionPassed() {
        // Returns without action while the fragments have not been created yet.
        if (mCommonHomeFragment == null) {
            return;
        }
        mCommonHomeFragment.updateListUI();
        // If the target tab is already current, setTabSelection returns, so only the list refresh
        // takes effect. For example, when tab 0 is showing and openView is 0, only updateListUI
        // runs.
        if (openView == 0) {
            setTabSelection(NAV_RECOMMEND_INDEX);
        } else {
            setTabSelection(NAV_MESSAGE_INDEX);
        }
    }

    @Override
    protected void initViewListener() {
        super.initViewListener();
        // Paired with registerObserver(false) in onDestroy; mReOpenRtcReceiver and receiver are
        // created in this call.
        registerObserver(true);
        vNavRecommend.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View view) {
                setTabSelection(NAV_RECOMMEND_INDEX);
            }
        });
        vNavMessage.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View view) {
                setTabSelection(NAV_MESSAGE_INDEX);
            }
        });
        vNavMe.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View view) {
                if (clickVersion) {
                    clickVersion = false;
                }
                // Opening Me clears its badge and the stored invite flag. After the first click
                // clickVersion is false, so onResume stops adding the new-version badge until the
                // next user update sets it back to true.
                vNavMe.updateNavUnreadState(HomeNavItemView.NUM_DEFAULT_COUNT, HomeNavItemView.NUM_DEFAULT_COUNT, 0);
                SharedPreferenceUtil.saveBoolean(SharedPreferenceKey.UNION_INVITE, false);
                setTabSelection(NAV_ME_INDEX);
            }
        });
    }

    /**
     * All three fragments are added to the same container once and then hidden or shown. They are
     * never replaced, so each keeps its state across tab switches. commitAllowingStateLoss avoids
     * an exception if the state has already been saved.
     */
    private void initFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        findViewById(R.id.vContent).setVisibility(View.VISIBLE);
        mCommonHomeFragment = CommonHomeFragment.getInstance();
        transaction.add(R.id.vContent, mCommonHomeFragment);
        mMessageFragment = new ChatFragment();
        transaction.add(R.id.vContent, mMessageFragment);
        mMeFragment = new MeFragment();
        transaction.add(R.id.vContent, mMeFragment);
        transaction.commitAllowingStateLoss();
    }

    private void setTabSelection(int index) {
        // A negative index or the current tab is a no-op, which also stops the upgrade check from
        // running again on repeated taps.
        if (index < 0 || index == mCurrentIndex) {
            return;
        }
        if (currentView != null) {
            currentView.cancelActive();
        }
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        hideFragment(transaction);
        // Keep-screen-on is cleared on every switch and added back only for the recommend tab.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        switch (index) {
            case NAV_RECOMMEND_INDEX:
                vNavRecommend.startActive();
                currentView = vNavRecommend;
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                mCommonHomeFragment.setUserVisibleHint(true);
                transaction.show(mCommonHomeFragment);
                break;
            case NAV_MESSAGE_INDEX:
                if (presenter != null) {
                    // The messages and Me tabs ask the presenter to check for an optional upgrade
                    // each time one of them is selected.
                    presenter.checkAndShowUpgrade(this, "upgrade");
                }
                vNavMessage.startActive();
                currentView = vNavMessage;
                mMessageFragment.setUserVisibleHint(true);
                transaction.show(mMessageFragment);
                break;
            case NAV_ME_INDEX:
                if (presenter != null) {
                    presenter.checkAndShowUpgrade(this, "upgrade");
                }
                vNavMe.startActive();
                currentView = vNavMe;
                mMeFragment.setUserVisibleHint(true);
                transaction.show(mMeFragment);
                break;
            // An index above 2 leaves every fragment hidden, and the index is still stored below.
            default:
                Logger.i(TAG + "::setTabSelection 非法的导航栏下标");
                break;
        }
        mCurrentIndex = index;

        // Uses commitAllowingStateLoss like initFragment, so a switch triggered after the state is
        // saved, for example from onNewIntent, does not throw.
        transaction.commitAllowingStateLoss();
    }

    private void hideFragment(FragmentTransaction transaction) {
        // Cancels all three highlights, not just currentView, so no tab stays highlighted.
        vNavRecommend.cancelActive();
        vNavMessage.cancelActive();
        vNavMe.cancelActive();
        hideFragment(transaction, mCommonHomeFragment);
        hideFragment(transaction, mMessageFragment);
        hideFragment(transaction, mMeFragment);
    }

    /**
     * Skips null fragments and clears their visible hint so hidden tabs know they are not showing.
     */
    private void hideFragment(FragmentTransaction transaction, Fragment fragment) {
        if (fragment != null) {
            transaction.hide(fragment);
            fragment.setUserVisibleHint(false);
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result to PermissionsUtil so the pending IPermissionsResult from
        // initPermission or checkPermissions receives it.
        PermissionsUtil.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mNewVersion = UpgradeManager.getInstance().checkNewVersion(this);
        // Badges Me only while clickVersion is still true, meaning Me has not been clicked since
        // the last user update.
        if (mNewVersion && clickVersion) {
            vNavMe.updateNavUnreadState(HomeNavItemView.NUM_DEFAULT_COUNT, HomeNavItemView.NUM_DEFAULT_COUNT, 1);
        }
        // Shows the forced-upgrade dialog right away when the conditions already hold; otherwise
        // it starts polling after 200 ms.
        checkForceUpgrade(200);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            // Every return to this screen clears all of the app's notifications.
            manager.cancelAll();
        }
    }

    /**
     * Rechecks the version and hands the result to checkForceUpgrade with
     * Constants.FORCE_UPDATE_INTERVAL. The poll therefore continues until the dialog has been
     * shown or onDestroy cancels the runnable.
     */
    private Runnable checkForceUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            if (hasShowForceUpdateDialog) {
                return;
            }
            mNewVersion = UpgradeManager.getInstance().checkNewVersion(HomeActivity.this);
            Logger.d(TAG + "::checkForceUpdate mNewVersion = " + mNewVersion + " forceUpgrade = " + UpgradeManager.getInstance().isForecedUpgrade());
            checkForceUpgrade(Constants.FORCE_UPDATE_INTERVAL);
        }
    };

    private void checkForceUpgrade(long delay) {
        // Once the forced dialog has been requested, this instance neither shows it again nor
        // keeps polling.
        if (hasShowForceUpdateDialog) {
            return;
        }
        // All three must hold. With a null presenter, the poll keeps running instead of marking
        // the dialog as shown.
        if (mNewVersion && UpgradeManager.getInstance().isForecedUpgrade() && presenter != null) {
            hasShowForceUpdateDialog = true;
            presenter.checkAndShowUpgrade(this, "forceUpgrade");
        } else {
            MainThreadRunner.run(checkForceUpdateRunnable, delay);
        }
    }

    private boolean hasShowForceUpdateDialog = false;

    @Override
    protected void onDestroy() {
        registerObserver(false);
        PermissionsUtil.getInstance().clear();
        // Cancels both self-rescheduling runnables so neither fires against a destroyed activity.
        MainThreadRunner.cancel(checkForceUpdateRunnable);
        MainThreadRunner.cancel(mReportUserTimeRunnable);
        if (mDisposable != null) {
            mDisposable.dispose();
        }
        super.onDestroy();
    }

    @Override
    protected HomeActivityPresenter initPresenter() {
        return new HomeActivityPresenter();
    }

    /**
     * The last dial that was accepted. processNewDetail compares channel names with it to drop
     * repeated notifications for the same call.
     */
    private PcMsg.UpdateNewDial lastDial;

    /**
     * True registers and false unregisters the same set of listeners and receivers. The kick
     * listener receives the flag directly instead of branching here.
     */
    private void registerObserver(boolean register) {
        if (register) {
            PcUserManager.getInstance().registerUserUpdateListener(mUserUpdateListener);
            PcNotificationManager.getInstance().registerListener(this);
            initReceiver();
            mReOpenRtcReceiver = new ReOpenRtcReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(Const.ACTION_RTC_IN_FOREGROUND);
            filter.addAction(Const.ACTION_REPORT_CID);
            LocalBroadcastManager.getInstance(this).registerReceiver(mReOpenRtcReceiver, filter);
        } else {
            PcUserManager.getInstance().unRegisterUserUpdateListener(mUserUpdateListener);
            PcNotificationManager.getInstance().unRegisterListener(this);

            if (receiver != null) {
                this.unregisterReceiver(receiver);
            }
            // Relies on mReOpenRtcReceiver having been created by the earlier register call in
            // initViewListener.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mReOpenRtcReceiver);
        }
        PcTcpManager.getInstance().registerOnKickedListener(mOnKickedListener, register);
    }

    /**
     * Registers at runtime for screen-off, screen-on, unlock, boot-completed and
     * close-system-dialog broadcasts, all delivered to one BootReceiver.
     */
    private void initReceiver() {
        //>>>>>>>>>>>>>>>>>>>>一像素相关
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);// 关屏广播
        filter.addAction(Intent.ACTION_SCREEN_ON);// 开屏广播
        filter.addAction(Intent.ACTION_USER_PRESENT);// 解锁广播
        filter.addAction(Intent.ACTION_BOOT_COMPLETED);// 开机广播
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);//关闭系统window 如锁屏页面
        receiver = new BootReceiver();
        registerReceiver(receiver, filter);
    }

    @Override
    public void onNotification(PcNotification notification) {
        Logger.i(TAG + "::onNotification type = " + notification.type);
        switch (notification.type) {
            case newDial:
                //被呼叫
                synchronized (this) {
                    // Shares the activity's lock with the synchronized
                    // checkNeedOpenDialInForeground and checkNeedKicked, so the lastDial check and
                    // update are not interleaved with them.
                    processNewDetail(notification);
                }
                break;
            case cancelDial:
                //被取消通话
                if (notification.data != null && presenter != null) {
                    // Looks up the caller with false as the last argument, while the newDial path
                    // passes true. The lookup uses the canceled call's channel name.
                    PcMsg.UpdateCancelDial cancelDial = (PcMsg.UpdateCancelDial) notification.data;
                    CallItem callItem = new CallItem(cancelDial.getChannelName());
                    presenter.getDialUser(cancelDial.getFromId(), callItem, false);
                }
                break;
            case runInBackground:
                // data is true when the app goes to the background and false when it returns. Only
                // a return replays a deferred dial and a deferred kick.
                if ((boolean) notification.data) {
                    return;
                }
                checkNeedOpenDialInForeground(true);
                checkNeedKicked();
                break;
            case updateTabState:
                updateTabState();
                break;
            case logoutOnOtherDeviceLogin: {
                PcUserManager pcUserManager = PcUserManager.getInstance();
                UserEntity userEntity = pcUserManager.getCurrentUser();
                // The kicked logout runs only when a current user exists and is logged in.
                if (userEntity == null) {
                    return;
                }
                Logger.i(TAG + " logoutOnOtherDeviceLogin current user = " + userEntity.toString());
                if (!userEntity.isLogin()) {
                    return;
                }
                if (presenter != null) {
                    presenter.logoutKicked();
                }
            }
            break;
            case beSeller:
                if (presenter != null) {
                    presenter.beSellerSuccess();
                }
                break;
            case chatInited:
                updateTabState();
                break;
            case inviteJoinUnion:
                // When Me is already showing, the invite is neither stored nor badged.
                if (mCurrentIndex != NAV_ME_INDEX) {
                    SharedPreferenceUtil.saveBoolean(SharedPreferenceKey.UNION_INVITE, true);
                    vNavMe.updateNavUnreadState(HomeNavItemView.NUM_DEFAULT_COUNT, HomeNavItemView.NUM_DEFAULT_COUNT, 1);
                }
                break;
            case revokeInviteJoinUnion:
            case deleteUnionMember:
                if (mCurrentIndex != NAV_ME_INDEX) {
                    SharedPreferenceUtil.saveBoolean(SharedPreferenceKey.UNION_INVITE, false);
                    vNavMe.updateNavUnreadState(HomeNavItemView.NUM_DEFAULT_COUNT, HomeNavItemView.NUM_DEFAULT_COUNT, 0);
                }
                break;
            case newMsg:
                // Only background messages become system notifications, and only the first message
                // of the batch is shown.
                if (CustomApplication.isRunInBackground) {
                    List<MsgEntity> msgEntities = (List<MsgEntity>) notification.data;
                    if (msgEntities != null) {
                        showNotification(msgEntities.get(0));
                    }
                }
                break;
            case newVirtualCall:
                // Picks a simulated caller from the hot recommendation list.
                getRecList();
                break;
            case rechargeSuccess:
                VirtualCallHelper.mUserHasRecharged = true;
                break;
            //模拟呼叫过程中充值完成后发起正式呼叫
            case openRealCall:
                // Uses the user that getRecList stored for the simulated call; without one, no
                // real call is started.
                if (VirtualCallHelper.mVirtualCallUser == null) {
                    Logger.w(TAG + "::mVirtualCallUser is null,please check");
                    return;
                }
                VideoCallItem.Builder builder = VideoCallItem.newBuilder();
                builder.setContext(this)
                    .setAppId(getString(R.string.video_call_appid))
                    .setCurrentUser(PcUserManager.getInstance().getCurrentUser())
                    .setToUser(VirtualCallHelper.mVirtualCallUser)
                    .setRunInBackground(CustomApplication.isRunInBackground)
                    .setResId(0)
                    .setPageName("正式呼叫(模拟呼叫过程充值完成)");
                PcRtcManager.getInstance().videoInviteUser(builder.build(), HomeActivity.this);
                break;
        }
    }

    /**
     * Picks a random online, non-busy user from the hot recommendation list and starts a simulated
     * incoming call from that user. The listener runs the selection again when the list callback
     * fires. If the list is currently null, nothing happens until that callback arrives.
     */
    private void getRecList() {
        List<UserEntity> userEntities = PcUserManager.getInstance().getRecUserList(PcUserrec.SellerType.SellerTypeHot, new PcUserManager.IRecUserListener() {
            @Override
            public void onRecUsersCallback(List<UserEntity> users, boolean updated) {
                getRecList();
            }
        });
        if (userEntities != null) {
            List<UserEntity> entities = new ArrayList<>();
            for (UserEntity user : userEntities) {
                if (user == null) {
                    continue;
                }
                if (user.isOnline() && !user.busy) {
                    entities.add(user);
                }
            }
            // With no eligible user, a VirtualCallHelper is started with mDuration converted from
            // milliseconds to seconds, for example 30000 becomes 30.
            if (entities.isEmpty()) {
                new VirtualCallHelper(true, VirtualCallHelper.mDuration / 1000).start();
                return;
            }
            // nextInt(size) returns a value from 0 to size - 1. For example, three candidates give
            // index 0, 1 or 2 with equal chance.
            int randomIndex = new Random().nextInt(entities.size());
            Logger.d(TAG + "::randomIndex = " + randomIndex + " size = " + entities.size());
            UserEntity entity = entities.get(randomIndex);
            VideoCallItem.Builder builder = VideoCallItem.newBuilder();
            if (entity != null) {
                List<UserServiceEntity> serviceList = entity.userServiceList;
                // The first service that is switched on and is a video-chat service supplies the
                // unit and price. If no service matches, the builder gets no seller price.
                for (UserServiceEntity serviceEntity : serviceList) {
                    if (serviceEntity == null) {
                        continue;
                    }
                    if (serviceEntity.state == Constants.SERVICE_STATE_ON && serviceEntity.service != null && serviceEntity.service.serviceId == Constants.SERVICE_TYPE_VIDEO_CHAT) {
                        builder.setSellerUnit(serviceEntity.price.unit)
                            .setSellerUnitPrice(serviceEntity.price.price);
                        break;
                    }
                }
            }
            // Stored so a later openRealCall notification can call the same user after a recharge.
            VirtualCallHelper.mVirtualCallUser = entity;
            builder.setContext(this)
                .setAppId(getString(R.string.video_call_appid))
                .setIsInvited(true)
                .setCurrentUser(PcUserManager.getInstance().getCurrentUser())
                .setVirtualCall(true)
                .setToUser(entity)
                .setRunInBackground(CustomApplication.isRunInBackground)
                .setResId(R.mipmap.ic_launcher)
                .setCountDownTime(60000L)
                .setPageName("模拟呼叫");
            PcRtcManager.getInstance().videoCallUser(builder.build());
        }
    }

    /**
     * Drops a notification whose channel name matches the last accepted dial, so a repeated push
     * for one call opens the call screen once. A missing price item gives price 0 and unit 0, and
     * the long price is narrowed to int for CallItem.
     */
    private void processNewDetail(PcNotification notification) {
        if (notification.data != null && presenter != null) {
            PcMsg.UpdateNewDial newDial = (PcMsg.UpdateNewDial) notification.data;
            if (lastDial != null && TextUtils.equals(lastDial.getChannelName(), newDial.getChannelName())) {
                return;
            }
            Logger.i(TAG + "::WWS lastDial != newDial");
            lastDial = newDial;
            long price = 0;
            int unit = 0;
            PcTypes.PriceItem priceItem = newDial.getPrice();
            if (priceItem != null) {
                unit = priceItem.getUnit();
                price = priceItem.getPrice();
            }
            CallItem callItem = new CallItem((int) price, unit, newDial.getBuyerBalance(), newDial.getChannelName());
            presenter.getDialUser(newDial.getFromId(), callItem, true);
        }
    }

    /**
     * The presenter fetches the count and returns it through updateMsgUnreadCount or
     * updateMsgUnreadCountFailed.
     */
    private void updateTabState() {
        if (presenter != null) {
            presenter.getUnreadMsgCount();
        }
    }

    @Override
    public void getDialUserSuccess(@NonNull UserEntity user, @NonNull CallItem callItem) {
        PcUserManager pcUserManager = PcUserManager.getInstance();
        UserEntity currentUser = pcUserManager.getCurrentUser();
        if (currentUser != null) {
            VideoCallItem.Builder builder = VideoCallItem.newBuilder();
            builder.setCallItem(callItem)
                .setContext(this)
                .setAppId(getString(R.string.video_call_appid))
                .setIsInvited(true)
                .setCurrentUser(currentUser)
                .setToUser(user)
                .setRunInBackground(CustomApplication.isRunInBackground)
                .setResId(R.mipmap.ic_launcher)
                .setPageName("被呼叫");
            PcRtcManager.getInstance().videoCallUser(builder.build());
        }
    }

    @Override
    public void getDialUserFailed(int errorCode, @NonNull String channelName) {
        Logger.i(TAG + "::getDialUserFailed code = " + errorCode + " channelName = " + channelName);
    }

    @Override
    public void getCancelDialUserSuccess(@NonNull UserEntity user, @NonNull String channelName) {
        PcRtcManager.getInstance().cancelDial(this, user, channelName);
    }

    @Override
    public void getCancelDialUserFailed(int errorCode, @NonNull String channelName) {
        Logger.i(TAG + "::getCancelDialUserFailed code = " + errorCode);
    }

    @Override
    public void checkPermissions(String[] permissions, PermissionsUtil.IPermissionsResult result) {
        PermissionsUtil.getInstance().checkPermissions(this, permissions, result);
    }

    @Override
    public void reportImei() {
        if (presenter != null) {
            presenter.reportImei(DeviceUtils.getImei(), DeviceUtils.getAndroidID(), MacUtils.getMac(mContext));
        }
    }

    @Override
    public void callResult(boolean success) {

    }

    /**
     * Debounces kicks to one per 5 seconds. For example, a kick at 10000 ms after one at 7000 ms
     * gives a difference of 3000, which is not above 5000, so it is ignored. In the foreground,
     * the app restarts in a new task with the kick extra so the new instance shows the kick
     * dialog. In the background, it only sets needDelayKicked and does not update
     * LAST_KICKED_TIME.
     */
    @Override
    public void onKickedLogout() {
        Logger.i(TAG + " onKickedLogout isRunInBackground = " + CustomApplication.isRunInBackground
            + "    needDelayKicked = " + needDelayKicked + "  LAST_KICKED_TIME = " + LAST_KICKED_TIME);
        long current = System.currentTimeMillis();
        if (current - LAST_KICKED_TIME > 5000) {
            if (!CustomApplication.isRunInBackground) {
                LAST_KICKED_TIME = current;
                needDelayKicked = false;
                UpgradeManager.getInstance().dismissUpdateDialog();
                Intent intent = HomeActivity.newIntent(mContext);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra(INTENT_KICK, true);
                startActivity(intent);
            } else {
                needDelayKicked = true;
            }
        }
    }

    @Override
    public void updateMsgUnreadCount(long count) {
        Logger.i(TAG + "::updateMsgUnreadCount unreadMsgCount = " + count);
        // Puts the count returned by the presenter on the messages tab badge.
        vNavMessage.updateMsgCount(count);
    }

    @Override
    public void updateMsgUnreadCountFailed(int errorCode) {
        Logger.i(TAG + "::updateMsgUnreadCountFailed code = " + errorCode);
    }

    //////////////////////////////////////////////////////////////////////
    // 支持返回键时 将应用放在后台 而不是杀死应用//
    ////////////////////////////////////////////////////////////////////
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key, so the base class never finishes this activity on
        // back.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent home = new Intent();
            home.setAction("android.intent.action.MAIN");
            home.addCategory("android.intent.category.HOME");
            startActivity(home);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Registered for local RTC broadcasts in registerObserver and unregistered in onDestroy.
     */
    private ReOpenRtcReceiver mReOpenRtcReceiver;

    /**
     * Caller id and call details saved from the last reopen broadcast, used when the dial is
     * retried.
     */
    private long toUserId;

    private CallItem mCallItem;

    /**
     * Runs only when a reopen is pending and the app is in the foreground. The flag is cleared
     * first so the retry happens once. The dial is fetched again only when the RTC manager reports
     * that creation did not succeed.
     */
    private synchronized void checkNeedOpenDialInForeground(boolean runInForeground) {
        Logger.d(TAG + "::checkNeedOpenDialInForeground runInForeground = " + runInForeground
            + " createdSuccess = " + PcRtcManager.createSuccess);
        if (needOpenDialInForeground && runInForeground) {
            needOpenDialInForeground = false;
            if (!PcRtcManager.createSuccess && presenter != null) {
                presenter.getDialUser(toUserId, mCallItem, true);
            }
        }
    }

    private synchronized void checkNeedKicked() {
        // The flag is cleared even when no current user is found, so a deferred kick is attempted
        // at most once.
        if (needDelayKicked && !CustomApplication.isRunInBackground) {
            needDelayKicked = false;
            PcUserManager pcUserManager = PcUserManager.getInstance();
            UserEntity userEntity = pcUserManager.getCurrentUser();
            Logger.i(TAG + " runInForeground current user = " + userEntity);
            if (userEntity == null) {
                return;
            }
            if (presenter != null) {
                presenter.logoutKicked();
            }
        }
    }

    @Override
    public void dispose(Disposable disposable) {
        mDisposable = disposable;
    }

    /**
     * Audio and picture messages get a placeholder text, while text messages and type 14 use their
     * data as the text. Any other type, or a sender not found in the user cache, posts nothing.
     * SINGLE_TOP with CLEAR_TOP delivers the tap to an existing instance through onNewIntent,
     * where type 0 selects the messages tab. Request code 0 with FLAG_CANCEL_CURRENT replaces the
     * previous pending intent.
     */
    public void showNotification(MsgEntity msgEntity) {
        String content;
        if (msgEntity.msgType == IEntityUtils.MSG_TYPE_AUDIO) {
            content = "[语音]";
        } else if (msgEntity.msgType == IEntityUtils.MSG_TYPE_PICTURE) {
            content = "[图片]";
        } else {
            if (msgEntity.msgType != IEntityUtils.MSG_TYPE_TEXT && msgEntity.msgType != 14) {
                return;
            }
            content = msgEntity.data;
        }
        UserEntity fromUser = PcUserManager.getInstance().getUserById(msgEntity.fromId, false);
        if (fromUser == null) {
            return;
        }
        Intent intent = new Intent(this, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("type", 0);
        NotificationsUtils.newTextNotification(this,
            PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT), "chat",
            fromUser.nickName, content, R.mipmap.ic_launcher);
    }

    private void checkLoginUI(UserEntity userEntity) {
    }

    /**
     * Filled by the ACTION_REPORT_CID broadcast and sent on the next user update, after which it
     * is cleared.
     */
    private String clientId;

    /**
     * Handles local broadcasts. An RTC-in-foreground broadcast saves the caller and price details
     * and retries at once if the app is in the foreground; otherwise the retry waits for the
     * runInBackground notification. A report-CID broadcast stores the client id.
     */
    public class ReOpenRtcReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.i(TAG + "::onReceive intent = " + intent);
            if (intent == null) {
                return;
            }
            if (TextUtils.equals(Const.ACTION_RTC_IN_FOREGROUND, intent.getAction())) {
                // Missing extras fall back to false, 0 or null, so a bare broadcast clears any
                // pending reopen.
                needOpenDialInForeground = intent.getBooleanExtra(Const.ARG_REOPEN_IN_FOREGROUND, false);
                toUserId = intent.getLongExtra(Const.ARG_TO_USERID, 0);
                int sellerUnit = intent.getIntExtra(Const.ARG_SELLER_UNIT, 0);
                int sellerUnitPrice = intent.getIntExtra(Const.ARG_SELLER_UNIT_PRICE, 0);
                long buyerBalance = intent.getLongExtra(Const.ARG_BUYER_BALANCE, 0);
                String channelName = intent.getStringExtra(Const.ARG_CHANNEL_NAME);
                Logger.i(TAG + "::sellerUnitPrice = " + sellerUnitPrice +
                    " sellerUnit = " + sellerUnit + " buyerBalance = " + buyerBalance);
                // The argument order matches processNewDetail: unit price, unit, buyer balance,
                // channel name.
                mCallItem = new CallItem(sellerUnitPrice, sellerUnit, buyerBalance, channelName);
                checkNeedOpenDialInForeground(!CustomApplication.isRunInBackground);
            } else if (TextUtils.equals(Const.ACTION_REPORT_CID, intent.getAction())) {
                clientId = intent.getStringExtra("clientId");
            }
        }
    }
}
