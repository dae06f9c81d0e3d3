/*
 * Shows one user's profile page: a horizontally paging strip of that user's videos and photos with
 * a dot indicator, plus name, signature, age, price and online state, and buttons to chat, start a
 * video call or edit one's own data. The intent supplies the user, onResume asks the presenter for
 * fresh data each time, and updateUserInfo stores the answer in mUser and redraws the page from
 * that one field. Scroll state changes are debounced through a posted runnable that reads the
 * snapped child and moves the indicator. New-message notifications from the shown user pop a
 * bubble that fades out and leaves a tip unless the chat was opened meanwhile. onDestroy
 * unregisters the listener and cancels the runnables, animation and subscription that the other
 * methods start.
 */
package com.zentano.sutang.personal;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SnapHelper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentano.pccommon.bean.VideoCallItem;
import com.zentano.pccommon.notify.PcNotification;
import com.zentano.pccommon.notify.PcNotificationManager;
import com.zentano.pccommon.utils.CoinUtil;
import com.zentano.pccommon.utils.ConfigurationCenter;
import com.zentano.pclogger.Logger;
import com.zentano.pclogin.PcLogin;
import com.zentano.pcrtc.PcRtcManager;
import com.zentano.pcuikit.activity.BasePresenterActivity;
import com.zentano.pcuikit.imageloader.DownloadCallBack;
import com.zentano.pcuikit.imageloader.ImageLoader;
import com.zentano.pcuikit.imageloader.transform.MyBitmapTransform;
import com.zentano.pcuikit.util.MainThreadRunner;
import com.zentano.pcuikit.util.ScreenUtils;
import com.zentano.pcuikit.util.StatusBarUtils;
import com.zentano.pcuikit.widget.CustomClickListener;
import com.zentano.pcuser.PcUserManager;
import com.zentano.pcyinboentity.entity.ChatEntity;
import com.zentano.pcyinboentity.entity.MsgEntity;
import com.zentano.pcyinboentity.entity.UserEntity;
import com.zentano.pcyinboentity.entity.UserServiceEntity;
import com.zentano.pcyinboentity.entity.UserVideoEntity;
import com.zentano.pcyinboentity.util.IEntityUtils;
import com.zentano.sutang.CustomApplication;
import com.zentano.sutang.R;
import com.zentano.sutang.editdata.EditDataActivity;
import com.zentano.sutang.msgdetail.MsgDetailActivity;
import com.zentano.sutang.util.Constants;

import io.reactivex.disposables.Disposable;

import java.io.File;
import java.util.List;
import java.util.Random;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class PersonalActivity extends BasePresenterActivity<PersonalPresenter, IPersonalContract.IPersonalView>
        implements PcRtcManager.IRtcListener, IPersonalContract.IPersonalView, PcNotification.PcNotificationListener {
    /**
     * Request code passed to the login screen when a logged-out user taps the call button;
     * onActivityResult only forwards results to the base class.
     */
    private static final int REQUEST_CODE_LOGIN = 101;
    private ImageView vHeaderMask;
    private ImageView vMask;
    private View vBack;
    private TextView vUserState;
    private LinearLayout vIndicatorLayout;
    private TextView vMsgTips;
    private ImageView vBubbleRectangle;
    private View vMsgBubbleLayout;
    private ImageView vAvatar;
    private TextView vMsgDetail;
    private TextView vUserPrice;
    private TextView vOrder;
    private TextView vOrderText;
    private TextView vNickname;
    private TextView vSignature;
    private TextView vGenderAndAge;
    private TextView vEditInfo;
    /**
     * Full-screen cover image drawn over the media strip until the adapter reports that video
     * rendering has started; it consumes every touch while shown.
     */
    private ImageView vCorver;
    private SnapHelper snapHelper;
    private RecyclerView vImgContent;
    private PersonalAdapter adapter;
    private View vChat;
    /**
     * Adapter position of the highlighted indicator dot; initIndicator reads it when it rebuilds
     * the dots, so a data refresh keeps the current highlight.
     */
    private int currentIndicator = 0;
    /**
     * Profile being shown; it starts as the intent extra and is replaced by each non-null
     * presenter result.
     */
    private UserEntity mUser;
    /**
     * Subscription handed over through dispose(); it is disposed in onDestroy.
     */
    private Disposable mDisposable;
    private boolean isTest = false;

    /**
     * The extra key must match the one parseIntent reads, since the intent is the only source of
     * the user to show.
     */
    public static Intent newIntent(Context context, @NonNull UserEntity user) {
        Intent intent = new Intent(context, PersonalActivity.class);
        intent.putExtra("INTENT_USER_ENTITY", user);
        return intent;
    }

    @Override
    protected void parseIntent() {
        super.parseIntent();
        // mUser comes only from this extra until the presenter delivers fresh data through
        // updateUserInfo.
        mUser = getIntent().getParcelableExtra("INTENT_USER_ENTITY");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the base class already sees it during its own creation;
        // this page makes the status bar translucent itself on the next line.
        needChangeStatusBar = false;
        super.onCreate(savedInstanceState);
        StatusBarUtils.setTranslucentForCoordinatorLayout(this, 0);
        ((RelativeLayout.LayoutParams) headerLayout.getLayoutParams()).topMargin = StatusBarUtils.getStatusBarHeight(this);
        // Registration here is matched by the unregistration at the start of onDestroy.
        registerOberver(true);
        setSwipeBackEnable(false);
    }

    /**
     * One switch for adding or removing this activity as a notification listener: true registers,
     * false unregisters.
     */
    private void registerOberver(boolean isRegister) {
        if (isRegister) {
            PcNotificationManager.getInstance().registerListener(this);
        } else {
            PcNotificationManager.getInstance().unRegisterListener(this);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_personal;
    }

    @Override
    protected PersonalPresenter initPresenter() {
        return new PersonalPresenter();
    }

    @Override
    protected IPersonalContract.IPersonalView createView() {
        return this;
    }

    @Override
    protected void initContentView() {
        super.initContentView();
        vHeaderMask = findViewById(R.id.vHeaderMask);
        vMask = findViewById(R.id.vMask);
        vBack = findViewById(R.id.vBack);
        vIndicatorLayout = findViewById(R.id.vIndicatorLayout);
        vChat = findViewById(R.id.vChat);
        vMsgTips = findViewById(R.id.vMsgTips);
        vBubbleRectangle = findViewById(R.id.vBubbleRectangle);
        vMsgBubbleLayout = findViewById(R.id.vMsgBubbleLayout);
        vAvatar = findViewById(R.id.vAvatar);
        vMsgDetail = findViewById(R.id.vMsgDetail);
        vOrder = findViewById(R.id.vOrder);
        vOrderText = findViewById(R.id.vOrderText);
        vNickname = findViewById(R.id.vNickname);
        vSignature = findViewById(R.id.vSignature);
        vGenderAndAge = findViewById(R.id.vGenderAndAge);
        vUserState = findViewById(R.id.vUserState);
        vUserPrice = findViewById(R.id.vUserPrice);
        vEditInfo = findViewById(R.id.vEditInfo);
        vCorver = findViewById(R.id.vCorver);
        vImgContent = findViewById(R.id.vImgContent);
        // Media items run side by side; together with the PagerSnapHelper attached in initData the
        // strip moves one item per swipe.
        vImgContent.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false));
        //添加适配器
        if (adapter == null) {
            adapter = new PersonalAdapter();
            // The only player event acted on is the first rendered video frame, which hides the
            // cover image; returning true reports every info event as handled.
            adapter.setListener((mp, what, extra) -> {
                if (what == IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    if (vCorver != null) {
                        vCorver.setVisibility(View.GONE);
                    }
                }
                return true;
            });
            vImgContent.setAdapter(adapter);
        }
        ImageLoader.getInstance().load(R.drawable.shape_personal_header_gradient).into(vHeaderMask);
        ImageLoader.getInstance().load(R.drawable.shape_personal_gradient).into(vMask);
    }

    @Override
    protected void initViewListener() {
        super.initViewListener();
        headerLayout.setVisibility(View.GONE);
        vBack.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                exitActivity();
            }
        });
        vChat.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                toChatDetail();
            }
        });
        vOrder.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Login is required before a call; without it the login screen opens and nothing
                // else happens.
                if (!checkLogin()) {
                    return;
                }
                // Disabled until callResult re-enables it, so repeated taps cannot start a second
                // invitation meanwhile.
                vOrder.setEnabled(false);
                toOrder();
            }
        });
        vImgContent.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Both idle and dragging restart a 200 ms timer: the pending update is cancelled
                // and posted again, so the update runs once, 200 ms after the last of a burst of
                // state changes. Example: dragging at 0 ms and idle at 150 ms give a single update
                // at 350 ms.
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE:
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        Logger.i(TAG + " recycleview scroll idle");
                        MainThreadRunner.cancel(updateIndicatorRunnable);
                        MainThreadRunner.run(updateIndicatorRunnable, 200);
                        break;
                }
            }
        });
        vMsgBubbleLayout.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                toChatDetail();
            }
        });
        vEditInfo.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                EditDataActivity.start(mContext);
            }
        });
        // Returning true consumes every touch on the cover, so while it is visible gestures do not
        // reach the media strip behind it.
        vCorver.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        // PagerSnapHelper settles the strip on one item after each fling; updateIndicatorRunnable
        // later asks it which child is snapped.
        snapHelper = new PagerSnapHelper();
        snapHelper.attachToRecyclerView(vImgContent);
        UserEntity currentUser = PcUserManager.getInstance().getCurrentUser();
        // The delayed report is scheduled only when a logged-in non-seller views someone else's
        // page.
        if (!PcUserManager.getInstance().isCurrentUser(mUser) && currentUser != null && !currentUser.isSeller()) {
            // nextInt(5000) gives 0 to 4999, the modulo folds that to 0 to 2000, and the offset
            // makes a delay of 3000 to 5000 ms; for example 4500 gives 4500 % 2001 = 498, so 3498
            // ms. Leaving the page earlier cancels it in onDestroy.
            int delay = new Random().nextInt(5000) % 2001 + 3000;
            MainThreadRunner.run(delayReportRunnable, delay);
        }
        // Sellers and logged-out viewers get neither report; past this point the viewer is a
        // logged-in non-seller.
        if (currentUser == null || currentUser.isSeller()) {
            return;
        }
        // The page-view report is sent at once and only for another user's page, compared here by
        // userId.
        if (mUser != null && mUser.userId != currentUser.userId && presenter != null) {
            presenter.reportCheckSellerPage(mUser.userId);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // User data is requested again on each resume, so data changed while the page was in the
        // background shows on return; the answer arrives through updateUserInfo.
        if (presenter != null) {
            presenter.getUserInfo(mUser.userId);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The adapter is paused when the page stops being visible and destroyed only in onDestroy.
        if (adapter != null) {
            adapter.pause();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistered first so no notification reaches the page during teardown; the pending
        // runnables are cancelled next so neither runs against a destroyed page.
        registerOberver(false);
        super.onDestroy();
        MainThreadRunner.cancel(updateIndicatorRunnable);
        MainThreadRunner.cancel(delayReportRunnable);
        if (adapter != null) {
            adapter.destroy();
        }
        if (animatorSet != null) {
            animatorSet.cancel();
            animatorSet = null;
        }
        if (mDisposable != null) {
            mDisposable.dispose();
        }
        if (vImgContent != null) {
            vImgContent.clearOnScrollListeners();
        }
        ImageLoader.getInstance().clearMemoryCache();
    }

    /**
     * Opening the chat is a two-step trip: the presenter looks up the chat with this user and
     * answers through toMsgDetail, which starts the message screen.
     */
    private void toChatDetail() {
        if (presenter == null) {
            return;
        }
        presenter.getChatByUserId(mUser.userId);
    }

    private void toOrder() {
        // The call request carries caller, callee, the app id from resources and whether the app
        // runs in the background; this activity is passed as the RTC listener.
        VideoCallItem.Builder builder = VideoCallItem.newBuilder();
        builder.setContext(this)
                .setAppId(getString(R.string.video_call_appid))
                .setCurrentUser(PcUserManager.getInstance().getCurrentUser())
                .setToUser(mUser)
                .setRunInBackground(CustomApplication.isRunInBackground)
                .setResId(0)
                .setPageName("个人页视频通话按钮");
        PcRtcManager.getInstance().videoInviteUser(builder.build(), this);
    }

    /**
     * Returns true when logged in; otherwise it launches login with REQUEST_CODE_LOGIN and returns
     * false so the caller stops.
     */
    private boolean checkLogin() {
        if (!PcUserManager.getInstance().isLogin()) {
            PcLogin.from(this)
                    .start(REQUEST_CODE_LOGIN);
            return false;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void updateUserInfo(UserEntity user) {
        // A null result keeps the previous user, so the page is still redrawn from the last known
        // data.
        if (user != null) {
            mUser = user;
        }
        updateUserUI();
    }

    @Override
    public void toMsgDetail(ChatEntity chat) {
        // Clearing needShowMsgTip before the chat opens makes a bubble that is still fading end
        // without leaving the tip.
        needShowMsgTip = false;
        vMsgTips.setVisibility(View.GONE);
        startActivity(MsgDetailActivity.newIntent(mContext, mUser, chat));
    }

    private void updateUserUI() {
        if (mUser == null) {
            return;
        }
        if (isTest) {
            mUser.online = 1;
            mUser.age = 20;
            mUser.signature = "知心姐姐在线倾听";
            mUser.avatar = "https://cdn.example/avatar.jpg";
        }
        updateCorver();
        vNickname.setText(mUser.getDisplayName());
        if (TextUtils.isEmpty(mUser.signature)) {
            vSignature.setVisibility(View.GONE);
        } else {
            vSignature.setVisibility(View.VISIBLE);
            vSignature.setText(mUser.signature);
        }
        // Only the age is written, behind a leading space, and the view is shown even when the age
        // is zero.
        vGenderAndAge.setText(" " + mUser.age);
        vGenderAndAge.setVisibility(View.VISIBLE);
        showUserPrice();
        showControlPannel();
        // The adapter gets the new user before initIndicator counts dots from the same video and
        // photo lists.
        adapter.setUser(mUser);
        initIndicator();
    }

    private void updateCorver() {
        if (mUser != null) {
            // Cover source: with any video, the first video's cover, or if that entry is null the
            // first photo, else the avatar; without videos, the first photo or the avatar, and the
            // cover view is hidden since no video frame will come to hide it. Example: no videos
            // and photoList [p1] use p1's url.
            String corver = "";
            if (mUser.userVideos != null && mUser.userVideos.size() > 0) {
                UserVideoEntity userVideo = mUser.userVideos.get(0);
                corver = userVideo != null
                        ? userVideo.cover
                        : (mUser.photoList != null && mUser.photoList.size() > 0 && mUser.photoList.get(0) != null
                        ? mUser.photoList.get(0).photoUrl
                        : mUser.avatar);
            } else {
                corver = mUser.photoList != null && mUser.photoList.size() > 0 && mUser.photoList.get(0) != null
                        ? mUser.photoList.get(0).photoUrl
                        : mUser.avatar;
                vCorver.setVisibility(View.GONE);
            }
            // The image is downloaded as a file and drawn by ImageDownLoad at full screen size
            // instead of being loaded straight into the view.
            ImageLoader.getInstance()
                    .load(corver)
                    .downloadOnly(mContext, new ImageDownLoad(vCorver));
        } else {
            vCorver.setVisibility(View.GONE);
        }
    }

    /**
     * On one's own page only the edit button is active; on others the chat button is shown, and
     * the call button too unless money or video is hidden by configuration or the viewer is a
     * seller.
     */
    private void showControlPannel() {
        if (mUser != null) {
            if (PcUserManager.getInstance().isCurrentUser(mUser)) {
                vEditInfo.setVisibility(View.VISIBLE);
                vChat.setVisibility(View.INVISIBLE);
                vOrder.setVisibility(View.INVISIBLE);
                vOrderText.setVisibility(View.INVISIBLE);
                vEditInfo.setEnabled(true);
                vChat.setEnabled(false);
                vOrder.setEnabled(false);
                vUserState.setVisibility(View.GONE);
            } else {
                vEditInfo.setVisibility(View.INVISIBLE);
                vChat.setVisibility(View.VISIBLE);
                UserEntity currentUser = PcUserManager.getInstance().getCurrentUser();
                boolean isSeller = currentUser != null && currentUser.isSeller();
                // When the call button is hidden, chat is widened to screen width minus 32 dp; for
                // example a 1080 px wide screen at density 3 gives 1080 - 96 = 984 px.
                if (ConfigurationCenter.HIDE_MONEY || ConfigurationCenter.HIDE_VIDEO || isSeller) {
                    vOrder.setVisibility(View.GONE);
                    vOrderText.setVisibility(View.GONE);
                    vOrder.setEnabled(false);
                    ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) vChat.getLayoutParams();
                    params.width = ScreenUtils.getScreenSize().x - ScreenUtils.dp2Px(32);
                    vChat.setLayoutParams(params);
                } else {
                    vOrder.setVisibility(View.VISIBLE);
                    vOrderText.setVisibility(View.VISIBLE);
                }
                vEditInfo.setEnabled(false);
                vChat.setEnabled(true);
                // online > 0 shows the state line; a busy user gets the busy label, a disabled
                // call button and a changed caption, otherwise the call button is enabled. Offline
                // users hide the state line but can still be called.
                if (mUser.online > 0) {
                    vUserState.setVisibility(View.VISIBLE);
                    if (mUser.busy) {
                        vUserState.setText(getString(R.string.busy));
                        vUserState.setTextColor(getResources().getColor(R.color.sutang_color_5));
                        vOrder.setEnabled(false);
                        vOrderText.setEnabled(false);
                        vOrderText.setText("对方在聊");
                    } else {
                        vUserState.setText(getString(R.string.online));
                        vUserState.setTextColor(getResources().getColor(R.color.sutang_color_4));
                        vOrder.setEnabled(true);
                        vOrderText.setEnabled(true);
                        vOrderText.setText(getString(R.string.video_chat));
                    }
                } else {
                    vUserState.setText(getString(R.string.online));
                    vUserState.setVisibility(View.GONE);
                    vUserState.setTextColor(getResources().getColor(R.color.sutang_color_4));
                    vOrder.setEnabled(true);
                    vOrderText.setEnabled(true);
                    vOrderText.setText(getString(R.string.video_chat));
                }
            }
        }
    }

    /**
     * Shows the price of the first service entry that is on and is the video chat service; with no
     * such entry, or when money is hidden, the price view is hidden.
     */
    private void showUserPrice() {
        if (!ConfigurationCenter.HIDE_MONEY) {
            if (mUser != null && mUser.userServiceList != null && mUser.userServiceList.size() > 0) {
                for (UserServiceEntity userService : mUser.userServiceList) {
                    // service id 1 is the video chat service
                    if (userService != null && userService.state == Constants.SERVICE_STATE_ON && userService.service != null && userService.service.serviceId == Constants.SERVICE_TYPE_VIDEO_CHAT) {
                        String uint;
                        // Unit keys 0, 1 and 2 map to their own unit text; any other key falls
                        // back to the unit of key 1.
                        switch (userService.price.unit) {
                            case IEntityUtils.USER_PRICE_KEY_0:
                                uint = IEntityUtils.USER_PRICE_UNIT_0;
                                break;
                            case IEntityUtils.USER_PRICE_KEY_1:
                                uint = IEntityUtils.USER_PRICE_UNIT_1;
                                break;
                            case IEntityUtils.USER_PRICE_KEY_2:
                                uint = IEntityUtils.USER_PRICE_UNIT_2;
                                break;
                            default:
                                uint = IEntityUtils.USER_PRICE_UNIT_1;
                        }
                        // Price text is the price as an integer string, then the unit separator,
                        // then the unit.
                        String price = CoinUtil.numberConvertToIntStr(userService.price.price)
                                + IEntityUtils.USER_PRICE_UNIT_TEXT + uint;
                        vUserPrice.setText(price);
                        vUserPrice.setVisibility(View.VISIBLE);
                        return;
                    }
                }
            }
        }
        vUserPrice.setVisibility(View.GONE);
    }

    private AnimatorSet animatorSet;
    /**
     * Runs 200 ms after scroll state changes: finds the child the snap helper settled on, lets the
     * adapter react to that centered holder, and moves the highlight to its adapter position.
     */
    private Runnable updateIndicatorRunnable = new Runnable() {
        @Override
        public void run() {
            if (adapter != null) {
                View center = snapHelper.findSnapView(vImgContent.getLayoutManager());
                RecyclerView.ViewHolder viewHolder = vImgContent.getChildViewHolder(center);
                adapter.processScrollIdle(viewHolder);
                switchIndicator(viewHolder.getAdapterPosition());
            }
        }
    };
    /**
     * Fires once after the random delay chosen in initData, and only while both presenter and
     * mUser are present.
     */
    private Runnable delayReportRunnable = new Runnable() {
        @Override
        public void run() {
            if (presenter != null && mUser != null) {
                presenter.checkAndSendReport(mUser.userId);
            }
        }
    };

    /**
     * Dot count is videos plus photos, with videos counting once when the adapter cannot page
     * through several. Example: 3 videos without multi-video support and 2 photos give 1 + 2 = 3
     * dots; a single item gives no dots and hides the layout.
     */
    private void initIndicator() {
        if (vIndicatorLayout != null) {
            vIndicatorLayout.removeAllViews();
            int count = 0;
            if (mUser.userVideos != null) {
                count += mUser.userVideos.size();
                if (count > 1 && !adapter.isSupportMulityVideo()) {
                    count = 1;
                }
            }
            if (mUser.photoList != null) {
                count += mUser.photoList.size();
            }
            if (count > 1) {
                int margin = ScreenUtils.dp2Px(3);
                int size = ScreenUtils.dp2Px(6);
                // One LayoutParams object, a 6 dp square with 3 dp margins on each side, is shared
                // by all dots.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(size, size);
                layoutParams.gravity = Gravity.CENTER_VERTICAL;
                layoutParams.setMargins(margin, margin, margin, margin);
                for (int i = 0; i < count; i++) {
                    ImageView imageView = new ImageView(this);
                    imageView.setLayoutParams(layoutParams);
                    // The dot at currentIndicator gets the first drawable, all others the second.
                    int image = i == currentIndicator ? R.drawable.shape_point_66f4f0ff : R.drawable.shape_point_fff4f0ff;
                    ImageLoader.getInstance().load(image).into(imageView);
                    vIndicatorLayout.addView(imageView);
                }
                vIndicatorLayout.setVisibility(View.VISIBLE);
            } else {
                vIndicatorLayout.setVisibility(View.GONE);
            }
        }
    }

    private void switchIndicator(int position) {
        // With the layout GONE there are fewer than two items, so neither the highlight nor
        // currentIndicator changes.
        if (vIndicatorLayout != null && vIndicatorLayout.getVisibility() != View.GONE) {
            currentIndicator = position;
            int count = vIndicatorLayout.getChildCount();
            for (int i = 0; i < count; i++) {
                ImageView imageView = (ImageView) vIndicatorLayout.getChildAt(i);
                int image = i == currentIndicator ? R.drawable.shape_point_66f4f0ff : R.drawable.shape_point_fff4f0ff;
                ImageLoader.getInstance().load(image).into(imageView);
            }
        }
    }

    @Override
    public void onNotification(PcNotification notification) {
        if (notification == null) {
            return;
        }
        // Only newMsg notifications carrying a non-empty list are handled, and only the first
        // message in the list is checked.
        if (notification.type != PcNotification.PcNotifyType.newMsg) {
            return;
        }
        if (notification.data instanceof List) {
            List<MsgEntity> list = (List<MsgEntity>) notification.data;
            if (list.size() <= 0) {
                return;
            }
            UserEntity currentUser = PcUserManager.getInstance().getCurrentUser();
            if (currentUser == null) {
                return;
            }
            MsgEntity msg = list.get(0);
            // only plain messages (type 0) from the other side are shown as a bubble
            if (msg != null && msg.fromId != currentUser.userId && mUser != null && msg.fromId == mUser.userId
                    && msg.msgType == IEntityUtils.MSG_TYPE_TEXT && currentUser.role != IEntityUtils.ROLE_SELLER) {
                showMsgBubble(msg.data);
            }
        }
    }

    /**
     * True while a bubble is on screen and the chat has not been opened; the end or cancel
     * callback turns it into the tip's visibility and then clears it.
     */
    private boolean needShowMsgTip = false;

    private void showMsgBubble(String data) {
        if (TextUtils.isEmpty(data)) {
            return;
        }
        if (mUser != null) {
            // The avatar is requested as a 30 dp square, with a placeholder until it loads.
            int avatarSize = ScreenUtils.dp2Px(30);
            ImageLoader.getInstance().load(mUser.avatar)
                    .placeholder(R.drawable.common_avatar_placeholder)
                    .resize(avatarSize, avatarSize)
                    .into(vAvatar);
        }
        vMsgDetail.setText(data);
        hideMsgAnimate();
    }

    private void hideMsgAnimate() {
        // Cancelling runs the old set's listener, which clears needShowMsgTip; the flag is set to
        // true only afterwards, so a quick second message restarts the fade with the tip still
        // pending.
        if (animatorSet != null) {
            animatorSet.cancel();
            animatorSet = null;
        }
        vMsgBubbleLayout.setVisibility(View.VISIBLE);
        vBubbleRectangle.setVisibility(View.VISIBLE);
        // Alpha is reset to 1 because a cancelled fade can leave both views partly transparent.
        vMsgBubbleLayout.setAlpha(1f);
        vBubbleRectangle.setAlpha(1f);
        needShowMsgTip = true;
        ObjectAnimator alphaLayout = ObjectAnimator.ofFloat(vMsgBubbleLayout, "alpha", 1f, 0f);
        ObjectAnimator alphaRectangle = ObjectAnimator.ofFloat(vBubbleRectangle, "alpha", 1f, 0f);
        animatorSet = new AnimatorSet();
        // Timeline: the bubble stays fully visible for 2000 ms, then both views fade linearly to 0
        // over 400 ms, ending about 2400 ms after start.
        animatorSet.setStartDelay(2000);
        animatorSet.setDuration(400);
        animatorSet.setInterpolator(new LinearInterpolator());
        animatorSet.playTogether(alphaLayout, alphaRectangle);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // After the fade the bubble is hidden and the tip stays on screen unless
                // toMsgDetail cleared the flag.
                if (needShowMsgTip) {
                    vMsgTips.setVisibility(View.VISIBLE);
                } else {
                    vMsgTips.setVisibility(View.GONE);
                }
                vMsgBubbleLayout.setVisibility(View.GONE);
                vBubbleRectangle.setVisibility(View.GONE);
                vMsgBubbleLayout.clearAnimation();
                vBubbleRectangle.clearAnimation();
                needShowMsgTip = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                // On cancel only the tip is settled and the flag cleared; the bubble views keep
                // their current visibility.
                if (needShowMsgTip) {
                    vMsgTips.setVisibility(View.VISIBLE);
                } else {
                    vMsgTips.setVisibility(View.GONE);
                }
                needShowMsgTip = false;
            }
        });
        animatorSet.start();
    }

    @Override
    public void dispose(Disposable d) {
        mDisposable = d;
    }

    @Override
    public void callResult(boolean success) {
        vOrder.setEnabled(true);
    }

    /**
     * Download callback holding the cover view; as a static nested class it holds no reference to
     * the activity.
     */
    private static class ImageDownLoad implements DownloadCallBack {
        private ImageView image;

        public ImageDownLoad(ImageView image) {
            this.image = image;
        }

        @Override
        public void onGetSize(int width, int height) {

        }

        @Override
        public void onDownloadSuccess(File resource) {
            // The downloaded file goes to MyBitmapTransform with the screen's width and height as
            // output size and tips turned off, which puts the result into the held view.
            new MyBitmapTransform().setFile(resource)
                    .setImageView(image)
                    .setShowTips(false)
                    .setOutWidth(ScreenUtils.getScreenSize().x)
                    .setOutHeight(ScreenUtils.getScreenSize().y)
                    .transform();
        }
    }
}
